package nisi.ro.android.auto.rovinieta.classes.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a date as dd/MM/yyyy; a tap opens a date picker on the shown date and shows the picked
 * one.
 */
public class DateDisplayPicker extends AppCompatTextView implements DatePickerDialog.OnDateSetListener {

    private static final String FORMAT = "dd/MM/yyyy";

    public DateDisplayPicker(Context context) {
        this(context, null);
    }

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar shown = Calendar.getInstance();
                shown.setTimeInMillis(getTimeInMillis());
                new DatePickerDialog(getContext(), DateDisplayPicker.this, shown.get(Calendar.YEAR),
                        shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar picked = Calendar.getInstance();
        picked.set(year, month, dayOfMonth);
        setText(new SimpleDateFormat(FORMAT, Locale.UK).format(picked.getTime()));
    }

    /**
     * Midnight of the shown date, or now when no date is shown.
     */
    public long getTimeInMillis() {
        try {
            return new SimpleDateFormat(FORMAT, Locale.UK).parse(getText().toString()).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }
}
