// Stand-in for Expo's ReactActivityDelegateWrapper: hands the activity's calls on to the wrapped
// React delegate.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
  }
}
