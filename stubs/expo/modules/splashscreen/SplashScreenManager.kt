// Stand-in for Expo's SplashScreenManager: no splash is drawn, the activity that registered it is
// kept.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
