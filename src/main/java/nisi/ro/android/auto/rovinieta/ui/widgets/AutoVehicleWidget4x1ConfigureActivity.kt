/*
 * Lets the user choose which vehicle a newly placed or reconfigured widget shows, and stores that
 * choice per widget in SharedPreferences. onCreate sets a cancelled result first, reads the widget
 * id and finishes if none was given, then fills the plate field from the saved plate, the first
 * car or nothing. The add button resolves the field to a Car, saves the text, redraws the widget,
 * returns RESULT_OK and finishes. If no car matches, a dialog offers to open NewVehicleActivity,
 * whose returned plate is written back into the field. The widget provider also calls saveWidget,
 * loadWidget and deleteTitlePref.
 */
package nisi.ro.android.auto.rovinieta.ui.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.firebase.analytics.FirebaseAnalytics

import nisi.ro.android.auto.rovinieta.App
import nisi.ro.android.auto.rovinieta.R
import nisi.ro.android.auto.rovinieta.classes.Car
import nisi.ro.android.auto.rovinieta.classes.ThemeChanger
import nisi.ro.android.auto.rovinieta.classes.helpers.CarsHelper
import nisi.ro.android.auto.rovinieta.ui.NewVehicleActivity

/**
 * The key for widget id 12 is "appwidget_12".
 */
private const val PREF_PREFIX_KEY = "appwidget_"
private const val PREFS_WIDGET4x1 = "nisi.ro.android.auto.rovinieta.ui.widgets.AutoVehicleWidget4x1"

class AutoVehicleWidget4x1ConfigureActivity : AppCompatActivity() {
    private lateinit var autovehicleList: AutoCompleteTextView
    private lateinit var carsHelper: CarsHelper

