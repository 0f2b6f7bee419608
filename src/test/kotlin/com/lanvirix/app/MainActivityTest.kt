/*
 * Checks MainActivity's setup: the splash screen registers it, its delegate wraps the default
 * React delegate with main component "main", and back behaves differently by SDK level.
 */
package com.lanvirix.app

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensWithSplashAndMainComponent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(activity, SplashScreenManager.registeredActivity)
        val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
        assertEquals("main", wrapper.mainComponentName)
    }

    /**
     * At the runner's SDK level, back finishes the activity; with SDK_INT forced to R, it moves
     * the task to the back instead.
     */
    @Test
    fun backFinishesOnSAndMovesTaskToBackOnR() {
        val onS = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        onS.onBackPressed()
        assertTrue(onS.isFinishing)
        assertFalse(shadowOf(onS).isTaskMovedToBack)

        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is read when the code runs, so setting it makes a new activity take its
        // older-version branch.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val onR = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            onR.onBackPressed()
            assertTrue(shadowOf(onR).isTaskMovedToBack)
            assertFalse(onR.isFinishing)
        } finally {
            // Restored in finally, so later tests in the same JVM see the real value even if an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
