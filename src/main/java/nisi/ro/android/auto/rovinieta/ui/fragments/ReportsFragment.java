/*
 * Shows expense reports in ViewPager tabs, filtered by a car and a date range chosen in two
 * spinners. Scrolling a tab or choosing a car or a period calls refreshReport. refreshReport
 * passes the selected car label and the start and end times, in ms, to the singleton fragment of
 * the current tab, for positions 0 to 4. The range is kept in reportDateInterval under the keys
 * start and end. Preset periods are computed by getPeriod from today's midnight, while the
 * personalised entry opens a date interval picker whose result is stored the same way.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.ReportsPagerAdapter;
import nisi.ro.android.auto.rovinieta.ui.fragments.dialogs.DateIntervalPickerDialog;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.FuelExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.InsuranceExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.PartsExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.ServicesExpensesFragment;
import nisi.ro.android.auto.rovinieta.ui.fragments.reportTabs.TotalExpensesFragment;

public class ReportsFragment extends AppFragment {
  /**
   * Shared instance. clearInstance drops it, so the next getInstance builds a new fragment.
   */
  private static ReportsFragment fragment = null;

  private Resources res;
  private ViewPager viewPager;
  private Spinner spinnerCars, spinnerDateRange;
  private DateIntervalPickerDialog dateIntervalPicker = null;
  /**
   * Start and end of the report period in ms, both 0 until a period is chosen. A preset replaces
   * the whole map, while a custom interval updates it in place.
   */
  private Map<String, Long> reportDateInterval = new HashMap<>();

  public static ReportsFragment getInstance() {
    if (fragment == null) {
      fragment = new ReportsFragment();
    }
    return fragment;
  }

  public static void clearInstance() {
    if (fragment != null) {
      fragment = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_reports, null, false);

    viewPager = view.findViewById(R.id.pager);
    // The tabs use the child fragment manager, so their fragments belong to this fragment.
    ReportsPagerAdapter adapter =
        new ReportsPagerAdapter(getChildFragmentManager(), getActivity());
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly while a page moves, not just once. Each call re-sends the current
        // parameters to the tab at getCurrentItem.
        refreshReport();
      }

      @Override
      public void onPageSelected(int position) {}

      @Override
      public void onPageScrollStateChanged(int state) {}
    });

    spinnerCars = view.findViewById(R.id.spinnerCars);
    spinnerDateRange = view.findViewById(R.id.spinnerDateRange);

    res = getResources();

    reportDateInterval.put("start", 0L);
    reportDateInterval.put("end", 0L);

    // Index 0 is the all-cars label and the plates follow, so the item passed to the tabs is
    // either that label or a plate.
    List<Object> carsList = new ArrayList<>();
    carsList.add(getResources().getString(R.string.spinner_all));
    List<String> plates = Car.getOpsInstance().getCarsPlates();
    plates
        .forEach(
            (s) -> {
              carsList.add(s);
            });
    ArrayAdapter<Object> spinnerAdapter =
        new ArrayAdapter<>(getActivity(), R.layout.app_simple_spinner_item, carsList);
    spinnerAdapter.setDropDownViewResource(R.layout.app_simple_spinner_dropdown_item);
    spinnerCars.setAdapter(spinnerAdapter);
    spinnerCars.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            refreshReport();
          }

          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // Entries are matched by text against string resources, here and in getPeriod, so each array
    // entry must equal one of those strings to be recognised.
    String[] periods = getResources().getStringArray(R.array.date_range);
    ArrayAdapter<String> periodsAdapter =
        new ArrayAdapter<String>(getActivity(), R.layout.app_simple_spinner_item, periods);
    periodsAdapter.setDropDownViewResource(R.layout.app_simple_spinner_dropdown_item);
    spinnerDateRange.setAdapter(periodsAdapter);
    spinnerDateRange.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String selectedPeriod = (String) spinnerDateRange.getSelectedItem();
            if (selectedPeriod.equals(res.getString(R.string.personalised))) {
              // The picker is built once for this fragment and reused; its listener is attached only
              // at that point. isVisible keeps it from being shown twice.
              if (dateIntervalPicker == null) {
                dateIntervalPicker = DateIntervalPickerDialog.newInstance("Alege Interval");
                dateIntervalPicker.setOnDateIntervalSetListener(
                    new DateIntervalPickerDialog.OnDateIntervalSetListener() {
                      @Override
                      public void onIntervalSet(long start, long end) {
                        reportDateInterval.put("start", start);
                        // The picked end day counts whole, up to 23:59, as in getPeriod.
                        reportDateInterval.put("end", end + (1_000 * 86_340));
                        // The picker is dismissed only after the report has been refreshed with
                        // the new range.
                        refreshReport();
                        dateIntervalPicker.dismiss();
                      }
                    });
              }
              if (!dateIntervalPicker.isVisible()) {
                dateIntervalPicker.show(getFragmentManager(), "dialog");
              }
            } else {
              // A preset replaces the map object. An unmatched label yields 0 for both start and
              // end.
              reportDateInterval = getPeriod(selectedPeriod);
              refreshReport();
            }
          }

          public void onNothingSelected(AdapterView<?> parent) {}
        });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Only the visible tab receives the new parameters, and positions outside 0 to 4 are ignored.
   * The cast to String holds because both entries of the cars list are strings.
   */
  private void refreshReport() {
    switch (viewPager.getCurrentItem()) {
      case 0:
        {
          TotalExpensesFragment.getInstance().setNewReportParameters((String) spinnerCars.getSelectedItem(), reportDateInterval.get("start"), reportDateInterval.get("end"));
          break;
        }
      case 1:
        {
          FuelExpensesFragment.getInstance().setNewReportParameters((String) spinnerCars.getSelectedItem(), reportDateInterval.get("start"), reportDateInterval.get("end"));
          break;
        }
      case 2:
        {
          ServicesExpensesFragment.getInstance().setNewReportParameters((String) spinnerCars.getSelectedItem(), reportDateInterval.get("start"), reportDateInterval.get("end"));
          break;
        }
      case 3:
        {
          PartsExpensesFragment.getInstance().setNewReportParameters((String) spinnerCars.getSelectedItem(), reportDateInterval.get("start"), reportDateInterval.get("end"));
          break;
        }
      case 4:
        {
          InsuranceExpensesFragment.getInstance().setNewReportParameters(
              (String) spinnerCars.getSelectedItem(),
              reportDateInterval.get("start"),
              reportDateInterval.get("end"));
          break;
        }
    }
  }

  /**
   * Builds its own map, which hides the field, so the field changes only when the caller assigns
   * the result. Ends fall at 23:59, which is 86,340 s after midnight, and unmatched labels keep 0
   * for both start and end.
   */
  private Map<String, Long> getPeriod(String period) {
    Map<String, Long> reportDateInterval = new HashMap<>();
    reportDateInterval.put("start", 0L);
    reportDateInterval.put("end", 0L);

    // Truncated to today's midnight in the default time zone, so every preset starts on a day
    // boundary.
    Calendar now = Calendar.getInstance();
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);

    if (period.equals(res.getString(R.string.last7_days))) {
      // The last 7 days include today: end is today at 23:59 and start is six days back at 00:00.
      reportDateInterval.put("end", now.getTimeInMillis() + (1_000 * 86_340));
      now.add(Calendar.DATE, -6);
      reportDateInterval.put("start", now.getTimeInMillis());
    } else if (period.equals(res.getString(R.string.today))) {
      reportDateInterval.put("start", now.getTimeInMillis());
      reportDateInterval.put("end", now.getTimeInMillis() + (1_000 * 86_340));
    } else if (period.equals(res.getString(R.string.yesterday))) {
      // Both bounds move to yesterday, from 00:00 to 23:59.
      now.add(Calendar.DATE, -1);
      reportDateInterval.put("end", now.getTimeInMillis() + (1_000 * 86_340));
      reportDateInterval.put("start", now.getTimeInMillis());
    } else if (period.equals(res.getString(R.string.last_week))) {
      // Days since the start of the current week. For a Wednesday with weeks starting Monday this
      // is 2, so going back 9 days lands on the previous week's Monday. Adding 6 reaches its
      // Sunday, and end is 23:59 on that day. A Sunday in such a week gives 6, not -1.
      int day_of_week = (now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7;
      now.add(Calendar.DATE, -day_of_week - 7);
      reportDateInterval.put("start", now.getTimeInMillis());
      now.add(Calendar.DATE, 6);
      reportDateInterval.put("end", now.getTimeInMillis() + (1_000 * 86_340));
    } else if (period.equals(res.getString(R.string.last_month))) {
      now.set(Calendar.DAY_OF_MONTH, 1);
      // One minute before the first of this month: 23:59 on the last day of the previous month.
      reportDateInterval.put("end", now.getTimeInMillis() - (1_000 * 60));
      // Start is the first of the previous month at 00:00. For January, month -1 rolls to December
      // of the year before, because the default Calendar is lenient.
      now.set(Calendar.MONTH, now.get(Calendar.MONTH) - 1);
      reportDateInterval.put("start", now.getTimeInMillis());
    }
    return reportDateInterval;
  }

  @Override
  public String getTitle() {
    // A fixed title string rather than a string resource.
    return "Rapoarte";
  }
}