    /**
     * This stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and onCreate
     * finishes in that case.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    private val onClickListener = View.OnClickListener {
        var plateNumber = getPlateNumber()
        // An empty field only shows a toast and keeps the activity open.
        if(plateNumber.isNotEmpty()) {
            var car : Car? = null
            // This is the position highlighted in the dropdown, or negative when none is, in which
            // case the typed text is looked up as a plate instead.
            val id = autovehicleList.listSelection
            Log.d("nF-fuel-Debug", "Id: $id")
            if(id>=0){
                // The cast expects the adapter set in initUi to hold Car items.
                car = autovehicleList.adapter.getItem(id) as Car
                Log.d("nF-fuel-Debug", "Car: ${car.toString()}")
            }
            else {
                car = carsHelper.getCarFromPlate(autovehicleList.text.toString())
            }

            car?.let {
                // Saves the field text, which updateAppWidget reads back through loadWidget and
                // resolves with getCarFromPlate. apply() updates the in-memory preferences at
                // once, so that read sees the new plate.
                saveWidget(this@AutoVehicleWidget4x1ConfigureActivity, appWidgetId, autovehicleList.text.toString())

                // It is the responsibility of the configuration activity to update the app widget

                val appWidgetManager = AppWidgetManager.getInstance(this@AutoVehicleWidget4x1ConfigureActivity)
                updateAppWidget(this@AutoVehicleWidget4x1ConfigureActivity, appWidgetManager, appWidgetId)

                // Make sure we pass back the original appWidgetId
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // RESULT_OK with the same widget id tells the host to keep the widget. Without it,
                // the cancelled result set in onCreate stands.
                setResult(Activity.RESULT_OK, resultValue)
                finish()

                // finish() only schedules closing, so the toast and the analytics event below
                // still run.
                Toast.makeText(this@AutoVehicleWidget4x1ConfigureActivity, "$plateNumber saved", Toast.LENGTH_LONG).show()

                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString("class", AutoVehicleWidget4x1::class.java.name)
                firebaseAnalytics.logEvent("widget_created", bundle)
            }?:let{
                showAlert(getString(R.string.alert_plate_not_found_title), getString(R.string.alert_plate_not_found_content))
            }
        }
        else {
            Toast.makeText(this, R.string.car_not_selected, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(icicle: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        ThemeChanger
                .getInstance(App.getInstance().sharedPrefs)
                .activitySetTheme(this)

        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.auto_vehicle_widget4x1_configure)

        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setSupportActionBar(this)
            setNavigationIcon(R.drawable.ic_close_black_24dp)
            setNavigationOnClickListener {
                // Closing here leaves the cancelled result set in onCreate in place.
                finish()
            }
        }

        autovehicleList = findViewById(R.id.autovehicleList)
        findViewById<View>(R.id.add_button).setOnClickListener(onClickListener)

        // Find the widget id from the intent.
        intent.extras?.let {
            appWidgetId = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // This is created after the id check. The click listener set above reads it only when
        // clicked, after onCreate has finished.
        carsHelper =  CarsHelper(App.getContext(), App.getDbInstance())

        initUi(carsHelper)
    }

    private fun initUi(carDbHelper: CarsHelper) {
        val cars = carDbHelper.cars
        Log.d("nF-fuel-Debug", "cars found: ${cars.size}")
        autovehicleList.setAdapter(PlateNumberAdapter(this, cars))
        // Suggestions appear after one typed character.
        autovehicleList.threshold = 1
        // A plate saved earlier for this widget takes priority over the first car, so
        // reconfiguring shows the current choice.
        val pn = loadWidget(this@AutoVehicleWidget4x1ConfigureActivity, appWidgetId)
        if(pn.isNotEmpty()) {
            autovehicleList.setText(pn)
        }
        else {
            if(cars.size > 0){
                autovehicleList.setText(cars[0].plateNumber)
            }
            else {
                autovehicleList.setText("")
                // With no cars stored, the alert offers to add one.
                showAlert(getString(R.string.no_car_found_title), getString(R.string.no_car_found_content))
            }
        }
    }

    //<editor-fold desc="Utils">
    private fun showAlert(title: String, message: String): AlertDialog {
        // The dialog cannot be cancelled, so the user must pick Yes or No. No just closes it.
        val myAlertDialog = AlertDialog.Builder(this)
        myAlertDialog.setCancelable(false)

        myAlertDialog.setTitle(title)
        myAlertDialog.setMessage(message)

        myAlertDialog.setNegativeButton(
                getString(R.string.no)
        ) { dialog, which -> }

        myAlertDialog.setPositiveButton(
                getString(R.string.yes)
        ) { dialog, which ->
            val intent = Intent(this, NewVehicleActivity::class.java)
            intent.putExtra("extra_plate_number", getPlateNumber())
            // Request code 2 is the one onActivityResult checks, and the current field text is
            // passed on as the suggested plate.
            startActivityForResult(intent, 2)}
        val dialog = myAlertDialog.create()
        dialog.show()

        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            // This expects the plate back in the same extra. No result data (back pressed) or an
            // empty plate leaves the field unchanged.
            val plateNr: String = data?.getStringExtra("extra_plate_number") ?: ""
            if(plateNr.isNotEmpty()){
                autovehicleList.setText(plateNr)
            }
        }
    }

    private fun getPlateNumber(): String {
        return autovehicleList.text.toString()
    }
    //</editor-fold>
}

// Store the plate number for this widget in the SharedPreferences
fun saveWidget(context: Context, appWidgetId: Int, plateNumber: String) {
    // apply() writes asynchronously.
    val prefs = context.getSharedPreferences(PREFS_WIDGET4x1, Context.MODE_PRIVATE).edit()
    // There is one entry per widget id, and saving again for the same id overwrites the plate.
    prefs.putString(PREF_PREFIX_KEY + appWidgetId, plateNumber)
    prefs.apply()
}

// Read the plate number saved for this widget, or an empty string if there is none
fun loadWidget(context: Context, appWidgetId: Int): String {
    val prefs = context.getSharedPreferences(PREFS_WIDGET4x1, Context.MODE_PRIVATE)
    // A missing key maps to an empty string, which callers test with isNotEmpty.
    return prefs.getString(PREF_PREFIX_KEY + appWidgetId, null) ?: ""
}

/**
 * The provider calls this from onDeleted so a removed widget's plate does not stay stored.
 * Removing an absent key changes nothing.
 */
fun deleteTitlePref(context: Context, appWidgetId: Int) {
    val prefs = context.getSharedPreferences(PREFS_WIDGET4x1, Context.MODE_PRIVATE).edit()
    prefs.remove(PREF_PREFIX_KEY + appWidgetId)
    prefs.apply()
}
