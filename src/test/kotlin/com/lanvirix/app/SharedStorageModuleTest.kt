/*
 * Checks SharedStorageModule as the JS side calls it. setGlucoseData stores the data and triggers
 * a redraw of a placed widget, and getGlucoseData reads it back. The battery optimisation request
 * opens settings only while the app is not ignoring optimisations. Without a React context,
 * nothing is stored, read or started.
 */
package com.lanvirix.app

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.sharedstorage.SharedStorageModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedStorageModuleTest {
    private val host = Host()

    @Test
    fun storedDataRedrawsPlacedWidgetAndReadsBack() {
        val widgetId = host.addGlucoseWidget().first
        // Before anything is stored, the module returns an empty string rather than null.
        assertEquals("", host.storage.call("getGlucoseData"))

        val json = glucoseData(patient("d", "Ana", 142, "SingleUp"))
        host.storage.call("setGlucoseData", json)
        host.idle()

        assertEquals(json, host.storage.call("getGlucoseData"))
        val view = host.view(widgetId)
        // The widget shows the new reading without any extra broadcast from the test, so
        // setGlucoseData alone triggers the redraw.
        assertEquals("142", host.text(view, "glucose_value"))
        assertEquals("↑", host.text(view, "trend_arrow"))
    }

    @Test
    fun batteryOptimisationAsksOnlyWhenNotIgnoring() {
        val power = shadowOf(host.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        assertEquals(false, host.storage.call("isIgnoringBatteryOptimizations"))
        host.storage.call("requestBatteryOptimization")
        val request = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request targets the app itself through a package URI built from its package name.
        assertEquals("package:com.lanvirix.app", request.dataString)

        power.setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, host.storage.call("isIgnoringBatteryOptimizations"))
        host.storage.call("requestBatteryOptimization")
        // Once the app ignores optimisations, the request starts no activity.
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun withoutReactContextNothingIsStoredOrStarted() {
        // A module whose AppContext has no Android context.
        val storage = SharedStorageModule().apply { appContext = AppContext(null) }.definition()
        storage.call("setGlucoseData", glucoseData(patient("d", "Ana", 142)))
        storage.call("startForegroundService")
        assertEquals("", storage.call("getGlucoseData"))
        assertEquals(false, storage.call("isIgnoringBatteryOptimizations"))
        // The host's storage is also empty, so nothing reached the shared preferences file.
        assertEquals("", host.storage.call("getGlucoseData"))
        assertNull(shadowOf(host.app).nextStartedService)
    }
}
