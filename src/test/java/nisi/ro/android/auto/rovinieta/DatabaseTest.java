/*
 * Checks that the app upgrades a database file left by an older install and that exporting
 * vehicles logs one line per car. Each upgrade test first writes a carsdb file with an old schema
 * and version through oldInstall, then reads through the app's helpers, so its assertions hold
 * only if the app upgrades that file when it opens it. Rows are read back through
 * Car.getOpsInstance(), ReminderHelper and ExpenseHelper on App.getDbInstance(), and the inherited
 * addCar and addExpense write new rows.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.helpers.AppUpdateHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;

/** The upgrade of an older install's database, and the vehicles export to the log. */
public class DatabaseTest extends AppTestCase {

    /**
     * Creates carsdb at the app's database path, runs the statements, and stamps the version so
     * the app treats the file as that old schema; closing releases the file for the app's own
     * connection to open and upgrade.
     */
    private static SQLiteDatabase oldInstall(int version, String... statements) {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("carsdb"), null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.setVersion(version);
        db.close();
        return db;
    }

    @Test
    public void versionOneMovesExpiryDatesToReminders() {
        // Version 1 kept expiry dates as columns of cars, with 0 for none, so the first car has
        // two dates and the second car has one.
        oldInstall(1,
                "CREATE TABLE cars (_id INTEGER PRIMARY KEY AUTOINCREMENT, numar_auto TEXT, serie_sasiu TEXT, "
                        + "rovinieta_exp INTEGER, rca_exp INTEGER, itp_exp INTEGER, input_date INTEGER)",
                "CREATE TABLE car_expenses (_id INTEGER PRIMARY KEY AUTOINCREMENT, car_id INTEGER, units_nr INTEGER)",
                "INSERT INTO cars (numar_auto, serie_sasiu, rovinieta_exp, rca_exp, itp_exp) VALUES ('B123ABC', 'UU1', 1800000000000, 0, 1810000000000)",
                "INSERT INTO cars (numar_auto, serie_sasiu, rovinieta_exp, rca_exp, itp_exp) VALUES ('CJ01XYZ', 'WF0', 0, 1820000000000, 0)");

        List<Car> cars = Car.getOpsInstance().getCars();
        assertEquals(2, cars.size());
        long first = Car.getOpsInstance().getCarIdFromPlate("B123ABC");
        long second = Car.getOpsInstance().getCarIdFromPlate("CJ01XYZ");
        List<Integer> types = new ArrayList<>();
        for (Reminder reminder : ReminderHelper.getReminders(App.getDbInstance(), first)) {
            types.add(reminder.getReminderType());
            // Each reminder's end date must equal the column it came from: 1800000000000 for the
            // vignette, otherwise the ITP date 1810000000000; the first car's RCA date of 0 gives
            // no reminder, hence two in all.
            assertEquals(reminder.getReminderType() == Reminder.TYPE_ROVINIETA ? 1800000000000L : 1810000000000L, reminder.getEndDate());
        }
        assertEquals(2, types.size());
        assertTrue(types.contains(Reminder.TYPE_ROVINIETA) && types.contains(Reminder.TYPE_ITP));
        // The second car had only an RCA date, so one reminder of that type is expected.
        List<Reminder> rca = ReminderHelper.getReminders(App.getDbInstance(), second);
        assertEquals(1, rca.size());
        assertEquals(Reminder.TYPE_RCA, rca.get(0).getReminderType());

        // The new columns and tables are usable: an expense with a mileage, a car with a CIV.
        addExpense(first, ExpenseHelper.EXPENSE_CAR_WASH, 1.5f, 10, daysFromNow(-1), 1000);
        assertEquals(1000, ExpenseHelper.getCarExpenses(App.getDbInstance(), first, true).get(0).getExpenseMileage());
        // The civ column must exist after the upgrade for this update and read-back to keep the
        // value.
        Car car = Car.getOpsInstance().getCarById(first);
        car.civ = "A123456";
        Car.getOpsInstance().updateCar(car);
        assertEquals("A123456", Car.getOpsInstance().getCarById(first).getCiv());
    }

    @Test
    public void versionTwoKeepsExpensesWithDecimalAmounts() {
        // Version 2 stored units_nr and unit_cost as INTEGER; the upgrade must keep row 7 while
        // making both hold reals.
        oldInstall(2,
                "CREATE TABLE cars (_id INTEGER PRIMARY KEY AUTOINCREMENT, car_make TEXT, car_model TEXT, numar_auto TEXT, "
                        + "serie_sasiu TEXT, civ TEXT, input_date INTEGER)",
                "CREATE TABLE car_expenses (_id INTEGER PRIMARY KEY AUTOINCREMENT, mileage_id INTEGER, car_id INTEGER, "
                        + "input_date INTEGER, expense_type TEXT, units_nr INTEGER, unit_cost INTEGER, notes TEXT)",
                "CREATE TABLE car_mileage (_id INTEGER PRIMARY KEY AUTOINCREMENT, car_id INTEGER, mileage INTEGER, input_date INTEGER)",
                "CREATE TABLE car_reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, car_id INTEGER, input_date INTEGER, end_date INTEGER, reminder_type INTEGER)",
                "INSERT INTO cars (car_make, car_model, numar_auto) VALUES ('Dacia', 'Logan', 'B123ABC')",
                "INSERT INTO car_expenses (_id, car_id, input_date, expense_type, units_nr, unit_cost) VALUES (7, 1, 1700000000000, 'fuel_diesel', 40, 6)");

        SQLiteDatabase db = App.getDbInstance();
        // typeof reports the storage type of the values in row 7 itself, so real shows the old
        // integers 40 and 6 were converted.
        try (Cursor cursor = db.rawQuery("SELECT typeof(units_nr), typeof(unit_cost) FROM car_expenses WHERE _id = 7", null)) {
            cursor.moveToFirst();
            assertEquals("real", cursor.getString(0));
            assertEquals("real", cursor.getString(1));
        }
        addExpense(1, ExpenseHelper.EXPENSE_FUEL_DIESEL, 10.5f, 6.25f, daysFromNow(-1), 0);
        List<Expense> expenses = ExpenseHelper.getCarExpenses(db, 1, true);
        assertEquals(2, expenses.size());
        // The new expense, dated yesterday, comes first: 10.5 × 6.25 = 65.625, a total that needs
        // decimal storage; the old row follows with 40 × 6 = 240.
        assertEquals(65.625f, expenses.get(0).getTotalExpenseCost(), 0.0001f);
        assertEquals(7, expenses.get(1).getId());
        assertEquals(240f, expenses.get(1).getTotalExpenseCost(), 0.0001f);
    }

    @Test
    public void exportVehiclesLogsEveryCar() {
        addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        addCar("Skoda", "Fabia", "IS22AAA", "TMB111", "C111222");
        // Clearing drops anything logged while adding the cars, so only the export's lines are
        // searched.
        ShadowLog.clear();
        AppUpdateHelper.exportVehicles(App.getDbInstance());
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nF-fuel-Debug")) {
            lines.add(item.msg);
        }
        // Each line lists id, make, model, plate, VIN and CIV, each followed by a comma and a
        // space; ids 1 to 3 follow insertion order in the fresh database.
        assertTrue(lines.contains("1, Dacia, Logan, B123ABC, UU1234567, A123456, "));
        assertTrue(lines.contains("2, Ford, Focus, CJ01XYZ, WF0987654, B654321, "));
        assertTrue(lines.contains("3, Skoda, Fabia, IS22AAA, TMB111, C111222, "));
    }
}
