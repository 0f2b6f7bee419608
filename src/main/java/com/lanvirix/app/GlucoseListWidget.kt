package com.lanvirix.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

/**
 * Draws the patient list widget, whose rows come from GlucoseListWidgetService, and reloads them
 * when SharedStorage stores new data.
 */
class GlucoseListWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The configure screen's APPWIDGET_UPDATE is sent to the whole package, with a glucose
        // widget's id, so only this provider's own ids are drawn.
        val ownIds = appWidgetManager.getAppWidgetIds(ComponentName(context, GlucoseListWidget::class.java))
        for (appWidgetId in appWidgetIds) {
            if (appWidgetId in ownIds) updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == "expo.modules.sharedstorage.UPDATE_LIST_WIDGET") {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, GlucoseListWidget::class.java))
            val listId = context.resources.getIdentifier("glucose_list", "id", context.packageName)
            if (listId != 0) appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, listId)
        }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val packageName = context.packageName
        val layoutId = context.resources.getIdentifier("glucose_list_widget_layout", "layout", packageName)
        val listId = context.resources.getIdentifier("glucose_list", "id", packageName)
        if (layoutId == 0 || listId == 0) return

        val views = RemoteViews(packageName, layoutId)

        val serviceIntent = Intent(context, GlucoseListWidgetService::class.java)
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // A distinct data URI keeps each widget's adapter apart.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(listId, serviceIntent)

        // Rows fill in this template through their fill-in intent, so a tap opens the app.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        views.setPendingIntentTemplate(listId, openApp)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
