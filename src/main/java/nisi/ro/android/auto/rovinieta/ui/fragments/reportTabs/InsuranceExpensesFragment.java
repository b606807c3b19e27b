/*
 * Shows insurance and tax expenses for a car selection and a date range as a bar chart, using
 * fields and drawing inherited from BaseReportFragment. setNewReportParameters stores the
 * selection and both dates, then redraws immediately. refreshReport on its own queries again with
 * whatever values are stored.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs;

import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.ReportsFactory;
import nisi.ro.android.auto.rovinieta.ui.fragments.BaseReportFragment;

/**
 * Report tab for insurance and tax expenses, using ReportsFactory.REPORT_INSURANCE. getInstance
 * always returns the same fragment.
 */
public class InsuranceExpensesFragment extends BaseReportFragment {

    private static InsuranceExpensesFragment fragment;

    public static InsuranceExpensesFragment getInstance() {

        if (fragment == null) {
            fragment = new InsuranceExpensesFragment();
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

        title.setText("Asigurari & Taxe");

        // A fresh ReportsFactory on the app database is created for every refresh, so each call
        // queries again.
        ReportsFactory factory = new ReportsFactory(App.getDbInstance());
        List<Expense> expenses = factory.getReport(ReportsFactory.REPORT_INSURANCE).getReport(carsSelection, startDate, endDate);

        // No rows still yields one bar, from a blank Expense. The list returned by getReport must
        // accept add.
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
