/*
 * Shows one car's details screen: make and model, plate, a cover photo, the car's reminders in a
 * horizontal list and its recent expenses in a vertical list. onCreate builds the views and both
 * recyclers, which own the backing lists. onResume reads the car id from the intent, loads the car
 * and refills both lists, so it depends on onCreate having run first. Tapping the photo asks for
 * storage permission if needed, then picks an image, passes it through PhotoHelper into a temp
 * file, crops it and moves the result to a per-plate cover file. Bottom sheets offer adding an
 * expense, updating alarms and exporting a reminder to the calendar, each logged to Firebase
 * Analytics with an "action" value.
 */
package nisi.ro.android.auto.rovinieta.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.camera.CropImageIntentBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.ThemeChanger;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.FileHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.PhotoHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;
import nisi.ro.android.auto.rovinieta.classes.view.ObservableScrollView;
import nisi.ro.android.auto.rovinieta.ui.fragments.BottomAlarmsActions;
import nisi.ro.android.auto.rovinieta.ui.fragments.BottomCarDetailsActions;
import nisi.ro.android.auto.rovinieta.ui.fragments.dialogs.NotificationUpdateDialog;

public class CarDetailsActivity extends AppCompatActivity implements ObservableScrollView.Callbacks, PopupMenu.OnMenuItemClickListener {

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it to
     * reopen the picker.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2122;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on the gallery and
     * crop codes to run the two steps of the cover change in order.
     */
    public static final int RESULT_LOAD_IMG = 6697;
    public static final int RESULT_UPDATE_AUTOVEHICLE = 5590;
    public static final int CROP_IMAGE = 9967;

