/*
 * Shows one car's expenses in a list that a text query and a category chip narrow down, and
 * exports the visible rows to a PDF. The car id and plate arrive as intent extras set by start.
 * setupExpensesRecycler creates the two lists and the adapter once. refreshExpenses then reloads
 * the full list from the database and calls filterList, which rebuilds the shown list in place
 * from the query and the checked chip. The export menu item checks for storage permission and asks
 * for it if missing; once granted, it builds a PDF for the period set by the last refresh and
 * opens it in a viewer app.
 */
package nisi.ro.android.auto.rovinieta.ui;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.ExpenseType;
import nisi.ro.android.auto.rovinieta.classes.ThemeChanger;
import nisi.ro.android.auto.rovinieta.classes.exports.ExpensesPdf;
import nisi.ro.android.auto.rovinieta.classes.exports.Export;
import nisi.ro.android.auto.rovinieta.classes.exports.ExportLifecycle;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;

public class ExpensesActivity extends AppCompatActivity {

    public static final String EXTRA_CAR_ID = "carId";
    public static final String EXTRA_CAR_PLATE = "carPlate";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * callback carries this same value.
     */
    private final static int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 12;

    /**
     * startDate and endDate are set by refreshExpenses and reused by exportAs for the PDF period
     * and file name, so an export uses the period computed at the last refresh.
     */
    private long carId, startDate, endDate;
    private String carPlate;
    private View noItems;

    /**
     * expenses holds every row loaded for the car, and filteredList is the subset on screen. The
     * adapter keeps a reference to filteredList, so both lists are only cleared and refilled,
     * never reassigned; a new list object would leave the adapter showing the old one.
     */
    private List<Expense> expenses, filteredList;
    private ExpensesAdapter expensesAdapter;
    private SearchView searchView;
    private ChipGroup filters;

