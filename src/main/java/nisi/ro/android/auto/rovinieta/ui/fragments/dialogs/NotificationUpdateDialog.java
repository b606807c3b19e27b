/*
 * Lets the user pick one of four reminder kinds and a new end date, writes that to the database
 * for one car, and then notifies a caller. The car id, the database and the OK listener are fields
 * filled through setters. They are read only when the positive button is pressed, so all three
 * must be set before then. onCreateDialog builds the view, prefills the date field with today and
 * wires both buttons.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.helpers.ReminderHelper;
import nisi.ro.android.auto.rovinieta.classes.view.DateDisplayPicker;

public class NotificationUpdateDialog extends AppCompatDialogFragment {

    private long carId;
    private DateDisplayPicker editDate;
    private RadioGroup radioGroup;
    private SQLiteDatabase db;
    private DialogInterface.OnClickListener listener;

    public void setDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public void setOnOkClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Actualizare notificari");

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notification_update, null, false);

        this.editDate = dialogView.findViewById(R.id.editDate);
        this.radioGroup = dialogView.findViewById(R.id.group);

        // The date field starts as today's date, written as day/month/year with a four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        editDate.setText(dateFormat.format(new Date()));

        builder.setView(dialogView);

        builder.setPositiveButton("Actualizeaza", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the car id, the type chosen below and the end date are set on the reminder
                // before it is passed to ReminderHelper.updateReminder.
                Reminder reminder = new Reminder(carId);

                // Map the selected radio button to its reminder type
                switch (radioGroup.getCheckedRadioButtonId()) {
                    // When no button is checked, setReminderType is never called.
                    case R.id.radio_rovinieta:
                        reminder.setReminderType(Reminder.TYPE_ROVINIETA);
                        break;
                    case R.id.radio_itp:
                        reminder.setReminderType(Reminder.TYPE_ITP);
                        break;
                    case R.id.radio_rca:
                        reminder.setReminderType(Reminder.TYPE_RCA);
                        break;
                    case R.id.radio_casco:
                        reminder.setReminderType(Reminder.TYPE_CASCO);
                        break;
                }

                // The end date is read from the date field when the button is clicked, so any edit
                // the user made is picked up.
                reminder.setEndDate(editDate.getTimeInMillis());

                ReminderHelper.updateReminder(db, reminder);

                // Called after the update returns. The caller's listener gets a null dialog and 0
                // for which, not the values of this click.
                listener.onClick(null, 0);
            }
        });

        builder.setNegativeButton("Renunta", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog without writing anything.
                return;
            }
        });

        return builder.create();
    }

}
