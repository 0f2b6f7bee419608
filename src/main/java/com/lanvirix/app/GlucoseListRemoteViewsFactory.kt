/*
 * Feeds a home-screen collection widget with one row per patient glucose reading. On each data
 * refresh it reads a JSON string from private shared preferences and keeps the entries of its
 * "patients" array whose showInStatus flag is true or absent. It holds them in an in-memory list
 * that getCount and getViewAt read by index. Each row resolves its layout and view ids by name at
 * runtime, classifies the reading into a badge, colour and range label, maps the trend direction
 * to an arrow and formats the age of the reading. The list stays empty until onDataSetChanged has
 * run.
 */
package com.lanvirix.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.format.DateUtils
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import org.json.JSONObject

class GlucoseListRemoteViewsFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Rebuilt on every data refresh and read by position in getCount and getViewAt.
     */
    private var patientList: MutableList<JSONObject> = mutableListOf()

    /**
     * Display choices for one reading, built only by getStatusInfo; both colour fields are hex
     * strings parsed with Color.parseColor in getViewAt.
     */
    data class StatusInfo(
        val badge: String,
        val colorHex: String,
        val rangeText: String,
        val rangeColorHex: String
    )

    override fun onCreate() {
        // Nothing to initialize on create
    }

    override fun onDataSetChanged() {
        // Cleared first, so a missing or empty preference value or unparsable JSON yields zero
        // rows instead of the previous list.
        patientList.clear()
        try {
            val glucoseJsonStr = context.getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
                .getString("glucose_data", "")
            if (!glucoseJsonStr.isNullOrEmpty()) {
                val jsonObj = JSONObject(glucoseJsonStr)
                val patientsArr = jsonObj.optJSONArray("patients")
                if (patientsArr != null) {
                    for (i in 0 until patientsArr.length()) {
                        // getJSONObject throws for an element that is not an object; the catch
                        // below then ends the loop, keeping the patients already added.
                        patientsArr.getJSONObject(i)?.let {
                            // Filtra os pacientes que estão marcados para exibição no painel de status
                            if (it.optBoolean("showInStatus", true)) {
                                patientList.add(it)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        patientList.clear()
    }

    override fun getCount(): Int = patientList.size

    override fun getViewAt(position: Int): RemoteViews? {
        // Guards against a position outside the current list.
        if (position < 0 || position >= patientList.size) return null
        val packageName = context.packageName
        // A result of 0 means no layout with that name exists, and the row is returned as null.
        val layoutResId = context.resources.getIdentifier("glucose_widget_item", "layout", packageName)
        if (layoutResId == 0) return null
        
        val views = RemoteViews(packageName, layoutResId)

        // Every view id below is resolved by name and applied only when nonzero, so a layout
        // lacking a view just leaves it unset. If anything throws, the error is logged and the
        // partly filled views are still returned.
        try {
            val patient = patientList[position]
            val name = patient.optString("name", "Paciente")
            // A missing sgv becomes 0 and a missing date 0L, which getStatusInfo and
            // getCompactTime treat as no signal and offline.
            val sgv = patient.optInt("sgv", 0)
            val directionStr = patient.optString("direction", "Flat")
            val dateMillis = patient.optLong("date", 0L)
            val isError = patient.optBoolean("error", false)

            val statusInfo = getStatusInfo(sgv, isError)
            val themeColor = Color.parseColor(statusInfo.colorHex)
            val rangeTextColor = Color.parseColor(statusInfo.rangeColorHex)

            // 1. Set Badge
            val badgeId = context.resources.getIdentifier("item_status_badge", "id", packageName)
            if (badgeId != 0) views.setTextViewText(badgeId, statusInfo.badge)

            // 2. Set Patient Name
            val nameId = context.resources.getIdentifier("item_patient_name", "id", packageName)
            if (nameId != 0) views.setTextViewText(nameId, name)

            // 3. Set Clinical Range Parenthetical text
            val rangeId = context.resources.getIdentifier("item_clinical_range", "id", packageName)
            if (rangeId != 0) {
                views.setTextViewText(rangeId, statusInfo.rangeText)
                views.setTextColor(rangeId, rangeTextColor)
            }

            // 4. Set SGV Value
            val valueId = context.resources.getIdentifier("item_glucose_value", "id", packageName)
            if (valueId != 0) {
                // Same test as the grey case in getStatusInfo, so "--" always appears in the grey
                // theme colour.
                if (sgv > 0 && !isError) {
                    views.setTextViewText(valueId, sgv.toString())
                } else {
                    views.setTextViewText(valueId, "--")
                }
                views.setTextColor(valueId, themeColor)
            }

            // 5. Set Trend Arrow
            val arrowId = context.resources.getIdentifier("item_trend_arrow", "id", packageName)
            if (arrowId != 0) {
                views.setTextViewText(arrowId, getTrendArrowIcon(directionStr))
                views.setTextColor(arrowId, themeColor)
            }

            // 6. Set Status Indicator background
            val statusViewId = context.resources.getIdentifier("item_status_indicator", "id", packageName)
            if (statusViewId != 0) {
                views.setInt(statusViewId, "setBackgroundColor", themeColor)
            }

            // 7. Set Compact Last Update Time
            val lastUpdId = context.resources.getIdentifier("item_last_update", "id", packageName)
            if (lastUpdId != 0) {
                views.setTextViewText(lastUpdId, getCompactTime(dateMillis, isError))
            }

            // Fill-in intent for item clicks
            val fillInIntent = Intent()
            val rootId = context.resources.getIdentifier("widget_item_root", "id", packageName)
            if (rootId != 0) {
                views.setOnClickFillInIntent(rootId, fillInIntent)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return views
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are the row positions, so an id follows whatever patient currently sits at that index
     * after a reload; they are therefore not stable.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false

    private fun getCompactTime(dateMillis: Long, isError: Boolean): String {
        if (dateMillis <= 0L || isError) {
            return "⚠ offline"
        }
        // Integer division truncates to whole minutes. For example, 125 minutes gives "2h atrás",
        // and 3000 minutes gives 3000 / 1440 = 2, so "2d atrás".
        val diffMillis = System.currentTimeMillis() - dateMillis
        val minutesDiff = (diffMillis / DateUtils.MINUTE_IN_MILLIS).toInt()

        // A date in the future gives a negative difference and is shown as "agora", like anything
        // under one minute.
        if (minutesDiff < 0) return "agora"
        if (minutesDiff < 1) return "agora"
        if (minutesDiff < 60) return "${minutesDiff}m atrás"
        if (minutesDiff < 1440) {
            val h = minutesDiff / 60
            return "${h}h atrás"
        }
        val d = minutesDiff / 1440
        return "${d}d atrás"
    }

    /**
     * Boundaries: an error or sgv of 0 or less is grey, 1 to 69 is red, 70 to 180 inclusive is
     * teal, and above 180 is orange. So 180 reads "(Normal)" and 181 reads "(Hiperglicemia)".
     */
    private fun getStatusInfo(sgv: Int, isError: Boolean): StatusInfo {
        if (isError || sgv <= 0) {
            return StatusInfo(
                badge = "⚪",
                colorHex = "#64748b",
                rangeText = "(Sem sinal)",
                rangeColorHex = "#64748b"
            )
        }
        if (sgv < 70) {
            return StatusInfo(
                badge = "🔴",
                colorHex = "#ef4444",
                rangeText = "(Hipoglicemia)",
                rangeColorHex = "#ef4444"
            )
        }
        if (sgv <= 180) {
            return StatusInfo(
                badge = "🟢",
                colorHex = "#0d9488",
                rangeText = "(Normal)",
                rangeColorHex = "#0d9488"
            )
        }
        return StatusInfo(
            badge = "🟠",
            colorHex = "#f97316",
            rangeText = "(Hiperglicemia)",
            rangeColorHex = "#f97316"
        )
    }

    /**
     * Unknown direction strings fall back to the flat arrow, the same one shown for the "Flat"
     * default applied in getViewAt.
     */
    private fun getTrendArrowIcon(direction: String): String {
        return when (direction) {
            "DoubleUp" -> "⇈"
            "SingleUp" -> "↑"
            "FortyFiveUp" -> "↗"
            "Flat" -> "→"
            "FortyFiveDown" -> "↘"
            "SingleDown" -> "↓"
            "DoubleDown" -> "⇊"
            else -> "→"
        }
    }
}
