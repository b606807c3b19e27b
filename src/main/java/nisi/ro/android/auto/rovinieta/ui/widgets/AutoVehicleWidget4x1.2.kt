package nisi.ro.android.auto.rovinieta.ui.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import nisi.ro.android.auto.rovinieta.App
import nisi.ro.android.auto.rovinieta.R
import nisi.ro.android.auto.rovinieta.classes.Reminder
import nisi.ro.android.auto.rovinieta.classes.helpers.CarsHelper
import nisi.ro.android.auto.rovinieta.classes.helpers.DrawableHelper
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper

/**
 * Draws one widget: the stored plate and three bullets, each red unless a reminder of its type has
 * not expired.
 */
fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                    appWidgetId: Int) {

    val vehicle = loadWidget(context, appWidgetId)
    var car = CarsHelper(App.getContext(), App.getDbInstance()).getCarFromPlate(vehicle)
    var reminders: List<Reminder>
    var plate = vehicle
    // A stored plate with no matching car shows "N/A" and no reminders, so all three bullets stay
    // red.
    if (car == null) {
        reminders = ArrayList<Reminder>()
        plate = "N/A"
    } else {
        reminders =
                ReminderHelper.getReminders(App.getDbInstance(), car.dbId)
    }

    var itpColor = R.color.red
    var rovColor = R.color.red
    var rcaColor = R.color.red


    // Type 1 drives the rov bullet, 2 itp and 3 rca; other types are ignored. One unexpired
    // reminder is enough to turn a bullet green.
    for (reminder in reminders) {
        when (reminder.reminderType) {
            2 -> if (reminder.isNotExpired(context)) {
                itpColor = R.color.green
            }
            3 -> if (reminder.isNotExpired(context)) {
                rcaColor = R.color.green
            }
            1 -> if (reminder.isNotExpired(context)) {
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
    // The widget id as request code keeps one PendingIntent per widget, since extras alone do not
    // make intents distinct.
    views.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, appWidgetId, intent, 0))


    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
