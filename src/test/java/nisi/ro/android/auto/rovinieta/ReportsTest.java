/*
 * Drives the reports screen of ManagerActivity under Robolectric and checks the total, the average
 * and the column count of each report tab. openReports seeds two cars with eight priced expenses
 * around today and opens the reports tab. select, page and pickInterval then change the car, the
 * period, the tab or a custom interval, each followed by idle, before assertChart reads the tab's
 * views. Every expected value fits one column per expense plus a zero column per empty day, with
 * the average being the total divided by the column count.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import lecho.lib.hellocharts.view.ColumnChartView;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;
import nisi.ro.android.auto.rovinieta.ui.fragments.ReportsFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.FuelExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.InsuranceExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.PartsExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.ServicesExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.TotalExpensesFragment;

/** Reports: car and period selection, the five tabs, totals and averages. */
public class ReportsTest extends AppTestCase {

    /**
     * The screen under test, set either by openReports or by a test that launches it itself; every
     * helper looks its views up here.
     */
    private ManagerActivity activity;

    /**
     * Each amount is quantity times unit price, as the asserted totals show: 10 × 4 gives the 40
     * of fuel on day -6, 20 × 5 the 100 of fuel on day -1. The car added first is car spinner
     * position 1, the second is position 2, and position 0 counts both.
     */
    private void openReports() {
        long dacia = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        long ford = addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        addExpense(dacia, ExpenseHelper.EXPENSE_FUEL_DIESEL, 10, 4, dayAtNoon(-6), 0);
        addExpense(dacia, ExpenseHelper.EXPENSE_PART_BULBS, 2, 10, dayAtNoon(-3), 0);
        addExpense(dacia, ExpenseHelper.EXPENSE_FUEL_GAS, 10, 5, dayAtNoon(-2), 0);
        addExpense(dacia, ExpenseHelper.EXPENSE_CAR_WASH, 1, 30, dayAtNoon(-1), 0);
        addExpense(ford, ExpenseHelper.EXPENSE_FUEL_DIESEL, 20, 5, dayAtNoon(-1), 0);
        addExpense(ford, ExpenseHelper.EXPENSE_RCA, 1, 900, dayAtNoon(0), 0);
        addExpense(ford, ExpenseHelper.EXPENSE_ITP, 1, 150, dayAtNoon(-40), 0);
        // Tomorrow's expense is in no period that ends today.
        addExpense(ford, ExpenseHelper.EXPENSE_FUEL_DIESEL, 1, 7, dayAtNoon(1), 0);

        // The activity has to exist before its bottom navigation can be switched to the reports
        // tab.
        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reports);
        idle();
    }

    private void select(int spinnerId, int position) {
        // The two-argument form: Robolectric's one-argument setSelection reports the selection twice.
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position, false);
        idle();
    }

    /**
     * The page changes without animation, and idle follows before the tab is read.
     */
    private void page(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        idle();
    }

    /**
     * Compares the tab's total and average texts, both with two decimals, and the number of chart
     * columns. The tab must already have a view.
     */
    private static void assertChart(Fragment tab, String total, String average, int columns) {
        View view = tab.getView();
        assertEquals(total, text(view, R.id.txt_total));
        assertEquals(average, text(view, R.id.txt_average));
        ColumnChartView chart = view.findViewById(R.id.chart);
        assertEquals(columns, chart.getColumnChartData().getColumns().size());
    }

    @Test
    public void tabsShowTotalsForAllCarsAndForOnePlate() {
        openReports();
        // Position 2 covers days -6 to 0: 40 + 20 + 50 + 30 + 100 + 900 = 1140, and 1140 / 8
        // columns = 142.50. The ITP of day -40 and tomorrow's fuel fall outside.
        select(R.id.spinnerDateRange, 2);
        // Six expenses over the last seven days, with a zero column for days -5 and -4.
        assertChart(TotalExpensesFragment.getInstance(), "1140.00", "142.50", 8);

        page(1);
        // Fuel: 40 (day -6), three empty days, 50 (day -2), 100 (day -1).
        assertChart(FuelExpensesFragment.getInstance(), "190.00", "31.67", 6);
        // Services hold only the 30 wash, parts only the 20 of bulbs and insurance only the 900
        // RCA, each as a single column.
        page(2);
        assertChart(ServicesExpensesFragment.getInstance(), "30.00", "30.00", 1);
        page(3);
        assertChart(PartsExpensesFragment.getInstance(), "20.00", "20.00", 1);
        page(4);
        assertChart(InsuranceExpensesFragment.getInstance(), "900.00", "900.00", 1);

        // Position 2 is the second car. The insurance tab, still open, keeps its RCA, and the
        // car's fuel is only the 100 of day -1.
        select(R.id.spinnerCars, 2);
        assertChart(InsuranceExpensesFragment.getInstance(), "900.00", "900.00", 1);
        page(1);
        assertChart(FuelExpensesFragment.getInstance(), "100.00", "100.00", 1);
        // Position 1 is the first car: fuel 40 + 50 = 90 over days -6 to -2 makes five columns,
        // and 90 / 5 = 18.00.
        select(R.id.spinnerCars, 1);
        assertChart(FuelExpensesFragment.getInstance(), "90.00", "18.00", 5);
    }

    /**
     * Fills the latest dialog, which must be the interval dialog, with days offset from now, then
     * confirms it with the positive button.
     */
    private void pickInterval(int fromDays, int toDays) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, fromDays);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, toDays);
        // Picked in reverse order: the dialog reports the earlier day first.
        ((DatePicker) dialog.findViewById(R.id.date_picker_start)).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) dialog.findViewById(R.id.time_picker_end)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void lastMonthEndsOnItsLastDayAndGroupsWidenTheSelection() {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        // Noon on the first of this month keeps the timestamp away from midnight. Stepping one day
        // back then crosses into the last day of the previous month.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 12);
        addExpense(id, ExpenseHelper.EXPENSE_FUEL_DIESEL, 1, 7, day.getTimeInMillis(), 0);
        day.add(Calendar.DATE, -1);
        addExpense(id, ExpenseHelper.EXPENSE_PART_BULBS, 1, 40, day.getTimeInMillis(), 0);
        addExpense(id, ExpenseHelper.EXPENSE_CAR_WASH, 1, 30, day.getTimeInMillis(), 0);
        // Fuel or parts: both rows of those groups, not the wash.
        assertEquals(2, ExpenseHelper.getExpenses(App.getDbInstance(), id, Arrays.asList("fuel", "parts"), 0, 0, false, true, 0).size());

        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reports);
        idle();
        // Position 4 is the previous month: 40 of bulbs plus 30 of wash give 70.00.
        select(R.id.spinnerDateRange, 4);
        // The last day of the previous month, without the first of this month.
        assertEquals("70.00", text(TotalExpensesFragment.getInstance().getView(), R.id.txt_total));
    }

    @Test
    public void todayAndAPersonalisedIntervalBoundTheReport() {
        openReports();
        // "Today" is the first period: only the RCA of today.
        assertChart(TotalExpensesFragment.getInstance(), "900.00", "900.00", 1);
        // Position 1 takes in only day -1: 100 of fuel and 30 of wash make two columns, and 130 /
        // 2 = 65.00. Today's 900 is left out.
        select(R.id.spinnerDateRange, 1);
        assertChart(TotalExpensesFragment.getInstance(), "130.00", "65.00", 2);

        // Position 5 opens the interval dialog that pickInterval fills. Three rows over three
        // columns give 180 / 3 = 60.00.
        select(R.id.spinnerDateRange, 5);
        pickInterval(-2, -1);
        // Days -2 and -1 whole: 50 fuel, 30 wash, 100 fuel.
        assertChart(TotalExpensesFragment.getInstance(), "180.00", "60.00", 3);

        // A new reports screen picks its own interval for its own car: the Ford's 100 fuel.
        ReportsFragment.clearInstance();
        // Going to the cars tab and back after clearInstance builds the reports screen anew, so
        // the car and the interval are chosen again before the check.
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_cars);
        idle();
        navigation.setSelectedItemId(R.id.navigation_reports);
        idle();
        select(R.id.spinnerCars, 2);
        select(R.id.spinnerDateRange, 5);
        pickInterval(-2, -1);
        assertChart(TotalExpensesFragment.getInstance(), "100.00", "100.00", 1);
    }
}
