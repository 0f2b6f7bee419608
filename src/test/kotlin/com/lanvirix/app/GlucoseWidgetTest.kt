/*
 * Checks the single-patient glucose widget: the mapped patient or the default, the range bands and
 * colours, the no-signal view for error readings, compact age text, and default views for missing
 * or malformed data. show stores the data without a broadcast, writes the widget mapping and then
 * sends UPDATE_WIDGET itself, so each case redraws once.
 */
package com.lanvirix.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlucoseWidgetTest {
    private val host = Host()
    /**
     * Created without the configure screen, so the widget has no mapping until show writes one.
     */
    private val widgetId = shadowOf(host.widgets).createWidget(GlucoseWidget::class.java, host.id("glucose_widget_layout", "layout"))

    private fun show(json: String?, patientId: String? = null, widget: Int = widgetId): View {
        host.storeQuietly(json)
        // commit writes synchronously, so the mapping exists before the broadcast; a null
        // patientId removes it.
        host.app.getSharedPreferences("tnd_scout_widget_config", Context.MODE_PRIVATE).edit().putString("widget_$widget", patientId).commit()
        host.app.sendBroadcast(Intent("expo.modules.sharedstorage.UPDATE_WIDGET").setPackage(host.app.packageName))
        host.idle()
        return host.view(widget)
    }

    @Test
    fun showsMappedPatientElseDefault() {
        val json = glucoseData(patient("a", "Ana", 142), patient("b", "Bia", 60, "DoubleDown", 5), patient("c", "Caio", 250))
        val view = show(json, "b")
        // For Bia, DoubleDown shows as ⇊, 60 is below 70 so the badge is red with Hipoglicemia,
        // and a reading from 5 minutes ago shows as "5m".
        assertEquals(listOf("🔴", "Bia", "60", "⇊", "mg/dL", "Hipoglicemia", "5m"),
            listOf("status_badge", "patient_name", "glucose_value", "trend_arrow", "unit_label", "clinical_range", "time_compact").map { host.text(view, it) })
        assertEquals(Color.parseColor("#ef4444"), host.textColor(view, "glucose_value"))

        // An unknown id and a missing mapping both fall back to the default patient, Ana.
        assertEquals("Ana", host.text(show(json, "unknown"), "patient_name"))
        assertEquals("Ana", host.text(show(json, null), "patient_name"))
    }

    @Test
    fun rangeBandsAndNoSignal() {
        // Both limits count as Normal: 69 and 181 fall outside them, while 70 and 180 do not.
        for ((sgv, range) in listOf(69 to "Hipoglicemia", 70 to "Normal", 180 to "Normal", 181 to "Hiperglicemia")) {
            assertEquals(range, host.text(show(glucoseData(patient("a", "Ana", sgv))), "clinical_range"))
        }
        // An error reading hides the value and unit, and it draws the value in grey.
        val error = show(glucoseData(patient("a", "Ana", 120, extra = ""","error":true""")))
        assertEquals(listOf("--", "", "Sem sinal", "offline"),
            listOf("glucose_value", "unit_label", "clinical_range", "time_compact").map { host.text(error, it) })
        assertEquals(Color.parseColor("#64748b"), host.textColor(error, "glucose_value"))
    }

    @Test
    fun ageIsCompact() {
        // A reading dated in the future, at -10 minutes, also shows "agora"; 90 minutes rounds
        // down to 1h, and 3000 minutes, which is 50 hours, to 2d.
        for ((minutesAgo, age) in listOf(0L to "agora", -10L to "agora", 90L to "1h", 3000L to "2d")) {
            assertEquals(age, host.text(show(glucoseData(patient("a", "Ana", 100, minutesAgo = minutesAgo))), "time_compact"))
        }
    }

    @Test
    fun missingOrMalformedDataGivesDefaultViews() {
        assertEquals("TnD Scout", host.text(show(""), "patient_name"))
        show(glucoseData(patient("a", "Ana", 100)))
        // Malformed data replaces the good data stored just before, and the views go back to their
        // defaults instead of keeping the last reading.
        val view = show("{not json")
        assertEquals(listOf("TnD Scout", "--", "", ""),
            listOf("patient_name", "glucose_value", "unit_label", "clinical_range").map { host.text(view, it) })
    }
}
