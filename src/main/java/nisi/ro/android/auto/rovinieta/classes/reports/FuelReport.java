package nisi.ro.android.auto.rovinieta.classes.reports;

import android.database.sqlite.SQLiteDatabase;

/**
 * Report of fuel expenses.
 */
public class FuelReport extends Report {

    public FuelReport(SQLiteDatabase db) {
        super(db, "fuel");
    }
}
