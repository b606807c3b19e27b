/*
 * Drives a home-screen widget that shows one vehicle's plate and three coloured status bullets.
 * Each onUpdate schedules a repeating alarm that starts WidgetUpdaterService about once a minute
 * with the widget ids, then redraws every listed widget through updateAppWidget. updateAppWidget
 * reads the plate saved for that widget id, loads the matching car's reminders and tints each
 * bullet green or red. onDeleted drops each removed widget's saved plate, and onDisabled cancels
 * the alarm once no widget is left. A "settingsAction" broadcast opens the configuration activity.
 */
package nisi.ro.android.auto.rovinieta.ui.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews

import nisi.ro.android.auto.rovinieta.App
import nisi.ro.android.auto.rovinieta.R
import nisi.ro.android.auto.rovinieta.classes.Reminder
import nisi.ro.android.auto.rovinieta.classes.helpers.CarsHelper
import nisi.ro.android.auto.rovinieta.classes.helpers.DrawableHelper
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper
import nisi.ro.android.auto.rovinieta.services.WidgetUpdaterService

class AutoVehicleWidget4x1 : AppWidgetProvider() {
    /**
     * Cached PendingIntent for the updater service, built on first use in onUpdate.
     */
    private var service: PendingIntent? = null

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 60 * 1000 ms, so the alarm repeats about once a minute.
        var timeInterval = 60L*1000L
        val intentObj = Intent(context, WidgetUpdaterService::class.java)

        intentObj.putExtra("", appWidgetIds)

        if (service == null) {
            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with request code 0 for this
            // service, so the new one carries the current widget ids.
            service = PendingIntent.getService(context, 0,
                    intentObj, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        // ELAPSED_REALTIME does not wake the device. The first trigger is now, and later ones
        // follow every timeInterval.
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
        // The last widget is gone: stop the repeating updater alarm that onUpdate set.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so this Intent without the widget ids still
        // matches the one scheduled in onUpdate, which has the same service and request code 0.
        alarmManager.cancel(PendingIntent.getService(context, 0,
                Intent(context, WidgetUpdaterService::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
    }

    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        Log.v("nF-fuel-Debug", "Action received = $action")
        if (action == "settingsAction") {
            Log.v("nF-fuel-Debug", "starting activity ...")
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an activity.
            context!!.startActivity(Intent(context, AutoVehicleWidget4x1ConfigureActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Passing every broadcast on lets the base class still dispatch update, delete, enable and
        // disable events to the methods above.
        super.onReceive(context, intent)
    }
}

fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                    appWidgetId: Int) {

    // This is an empty string when no plate was saved for this widget id.
    val vehicle = loadWidget(context, appWidgetId)
    var car = CarsHelper(App.getContext(), App.getDbInstance()).getCarFromPlate(vehicle)
    var reminders: List<Reminder>
    var plate = vehicle
    // With no matching car the reminder list stays empty, so all three bullets stay red and the
    // label shows "N/A".
    if (car == null) {
        reminders = ArrayList<Reminder>()
        plate = "N/A"
    } else {
        reminders =
                ReminderHelper.getReminders(App.getDbInstance(), car.dbId)
    }

    // Red means no unexpired reminder of that type was found. For example, an unexpired ITP
    // reminder and an expired RCA reminder give a green ITP bullet, a red RCA bullet and a red
    // vignette bullet.
    var itpColor = R.color.red
    var rovColor = R.color.red
    var rcaColor = R.color.red


    // Each of the vignette, ITP and RCA types drives its bullet; other types are ignored. One
    // unexpired reminder is enough to turn a bullet green.
    for (reminder in reminders) {
        when (reminder.reminderType) {
            Reminder.TYPE_ITP -> if (reminder.isNotExpired(context)) {
                itpColor = R.color.green
            }
            Reminder.TYPE_RCA -> if (reminder.isNotExpired(context)) {
                rcaColor = R.color.green
            }
            Reminder.TYPE_ROVINIETA -> if (reminder.isNotExpired(context)) {
                rovColor = R.color.green
            }

        }
    }

    val views = RemoteViews(context.packageName, R.layout.auto_vehicle_widget4x1)
    views.setTextViewText(R.id.appwidget_text, plate)

    views.setImageViewBitmap(R.id.image, DrawableHelper.tintResource(context, R.drawable.ic_generic_car1,
                R.color.white))

    views.setImageViewBitmap(R.id.bullet_rov, DrawableHelper.tintResource(context,
                R.drawable.circle_container_empty, rovColor))

    views.setImageViewBitmap(R.id.bullet_itp, DrawableHelper.tintResource(context,
                R.drawable.circle_container_empty, itpColor))

    views.setImageViewBitmap(R.id.bullet_rca, DrawableHelper.tintResource(context,
                R.drawable.circle_container_empty, rcaColor))

    views.setImageViewBitmap(R.id.settings, DrawableHelper.tintResource(context,
                R.drawable.ic_settings_white_24dp, R.color.white))

    val intent = Intent(context, AutoVehicleWidget4x1ConfigureActivity::class.java)
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    // Using appWidgetId as the request code keeps one PendingIntent per widget. With a shared
    // code, PendingIntent matching ignores extras, so every settings button would reuse the first
    // widget's id.
    views.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, appWidgetId, intent, 0))


    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
