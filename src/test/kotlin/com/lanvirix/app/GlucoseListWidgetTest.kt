/*
 * Checks the patient list widget: its row template opens MainActivity, storing data reloads only
 * this widget, rows leave out patients hidden from status, and malformed data gives no rows. It
 * also checks that the configure screen's package-wide update leaves the glucose widget intact.
 */
package com.lanvirix.app

import android.app.PendingIntent
import android.graphics.Color
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlucoseListWidgetTest {
    private val host = Host()

    @Test
    fun storedDataReloadsListWithShownPatients() {
        val listId = host.addListWidget()
        val list = host.view(listId).findViewById<ListView>(host.id("glucose_list"))!!
        // The template that a row's fill-in intent completes: a tap opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(list.tag as PendingIntent).savedIntent.component!!.className)

        // Caio has showInStatus false and is left out, while Bia, marked true, and Ana, with no
        // flag, are listed.
        host.storage.call("setGlucoseData", glucoseData(patient("a", "Ana", 142, "SingleDown", 5), patient("b", "Bia", 60, extra = ""","showInStatus":true"""),
            patient("c", "Caio", 250, extra = ""","showInStatus":false""")))
        host.idle()
        // HomeScreenShadow records the list widget's id when its data is reported changed.
        assertEquals(listOf(listId), host.dataChanged())

        val rows = host.listRows()
        assertEquals(listOf("Ana", "Bia"), rows.map { host.text(it, "item_patient_name") })
        // SingleDown shows as ↓, and a reading from 5 minutes ago shows as "5m atrás".
        assertEquals(listOf("142", "↓", "(Normal)", "5m atrás"),
            listOf("item_glucose_value", "item_trend_arrow", "item_clinical_range", "item_last_update").map { host.text(rows[0], it) })
        // Bia's 60 is below 70, so her value is drawn in red.
        assertEquals(Color.parseColor("#ef4444"), host.textColor(rows[1], "item_glucose_value"))
    }

    @Test
    fun malformedDataGivesNoRows() {
        // The quiet store sends no broadcast; listRows reads the stored data directly through the
        // service's factory.
        host.storeQuietly("{bad")
        assertEquals(0, host.listRows().size)
    }

    @Test
    fun configureBroadcastLeavesGlucoseWidgetAsItWas() {
        host.addListWidget()
        host.storage.call("setGlucoseData", glucoseData(patient("a", "Ana", 142)))
        host.idle()
        val (widgetId, screen) = host.addGlucoseWidget()
        host.buttons(screen)[0].performClick()
        host.idle()
        // The list provider also receives this glucose widget's id, and it must leave that widget
        // showing 142.
        assertEquals("142", host.text(host.view(widgetId), "glucose_value"))
    }
}
