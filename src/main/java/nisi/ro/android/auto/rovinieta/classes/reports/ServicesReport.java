package nisi.ro.android.auto.rovinieta.classes.reports;

import android.database.sqlite.SQLiteDatabase;

/**
 * Report of service expenses (oil change, repairs, checks, tires, wash).
 */
public class ServicesReport extends Report {

    public ServicesReport(SQLiteDatabase db) {
        super(db, "service");
    }
}
