/*
 * Checks the configure screen. With patients stored, it shows one button for each patient that has
 * an id, and a tap stores the widget's patient, redraws the widget, starts the service with
 * FORCE_UPDATE and finishes with RESULT_OK. With no patients, it shows a toast and cancels.
 */
package com.lanvirix.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GlucoseWidgetConfigureActivityTest {
    private val host = Host()

    @Test
    fun tapMapsPatientRedrawsWidgetAndConfirms() {
        // A patient with no id gets no button, as the assertion below shows.
        val noId = """{"name":"Sem id","sgv":90}"""
        host.storage.call("setGlucoseData", glucoseData(patient("a", "Ana", 142), patient("b", "Bia", 200, "FortyFiveUp"), noId))
        host.idle()
        val (widgetId, screen) = host.addGlucoseWidget()
        val buttons = host.buttons(screen)
        assertEquals(listOf("Ana", "Bia"), buttons.map { it.text.toString() })

        buttons[1].performClick()
        host.idle()

        val mapping = host.app.getSharedPreferences("tnd_scout_widget_config", Context.MODE_PRIVATE)
        // The mapping is stored under "widget_" plus the widget id, and its value is the patient's
        // id.
        assertEquals("b", mapping.getString("widget_$widgetId", null))
        val view = host.view(widgetId)
        // FortyFiveUp shows as ↗, and 200 is above 180, so the range reads Hiperglicemia.
        assertEquals(listOf("Bia", "200", "↗", "Hiperglicemia"),
            listOf("patient_name", "glucose_value", "trend_arrow", "clinical_range").map { host.text(view, it) })
        assertEquals("FORCE_UPDATE", shadowOf(host.app).nextStartedService.action)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The result carries the widget id back to the home screen that opened the screen.
        assertEquals(widgetId, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noPatientsToastsAndCancels() {
        // Nothing is stored here, so the screen finds no patients.
        val screen = host.addGlucoseWidget().second
        assertEquals("Nenhum paciente cadastrado. Abra o app primeiro.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
