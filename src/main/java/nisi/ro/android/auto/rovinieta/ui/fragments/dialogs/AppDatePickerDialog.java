/*
 * Shows a spinner-only date picker that opens on a date given to newInstance and passes the picked
 * date to one outside listener. newInstance stores the start time in the fragment arguments.
 * onCreateDialog reads it back and builds a DatePickerDialog with this fragment as its callback.
 * onDateSet then relays year, month and day to the listener given through setOnDateSetListener.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class AppDatePickerDialog extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog.OnDateSetListener listener;

    public static AppDatePickerDialog newInstance(long date) {

        AppDatePickerDialog dialog = new AppDatePickerDialog();

        // Supply the initial date as an argument.
        Bundle args = new Bundle();
        args.putLong("dateMillis", date);
        dialog.setArguments(args);

        return dialog;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        Calendar calendar = Calendar.getInstance();
        // A missing, zero or negative value leaves the calendar at the current time, so
        // newInstance(0) opens on today.
        long dateMillis = bundle.getLong("dateMillis", 0);
        if(dateMillis > 0) {
            calendar.setTimeInMillis(dateMillis);
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, which is what DatePickerDialog expects, so the value
        // passes through unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.setTitle("Editare manuala");

        return dialog;
    }

    /**
     * With a null manager nothing is shown; otherwise the fragment is added under the tag
     * "dialog".
     */
    public void show(FragmentManager fragmentManager) {

        if(fragmentManager != null) {
            show(fragmentManager, "dialog");
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        // Forwards only while the picker view is on screen. The listener is called directly, so it
        // must be set before the user confirms a date.
        if (datePicker.isShown()) {

            listener.onDateSet(datePicker, year, month, day);
        }
    }
}
