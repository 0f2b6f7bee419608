// Stand-in for Expo's AppContext: what the module host hands a module, here only its context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