    /**
     * Launches this screen for one car; the id and plate are read back in onCreate and onResume.
     */
    public static void start(Activity activity, long carId, String carPlate) {
        Intent intent = new Intent(activity, ExpensesActivity.class);
        intent.putExtra(EXTRA_CAR_ID, carId);
        intent.putExtra(EXTRA_CAR_PLATE, carPlate);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflate
        // with it.
        ThemeChanger.getInstance(App.getInstance().sharedPrefs).activitySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        noItems = findViewById(R.id.no_items_layout);

        filters = findViewById(R.id.filters);
        // The chip is checked before the listener is attached, so this initial selection logs no
        // analytics event and triggers no refresh.
        filters.check(R.id.chip_all);
        filters.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                // For the all chip no key is put, so the event is logged with an empty bundle.
                Bundle bundle = new Bundle();
                Log.d("nF-fuel-Debug", "Checked: "+checkedId);
                switch (checkedId) {
                    case R.id.chip_all:
                        break;
                    case R.id.chip_fuel:
                        bundle.putString("button", "fuel");
                        Log.d("nF-fuel-Debug", "Fuel");
                        break;
                    case R.id.chip_services:
                        bundle.putString("button", "services");
                        Log.d("nF-fuel-Debug", "Services");
                        break;
                    case R.id.chip_components:
                        bundle.putString("button", "components");
                        Log.d("nF-fuel-Debug", "Components");
                        break;
                    case R.id.chip_taxes:
                        bundle.putString("button", "taxes");
                        Log.d("nF-fuel-Debug", "Taxes");
                        break;
                }
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ExpensesActivity.this);
                mFirebaseAnalytics.logEvent("expense_type_selected", bundle);
                // Each chip change reloads from the database and reapplies the current search text
                // against the newly checked category.
                refreshExpenses();
            }
        });

        carId = getIntent().getLongExtra(EXTRA_CAR_ID, 0);
        carPlate = getIntent().getStringExtra(EXTRA_CAR_PLATE);

        // Runs after the extras are read and before any refresh; refreshExpenses and filterList
        // rely on the lists and adapter it creates.
        setupExpensesRecycler();
    }

    @Override public void onResume() {
        super.onResume();
        // Read again with -1 as the default, which getLongExtra returns when the extra is absent;
        // in that case no refresh happens and the list stays empty. Otherwise the list is reloaded
        // each time the screen comes back to the foreground.
        carId = getIntent().getLongExtra(EXTRA_CAR_ID, -1);
        if(carId != -1) {
            refreshExpenses();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expenses_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Links the search view to this activity's searchable configuration through the system
            // SearchManager.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint(getString(R.string.hint_search));

            // Both submit and every text change re-run filterList; returning false leaves the
            // SearchView's own default handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    filterList(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filterList(newText);
                    return false;
                }
            });
            searchView.clearFocus();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export:
                // let's check for permissions first
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Export writes a file, so write access to external storage is checked first;
                    // without it the system request dialog is shown and export resumes in
                    // onRequestPermissionsResult.
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // app do not have permission to export
                        Log.d("nF-fuel-Debug", "App do not have write permissions");
                        requestPermissions();
                    } else {
                        // we have already permission to export
                        exportAs(carPlate, filteredList);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.export_not_supported), Toast.LENGTH_LONG).show();
                }
                break;
        }
        // The export case falls through to super, whose result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the export runs with filteredList as it is at that moment; on
                    // denial or cancellation nothing happens.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        exportAs(carPlate, filteredList);
                    }
                }
                return;
            }
        }
    }

    /**
     * Rebuilds filteredList from expenses with two tests: the query must appear, ignoring case, in
     * the expense type's display name, and the type must be in the list for the checked chip. An
     * empty query matches every name, because contains of an empty string is true. Example: a
     * query matching two rows, with the taxes chip checked, keeps only those of the two whose type
     * is in the taxes list.
     */
    private void filterList(String query) {
        Log.d("nF-fuel-Debug", "Filter with: "+query);
        filteredList.clear();
        String name;
        for(Expense expense : expenses) {
            name = expense.getExpenseType().getName(this);
            if(name.toLowerCase().contains(query.toLowerCase())) {
                // Any checked id other than the four category chips, chip_all included, keeps the
                // row.
                switch(filters.getCheckedChipId()) {
                    case R.id.chip_fuel:
                        if(ExpenseType.getFuelList().contains(expense.getExpenseType())) {
                            filteredList.add(expense);
                        }
                        break;
                    case R.id.chip_taxes:
                        if(ExpenseType.getTaxesList().contains(expense.getExpenseType())) {
                            filteredList.add(expense);
                        }
                        break;
                    case R.id.chip_components:
                        if(ExpenseType.getPartsList().contains(expense.getExpenseType())) {
                            filteredList.add(expense);
                        }
                        break;
                    case R.id.chip_services:
                        if(ExpenseType.getServicesList().contains(expense.getExpenseType())) {
                            filteredList.add(expense);
                        }
                        break;
                    default:
                        // for R.id.chip_all
                        filteredList.add(expense);
                        break;
                }
            }
        }
        // The whole list is redrawn because rows may have been removed or added at any position.
        expensesAdapter.notifyDataSetChanged();

        // The empty-state view is shown only when no row passes both tests.
        if(filteredList.size() == 0) {
            noItems.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.GONE);
        }
    }

    /**
     * Computes the report period, reloads every expense for the car, then reapplies the current
     * query and chip.
     */
    private void refreshExpenses() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        // After the add, calendar holds midnight at the start of tomorrow; adding (86400 - 60)
        // seconds gives 23:59:00 tomorrow. Example: a call at 14:30 today sets endDate to one
        // minute before the end of tomorrow.
        endDate = calendar.getTimeInMillis() + ((60 * 60 * 24) - 60) * 1000;
        // Moves that same midnight five months back by setting the month field. The lenient
        // Calendar wraps negative months into the previous year, e.g. month index 2 becomes -3 and
        // resolves to month index 9 of the year before.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 5);
        startDate = calendar.getTimeInMillis();
        Log.d("nF-fuel-Debug", "Perioad: "+ DataHelper.dateToStr(startDate, "dd MMM yyyy")+", "+DataHelper.dateToStr(endDate, "dd MMM yyyy"));
        List<String> tags = new ArrayList<>();
        expenses.clear();

        // Loads the car's expenses from the app database, passing an empty tag list.
        expenses.addAll(ExpenseHelper.getExpenses(App.getDbInstance(), carId, tags, 0, 0, false, true, 0));
        filteredList.clear();
        filteredList.addAll(expenses);
        // searchView stays null until onCreateOptionsMenu has run, which can come after the first
        // onResume; the empty query used then keeps every row of the checked category.
        filterList(searchView != null ? searchView.getQuery().toString() : "");

    }

    private void setupExpensesRecycler() {
        RecyclerView recyclerView = findViewById(R.id.expenses_list);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // draw the separator line
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));

        // The lists are created before the adapter that wraps filteredList and are only cleared
        // and refilled afterwards.
        expenses = new ArrayList<>();
        filteredList = new ArrayList<>();
        expensesAdapter = new ExpensesAdapter(this, filteredList);
        recyclerView.setAdapter(expensesAdapter);
    }

    /**
     * Builds the PDF export through Export.get with callbacks for analytics and for opening the
     * result, then starts it with a file name of the form report_plate_start_end.pdf, where start
     * uses dd-MM-yyyy and end uses ddMMyyyy.
     */
    private void exportAs(String plate, List<Expense> expenses) {
        ExpensesPdf exportPdf = (ExpensesPdf) Export.get(Export.Type.EXPENSES_PDF, this, new ExportLifecycle() {
            @Override
            public void onStarted() {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ExpensesActivity.this);
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("export_pdf", bundle);
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onDone(File file) {
                Toast.makeText(ExpensesActivity.this, "Done", Toast.LENGTH_LONG).show();
                // Opens the finished file straight away in an external viewer.
                openPDF(ExpensesActivity.this, file);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ExpensesActivity.this);
                mFirebaseAnalytics.setUserProperty("expenses_pdf_created", "1");
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // When Export.get yields null, no export starts and no callback fires.
            if(exportPdf != null) {
                String periodStr = DataHelper.dateToStr(startDate, "dd-MM-yyyy") + "_" + DataHelper.dateToStr(endDate, "ddMMyyyy");

                exportPdf.exportAs("report_" + plate + "_" + periodStr + ".pdf", plate, expenses, startDate, endDate);
            }
        }
    }

    /**
     * Shares the file through FileProvider as a content URI; the authority, package name plus
     * .provider, must match the provider declared for the app or getUriForFile throws. The read
     * grant flag lets the viewer open that URI. A missing file or the absence of any PDF viewer
     * only writes a log line.
     */
    private void openPDF(Context context, File file) {
        if (file.exists()) {
            Uri path = FileProvider.getUriForFile(this, context.getPackageName() + ".provider", file);
            Log.d("nF-fuel-Debug", "file: "+path);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try{
                startActivity(pdfIntent);
            }catch(ActivityNotFoundException e){
                Log.d("nF-fuel-Debug", "No application for PDF found");
            }
        } else {
            Log.d("nF-fuel-Debug", "File not found");
        }
    }

}
