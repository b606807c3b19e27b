/*
 * Lets the user create a vehicle or edit a stored one, then save it and hand the plate number back
 * to the caller. onStart loads the car once, either from the database by id or as a fresh car
 * seeded with the plate extra. It then builds the makes spinner and fills the form. Choosing a
 * make rebuilds the models spinner from that make's models, and when editing it re-selects the
 * stored model. The save action copies the spinners and upper-cased text into the car, inserts or
 * updates it depending on dbId, logs analytics and finishes with RESULT_ID.
 */
package nisi.ro.android.auto.rovinieta.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.ThemeChanger;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.SpinnerStringAdapter;

public class NewVehicleActivity extends AppCompatActivity {

    /**
     * Result code passed to setResult after a save; callers compare against this value rather than
     * RESULT_OK.
     */
    public static final int RESULT_ID = 2;
    /**
     * Read in onStart to seed a new car, and written back in the result intent with the plate as
     * it was saved.
     */
    public static final String EXTRA_PLATE_NUMBER = "extra_plate_number";
    /**
     * Database id of the car to edit; onStart uses it only when no plate extra is present.
     */
    public static final String EXTRA_CAR_ID = "extra_car_id";

    private Toolbar toolbar;
    private TextView nrInmatriculare;
    private TextView serieSasiu;
    private TextView civ;
    private Spinner makesSp;
    private Spinner modelsSp;
    /**
     * Make names; their positions match makesAdapter, so a spinner position indexes straight into
     * this list to get the make.
     */
    private ArrayList<String> models;
    private SpinnerStringAdapter makesAdapter;
    private SpinnerStringAdapter modelsAdapter;
    private Car thisCar;
    /**
     * True only after reloadView has shown an existing car; tells the make listener to restore the
     * stored model after it replaces the models adapter.
     */
    private boolean resetModel;

    private TextView textViewHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflated below uses it.
        ThemeChanger.getInstance(App.getInstance().sharedPrefs).activitySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_vehicle);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            // The title is blanked here; reloadView sets the real title once it knows whether the
            // car is new or being edited.
            getSupportActionBar().setTitle("");
        }

        nrInmatriculare = findViewById(R.id.text_nr_inmatriculare);
        serieSasiu = findViewById(R.id.text_serie_sasiu);
        civ = findViewById(R.id.edit_civ);

        makesSp = findViewById(R.id.makes_spinner);
        modelsSp = findViewById(R.id.models_spinner);
        textViewHelp = findViewById(R.id.textViewHelp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs again whenever the activity returns to the foreground. The car is read and the
        // form filled only the first time, so what the user typed stays when the screen comes back.
        if (thisCar != null) {
            return;
        }
        // Loaded before initView, which builds the makes adapter from this list.
        models = Car.getOpsInstance().getCarMakes();
        String plateNumber = getIntent().getStringExtra(EXTRA_PLATE_NUMBER);
        long carId = getIntent().getLongExtra(EXTRA_CAR_ID, 0);
        // Example: no plate and id 7 edits car 7; plate "B123" creates a new car with that plate
        // even if an id is also passed; neither extra gives a blank new car with a null plate.
        if (plateNumber == null && carId != 0) {
            thisCar = Car.getOpsInstance().getCarById(carId);
        } else {
            thisCar = new Car();
            thisCar.plateNumber = plateNumber;
        }
        // initView must come first, because reloadView looks up the make's position in
        // makesAdapter.
        initView();
        reloadView(thisCar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_vehicle, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_savecar) {
            // The plate is the only required field; chassis number and CIV may be left empty.
            if (nrInmatriculare.getText().toString().equals("")) {
                Toast.makeText(this, R.string.number_not_valid, Toast.LENGTH_LONG).show();
                return true;
            }

            // car is taken in the onStart method
            thisCar.setCarMake(makesSp.getSelectedItem().toString());
            thisCar.setCarModel(modelsSp.getSelectedItem().toString());
            // Text is upper-cased before storing, so "b123abc" and "B123ABC" are saved alike.
            thisCar.plateNumber = nrInmatriculare.getText().toString().toUpperCase();
            thisCar.serieSasiu = serieSasiu.getText().toString().toUpperCase();
            thisCar.civ = civ.getText().toString().toUpperCase();

            // A dbId of 0 marks a car built with new Car() in onStart and not yet stored; a car
            // loaded by id goes to updateCar.
            if (thisCar.dbId == 0) {
                Car.getOpsInstance().saveCar(thisCar);
                FirebaseAnalytics.getInstance(this).setUserProperty("vehicle_saved", "1");
                FirebaseAnalytics.getInstance(this).logEvent("new_vehicle_added", new Bundle());
            } else {
                Car.getOpsInstance().updateCar(thisCar);
                FirebaseAnalytics.getInstance(this).setUserProperty("update_vehicle", "1");
            }
            // The returned plate is the upper-cased saved value, not the extra the activity was
            // started with.
            Intent data = new Intent();
            data.putExtra(EXTRA_PLATE_NUMBER, thisCar.plateNumber);
            setResult(RESULT_ID, data);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        makesAdapter = new SpinnerStringAdapter(NewVehicleActivity.this, models);
        makesSp.setAdapter(makesAdapter);

        makesSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every make selection installs a new models adapter, which drops any previous
                // model selection.
                modelsAdapter = new SpinnerStringAdapter(NewVehicleActivity.this, Car.getOpsInstance().getMakeModels(models.get(position)));
                modelsSp.setAdapter(modelsAdapter);
                // Only an edited car gets its model restored; a new car keeps the first model of
                // the chosen make.
                if (resetModel && thisCar != null) {
                    // Maps the stored model name to its position in the new adapter.
                    int selectedItem = modelsAdapter.getItemIdByString(thisCar.getCarModel());
                    modelsSp.setSelection(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void reloadView(Car car) {
        // Cleared first so a new car never triggers model restoration in the make listener.
        resetModel = false;
        if (car.dbId != 0) {
            toolbar.setTitle(R.string.title_edit_car);
            textViewHelp.setVisibility(View.GONE);
            // The plate cannot be changed while editing; it stays editable for a new car.
            nrInmatriculare.setEnabled(false);
            resetModel = true;
            int selectedItem;

            // Selecting the stored make fires the make listener, which builds that make's models
            // and, with resetModel set, restores the model.
            selectedItem = makesAdapter.getItemIdByString(car.getCarMake());
            makesSp.setSelection(selectedItem);
        } else {
            toolbar.setTitle(R.string.title_new_car);
            nrInmatriculare.setEnabled(true);
        }

        // Runs for both cases; a new car shows only the plate from the intent, which may be null.
        nrInmatriculare.setText(car.plateNumber);
        serieSasiu.setText(car.serieSasiu);
        civ.setText(car.civ);
    }
}
