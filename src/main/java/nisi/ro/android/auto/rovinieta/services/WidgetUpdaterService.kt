/*
 * Redraws app widgets on request: the starting intent carries an int array of widget ids,
 * updateAppWidget runs for each id, and the service then stops itself for that start.
 */
package nisi.ro.android.auto.rovinieta.services

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.IBinder

import nisi.ro.android.auto.rovinieta.ui.widgets.updateAppWidget

class WidgetUpdaterService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        var allWidgetIds: IntArray = intArrayOf()
        // A null intent or null extras leaves the array empty, so nothing is redrawn; extras
        // without the array make the !! throw.
        if (intent != null && intent.extras != null) {
            allWidgetIds = intent.extras!!.getIntArray(EXTRA_APPWIDGET_IDs)!!
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        for (widgetId in allWidgetIds) {
            updateAppWidget(this, appWidgetManager, widgetId)
        }

        // Uses the base class start mode. The one-shot update is done, so the service stops.
        stopSelf(startId)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returning null means clients cannot bind; the service only works through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        const val EXTRA_APPWIDGET_IDs = ""
    }
}
