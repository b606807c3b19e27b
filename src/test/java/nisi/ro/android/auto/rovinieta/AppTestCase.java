package nisi.ro.android.auto.rovinieta;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;

/**
 * Base of the Robolectric tests. The app keeps its database, singletons and fragments in static
 * fields, which outlive one test in Robolectric's sandbox; they are cleared after each test so the
 * next test starts like a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    private static final String[] STATEFUL = {
            "nisi.ro.android.auto.rovinieta.App",
            "nisi.ro.android.auto.rovinieta.classes.Car",
            "nisi.ro.android.auto.rovinieta.classes.ThemeChanger",
            "nisi.ro.android.auto.rovinieta.classes.ItpManager",
            "nisi.ro.android.auto.rovinieta.classes.RovinetaManager",
            "nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseManager",
            "nisi.ro.android.auto.rovinieta.classes.helpers.DbWrapper",
            "nisi.ro.android.auto.rovinieta.ui.fragments.CarsListFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.CheckVignetteFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.CheckItpFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.ReportsFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.ShoppingAreaFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.CarExpensesFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.TotalExpensesFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.FuelExpensesFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.ServicesExpensesFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.PartsExpensesFragment",
            "nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.InsuranceExpensesFragment",
            "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
            "org.greenrobot.eventbus.EventBus",
    };

    @After
    public void resetStaticState() throws Exception {
        SQLiteDatabase db = (SQLiteDatabase) staticField("nisi.ro.android.auto.rovinieta.App", "db");
        if (db != null) {
            db.close();
        }
        for (String name : STATEFUL) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static Object staticField(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    // ---- data, written through the app's own helpers ----

    protected static long addCar(String make, String model, String plate, String chassis, String civ) {
        Car car = new Car(make, model);
        car.plateNumber = plate;
        car.serieSasiu = chassis;
        car.civ = civ;
        Car.getOpsInstance().saveCar(car);
        return Car.getOpsInstance().getCarIdFromPlate(plate);
    }

    protected static long addExpense(long carId, String type, float units, float unitCost, long date, int mileage) {
        ExpenseHelper helper = new ExpenseHelper(App.getDbInstance());
        helper.setExpense(type, units, unitCost, "");
        helper.setExpenseTime(date);
        return helper.saveExpense(carId, mileage);
    }

    protected static void addReminder(long carId, int type, long endDate) {
        ReminderHelper.updateReminder(App.getDbInstance(), new Reminder(carId, type, endDate));
    }

    /** The check screens then show their no-internet dialog instead of calling a server. */
    protected static void goOffline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static long daysFromNow(int days) {
        return System.currentTimeMillis() + days * 86_400_000L;
    }

    /** Noon of the day that is the given number of days from today. */
    protected static long dayAtNoon(int days) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 12);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.add(java.util.Calendar.DATE, days);
        return cal.getTimeInMillis();
    }

    // ---- screen helpers ----

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for answers posted from worker threads. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text shown under root, for checks of what a list displays. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    protected static android.content.Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
