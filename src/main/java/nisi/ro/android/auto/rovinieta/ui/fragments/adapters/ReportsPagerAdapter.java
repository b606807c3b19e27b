package nisi.ro.android.auto.rovinieta.ui.fragments.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.FuelExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.InsuranceExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.PartsExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.ServicesExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.TotalExpensesFragment;

/**
 * Pages the five report tabs in the order ReportsFragment.refreshReport uses: total, fuel,
 * services, parts, insurance.
 */
public class ReportsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TITLES = {R.string.report_total, R.string.report_fuel,
            R.string.report_services, R.string.report_parts, R.string.report_insurance};
    private final Context context;

    public ReportsPagerAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1: return FuelExpensesFragment.getInstance();
            case 2: return ServicesExpensesFragment.getInstance();
            case 3: return PartsExpensesFragment.getInstance();
            case 4: return InsuranceExpensesFragment.getInstance();
            default: return TotalExpensesFragment.getInstance();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
