package nisi.ro.android.auto.rovinieta.classes.reports;

import android.database.sqlite.SQLiteDatabase;

/**
 * Report of every kind of expense.
 */
public class TotalExpenses extends Report {

    public TotalExpenses(SQLiteDatabase db) {
        super(db, null);
    }
}
