/*
 * Holds one-off database migration steps, each taking an open SQLiteDatabase and running raw SQL
 * or cursor-driven inserts on it; DbWrapper.onUpgrade calls the first two.
 * transformExpenseItemsIntToFloat rebuilds car_expenses through a rename, create, copy and drop
 * sequence. moveToReminders turns the per-car expiry columns into car_reminders rows.
 * exportVehicles only writes car rows to the debug log. The methods share no state; callers must
 * pass a writable database, and moveToReminders needs car_reminders to exist already.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nisi.ro.android.auto.rovinieta.classes.Reminder;

public class AppUpdateHelper {

    /**
     * SQLite's ALTER TABLE cannot change a column's declared type, so the table is renamed,
     * recreated with units_nr and unit_cost as REAL, refilled and the old copy dropped. The order
     * matters: the CREATE needs the name freed by the rename, and the DROP must follow the copy or
     * the rows are lost. No exception is caught here, so a failing statement propagates to the
     * caller.
     */
    public static void transformExpenseItemsIntToFloat(SQLiteDatabase db) {
        String sql = "ALTER TABLE car_expenses RENAME TO myapp_temp_table";
        db.execSQL(sql);

        sql = "CREATE TABLE car_expenses (    _id          INTEGER PRIMARY KEY AUTOINCREMENT,    mileage_id   INTEGER,    car_id       INTEGER,    input_date   INTEGER,    expense_type TEXT,    units_nr     REAL,    unit_cost    REAL,    notes        TEXT);";
        db.execSQL(sql);

        // Columns are listed explicitly on both sides so each value lands in the column of the
        // same name, and copying _id keeps every row's id unchanged.
        sql = "INSERT INTO car_expenses ( `_id`, mileage_id, car_id, input_date, expense_type, units_nr, unit_cost, notes) SELECT `_id`, mileage_id, car_id, input_date, expense_type, units_nr, unit_cost, notes FROM myapp_temp_table;";
        db.execSQL(sql);

        sql = "DROP TABLE myapp_temp_table;";
        db.execSQL(sql);
    }

    /**
     * Reads every car's three expiry timestamps and inserts one car_reminders row for each
     * timestamp, tagged with the matching Reminder type. For example, a car with itp_exp set and
     * the other two at 0 yields a single TYPE_ITP reminder. Only SQLException is caught; it is
     * logged and the method returns, leaving any reminders inserted so far in place.
     */
    public static void moveToReminders(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(DbWrapper.TABLE_CARS, new String[] {
                            DbWrapper.KEY_ID,
                            "rovinieta_exp",
                            "rca_exp",
                            "itp_exp"
                    }, null, null, null, null,
                    null);

            // The getCount() check guards the do-while, which would otherwise read from an empty
            // cursor before moveToNext is ever tested.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    long itpEndDate = cursor.getLong(cursor.getColumnIndex("itp_exp"));
                    long rcaEndDate = cursor.getLong(cursor.getColumnIndex("rca_exp"));
                    long rovEndDate = cursor.getLong(cursor.getColumnIndex("rovinieta_exp"));

                    // A value of 0 or below is treated as no date and produces no reminder; the
                    // same rule applies to the rca and rovinieta checks below.
                    if(itpEndDate > 0) {
                        ContentValues values = new ContentValues();
                        values.put("car_id", cursor.getLong(cursor.getColumnIndex("_id")));
                        values.put("end_date", itpEndDate);
                        values.put("reminder_type", Reminder.TYPE_ITP);
                        db.insert(DbWrapper.TABLE_REMINDERS, null, values);
                    }

                    if(rcaEndDate > 0) {
                        ContentValues values = new ContentValues();
                        values.put("car_id", cursor.getLong(cursor.getColumnIndex("_id")));
                        values.put("end_date", rcaEndDate);
                        values.put("reminder_type", Reminder.TYPE_RCA);
                        db.insert(DbWrapper.TABLE_REMINDERS, null, values);
                    }

                    if(rovEndDate > 0) {
                        ContentValues values = new ContentValues();
                        values.put("car_id", cursor.getLong(cursor.getColumnIndex("_id")));
                        values.put("end_date", rovEndDate);
                        values.put("reminder_type", Reminder.TYPE_ROVINIETA);
                        db.insert(DbWrapper.TABLE_REMINDERS, null, values);
                    }
                }while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            String error = "error on: AppUpdateHelper.moveToReminders() \n\r" + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }
    }

    /**
     * Nothing is stored or returned: each car row's _id, car_make, car_model, numar_auto,
     * serie_sasiu and civ values are joined with commas and sent to the debug log, one line per
     * car.
     */
    public static void exportVehicles(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(
                    DbWrapper.TABLE_CARS, new String[] {
                            DbWrapper.KEY_ID,
                            "car_make",
                            "car_model",
                            "numar_auto",
                            "serie_sasiu",
                            "civ",
                            "input_date"
                    }, null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String carData = "";
                    carData += cursor.getString(cursor.getColumnIndex("_id")) + ", ";
                    carData += cursor.getString(cursor.getColumnIndex("car_make")) + ", ";
                    carData += cursor.getString(cursor.getColumnIndex("car_model")) + ", ";
                    carData += cursor.getString(cursor.getColumnIndex("numar_auto")) + ", ";
                    carData += cursor.getString(cursor.getColumnIndex("serie_sasiu")) + ", ";
                    carData += cursor.getString(cursor.getColumnIndex("civ")) + ", ";

                    Log.d("nF-fuel-Debug", carData);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            String error = "error on: AppUpdateHelper.moveToReminders() \n\r" + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }
    }

}
