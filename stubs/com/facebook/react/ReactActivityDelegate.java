// Stand-in for React Native's ReactActivityDelegate: it creates the root view that the main
// component would render into, left empty because no JS runs here.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {

  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    FrameLayout rootView = new FrameLayout(mActivity);
    rootView.setTag(getMainComponentName());
    mActivity.setContentView(rootView);
  }
}
