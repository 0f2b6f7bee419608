/*
 * Renders home-screen widgets that show one patient's latest glucose reading, read from a JSON
 * string stored under "glucose_data" in the "tnd_scout_shared_data" preferences. Both onUpdate and
 * onReceive send each widget id to updateAppWidget. That method picks the patient mapped to the id
 * in "tnd_scout_widget_config", falling back to the JSON's "default" object, and fills views
 * through the status, trend and time helpers. Views are found by resource name, so a layout that
 * lacks one simply skips it, and any parse failure shows neutral placeholders instead.
 */
package com.lanvirix.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.format.DateUtils
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * Has no fields, so every redraw rereads both preference files and nothing carries over between
 * broadcasts.
 */
class GlucoseWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            // The framework passes only the ids that need a refresh here; each one is drawn on its
            // own with its own patient mapping.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For ACTION_APPWIDGET_UPDATE, super.onReceive already dispatches to onUpdate with the
        // intent's ids. The block below then redraws every instance of this provider, including
        // ids that were not in that extra.
        super.onReceive(context, intent)
        
        // Capturando nosso BroadcastReceiver do Expo shared-storage
        if (intent.action == "expo.modules.sharedstorage.UPDATE_WIDGET" || 
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, GlucoseWidget::class.java)
            // Returns every id bound to this provider; when none are placed the array is empty and
            // the loop does nothing.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val packageName = context.packageName
        // getIdentifier returns 0 when no such resource exists; in that case the widget is left
        // untouched rather than given an empty RemoteViews.
        val layoutId = context.resources.getIdentifier("glucose_widget_layout", "layout", packageName)
        if (layoutId == 0) return

        val views = RemoteViews(packageName, layoutId)

        try {
            // Lê o JSON com os dados de glicose salvo pelo app
            val sharedPrefs = context.getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
            // A missing key and an empty string are handled alike below, both leading to the
            // placeholder views.
            val rawData = sharedPrefs.getString("glucose_data", "")

            if (rawData.isNullOrEmpty()) {
                // Default Views
                setDefaultViews(views, context, packageName)
            } else {
                // Expects an object with a "patients" array of objects (id, name, sgv, direction,
                // date, error) and an optional "default" object; malformed text throws and ends in
                // the catch below.
                val json = JSONObject(rawData)
                val patientsArray = json.optJSONArray("patients")
                val defaultPatientObj = json.optJSONObject("default")

                // Buscar qual paciente deve ser exibido neste widget
                val widgetPrefs = context.getSharedPreferences("tnd_scout_widget_config", Context.MODE_PRIVATE)
                // The key is "widget_" plus the widget id, the same key the configure activity
                // writes when a patient is chosen.
                val patientId = widgetPrefs.getString("widget_$appWidgetId", "")

                var selectedPatientObj: JSONObject? = null

                if (!patientId.isNullOrEmpty() && patientsArray != null) {
                    // Procura pelo ID específico
                    for (i in 0 until patientsArray.length()) {
                        // An array element that is not an object throws here, so the whole widget
                        // falls back to the placeholder views.
                        val p = patientsArray.getJSONObject(i)
                        // If several patients share an id, the first one in array order wins.
                        if (p.optString("id", "") == patientId) {
                            selectedPatientObj = p
                            break
                        }
                    }
                }

                // Se não achar o ID especificado ou não tiver ID configurado, cai no padrão
                if (selectedPatientObj == null) {
                    selectedPatientObj = defaultPatientObj
                }

                // When there is no match and no "default" object, no view is set and the layout's
                // own contents are pushed unchanged at the end.
                if (selectedPatientObj != null) {
                    val pName = selectedPatientObj.optString("name", "CGM Scout")
                    // A missing sgv reads as 0, which every later check treats the same as an
                    // error reading.
                    val pSgv = selectedPatientObj.optInt("sgv", 0)
                    val pTrend = selectedPatientObj.optString("direction", "Flat")
                    val pLastDate = selectedPatientObj.optLong("date", 0L)
                    val pError = selectedPatientObj.optBoolean("error", false)

                    // Extraindo status Cores/Texto
                    val statusData = getStatusInfo(pSgv, pError)
                    // getStatusInfo only returns fixed hex strings, so parseColor does not meet
                    // user data here.
                    val mainColor = Color.parseColor(statusData.colorHex)

                    // Os ids são buscados pelo nome; views ausentes no layout são ignoradas
                    
                    val statusBadgeId = context.resources.getIdentifier("status_badge", "id", packageName)
                    if (statusBadgeId != 0) views.setTextViewText(statusBadgeId, statusData.badge)

                    val patientNameId = context.resources.getIdentifier("patient_name", "id", packageName)
                    if (patientNameId != 0) views.setTextViewText(patientNameId, pName)

                    val timeCompactId = context.resources.getIdentifier("time_compact", "id", packageName)
                    if (timeCompactId != 0) views.setTextViewText(timeCompactId, getCompactTime(pLastDate, pError))

                    val glucoseValueId = context.resources.getIdentifier("glucose_value", "id", packageName)
                    if (glucoseValueId != 0) {
                        // A reading of 0 or an error flag shows "--", matching the "Sem sinal"
                        // status chosen for the same condition.
                        if (pSgv > 0 && !pError) {
                            views.setTextViewText(glucoseValueId, "$pSgv")
                        } else {
                            views.setTextViewText(glucoseValueId, "--")
                        }
                        views.setTextColor(glucoseValueId, mainColor)
                    }

                    val trendArrowId = context.resources.getIdentifier("trend_arrow", "id", packageName)
                    if (trendArrowId != 0) {
                        views.setTextViewText(trendArrowId, getTrendArrowIcon(pTrend))
                        views.setTextColor(trendArrowId, mainColor)
                    }

                    val unitLabelId = context.resources.getIdentifier("unit_label", "id", packageName)
                    if (unitLabelId != 0) {
                        val showUnit = (pSgv > 0 && !pError)
                        // The unit is cleared rather than hidden whenever the value shows "--".
                        views.setTextViewText(unitLabelId, if (showUnit) "mg/dL" else "")
                    }

                    val clinicalRangeId = context.resources.getIdentifier("clinical_range", "id", packageName)
                    if (clinicalRangeId != 0) {
                        views.setTextViewText(clinicalRangeId, statusData.rangeText)
                        views.setTextColor(clinicalRangeId, Color.parseColor(statusData.rangeColorHex))
                    }

                    val statusIndicatorId = context.resources.getIdentifier("status_indicator", "id", packageName)
                    if (statusIndicatorId != 0) {
                        // RemoteViews calls setBackgroundColor on the remote view by name, passing
                        // the parsed int color.
                        views.setInt(statusIndicatorId, "setBackgroundColor", mainColor)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // setDefaultViews rewrites every view id this method may already have set, so a
            // failure part way through leaves no mix of old and new values.
            setDefaultViews(views, context, packageName)
        }

        // Runs on every path, including after the catch, so each call always pushes one complete
        // RemoteViews for this id.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun setDefaultViews(views: RemoteViews, context: Context, packageName: String) {
        // Defaults Visuais (neutro / em branco)
        val statusBadge = context.resources.getIdentifier("status_badge", "id", packageName)
        if (statusBadge != 0) views.setTextViewText(statusBadge, "⚪")

        val patientName = context.resources.getIdentifier("patient_name", "id", packageName)
        if (patientName != 0) views.setTextViewText(patientName, "TnD Scout")

        val timeCompact = context.resources.getIdentifier("time_compact", "id", packageName)
        if (timeCompact != 0) views.setTextViewText(timeCompact, "")

        val glucoseValue = context.resources.getIdentifier("glucose_value", "id", packageName)
        if (glucoseValue != 0) {
            views.setTextViewText(glucoseValue, "--")
            views.setTextColor(glucoseValue, Color.parseColor("#64748b"))
        }

        val trendArrow = context.resources.getIdentifier("trend_arrow", "id", packageName)
        if (trendArrow != 0) {
            views.setTextViewText(trendArrow, "→")
            views.setTextColor(trendArrow, Color.parseColor("#64748b"))
        }

        val unitLabel = context.resources.getIdentifier("unit_label", "id", packageName)
        if (unitLabel != 0) views.setTextViewText(unitLabel, "")

        val clinicalRange = context.resources.getIdentifier("clinical_range", "id", packageName)
        if (clinicalRange != 0) {
            views.setTextViewText(clinicalRange, "")
            views.setTextColor(clinicalRange, Color.parseColor("#64748b"))
        }

        val statusIndicator = context.resources.getIdentifier("status_indicator", "id", packageName)
        if (statusIndicator != 0) {
            views.setInt(statusIndicator, "setBackgroundColor", Color.parseColor("#64748b"))
        }
    }

    /**
     * Turns a reading time in epoch milliseconds into a short age label; a missing timestamp or an
     * error flag shows "offline" instead.
     */
    private fun getCompactTime(timestamp: Long, isError: Boolean): String {
        if (timestamp <= 0L || isError) return "offline"

        // Integer division truncates: a reading 130 minutes old gives diffMin 130 and "2h", while
        // 3000 minutes gives "2d". A timestamp ahead of the device clock gives a negative value,
        // which shows "agora".
        val diffMin = ((System.currentTimeMillis() - timestamp) / DateUtils.MINUTE_IN_MILLIS).toInt()
        
        return when {
            diffMin < 0 -> "agora"
            diffMin < 1 -> "agora"
            diffMin < 60 -> "${diffMin}m"
            diffMin < 1440 -> "${diffMin / 60}h"
            else -> "${diffMin / 1440}d"
        }
    }

    /**
     * Groups the badge, main color, range label and range color chosen for one reading; in every
     * case built here the two colors are the same string.
     */
    data class StatusInfo(
        val badge: String,
        val colorHex: String,
        val rangeText: String,
        val rangeColorHex: String
    )

    /**
     * Boundaries trace as 69 giving "Hipoglicemia", 70 through 180 giving "Normal" and 181 giving
     * "Hiperglicemia"; an error flag or a value of 0 or less wins over all of these.
     */
    private fun getStatusInfo(sgv: Int, isError: Boolean): StatusInfo {
        if (isError || sgv <= 0) {
            return StatusInfo("⚪", "#64748b", "Sem sinal", "#64748b")
        }

        return when {
            sgv < 70 -> StatusInfo("🔴", "#ef4444", "Hipoglicemia", "#ef4444")
            sgv <= 180 -> StatusInfo("🟢", "#0d9488", "Normal", "#0d9488")
            else -> StatusInfo("🟠", "#f97316", "Hiperglicemia", "#f97316")
        }
    }

    /**
     * Matching is exact and case-sensitive; an unknown direction string draws the same arrow as
     * "Flat".
     */
    private fun getTrendArrowIcon(trend: String): String {
        return when (trend) {
            "DoubleUp"       -> "⇈"
            "SingleUp"       -> "↑"
            "FortyFiveUp"    -> "↗"
            "Flat"           -> "→"
            "FortyFiveDown"  -> "↘"
            "SingleDown"     -> "↓"
            "DoubleDown"     -> "⇊"
            else             -> "→"
        }
    }
}
