package nisi.ro.android.auto.rovinieta.ui.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import nisi.ro.android.auto.rovinieta.services.WidgetUpdaterService

class AutoVehicleWidget4x1 : AppWidgetProvider() {
    private var service: PendingIntent? = null

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 60 * 1000 ms is one minute between updater runs.
        var timeInterval = 60L*1000L
        val intentObj = Intent(context, WidgetUpdaterService::class.java)

        intentObj.putExtra("", appWidgetIds)

        // Request code 0 and the updater Intent identify this PendingIntent. FLAG_CANCEL_CURRENT
        // replaces an earlier one so the extras hold the current widget ids.
        if (service == null) {
            service = PendingIntent.getService(context, 0,
                    intentObj, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        // ELAPSED_REALTIME does not wake the device. The first run is due at once and then repeats
        // every interval.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), timeInterval, service)

        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            deleteTitlePref(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created

    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        Log.v("nF-fuel-Debug", "Action received = $action")
        // The custom "settingsAction" opens the configure screen. super.onReceive still runs so
        // the standard widget broadcasts reach onUpdate and onDeleted.
        if (action == "settingsAction") {
            Log.v("nF-fuel-Debug", "starting activity ...")
            context!!.startActivity(Intent(context, AutoVehicleWidget4x1ConfigureActivity::class.java))
        }
        super.onReceive(context, intent)
    }
}
