/*
 * Runs the app end to end under Robolectric and prints what it shows instead of asserting. It
 * starts MainActivity, turns alerts on, starts the foreground service and stores the readings from
 * the file given by -Dglucose. It then adds both widgets, taps a patient on the configure screen,
 * prints the glucose widget and the list rows, and finally stops the service.
 */
package com.lanvirix.app

import android.app.Notification
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: `mvn -B test -Dtest=AppStart -Dglucose=FILE [-Dpatient=NAME]` opens the app under
 * Robolectric, plays the JS side and the home screen, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val host = Host()

    private fun show(view: View, vararg names: String) = names.joinToString(" | ") { host.text(view, it) }

    private fun printNotification(label: String, n: Notification) =
        println("$label: ${n.extras.getString(Notification.EXTRA_TITLE)} - ${n.extras.getString(Notification.EXTRA_TEXT)}")

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started with main component \"${activity.reactActivityDelegate.mainComponentName}\"")

        // Arguments in order: enabled, sound, vibration, hypo limit 70, hyper limit 180 and snooze
        // 15 minutes, the same 70-180 range that is printed below.
        host.storage.call("setAlertSettings", true, true, true, 70, 180, 15)
        host.storage.call("startForegroundService")
        // The service runs before the data is stored, so its preference listener raises the alerts
        // when setGlucoseData writes.
        host.runStartedServices()
        printNotification("Foreground service", shadowOf(host.service!!.get()).lastForegroundNotification)

        // The list widget is added before the data arrives, so its reload can be checked
        // afterwards.
        val listWidgetId = host.addListWidget()
        val json = File(System.getProperty("glucose") ?: "sample-glucose.json").readText()
        host.storage.call("setGlucoseData", json)
        host.idle()
        println("getGlucoseData: ${host.storage.call("getGlucoseData")}")
        val alerts = host.alerts()
        alerts.forEach { printNotification("Alert", it) }
        println("${alerts.size} alert(s) for readings out of 70-180 mg/dL")

        val (widgetId, screen) = host.addGlucoseWidget()
        val buttons = host.buttons(screen)
        // Uses the first patient when -Dpatient is absent or matches no button.
        val chosen = buttons.firstOrNull { it.text == System.getProperty("patient") } ?: buttons.first()
        println("Configure screen: ${buttons.map { it.text }}; tapping ${chosen.text}")
        chosen.performClick()
        host.idle()
        // The tap starts the service with FORCE_UPDATE, and running that start command sends the
        // redraw broadcasts.
        host.runStartedServices()
        println("Glucose widget: " + show(host.view(widgetId), "status_badge", "patient_name", "glucose_value",
            "trend_arrow", "unit_label", "clinical_range", "time_compact"))

        println("List widget ${listWidgetId} reloaded: ${listWidgetId in host.dataChanged()}")
        for (row in host.listRows()) {
            println("  row: " + show(row, "item_status_badge", "item_patient_name", "item_glucose_value",
                "item_trend_arrow", "item_clinical_range", "item_last_update"))
        }

        host.storage.call("stopForegroundService")
        host.runStartedServices()
        // host.service becomes null once the service has stopped itself and Host has destroyed it.
        println("Foreground service running after stopForegroundService: ${host.service != null}")
    }
}
