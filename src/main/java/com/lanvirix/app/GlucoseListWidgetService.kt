package com.lanvirix.app

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the patient list widget its rows.
 */
class GlucoseListWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        GlucoseListRemoteViewsFactory(applicationContext)
}
