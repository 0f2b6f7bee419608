/*
 * Exposes a JavaScript-callable native module that keeps glucose JSON and alert settings in one
 * private SharedPreferences file, notifies the app's widgets by broadcast, starts or stops a
 * foreground service and checks or requests the battery-optimization exemption. Every function
 * first needs the React context; when it is null, setters and service calls do nothing,
 * getGlucoseData returns an empty string and isIgnoringBatteryOptimizations returns false.
 * getGlucoseData reads back what setGlucoseData wrote, under the same file and key.
 */
package expo.modules.sharedstorage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SharedStorageModule : Module() {
  
  override fun definition() = ModuleDefinition {
    Name("SharedStorage")

    Function("setGlucoseData") { jsonData: String ->
      val context = appContext.reactContext
      if (context != null) {
        val prefs = context.getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see the new value before the broadcasts below go out.
        prefs.edit().putString("glucose_data", jsonData).apply()
        
        // Update the home-screen glucose widget
        val intent = Intent("expo.modules.sharedstorage.UPDATE_WIDGET")
        // Limiting the broadcast to this app's package makes it explicit, which lets the app's own
        // manifest-declared receivers get it on newer Android versions.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
        
        // Update the list widget
        val listIntent = Intent("expo.modules.sharedstorage.UPDATE_LIST_WIDGET")
        listIntent.setPackage(context.packageName)
        context.sendBroadcast(listIntent)
      }
    }

    Function("getGlucoseData") { ->
      val context = appContext.reactContext
      if (context != null) {
        val prefs = context.getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
        prefs.getString("glucose_data", "") ?: ""
      } else {
        ""
      }
    }

    // Starts the Android foreground service
    Function("startForegroundService") {
      val context = appContext.reactContext
      if (context != null) {
        val intent = Intent().setClassName(context.packageName, "${context.packageName}.GlucoseForegroundService")
        // From Android 8.0 (API 26) a background service start needs startForegroundService; older
        // versions only have startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      }
    }

    Function("stopForegroundService") {
      val context = appContext.reactContext
      if (context != null) {
        val intent = Intent().setClassName(context.packageName, "${context.packageName}.GlucoseForegroundService")
        intent.action = "STOP_SERVICE"
        // startService is used rather than stopService, so the stop request arrives as an intent
        // carrying the STOP_SERVICE action.
        context.startService(intent)
      }
    }

    Function("requestBatteryOptimization") {
      val context = appContext.reactContext
      if (context != null) {
        val packageName = context.packageName
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
          val intent = Intent()
          intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
          intent.data = Uri.parse("package:$packageName")
          // Starting an activity from a non-activity context requires a new task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(intent)
        }
      }
    }

    Function("isIgnoringBatteryOptimizations") {
      val context = appContext.reactContext
      if (context != null) {
        val packageName = context.packageName
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(packageName)
      } else {
        false
      }
    }

    // All six values go through one editor and one apply, so they are stored together; none is
    // checked, e.g. a hypoLimit of 70 is saved as-is under alert_hypo_limit.
    Function("setAlertSettings") { enabled: Boolean, soundEnabled: Boolean, vibrationEnabled: Boolean, hypoLimit: Int, hyperLimit: Int, snoozeMinutes: Int ->
      val context = appContext.reactContext
      if (context != null) {
        val prefs = context.getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("alerts_enabled", enabled)
        editor.putBoolean("alerts_sound_enabled", soundEnabled)
        editor.putBoolean("alerts_vibration_enabled", vibrationEnabled)
        editor.putInt("alert_hypo_limit", hypoLimit)
        editor.putInt("alert_hyper_limit", hyperLimit)
        editor.putInt("alert_snooze_minutes", snoozeMinutes)
        editor.apply()
      }
    }
  }
}
