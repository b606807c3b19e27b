/*
 * Lets the user pick a start date and an end date in one dialog and hands both to an
 * OnDateIntervalSetListener as millisecond times, earlier first. Callers get a fragment through
 * newInstance or the cached getInstance, set the listener, and show it. onCreateDialog inflates
 * the two DatePickers and stores them in fields. Only the OK handler reads those fields back.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nisi.ro.android.auto.rovinieta.R;

public class DateIntervalPickerDialog extends AppCompatDialogFragment {

    /**
     * Shared by every getInstance call. The first title passed is the one kept, and later titles
     * are ignored.
     */
    private static DateIntervalPickerDialog instance;
    private OnDateIntervalSetListener listener;

    private DatePicker datePickerStart;
    private DatePicker datePickerEnd;

    public interface OnDateIntervalSetListener {
        void onIntervalSet(long dateMillisStart, long dateMillisEnd);
    }

    public void setOnDateIntervalSetListener(OnDateIntervalSetListener listener) {
        this.listener = listener;
    }

    public static DateIntervalPickerDialog newInstance(String title) {

        DateIntervalPickerDialog dialog = new DateIntervalPickerDialog();

        // Supply the title as an argument.
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);

        return dialog;
    }


    public static DateIntervalPickerDialog getInstance(String title) {

        if(instance == null) {
            instance = newInstance(title);
        }

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_date_interval_picker, null);

        datePickerStart = dialogView.findViewById(R.id.date_picker_start);
        // The end picker is looked up under the time_picker_end id of the same layout.
        datePickerEnd = dialogView.findViewById(R.id.time_picker_end);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_icon_simple)
                .setTitle(title)
                .setPositiveButton(getResources().getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Each GregorianCalendar is built from year, zero-based month and day
                        // only, so both times fall at local midnight of the picked day.
                        Calendar startCal = new GregorianCalendar(datePickerStart.getYear(), datePickerStart.getMonth(), datePickerStart.getDayOfMonth());
                        Calendar endCal = new GregorianCalendar(datePickerEnd.getYear(), datePickerEnd.getMonth(), datePickerEnd.getDayOfMonth());

                        // Always report the earlier date first
                        if(startCal.getTimeInMillis() > endCal.getTimeInMillis()) {
                            // If the start is the 10th and the end is the 5th of one month, the
                            // listener gets the 5th, then the 10th. Equal dates give two equal
                            // values. The listener is called directly, so it must be set before OK
                            // is pressed.
                            listener.onIntervalSet(endCal.getTimeInMillis(), startCal.getTimeInMillis());
                        } else {
                            listener.onIntervalSet(startCal.getTimeInMillis(), endCal.getTimeInMillis());
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    // Cancel reports nothing to the listener; the dialog still closes.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setView(dialogView)
                .create();

        return dialog;
    }
}
