package nisi.ro.android.auto.rovinieta.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Calendar;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.ExpenseType;
import nisi.ro.android.auto.rovinieta.classes.ThemeChanger;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.SpinnerStringAdapter;
import nisi.ro.android.auto.rovinieta.ui.fragments.dialogs.AppDatePickerDialog;

/**
 * Screen for a new expense of one car: kind, units, unit cost, mileage, date and notes. The
 * preset selects the kind: 1 fuel, 2 car wash, 3 parking; 0 leaves the first kind.
 */
public class NewExpenseActivity extends AppCompatActivity {

    public static final String EXTRA_CAR_ID = "carId";
    public static final String EXTRA_PRESET = "preset";

    private long carId;
    private final ArrayList<String> codes = new ArrayList<>();
    private Spinner typeSpinner;
    private EditText unitsNr, unitCost, mileage, notes;
    private TextView expenseDate;
    private final Calendar date = Calendar.getInstance();

    public static void start(Activity activity, long carId, int preset) {
        Intent intent = new Intent(activity, NewExpenseActivity.class);
        intent.putExtra(EXTRA_CAR_ID, carId);
        intent.putExtra(EXTRA_PRESET, preset);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the views inflate with it.
        ThemeChanger.getInstance(App.getInstance().sharedPrefs).activitySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_expense);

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

        carId = getIntent().getLongExtra(EXTRA_CAR_ID, 0);

        // The stored codes are the ExpenseType names; the labels are their string resources.
        ArrayList<String> labels = new ArrayList<>();
        for (ExpenseType type : ExpenseType.values()) {
            if (type != ExpenseType.unknown) {
                codes.add(type.name());
                labels.add(ExpenseHelper.getExpenseString(type.name()));
            }
        }
        typeSpinner = findViewById(R.id.expense_type);
        typeSpinner.setAdapter(new SpinnerStringAdapter(this, labels));
        switch (getIntent().getIntExtra(EXTRA_PRESET, 0)) {
            case 1:
                typeSpinner.setSelection(codes.indexOf(ExpenseHelper.EXPENSE_FUEL_DIESEL));
                break;
            case 2:
                typeSpinner.setSelection(codes.indexOf(ExpenseHelper.EXPENSE_CAR_WASH));
                break;
            case 3:
                typeSpinner.setSelection(codes.indexOf(ExpenseHelper.EXPENSE_PARKING));
                break;
        }

        unitsNr = findViewById(R.id.units_nr);
        unitCost = findViewById(R.id.unit_cost);
        notes = findViewById(R.id.notes);
        mileage = findViewById(R.id.mileage);
        int lastMileage = Car.getOpsInstance().getCarLastMileage(carId);
        if (lastMileage != 0) {
            mileage.setText(String.valueOf(lastMileage));
        }

        expenseDate = findViewById(R.id.expense_date);
        showDate();
        expenseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDatePickerDialog dialog = AppDatePickerDialog.newInstance(date.getTimeInMillis());
                dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        date.set(year, month, dayOfMonth);
                        showDate();
                    }
                });
                dialog.show(getSupportFragmentManager());
            }
        });
    }

    private void showDate() {
        expenseDate.setText(DataHelper.dateToStr(date.getTimeInMillis(), DataHelper.FORMAT_ddMMMyyyy));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_expense, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_expense) {
            // Units and unit cost are required; mileage and notes may stay empty.
            String units = unitsNr.getText().toString();
            String cost = unitCost.getText().toString();
            if (units.isEmpty() || cost.isEmpty()) {
                Toast.makeText(this, R.string.expense_fields_empty, Toast.LENGTH_LONG).show();
                return true;
            }
            String mileageText = mileage.getText().toString();

            ExpenseHelper expense = new ExpenseHelper(App.getDbInstance());
            expense.setExpense(codes.get(typeSpinner.getSelectedItemPosition()), Float.parseFloat(units),
                    Float.parseFloat(cost), notes.getText().toString());
            expense.setExpenseTime(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            // A mileage of 0 stores no mileage row.
            expense.saveExpense(carId, mileageText.isEmpty() ? 0 : Integer.parseInt(mileageText));

            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
