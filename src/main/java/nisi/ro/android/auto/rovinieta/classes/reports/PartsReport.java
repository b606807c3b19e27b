package nisi.ro.android.auto.rovinieta.classes.reports;

import android.database.sqlite.SQLiteDatabase;

/**
 * Report of parts expenses (parts, oil, tires).
 */
public class PartsReport extends Report {

    public PartsReport(SQLiteDatabase db) {
        super(db, "parts");
    }
}
