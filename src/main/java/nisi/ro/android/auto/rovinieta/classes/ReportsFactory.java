/*
 * Builds report objects over one shared SQLite database, chosen by the int constants below.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.database.sqlite.SQLiteDatabase;

import nisi.ro.android.auto.rovinieta.classes.reports.FuelReport;
import nisi.ro.android.auto.rovinieta.classes.reports.InsuranceReport;
import nisi.ro.android.auto.rovinieta.classes.reports.PartsReport;
import nisi.ro.android.auto.rovinieta.classes.reports.Report;
import nisi.ro.android.auto.rovinieta.classes.reports.ServicesReport;
import nisi.ro.android.auto.rovinieta.classes.reports.TotalExpenses;

public class ReportsFactory {
  /**
   * Values 0 to 4 select the report built in getReport.
   */
  public static final int REPORT_TOTAL_EXPENSES = 0;
  public static final int REPORT_FUEL = 1;
  public static final int REPORT_SERVICES = 2;
  public static final int REPORT_INSURANCE = 3;
  public static final int REPORT_PARTS = 4;

  private SQLiteDatabase db;

  public ReportsFactory(SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * Each call builds a new report bound to the same db; any other type returns null, so callers
   * must check the result before use.
   */
  public Report getReport(int type) {
    switch (type) {
      case REPORT_TOTAL_EXPENSES: return new TotalExpenses(db);
      case REPORT_FUEL: return new FuelReport(db);
      case REPORT_SERVICES: return new ServicesReport(db);
      case REPORT_INSURANCE: return new InsuranceReport(db);
      case REPORT_PARTS: return new PartsReport(db);
    }
    return null;
  }


  /**
   * As a non-static inner class, a DayExpense can only be created through a ReportsFactory
   * instance; expDate and cost start at zero.
   */
  public class DayExpense {
    public long expDate = 0L;
    public float cost = 0;
  }
}
