package nisi.ro.android.auto.rovinieta.classes.reports;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.helpers.CarsHelper;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;

/**
 * One expense report: the expenses of one group for one car (or every car), oldest first, with a
 * zero placeholder for each day without expenses so the chart keeps a column per day.
 */
public abstract class Report {

    private final SQLiteDatabase db;
    /**
     * The ExpenseHelper.getExpenses group filter of this report, or null for every kind.
     */
    private final List<String> filters;

    protected Report(SQLiteDatabase db, String group) {
        this.db = db;
        this.filters = group == null ? null : Collections.singletonList(group);
    }

    /**
     * carSelection is a plate number, or the "all" spinner label for every car. A start and end of
     * 0 mean no date bounds. The returned list is mutable.
     */
    public List<Expense> getReport(String carSelection, long start, long end) {
        long carId = 0;
        if (!App.getContext().getString(R.string.spinner_all).equals(carSelection)) {
            carId = new CarsHelper(App.getContext(), db).getCarIdFromPlate(carSelection);
        }
        return ExpenseHelper.getExpenses(db, carId, filters, start, end, true, false, 0);
    }
}
