/*
 * Draws a column chart of expenses and shows their total and average. onCreateView inflates the
 * layout and keeps the chart and text views. The protected refreshBarChart, which must run after
 * onCreateView, then builds the chart data from a list of expenses. Each expense becomes one
 * green, labelled column whose x-axis label is its day and month, left blank when the cost is
 * zero. getInstance hands out one lazily created static instance.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;

public class BaseReportFragment extends Fragment {

    /**
     * Single instance returned by every getInstance call, created on the first call.
     */
    private static BaseReportFragment fragment;
    protected String carsSelection;
    protected long startDate;
    protected long endDate;
    protected TextView txtTotal;
    protected TextView txtAverage;
    protected TextView title;
    private ColumnChartView chart;

    public BaseReportFragment() {
        // Required empty public constructor
    }

    public static BaseReportFragment getInstance() {
        if (fragment == null) {
            fragment = new BaseReportFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view to its
        // container.
        View view = inflater.inflate(R.layout.report_fragment_report_barchart, null, false);
        chart = view.findViewById(R.id.chart);
        // The chart computes its visible range from the data it is given.
        chart.setViewportCalculationEnabled(true);
        txtTotal = view.findViewById(R.id.txt_total);
        txtAverage = view.findViewById(R.id.txt_average);
        title = view.findViewById(R.id.title);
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

    protected void refreshBarChart(List<Expense> dataSets) {
        // Largest single cost seen in the list, passed on to resetViewport.
        float maxValue = 0;

        List<Column> columns = new ArrayList<Column>();
        List<SubcolumnValue> values;
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        float total = 0f;

        for (int i = 0; i < dataSets.size(); i++) {
            values = new ArrayList<SubcolumnValue>();
            values.add(new SubcolumnValue(dataSets.get(i).getTotalExpenseCost(), ChartUtils.COLOR_GREEN));

            total += dataSets.get(i).getTotalExpenseCost();
            if (maxValue < dataSets.get(i).getTotalExpenseCost()) {
                maxValue = dataSets.get(i).getTotalExpenseCost();
            }

            // Zero-cost entries get an empty label so only days with spending are named on the
            // axis.
            if (dataSets.get(i).getTotalExpenseCost() == 0) {
                axisValues.add(new AxisValue(i, "".toCharArray()));
            } else {
                axisValues.add(new AxisValue(i, DataHelper.dateToStr(dataSets.get(i).getExpenseDate(), "dd MMM").toCharArray()));
            }

            // One subcolumn per column, so each expense is its own bar with its value label always
            // shown.
            Column column = new Column(values);
            column.setHasLabels(true);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);
        }

        ColumnChartData data = new ColumnChartData(columns);
        Axis axisX = new Axis(axisValues).setMaxLabelChars(4);
        Axis axisY = new Axis().setHasLines(true);
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        chart.setColumnChartData(data);
        // Example: costs 10, 0 and 20 give a total of 30.00 and an average of 10.00; zero-cost
        // entries still count toward the average. The format uses the default locale's decimal
        // separator.
        txtTotal.setText(String.format("%.2f", total));
        // an empty list has no average; show 0 instead of NaN
        txtAverage.setText(String.format("%.2f", dataSets.isEmpty() ? 0f : total / dataSets.size()));

        resetViewport(maxValue);
    }

    private void resetViewport(float maxValue) {

    }
}
