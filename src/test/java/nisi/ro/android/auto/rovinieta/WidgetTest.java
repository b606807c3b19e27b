/*
 * Checks the 4x1 home-screen widget under Robolectric with the shadow AppWidgetManager. Each test
 * creates a widget id, runs the configure activity for it and reads back the views posted for that
 * id. Reminder bullets are checked by colour, green for a date ahead and red for a past or missing
 * one, both before and after WidgetUpdaterService redraws them. Deleting, disabling and the
 * settings action are driven by broadcasts sent straight to a new provider instance.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.services.WidgetUpdaterService;
import nisi.ro.android.auto.rovinieta.ui.NewVehicleActivity;
import nisi.ro.android.auto.rovinieta.ui.widgets.AutoVehicleWidget4x1;
import nisi.ro.android.auto.rovinieta.ui.widgets.AutoVehicleWidget4x1ConfigureActivity;

/** The home-screen widget: configure, bullets from reminders, updater, delete, settings. */
public class WidgetTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the widgets created in the test and the views last posted for each id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Starts the configure screen as the launcher would, with the widget id in the standard extra.
     */
    private Activity configure(int widgetId) {
        Intent intent = new Intent(app, AutoVehicleWidget4x1ConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(AutoVehicleWidget4x1ConfigureActivity.class, intent).setup().get();
    }

    private int bullet(int widgetId, int id) {
        // Takes the bullet's bitmap from the posted views, so the widget must have been drawn
        // first.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId).findViewById(id)).getDrawable()).getBitmap();
        // The ring of the bullet crosses the middle of its left edge.
        return bitmap.getPixel(3, bitmap.getHeight() / 2);
    }

    @Test
    public void configuredWidgetShowsThePlateAndTheRemindersState() {
        long car = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        // Only the first car gets reminders: the vignette 30 days ahead, the ITP 5 days past and
        // no RCA, so its bullets read green, red and red.
        addReminder(car, Reminder.TYPE_ROVINIETA, daysFromNow(30));
        addReminder(car, Reminder.TYPE_ITP, daysFromNow(-5));
        int widgetId = widgets.createWidget(AutoVehicleWidget4x1.class, R.layout.auto_vehicle_widget4x1);

        Activity activity = configure(widgetId);
        AutoCompleteTextView plate = activity.findViewById(R.id.autovehicleList);
        // The plate field starts with the first car's plate. The add button confirms it and sets
        // RESULT_OK with the same widget id.
        assertEquals("B123ABC", plate.getText().toString());
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View view = widgets.getViewFor(widgetId);
        assertEquals("B123ABC", text(view, R.id.appwidget_text));
        int green = ContextCompat.getColor(app, R.color.green);
        int red = ContextCompat.getColor(app, R.color.red);
        assertEquals(green, bullet(widgetId, R.id.bullet_rov));
        assertEquals(red, bullet(widgetId, R.id.bullet_itp));
        assertEquals(red, bullet(widgetId, R.id.bullet_rca));

        // A new RCA, then the updater service redraws the widget.
        addReminder(car, Reminder.TYPE_RCA, daysFromNow(200));
        // The updater takes the ids to redraw as an int array. Its single start command redraws
        // the widget, and the RCA bullet, now 200 days ahead, turns green.
        Intent update = new Intent(app, WidgetUpdaterService.class)
                .putExtra(WidgetUpdaterService.EXTRA_APPWIDGET_IDs, new int[]{widgetId});
        Robolectric.buildService(WidgetUpdaterService.class, update).create().startCommand(0, 1);
        assertEquals(green, bullet(widgetId, R.id.bullet_rca));

        // Reconfiguring shows the stored plate; deleting the widget forgets it.
        assertEquals("B123ABC", ((AutoCompleteTextView) configure(widgetId).findViewById(R.id.autovehicleList)).getText().toString());
        // The provider keeps its data in a preferences file named after its class, and the delete
        // broadcast empties it.
        new AutoVehicleWidget4x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertTrue(app.getSharedPreferences("nisi.ro.android.auto.rovinieta.ui.widgets.AutoVehicleWidget4x1", 0).getAll().isEmpty());

        // The updater alarm that onUpdate sets stops with the last widget.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // onUpdate schedules the updater alarm, and the disabled broadcast cancels it.
        new AutoVehicleWidget4x1().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{widgetId});
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        new AutoVehicleWidget4x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void unknownPlateOffersToAddTheVehicle() {
        addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        int widgetId = widgets.createWidget(AutoVehicleWidget4x1.class, R.layout.auto_vehicle_widget4x1);
        Activity activity = configure(widgetId);
        ((AutoCompleteTextView) activity.findViewById(R.id.autovehicleList)).setText("ZZ99ZZZ");
        activity.findViewById(R.id.add_button).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer opens NewVehicleActivity with the typed plate, while the configure
        // screen stays open for its result.
        Intent add = nextStarted(activity);
        assertEquals(NewVehicleActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("ZZ99ZZZ", add.getStringExtra(NewVehicleActivity.EXTRA_PLATE_NUMBER));
        assertTrue(!activity.isFinishing());

        // Back from the add screen: no result data, the typed plate stays.
        shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
        assertEquals("ZZ99ZZZ", ((AutoCompleteTextView) activity.findViewById(R.id.autovehicleList)).getText().toString());
    }

    @Test
    public void settingsActionOpensTheConfigureScreen() {
        // The provider answers its own settingsAction broadcast by starting the configure
        // activity, which the shadow application records.
        new AutoVehicleWidget4x1().onReceive(app, new Intent("settingsAction"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AutoVehicleWidget4x1ConfigureActivity.class.getName(), started.getComponent().getClassName());
    }
}
