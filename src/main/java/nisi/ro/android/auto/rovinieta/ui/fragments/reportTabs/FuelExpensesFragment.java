/*
 * Shows fuel expenses for a car selection and a date range as a bar chart, using fields and
 * drawing inherited from BaseReportFragment. setNewReportParameters stores the new selection and
 * range, then redraws at once. refreshReport can also be called on its own to query again with the
 * stored values.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs;

import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.ReportsFactory;
import nisi.ro.android.auto.rovinieta.ui.fragments.BaseReportFragment;

/**
 * Report tab for fuel expenses, using ReportsFactory.REPORT_FUEL. getInstance always returns the
 * same fragment.
 */
public class FuelExpensesFragment extends BaseReportFragment {

    private static FuelExpensesFragment fragment;

    public static FuelExpensesFragment getInstance() {

        if (fragment == null) {
            fragment = new FuelExpensesFragment();
        }

        return fragment;
    }

    public void setNewReportParameters(String selection, long startDate, long endDate) {

        this.carsSelection = selection;
        this.startDate = startDate;
        this.endDate = endDate;

        refreshReport();

    }

    public void refreshReport() {

        title.setText("Combustibil");

        // A new ReportsFactory is built on the app database at each refresh, so each redraw
        // queries again.
        ReportsFactory factory = new ReportsFactory(App.getDbInstance());
        List<Expense> expenses = factory.getReport(ReportsFactory.REPORT_FUEL).getReport(carsSelection, startDate, endDate);

        // An empty result gets one blank Expense so the chart still has a bar to draw. This relies
        // on getReport returning a list that accepts add.
        if (expenses.size() == 0) {

            expenses.add(new Expense());
        }

        refreshBarChart(expenses);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
