/*
 * Robolectric tests that drive the car details screen, its cover image flow, its reminders, the
 * new-expense screen and the expenses fragment against data seeded through the base class helpers.
 * Each test builds its activities fresh, so a screen only shows data that was stored before it was
 * set up. Expected navigation is read back from started intents rather than from launched screens.
 * The cover image test shares the static GalleryProvider.path with the registered provider, so the
 * path must be set before each picked result is delivered.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.PhotoHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;
import nisi.ro.android.auto.rovinieta.ui.CarDetailsActivity;
import nisi.ro.android.auto.rovinieta.ui.ExpensesActivity;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;
import nisi.ro.android.auto.rovinieta.ui.NewExpenseActivity;
import nisi.ro.android.auto.rovinieta.ui.NewVehicleActivity;
import nisi.ro.android.auto.rovinieta.ui.fragments.CarExpensesFragment;

/** Car details, reminders, a new expense and the car expenses fragment. */
public class CarDetailsTest extends AppTestCase {

    /**
     * Builds the details screen for one car id passed as the "carId" extra. setup() runs create,
     * start and resume, and the idle call after it lets queued work finish before callers assert
     * on views.
     */
    private static ActivityController<CarDetailsActivity> details(long carId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarDetailsActivity.class).putExtra("carId", carId);
        ActivityController<CarDetailsActivity> controller = Robolectric.buildActivity(CarDetailsActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * RecyclerView creates no view holders until it has been measured and laid out, so the list is
     * given a fixed 1000 by 2000 frame first. Without it findViewHolderForAdapterPosition returns
     * null and the itemView access throws.
     */
    private static View item(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The sheet must already be showing under the given tag, since getDialog() on an unshown
     * DialogFragment gives null. Idling after the click lets the action it triggers run.
     */
    private static void clickSheetItem(AppCompatActivity activity, String tag, int id) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        sheet.getDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void detailsShowTheCarItsLastExpensesAndItsLinks() {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        CarDetailsActivity activity = details(id).get();
        assertEquals("Dacia Logan", text(activity, R.id.textMakeModel));
        assertEquals("B123ABC", text(activity, R.id.textCarPlate));
        // With no expenses stored the add-expenses hint is shown, and with no reminders the alerts
        // block stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint).getVisibility());
        assertEquals(activity.getString(R.string.hint_add_expenses), text(activity, R.id.lbl_hint));
        assertEquals(View.GONE, activity.findViewById(R.id.alerts_layout).getVisibility());

        // Six parking expenses, one per day going back from yesterday, each with day units at 2.0.
        // Yesterday's costs 1 x 2.0 and the one six days ago costs 6 x 2.0.
        for (int day = 1; day <= 6; day++) {
            addExpense(id, ExpenseHelper.EXPENSE_PARKING, day, 2f, daysFromNow(-day), 0);
        }
        // A new screen is built because the first one loaded its data before these expenses
        // existed.
        ActivityController<CarDetailsActivity> controller = details(id);
        activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.hint).getVisibility());
        // Six expenses are stored but the list shows five, so the screen keeps only the most
        // recent five.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.expenses_list)).getAdapter().getItemCount());
        // Newest first: yesterday's parking, 1 x 2.0.
        assertEquals("2.00", text(item(activity, R.id.expenses_list, 0), R.id.price));

        // "View all" opens the full expenses list for this car, identified by its plate rather
        // than its id.
        activity.findViewById(R.id.btn_view_all).performClick();
        Intent all = nextStarted(activity);
        assertEquals(ExpensesActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("B123ABC", all.getStringExtra(ExpensesActivity.EXTRA_CAR_PLATE));

        // The edit menu item opens the vehicle form in edit mode with the car's id.
        shadowOf(activity).clickMenuItem(R.id.action_editProfile);
        Intent edit = nextStarted(activity);
        assertEquals(NewVehicleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra(NewVehicleActivity.EXTRA_CAR_ID, 0));
    }

    /** Stands in for the gallery's media provider: one picture with its file path. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Path returned by every query. Tests swap it between results to serve a real picture or a
         * broken file.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and sort order, so any query gets a cursor with
         * exactly one row holding path in the DATA column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void coverImageIsPickedCroppedAndSavedByPlate() throws Exception {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        CarDetailsActivity activity = details(id).get();
        // A real 40 by 30 JPEG in the cache directory, so decoding and cropping have an actual
        // image to work with.
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GalleryProvider.path = picture.getAbsolutePath();
        // Registers the provider under the "gallery.test" authority; "none.test" used below has no
        // provider registered.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");

        // The first click only asks for the storage permission. The picker intent starts on the
        // click after it is granted.
        activity.findViewById(R.id.imageView).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.imageView).performClick();
        Intent pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Clearing the queue of started activities makes sure nextStarted below only sees intents
        // caused by the following results.
        shadowOf(activity).clearNextStartedActivities();

        // A provider that gives no cursor, then a file that is no image: no crash.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none.test/images/1")));
        // A uri that no provider answers leads to no started activity.
        assertEquals(null, nextStarted(activity));
        File broken = new File(activity.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        GalleryProvider.path = broken.getAbsolutePath();
        // A file that does not decode still moves on to the crop step without throwing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        assertEquals("com.android.camera.action.CROP", nextStarted(activity).getAction());

        GalleryProvider.path = picture.getAbsolutePath();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        Intent crop = nextStarted(activity);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request asks for an output width of 650 pixels. A raw copy of the picked
        // picture is written under tmp in the app's external files directory before cropping.
        assertEquals(650, crop.getIntExtra("outputX", 0));
        File raw = new File(activity.getExternalFilesDir(null), "tmp/IMG_RAW.jpg");
        assertTrue(raw.exists());

        // An OK crop result stores the cover as profile/<plate>.jpg, here profile/B123ABC.jpg, and
        // removes the raw copy.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(new File(activity.getExternalFilesDir(null), "profile/B123ABC.jpg").exists());
        assertTrue(!raw.exists());

        // The resized copy of a photo with normal orientation keeps the whole picture: 40 x 30
        // becomes 320 x 240.
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        File resized = new File(activity.getCacheDir(), "resized.jpg");
        PhotoHelper.copyResizedImage(picture, resized);
        // Only the width is checked: 320 from 40 means the copy was scaled up eight times.
        assertEquals(320, BitmapFactory.decodeFile(resized.getAbsolutePath()).getWidth());
    }

    @Test
    public void reminderIsUpdatedFromTheActionsSheetAndGoesToTheCalendar() {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        // An inspection reminder ten days in the past, which the list must mark as expired.
        addReminder(id, Reminder.TYPE_ITP, daysFromNow(-10));
        CarDetailsActivity activity = details(id).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alerts_layout).getVisibility());
        assertEquals(activity.getString(R.string.reminder_expired), text(item(activity, R.id.notifications, 0), R.id.reminder_status));

        // The new-action button opens the actions sheet tagged "dialog". Its update-alarm item
        // then opens the reminder dialog tagged "notification_dialog_tag".
        activity.findViewById(R.id.new_action).performClick();
        idle();
        clickSheetItem(activity, "dialog", R.id.action_update_alarm);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("notification_dialog_tag")).getDialog();
        ((android.widget.RadioGroup) dialog.findViewById(R.id.group)).check(R.id.radio_rovinieta);
        ((android.widget.TextView) dialog.findViewById(R.id.editDate)).setText("31/05/2027");
        // The date field takes day/month/year text, so "31/05/2027" is read as 31 May 2027. The
        // positive button stores the vignette reminder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<Reminder> stored = ReminderHelper.getReminders(App.getDbInstance(), id);
        // Two reminders now, the original inspection one and the new vignette one, so picking a
        // type added a reminder instead of replacing the existing one.
        assertEquals(2, stored.size());
        RecyclerView reminders = activity.findViewById(R.id.notifications);
        assertEquals(2, reminders.getAdapter().getItemCount());
        // This test does not fix the row order, so the vignette row is found by its name text.
        View vignette = null;
        for (int i = 0; i < 2; i++) {
            View row = item(activity, R.id.notifications, i);
            if (text(row, R.id.reminder_name).equals(activity.getString(R.string.rovinieta))) {
                vignette = row;
            }
        }
        assertEquals("31 May 2027", text(vignette, R.id.reminder_date));
        // An end date in the future makes the reminder valid.
        assertEquals(activity.getString(R.string.reminder_valid), text(vignette, R.id.reminder_status));

        // Tapping the row opens a second sheet, tagged "dialog_alarms". Its calendar action starts
        // an insert intent whose title includes the plate.
        vignette.performClick();
        idle();
        clickSheetItem(activity, "dialog_alarms", R.id.action_to_calendar);
        Intent calendar = nextStarted(activity);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Expiră rovinieta pentru B123ABC", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void newExpenseFromTheFuelButtonIsSavedWithItsDateAndMileage() {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        // A second car, so the fuel button is pressed on a specific row, the first car's.
        addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        ManagerActivity main = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        idle();
        RecyclerView cars = main.findViewById(R.id.mycarsList);
        // The fuel shortcut on a car row passes that car to the new-expense screen, which then
        // preselects diesel.
        cars.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_fuel).performClick();
        Intent start = nextStarted(main);

        // The started intent is replayed into a new activity because Robolectric records started
        // activities without launching them.
        NewExpenseActivity activity = Robolectric.buildActivity(NewExpenseActivity.class, start).setup().get();
        assertEquals(activity.getString(R.string.fuel_diesel), ((Spinner) activity.findViewById(R.id.expense_type)).getSelectedItem());

        ((EditText) activity.findViewById(R.id.units_nr)).setText("40");
        // Units alone are not enough: saving shows the empty-fields toast and stores nothing.
        shadowOf(activity).clickMenuItem(R.id.action_save_expense);
        assertEquals(activity.getString(R.string.expense_fields_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ExpenseHelper.getCarExpenses(App.getDbInstance(), id, true).isEmpty());

        ((EditText) activity.findViewById(R.id.unit_cost)).setText("6.5");
        ((EditText) activity.findViewById(R.id.mileage)).setText("120500");
        // The date field opens a DatePickerDialog. updateDate takes a zero-based month, so
        // Calendar.MARCH sets March and the field then reads "15 Mar 2026".
        activity.findViewById(R.id.expense_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.MARCH, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("15 Mar 2026", text(activity, R.id.expense_date));
        // With cost, mileage and date filled in, saving stores the expense and closes the screen.
        shadowOf(activity).clickMenuItem(R.id.action_save_expense);
        assertTrue(activity.isFinishing());

        List<Expense> saved = ExpenseHelper.getCarExpenses(App.getDbInstance(), id, true);
        assertEquals(1, saved.size());
        // The stored date is a time in milliseconds. Reading it back through Calendar checks year,
        // month and day only, so the time of day does not matter.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(saved.get(0).getExpenseDate());
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(15, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(120500, saved.get(0).getExpenseMileage());
        // The type is stored as the enum constant fuel_diesel.
        assertEquals("fuel_diesel", saved.get(0).getExpenseType().name());

        CarDetailsActivity details = details(id).get();
        // The details list shows the total as units times unit cost with two decimals: 40 x 6.5 =
        // 260.00.
        assertEquals("260.00", text(item(details, R.id.expenses_list, 0), R.id.price));
        assertEquals("40 x 6.5", text(item(details, R.id.expenses_list, 0), R.id.buc_price));
    }

    @Test
    public void carExpensesFragmentListsAndDeletesExpenses() {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        // A bare AppCompatActivity hosts the fragment so it can be tested on its own. commitNow
        // attaches it synchronously, so getView() is ready on the next line.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CarExpensesFragment fragment = CarExpensesFragment.getInstance(id);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.viewList);
        // With no expenses the list holds a single placeholder row whose text1 is the empty
        // message, so the count is 1, not 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Nu exista achizitii.", text(list.getAdapter().getView(0, null, list), android.R.id.text1));

        // The car wash is one day old and the insurance two days old, so newest first puts the
        // 25.00 wash in row 0.
        addExpense(id, ExpenseHelper.EXPENSE_CAR_WASH, 1, 25f, daysFromNow(-1), 0);
        addExpense(id, ExpenseHelper.EXPENSE_RCA, 1, 900f, daysFromNow(-2), 0);
        // Calling onResume reloads the list from the database, taking the count from 1 placeholder
        // row to 2 real rows.
        fragment.onResume();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("25.00 RON", text(list.getAdapter().getView(0, null, list), R.id.textLine3));

        // The context menu's "Sterge" item on the first row.
        android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(list, 0, 0);
        // A dynamic proxy implements MenuItem: getItemId gives 301 and getMenuInfo gives the row-0
        // info. Any other call returns null, which throws for a method with a primitive return
        // type, so the fragment may only use these two.
        android.view.MenuItem delete = (android.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.view.MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? 301
                        : method.getName().equals("getMenuInfo") ? info : null);
        fragment.onContextItemSelected(delete);
        // Deleting row 0 removes the car wash and leaves only the insurance expense.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activityString(R.string.rca), text(list.getAdapter().getView(0, null, list), R.id.textLine1));
    }

    /**
     * Reads a string through the application context, so no activity is needed.
     */
    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
