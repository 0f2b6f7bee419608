/*
 * Checks the foreground service through Host: starting and stopping it, redrawing widgets on a
 * start command, and alerts that follow the limits, the enabled flag, the snooze and the sound and
 * vibration settings. Each alertsFor call stores two patients, Ana at an in-range 100 and Bia at
 * the value under test, so every expected alert belongs to Bia.
 */
package com.lanvirix.app

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlucoseForegroundServiceTest {
    private val host = Host()
    private val notifications get() = host.notifications

    /**
     * The settings are written before the data, so they are already in place when the listener
     * reacts to glucose_data. alerts() returns every alert notification still posted, which is why
     * the tests call cancelAll between checks.
     */
    private fun alertsFor(sgv: Int, enabled: Boolean = true, sound: Boolean = true, vibration: Boolean = true, snooze: Int = 0): List<Notification> {
        host.storage.call("setAlertSettings", enabled, sound, vibration, 70, 180, snooze)
        host.storage.call("setGlucoseData", glucoseData(patient("a", "Ana", 100), patient("b", "Bia", sgv)))
        host.idle()
        return host.alerts()
    }

    /**
     * Alerts in these tests come from the running service's listener, so each test starts the
     * service first.
     */
    private fun startService() {
        host.storage.call("startForegroundService")
        host.runStartedServices()
    }

    @Test
    fun runsInForegroundUntilStopped() {
        startService()
        val shadow = shadowOf(host.service!!.get())
        assertEquals("Monitorando glicose", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadow.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        host.storage.call("stopForegroundService")
        host.runStartedServices()
        // These match the STOP_SERVICE path: the notification is removed and the service stops
        // itself.
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.notificationShouldRemoved)
        assertTrue(shadow.isStoppedBySelf)
        assertNull(host.service)
    }

    @Test
    fun forceUpdateFromConfigureScreenRedrawsWidget() {
        host.storage.call("setGlucoseData", glucoseData(patient("a", "Ana", 100)))
        host.idle()
        val (widgetId, screen) = host.addGlucoseWidget()
        host.buttons(screen)[0].performClick()
        host.idle()
        // A reading stored without a broadcast shows only once the service redraws.
        host.storeQuietly(glucoseData(patient("a", "Ana", 111)))
        // Still 100, because nothing has redrawn the widget since the quiet store.
        assertEquals("100", host.text(host.view(widgetId), "glucose_value"))

        // The FORCE_UPDATE start queued by the tap runs now, and its UPDATE_WIDGET broadcast
        // redraws the widget with 111.
        host.runStartedServices()
        assertEquals("111", host.text(host.view(widgetId), "glucose_value"))
    }

    @Test
    fun alertsBelowAndAboveLimitsOnly() {
        startService()
        val low = alertsFor(55).single()
        assertEquals("Bia: Hipoglicemia", low.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("55 mg/dL", low.extras.getString(Notification.EXTRA_TEXT))
        notifications.cancelAll()
        assertEquals("Bia: Hiperglicemia", alertsFor(250).single().extras.getString(Notification.EXTRA_TITLE))
        notifications.cancelAll()
        // 180 equals the hyper limit and is not above it, so no alert is raised.
        assertTrue(alertsFor(180).isEmpty())
        assertTrue(alertsFor(55, enabled = false).isEmpty())
    }

    @Test
    fun snoozeHoldsRepeatAlerts() {
        startService()
        // The alert at 55 records Bia's time. A reading of 50 within the 15 minutes is then held,
        // while a snooze of 0 lets it alert at once.
        assertEquals(1, alertsFor(55, snooze = 15).size)
        notifications.cancelAll()
        assertTrue(alertsFor(50, snooze = 15).isEmpty())
        assertEquals(1, alertsFor(50, snooze = 0).size)
    }

    @Test
    fun soundAndVibrationFollowSettings() {
        startService()
        // Each sound and vibration combination has its own channel, so the alert's channel shows
        // the settings in force.
        val both = notifications.getNotificationChannel(alertsFor(55).single().channelId)
        assertNotNull(both.sound)
        assertTrue(both.shouldVibrate())
        notifications.cancelAll()
        val silent = notifications.getNotificationChannel(alertsFor(250, sound = false).single().channelId)
        assertNull(silent.sound)
        assertTrue(silent.shouldVibrate())
        notifications.cancelAll()
        val still = notifications.getNotificationChannel(alertsFor(55, vibration = false).single().channelId)
        assertNotNull(still.sound)
        assertFalse(still.shouldVibrate())
    }
}
