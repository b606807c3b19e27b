/*
 * Opens and versions the local carsdb SQLite database through SQLiteOpenHelper. onCreate builds
 * all five tables and the plate index for a fresh install. onUpgrade migrates an older schema by
 * running the step for the stored version. Table and key names are public constants that the
 * helper classes query by. getRWDatabase caches one writable handle in a static field, so every
 * DbWrapper instance in the process shares it while it stays open.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbWrapper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "carsdb";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old number on the
     * next open, so onUpgrade needs a matching case.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_CARS = "cars";
    public static final String TABLE_EXPENSES = "car_expenses";
    public static final String TABLE_MILEAGE = "car_mileage";
    public static final String TABLE_PARKING = "car_parking";
    public static final String TABLE_REMINDERS = "car_reminders";

    public static final String KEY_ID = "_id";

    private static final String CREATE_TABLE_CARS =
            "CREATE TABLE " + TABLE_CARS
            + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "car_make TEXT, "
            + "car_model TEXT, "
            + "numar_auto TEXT, "
            + "serie_sasiu TEXT, "
            + "civ TEXT, "
            + "input_date INTEGER"
            + "); ";

    private static final String CREATE_TABLE_EXPENSES = "CREATE TABLE "
            + TABLE_EXPENSES + " (" + KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "mileage_id INTEGER, "
            + "car_id INTEGER, input_date INTEGER, expense_type TEXT, "
            + "units_nr REAL,"
            + "unit_cost REAL, notes TEXT "
            + ");";

    private static final String CREATE_TABLE_MILEAGE =
            "CREATE TABLE " + TABLE_MILEAGE
            + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "car_id INTEGER, mileage INTEGER, input_date INTEGER"
            + ");";

    private static final String CREATE_TABLE_PARKING = "CREATE TABLE " + TABLE_PARKING
            + " ("
            + "    _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "    car_id INTEGER, "
            + "    mileage_id INTEGER, "
            + "    start_date INTEGER, "
            + "    end_date INTEGER, "
            + "    lat REAL, "
            + "    lon REAL, "
            + "    price REAL, "
            + "    price_type TEXT, "
            + "    level TEXT, "
            + "    note TEXT"
            + ");";

    private static final String CREATE_TABLE_REMINDERS =
            "CREATE TABLE " + TABLE_REMINDERS
                    + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, car_id INTEGER, input_date INTEGER, end_date INTEGER,"
                    + "reminder_type INTEGER"
                    + ");";

    private static SQLiteDatabase r_db;
    /**
     * Static, so the cached writable handle is shared by all instances; getRWDatabase reuses it
     * while it is open.
     */
    private static SQLiteDatabase wr_db;

    public DbWrapper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CARS);
        // This unique index lets CarsHelper.saveCar skip duplicate plates and allows at most one
        // car per numar_auto text.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_car_plate ON cars (numar_auto)");
        db.execSQL(CREATE_TABLE_EXPENSES);
        db.execSQL(CREATE_TABLE_MILEAGE);
        db.execSQL(CREATE_TABLE_PARKING);
        db.execSQL(CREATE_TABLE_REMINDERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case handles one stored version and then breaks, so an upgrade from 1 runs only the
        // case 1 steps. Those steps create car_expenses from CREATE_TABLE_EXPENSES, which already
        // has REAL columns, so that path does not need the version 2 conversion. Any other old
        // version falls to default and changes nothing.
        switch (oldVersion)
        {
        case 1:
            db.execSQL("ALTER TABLE cars ADD COLUMN `civ` TEXT");
            db.execSQL("ALTER TABLE cars ADD COLUMN `car_make` TEXT");
            db.execSQL("ALTER TABLE cars ADD COLUMN `car_model` TEXT");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_car_plate ON cars (numar_auto)");
            // Existing expense rows are discarded here, not migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXPENSES);
            db.execSQL(CREATE_TABLE_EXPENSES);
            db.execSQL(CREATE_TABLE_MILEAGE);
            db.execSQL(CREATE_TABLE_PARKING);
            db.execSQL(CREATE_TABLE_REMINDERS);
            // Runs after CREATE_TABLE_REMINDERS because it inserts into that table, and it reads
            // the expiry columns from the existing cars table.
            AppUpdateHelper.moveToReminders(db);
            break;
        case 2:
            AppUpdateHelper.transformExpenseItemsIntToFloat(db);
            break;
        default:
            break;
        }
    }

    /**
     * Returns the cached writable database if it is still open. Otherwise it opens one through
     * getWritableDatabase, which may run onCreate or onUpgrade first, and caches it.
     */
    public SQLiteDatabase getRWDatabase()
    {
        if ((wr_db != null) && (wr_db.isOpen()))
            return wr_db;

        wr_db = this.getWritableDatabase();
        return wr_db;
    }
}
