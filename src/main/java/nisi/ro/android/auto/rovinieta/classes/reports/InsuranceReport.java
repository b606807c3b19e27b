package nisi.ro.android.auto.rovinieta.classes.reports;

import android.database.sqlite.SQLiteDatabase;

/**
 * Report of insurance and tax expenses (RCA, CASCO, vignette, parking, ITP).
 */
public class InsuranceReport extends Report {

    public InsuranceReport(SQLiteDatabase db) {
        super(db, "insurance_taxes");
    }
}
