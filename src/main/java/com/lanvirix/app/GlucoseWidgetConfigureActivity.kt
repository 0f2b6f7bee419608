/*
 * Configuration screen that binds a newly placed glucose widget to one patient. It reads the
 * widget id from the launching intent, loads patient ids and names from the same JSON the widget
 * reads, and builds a scrollable list with one button per patient entirely in code. Tapping a
 * button stores the patient id under "widget_<id>" in "tnd_scout_widget_config", broadcasts a
 * widget update, tries to start the foreground service and returns RESULT_OK. Every other exit
 * keeps the RESULT_CANCELED set at the start of onCreate.
 */
package com.lanvirix.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class GlucoseWidgetConfigureActivity : Activity() {

    /**
     * Set once in onCreate; selectPatientAndFinish relies on it for the preference key, the
     * broadcast and the result.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Filled only by loadPatientsList, in JSON array order, with entries that have a non-empty id.
     */
    private val patientList = mutableListOf<PatientInfo>()

    data class PatientInfo(val id: String, val name: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Pega o ID da configuração
        setResult(RESULT_CANCELED)
        // RESULT_CANCELED is already set, so finishing early or pressing back makes the host
        // discard the new widget.
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        loadPatientsList()

        // The list is empty when there is no stored data, the JSON fails to parse or no patient
        // has an id.
        if (patientList.isEmpty()) {
            Toast.makeText(this, "Nenhum paciente cadastrado. Abra o app primeiro.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Cria um Layout Dinâmico via código
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0f172a"))
            // These padding values are raw pixels, not dp, so the visible spacing varies with
            // screen density.
            setPadding(32, 32, 32, 32)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val title = TextView(this).apply {
            text = "Selecione o Paciente para este Widget"
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 24)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        layout.addView(title)

        val scrollView = ScrollView(this).apply {
            // A height of 0 with weight 1 lets the scroll view take all the height left below the
            // title.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            )
        }

        val listContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // FrameLayout params are used because the container's parent is a ScrollView, which is
            // a FrameLayout.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        for (patient in patientList) {
            val btn = Button(this).apply {
                text = patient.name
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#1e293b"))
                textSize = 14f
                setPadding(24, 20, 24, 20)
                
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(0, 0, 0, 16)
                layoutParams = lp

                setOnClickListener {
                    // Each listener captures its own loop patient, so every button saves the id it
                    // displays.
                    selectPatientAndFinish(patient)
                }
            }
            listContainer.addView(btn)
        }

        scrollView.addView(listContainer)
        layout.addView(scrollView)

        setContentView(layout)
    }

    private fun loadPatientsList() {
        try {
            val sharedPrefs = getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
            val rawData = sharedPrefs.getString("glucose_data", "")
            if (!rawData.isNullOrEmpty()) {
                val json = JSONObject(rawData)
                val array = json.optJSONArray("patients")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        // If parsing throws part way through, patients already added stay in the
                        // list and the screen still shows them.
                        val p = array.getJSONObject(i)
                        val id = p.optString("id", "")
                        val name = p.optString("name", "Sem Nome")
                        if (id.isNotEmpty()) {
                            patientList.add(PatientInfo(id, name))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun selectPatientAndFinish(patient: PatientInfo) {
        // Salva qual foi o paciente mapeado a esse widget
        val widgetPrefs = getSharedPreferences("tnd_scout_widget_config", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once, so the widget's read during the
        // broadcast below already sees this id.
        widgetPrefs.edit().putString("widget_$appWidgetId", patient.id).apply()

        // Chamaremos o próprio Provider para redesenhar o Widget novo
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        // Limiting the broadcast to this package lets GlucoseWidget's onReceive handle it; that
        // handler redraws every instance, not only this id.
        updateIntent.`package` = packageName
        sendBroadcast(updateIntent)

        // Pede ao serviço principal uma atualização imediata
        try {
            // The service is named by string; if it cannot be found or started, the exception is
            // printed and configuration still completes.
            val serviceIntent = Intent().setClassName(packageName, "$packageName.GlucoseForegroundService")
            serviceIntent.action = "FORCE_UPDATE"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val resultValue = Intent()
        // The host expects the widget id in the OK result to confirm which widget was configured.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }
}
