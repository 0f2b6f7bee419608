package com.lanvirix.app

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.sharedstorage.SharedStorageModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Plays the hosts' part under Robolectric, for the tests and AppStart: the JS side calling
 * SharedStorage by name, Android starting the app's service, and the home screen with its widgets.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val widgets: AppWidgetManager = AppWidgetManager.getInstance(app)
    val storage = SharedStorageModule().apply { appContext = AppContext(app) }.definition()
    var service: ServiceController<GlucoseForegroundService>? = null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun id(name: String, type: String = "id") = app.resources.getIdentifier(name, type, app.packageName)

    /** Runs what the app started, as Android would: create once, then each start command. */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(GlucoseForegroundService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
            idle()
        }
    }

    /** Adds a glucose widget and opens its configure screen, as the home screen does. */
    fun addGlucoseWidget(): Pair<Int, Activity> {
        val widgetId = shadowOf(widgets).createWidget(GlucoseWidget::class.java, id("glucose_widget_layout", "layout"))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return widgetId to Robolectric.buildActivity(GlucoseWidgetConfigureActivity::class.java, intent).setup().get()
    }

    fun buttons(activity: Activity): List<Button> = views(activity.findViewById<View>(android.R.id.content)!!).filterIsInstance<Button>()

    fun addListWidget() = shadowOf(widgets).createWidget(GlucoseListWidget::class.java, id("glucose_list_widget_layout", "layout"))

    /** The list's rows as the home screen's adapter reloads them from the widget's service. */
    fun listRows(): List<View> {
        val factory = Robolectric.buildService(GlucoseListWidgetService::class.java).create().get()
            .onGetViewFactory(Intent(app, GlucoseListWidgetService::class.java))
        factory.onCreate()
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it)!!.apply(app, FrameLayout(app)) }
    }

    fun view(widgetId: Int): View = shadowOf(widgets).getViewFor(widgetId)

    fun text(view: View, name: String) = view.findViewById<TextView>(id(name))!!.text.toString()

    fun textColor(view: View, name: String) = view.findViewById<TextView>(id(name))!!.currentTextColor

    /** Stores readings as setGlucoseData does, but without its redraw broadcasts. */
    fun storeQuietly(json: String?) =
        app.getSharedPreferences("tnd_scout_shared_data", Context.MODE_PRIVATE).edit().putString("glucose_data", json).commit()

    val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun alerts() = shadowOf(notifications).allNotifications.filter { it.channelId.startsWith("glucose_alerts") }

    fun dataChanged(): List<Int> = Shadow.extract<HomeScreenShadow>(widgets).dataChanged

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}

/** The home screen's side of AppWidgetManager: it keeps the widgets whose list data changed. */
@Implements(AppWidgetManager::class)
class HomeScreenShadow : ShadowAppWidgetManager() {
    val dataChanged = mutableListOf<Int>()

    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
        dataChanged += appWidgetIds.toList()
    }
}

fun patient(id: String, name: String, sgv: Int, direction: String = "Flat", minutesAgo: Long = 5, extra: String = "") =
    """{"id":"$id","name":"$name","sgv":$sgv,"direction":"$direction","date":${System.currentTimeMillis() - minutesAgo * DateUtils.MINUTE_IN_MILLIS}$extra}"""

/** The JS side's data, whose first patient is also the default. */
fun glucoseData(vararg patients: String) = """{"default":${patients[0]},"patients":[${patients.joinToString(",")}]}"""
