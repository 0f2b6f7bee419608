/*
 * Keeps a foreground service running that redraws the widgets and raises glucose alerts from the
 * readings stored in shared preferences. Each start command shows the ongoing notification, sends
 * both widget update broadcasts within the package, and checks the stored readings; a STOP_SERVICE
 * action instead removes the notification and stops the service. A preference listener registered
 * in onCreate and removed in onDestroy runs the same check whenever glucose_data changes. Snooze
 * times live only in lastAlertAt, so they reset whenever the service is recreated.
 */
package com.lanvirix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.text.format.DateUtils
import org.json.JSONObject

/**
 * Keeps the app running in the foreground, redraws the widgets on request, and raises the glucose
 * alerts that SharedStorage.setAlertSettings configures whenever new readings are stored.
 */
class GlucoseForegroundService : Service() {

    /**
     * Assigned in onCreate, which runs before any start command or listener callback can read it.
     */
    private lateinit var prefs: SharedPreferences

    // Time of the last alert per patient, for the snooze.
    private val lastAlertAt = HashMap<String, Long>()

    // Kept in a field because SharedPreferences holds its listeners only weakly.
    private val dataListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "glucose_data") checkAlerts()
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The same file that setGlucoseData and Host.storeQuietly write glucose_data into, so the
        // listener sees both.
        prefs = getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
        // Alerts follow data changes only between this registration and the removal in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(dataListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request returns before startInForeground, so no notification is posted for it,
        // and START_NOT_STICKY keeps the system from recreating the service.
        if (intent?.action == "STOP_SERVICE") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Started, or FORCE_UPDATE: foreground first, as startForegroundService requires.
        startInForeground()
        // setPackage keeps both broadcasts inside the app; the list widget reloads its rows on the
        // second action.
        for (action in listOf("expo.modules.sharedstorage.UPDATE_WIDGET", "expo.modules.sharedstorage.UPDATE_LIST_WIDGET")) {
            sendBroadcast(Intent(action).setPackage(packageName))
        }
        // Also covers readings that were already stored when the service started, which the
        // listener never saw as a change.
        checkAlerts()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(dataListener)
        super.onDestroy()
    }

    private fun startInForeground() {
        // Low importance, with no sound and no vibration, for the ongoing notification.
        createChannel(SERVICE_CHANNEL, "Monitoramento", NotificationManager.IMPORTANCE_LOW, false, false)
        val notification = builder(SERVICE_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("TnD Scout")
            .setContentText("Monitorando glicose")
            .setOngoing(true)
            .build()
        // From Android 10 on, startForeground takes a service type, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FOREGROUND_ID, notification)
        }
    }

    /**
     * Same bands as the widgets' words, with the stored limits: an sgv above 0 without error below
     * the hypo limit or above the hyper limit alerts, once per snooze period and patient.
     */
    private fun checkAlerts() {
        // Alerts stay off until alerts_enabled is set, because the default is false.
        if (!prefs.getBoolean("alerts_enabled", false)) return
        val rawData = prefs.getString("glucose_data", "")
        if (rawData.isNullOrEmpty()) return
        val hypoLimit = prefs.getInt("alert_hypo_limit", 70)
        val hyperLimit = prefs.getInt("alert_hyper_limit", 180)
        // Minutes to milliseconds: a snooze of 15 gives 900000 ms, and 0 gives 0, so the check
        // below never holds and every out-of-range reading alerts again.
        val snoozeMillis = prefs.getInt("alert_snooze_minutes", 0) * DateUtils.MINUTE_IN_MILLIS

        try {
            // Data with no patients array raises no alert.
            val patients = JSONObject(rawData).optJSONArray("patients") ?: return
            for (i in 0 until patients.length()) {
                val p = patients.optJSONObject(i) ?: continue
                val sgv = p.optInt("sgv", 0)
                // An sgv that is missing or 0 counts as no reading, and readings flagged as errors
                // never alert.
                if (sgv <= 0 || p.optBoolean("error", false)) continue
                // Both limits are exclusive: with 70 and 180, a reading of 69 is hypo, 70 and 180
                // give no alert, and 181 is hyper.
                val rangeText = when {
                    sgv < hypoLimit -> "Hipoglicemia"
                    sgv > hyperLimit -> "Hiperglicemia"
                    else -> continue
                }
                val name = p.optString("name", "Paciente")
                // Without an id the name is the key, so patients that share a name also share
                // their snooze and their notification.
                val key = p.optString("id", name)
                val now = System.currentTimeMillis()
                val last = lastAlertAt[key]
                // With a 15-minute snooze, an alert 10 minutes after the last one is skipped and
                // one 15 or more minutes after it is posted. The time is stored only when an alert
                // is posted, so skipped readings never extend the snooze.
                if (last != null && now - last < snoozeMillis) continue
                lastAlertAt[key] = now
                // The patient key becomes the notification tag, so a new alert replaces that
                // patient's earlier one while other patients keep their own.
                notifyAlert(key, "$name: $rangeText", "$sgv mg/dL")
            }
        } catch (e: Exception) {
            // Malformed JSON throws from the JSONObject constructor and ends the check with no
            // alert.
            e.printStackTrace()
        }
    }

    private fun notifyAlert(tag: String, title: String, text: String) {
        val sound = prefs.getBoolean("alerts_sound_enabled", true)
        val vibration = prefs.getBoolean("alerts_vibration_enabled", true)
        // A channel's sound and vibration are fixed once created, so each combination has its own.
        val channelId = "glucose_alerts" + (if (sound) "_sound" else "") + (if (vibration) "_vibration" else "")
        // For example, sound on with vibration off uses the channel glucose_alerts_sound.
        createChannel(channelId, "Alertas de glicose", NotificationManager.IMPORTANCE_HIGH, sound, vibration)
        @Suppress("DEPRECATION")
        val notification = builder(channelId)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            // Used before Android 8 only, where there are no channels.
            .setDefaults((if (sound) Notification.DEFAULT_SOUND else 0) or (if (vibration) Notification.DEFAULT_VIBRATE else 0))
            .build()
        notificationManager().notify(tag, ALERT_ID, notification)
    }

    private fun createChannel(id: String, name: String, importance: Int, sound: Boolean, vibration: Boolean) {
        // Below Android 8 there are no channels; builder then ignores the channel id and
        // setDefaults applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        // Without this call, a new channel plays the default sound.
        if (!sound) channel.setSound(null, null)
        channel.enableVibration(vibration)
        notificationManager().createNotificationChannel(channel)
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The builder without a channel id is deprecated, but it is the only one before Android 8.
     */
    @Suppress("DEPRECATION")
    private fun builder(channelId: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)

    /**
     * FOREGROUND_ID and ALERT_ID differ, so an alert never replaces the ongoing notification.
     */
    companion object {
        private const val SERVICE_CHANNEL = "glucose_service"
        private const val FOREGROUND_ID = 1
        private const val ALERT_ID = 2
    }
}
