/*
 * Shows the combined total of all expense kinds for a car selection and a date range as a bar
 * chart, drawn through the inherited refreshBarChart. setNewReportParameters stores the inputs in
 * inherited fields and redraws at once. refreshReport queries the total report, pads an empty
 * result, and walks the list before drawing.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;

import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.ReportsFactory;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;
import nisi.ro.android.auto.rovinieta.ui.fragments.BaseReportFragment;

/**
 * Report tab for the sum of all expense kinds, using ReportsFactory.REPORT_TOTAL_EXPENSES.
 * getInstance always returns the same fragment.
 */
public class TotalExpensesFragment extends BaseReportFragment {

    private static TotalExpensesFragment fragment;

    public static TotalExpensesFragment getInstance() {

        if (fragment == null) {
            fragment = new TotalExpensesFragment();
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

        title.setText("Total cheltuieli");

        // A new ReportsFactory on the app database is built at each refresh, so each redraw
        // queries again.
        ReportsFactory factory = new ReportsFactory(App.getDbInstance());
        List<Expense> expenses = factory.getReport(ReportsFactory.REPORT_TOTAL_EXPENSES).getReport(carsSelection, startDate, endDate);

        // An empty result is padded with one blank Expense so the list always has at least one
        // entry. This needs a list that accepts add.
        if (expenses.size() == 0) {
            expenses.add(new Expense());
        }

        List axisValues = new ArrayList();
        List values = new ArrayList();
        // The maximum starts at 0, so when every cost is zero or negative it stays 0.
        float maxBarValue = 0.0F;

        // Each expense at index i gives one green subcolumn holding its total cost, and an axis
        // label at i in "dd MMM" form. For costs 120, 300 and 80 the maximum ends at 300.
        for (int i = 0; i < expenses.size(); ++i) {

            values.add(new SubcolumnValue(expenses.get(i).getTotalExpenseCost(), ChartUtils.COLOR_GREEN));

            if(maxBarValue < expenses.get(i).getTotalExpenseCost()) {
                maxBarValue = expenses.get(i).getTotalExpenseCost();
            }

            axisValues.add(new AxisValue(i, DataHelper.dateToStr(expenses.get(i).getExpenseDate(), "dd MMM").toCharArray()));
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