    /**
     * Set in onResume only when the intent carries a car id; the view-all button and the calendar
     * action read its plate number.
     */
    private Car mCarObject = null;
    /**
     * Created once in setupNotificationsRecycler and shared with its adapter; refreshReminders
     * clears and refills it in place so the adapter keeps the same list.
     */
    private List<Reminder> reminders;
    /**
     * Created once in setupExpensesRecycler and shared with ExpensesAdapter, refilled in place by
     * refreshExpenses for the same reason.
     */
    private List<Expense> expenses;
    private ImageView imageView;
    private AutoRemindersAdapter remindersAdapter;
    private ExpensesAdapter expensesAdapter;
    /**
     * Read from the "carId" intent extra on every onResume, -1 when the extra is absent.
     */
    private long carId;
    private TextView textMakeModel;
    private TextView textCarPlate;
    private View alertsLayout;
    private View hintLayout;
    private TextView hintLabel;
    /**
     * Relative cover path under the app's external files dir, built from the plate in onResume;
     * both the cover load and the crop move target use it.
     */
    private String defaultFileName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the first layout
        // inflation already uses it.
        ThemeChanger.getInstance(App.getInstance().sharedPrefs).activitySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar; when present its back arrow just finishes the activity.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        textMakeModel = findViewById(R.id.textMakeModel);
        textCarPlate = findViewById(R.id.textCarPlate);
        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked on every tap; when missing, the request result callback
                // opens the picker once it is granted.
                if (ContextCompat.checkSelfPermission(CarDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    getPermission();
                }else{
                    pickImageFromGallery();
                }
            }
        });

        alertsLayout = findViewById(R.id.alerts_layout);
        hintLayout = findViewById(R.id.hint);
        hintLabel = findViewById(R.id.lbl_hint);

        findViewById(R.id.new_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomCarDetailsActions fragment = BottomCarDetailsActions.newInstance();
                fragment.setListener(new BottomCarDetailsActions.Listener() {
                    @Override
                    public void onSelected(int id) {
                        Bundle bundle = new Bundle();
                        // An id matching neither case still falls through to the analytics call,
                        // logging the event with an empty bundle.
                        switch (id) {
                            case BottomCarDetailsActions.ACTION_ADD_EXPENSE:
                                NewExpenseActivity.start(CarDetailsActivity.this, carId, 0);
                                bundle.putString("action", "add_expense");
                                break;
                            case BottomCarDetailsActions.ACTION_UPDATE_ALARMS:
                                NotificationUpdateDialog dialog = new NotificationUpdateDialog();
                                dialog.setDatabase(App.getDbInstance());
                                dialog.setCarId(carId);
                                // When the dialog's OK is pressed the reminders are re-read from
                                // the database so the horizontal list shows the changes.
                                dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        refreshReminders();
                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "notification_dialog_tag");
                                bundle.putString("action", "update_alarm");
                                break;
                        }
                        FirebaseAnalytics.getInstance(CarDetailsActivity.this).logEvent("event_option_selected", bundle);
                    }
                });
                fragment.show(getSupportFragmentManager(), "dialog");
            }
        });

        // The recyclers and their lists must exist before onResume, since the refresh methods
        // clear those lists without null checks.
        setupNotificationsRecycler();
        setupExpensesRecycler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reading the id here rather than in onCreate reloads the car each time the screen
        // returns, for example after the edit screen closes.
        carId = getIntent().getLongExtra("carId", -1);
        if (carId != -1) {
            // load car data
            mCarObject = Car.getOpsInstance().getCarById(carId);

            // Make and model are joined with a single space for the header.
            textMakeModel.setText(String.format("%s %s", mCarObject.getCarMake(), mCarObject.getCarModel()));
            textCarPlate.setText(mCarObject.plateNumber);

            // For plate B123ABC this yields "profile/B123ABC.jpg" using the platform file
            // separator.
            defaultFileName = "profile" + File.separator + mCarObject.plateNumber + ".jpg";
        }

        File defaultCover = new File(getExternalFilesDir(null), defaultFileName);
        if (defaultCover.exists()) {
            // The signature keyed on the current time gives Glide a new cache key on each resume,
            // so a cover replaced under the same file name is not served from its cache.
            Glide.with(this)
                    .load(defaultCover)
                    .apply(new RequestOptions()
                            .signature(new ObjectKey(Long.toString(System.currentTimeMillis()))))
                    .into(imageView);
        }
        // Both lists are refreshed on every resume so items added or changed in other screens or
        // dialogs appear on return.
        refreshReminders();
        refreshExpenses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_car_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The edit screen gets the car id under "extra_car_id" and is started for a result with
        // the update request code.
        if(id == R.id.action_editProfile) {
            //open car edit activity
            Intent intent = new Intent(this, NewVehicleActivity.class);
            intent.putExtra("extra_car_id", carId);
            startActivityForResult(intent, RESULT_UPDATE_AUTOVEHICLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Read and write are requested together; onRequestPermissionsResult only checks
     * grantResults[0], which is the read permission, first in the array.
     */
    private void getPermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }

    private void pickImageFromGallery(){
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(i, RESULT_LOAD_IMG);
    }

    /**
     * The alerts section is hidden entirely when the car has no reminders.
     */
    private void refreshReminders() {
        reminders.clear();
        reminders.addAll(ReminderHelper.getReminders(App.getDbInstance(), carId));
        remindersAdapter.notifyDataSetChanged();
        if (reminders.size() > 0) {
            alertsLayout.setVisibility(View.VISIBLE);
        } else {
            alertsLayout.setVisibility(View.GONE);
        }
    }

    private void refreshExpenses() {
        // Time is cleared to midnight and moved one day ahead, giving the start of tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);

        // 86340000 ms is 23 h 59 min, so endTime falls at 23:59 tomorrow.
        long endTime = calendar.getTimeInMillis() + 86340000;
        // Month minus 5 can go negative; the lenient default Calendar rolls it into the previous
        // year, so month index 2 becomes -3 and lands on October of the prior year. The start and
        // end values are written to the debug log on the next line.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 5);
        Log.d("nF-fuel-Debug", "Perioad: " + DataHelper.dateToStr(calendar.getTimeInMillis(), "dd MMM yyyy") + ", " + DataHelper.dateToStr(endTime, "dd MMM yyyy"));
        ArrayList<String> tags = new ArrayList<>();
        expenses.clear();
        // The expense query receives a fresh empty tag list and zeros for its two numeric
        // arguments.
        expenses.addAll(ExpenseHelper.getExpenses(App.getDbInstance(), carId, tags, 0, 0, false, true, 5));
        expensesAdapter.notifyDataSetChanged();

        // With no expenses the hint asks the user to add one; otherwise it is hidden.
        if (expenses.size() > 0) {
            hideHint();
        } else {
            showHint(getString(R.string.hint_add_expenses));
        }
    }

    //get path of URI
    private String getRealPathFromURI(Uri contentUri) {
        // The query asks only for the MediaStore DATA column, which holds a file path for
        // media-store URIs.
        String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        // A provider that gives no cursor gives no path.
        if (cursor == null) {
            return null;
        }
        // When the query returns no row or no path column, this placeholder is returned instead
        // of a path.
        String result = "no-path-found";
        if (cursor.moveToFirst()){
            int column_index = cursor.getColumnIndex(proj[0]);
            if (column_index >= 0) {
                result = cursor.getString(column_index);
            }
        }
        // The cursor is closed on both the found and not-found branches before returning.
        cursor.close();
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_LOAD_IMG:
                // A cancelled picker returns a non-OK code or null data, and then nothing is
                // changed.
                if(resultCode == RESULT_OK && null != data) {

                    // The raw copy is named IMG_RAW.jpg; the crop branch below reads
                    // tmp/IMG_RAW.jpg under the external files dir, so these must name the same
                    // file.
                    File output = FileHelper.createNewFile(this, "IMG_RAW.jpg");
                    String path = getRealPathFromURI(data.getData());
                    // A null path, from a provider giving no cursor, stops the flow before any
                    // file work.
                    if (path != null) {
                        PhotoHelper.rotateImage(new File(path),  output);
                        Uri photoUri = Uri.fromFile(output);

                        // The crop produces a 650 by 650 image and writes it to the same raw file
                        // URI it reads from, which is why the crop branch reads IMG_RAW.jpg back.
                        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(650, 650, photoUri);
                        // Opaque ARGB colour for the crop outline.
                        cropImage.setOutlineColor(0xFF03A9F4);
                        cropImage.setSourceImage(photoUri);
                        // Scaling up lets images smaller than 650 pixels still fill the square
                        // output.
                        cropImage.setScaleUpIfNeeded(true);
                        startActivityForResult(cropImage.getIntent(this), CROP_IMAGE);
                    }
                }
                break;

            case CROP_IMAGE:
                // save the cropped image as the car cover
                if (resultCode == RESULT_OK) {
                    File input = new File(getExternalFilesDir(null) + "/tmp/", "IMG_RAW.jpg");
                    // The cropped raw file is moved onto the per-plate cover path; a failed move
                    // leaves the old cover and shows a toast.
                    if (FileHelper.moveFile(this, input.getAbsolutePath(), defaultFileName)) {
                        String defaultCover = "file://" + getExternalFilesDir(null) + "/" + defaultFileName;
                        // Clearing the view first drops any earlier Glide request so the new file
                        // is loaded instead of a cached image.
                        Glide.with(this).clear(imageView);
                        Glide.with(this).load(defaultCover).into(imageView);
                    } else {
                        Toast.makeText(this, "An error occurred, cover could not be saved.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
        // The super call runs after both cases so fragments still receive their own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(CarDetailsActivity.this, "Without permission image cannot be changed", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, int threshold) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves the click unconsumed, so other handlers may still act on it.
        Log.d("nF-fuel-Debug", "item: " + item.getItemId() + " pressed");
        return false;
    }

    /**
     * Called from the reminders adapter; opens a bottom sheet whose choice either exports the
     * tapped reminder to the calendar or opens the update dialog.
     */
    private void alarmClicked(Reminder reminder) {
        BottomAlarmsActions fragment = BottomAlarmsActions.newInstance();
        fragment.setListener(new BottomAlarmsActions.Listener() {
            @Override
            public void onSelected(int id) {
                Bundle bundle = new Bundle();
                switch (id) {
                    case BottomAlarmsActions.ACTION_TO_CALENDAR:
                        // The plate comes from the loaded car and is substituted into the calendar
                        // title and description.
                        addToCalendar(reminder, mCarObject.plateNumber);
                        bundle.putString("action", "add_to_calendar");
                        break;
                    case BottomAlarmsActions.ACTION_UPDATE:
                        NotificationUpdateDialog dialog = new NotificationUpdateDialog();
                        dialog.setDatabase(App.getDbInstance());
                        dialog.setCarId(carId);
                        dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refreshReminders();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "notification_dialog_tag");
                        bundle.putString("action", "update_alarm");
                        break;
                }
                FirebaseAnalytics.getInstance(CarDetailsActivity.this).logEvent("event_option_selected", bundle);
            }
        });
        fragment.show(getSupportFragmentManager(), "dialog_alarms");
    }

    /**
     * Builds an insert intent for the system calendar. Begin is the end date plus 86360000 ms and
     * end is plus 86399000 ms, so for an end date at midnight the event runs from 23:59:20 to
     * 23:59:59 that day, 39 seconds, marked free.
     */
    private void addToCalendar(Reminder reminder, String plateNumber) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, reminder.getEndDate() + 86360000L)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, reminder.getEndDate() + 86399000L)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        // Each known reminder type gets its own title and description strings formatted with the
        // plate.
        switch (reminder.getReminderType()) {
            case Reminder.TYPE_ROVINIETA:
                intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.calendar_title_rovinieta), plateNumber))
                        .putExtra(CalendarContract.Events.DESCRIPTION, String.format(getString(R.string.calendar_content_rovinieta), plateNumber));
                break;
            case Reminder.TYPE_ITP:
                intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.calendar_title_itp), plateNumber))
                        .putExtra(CalendarContract.Events.DESCRIPTION, String.format(getString(R.string.calendar_content_itp), plateNumber));
                break;
            case Reminder.TYPE_RCA:
                intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.calendar_title_rca), plateNumber))
                        .putExtra(CalendarContract.Events.DESCRIPTION, String.format(getString(R.string.calendar_content_rca), plateNumber));
                break;
            case Reminder.TYPE_CASCO:
                intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.calendar_title_casco), plateNumber))
                        .putExtra(CalendarContract.Events.DESCRIPTION, String.format(getString(R.string.calendar_content_casco), plateNumber));
                break;
            // Any other reminder type returns without launching the calendar.
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Reminders scroll horizontally; nested scrolling is off so the list does not scroll
     * separately from the enclosing page.
     */
    private void setupNotificationsRecycler() {
        final RecyclerView recyclerView = findViewById(R.id.notifications);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        reminders = new ArrayList<>();
        // Tapping a reminder card goes to alarmClicked with that reminder.
        remindersAdapter = new AutoRemindersAdapter(this, reminders, new AutoRemindersAdapter.OnListInteraction() {
            @Override
            public void onClick(Reminder reminder) {
                alarmClicked(reminder);
            }
        });
        recyclerView.setAdapter(remindersAdapter);
    }

    /**
     * Expenses are listed vertically with dividers, also with nested scrolling off.
     */
    private void setupExpensesRecycler() {
        final RecyclerView recyclerView = findViewById(R.id.expenses_list);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        expenses = new ArrayList<>();
        expensesAdapter = new ExpensesAdapter(this, expenses);
        recyclerView.setAdapter(expensesAdapter);

        // The view-all button opens the full expense list for this car, passing its id and plate.
        findViewById(R.id.btn_view_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpensesActivity.start(CarDetailsActivity.this, carId, mCarObject.plateNumber);
            }
        });
    }

    /**
     * Shows the hint area with the given message; used when the expense list is empty.
     */
    private void showHint(String message) {
        hintLayout.setVisibility(View.VISIBLE);
        hintLabel.setText(message);
    }

    private void hideHint() {
        hintLayout.setVisibility(View.GONE);
    }
}
