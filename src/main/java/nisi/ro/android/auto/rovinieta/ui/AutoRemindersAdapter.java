package nisi.ro.android.auto.rovinieta.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Reminder;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;

/**
 * Binds each Reminder to a card: its kind, its end date and whether it has expired. values is the
 * caller's list, shared by reference, so the caller must notify after changing it.
 */
public class AutoRemindersAdapter extends RecyclerView.Adapter<AutoRemindersAdapter.ViewHolder> {

    private final Context context;
    private final List<Reminder> values;
    private final OnListInteraction listener;

    public interface OnListInteraction {
        void onClick(Reminder reminder);
    }

    public AutoRemindersAdapter(Context context, List<Reminder> values, OnListInteraction listener) {
        this.context = context;
        this.values = values;
        this.listener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private Reminder reminder;
        private final TextView name, date, status;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.reminder_name);
            date = itemView.findViewById(R.id.reminder_date);
            status = itemView.findViewById(R.id.reminder_status);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(reminder);
                }
            });
        }

        void setRow(Reminder reminder) {
            this.reminder = reminder;
            name.setText(getTypeName(reminder.getReminderType()));
            date.setText(DataHelper.dateToStr(reminder.getEndDate(), DataHelper.FORMAT_ddMMMyyyy));
            boolean valid = reminder.isNotExpired(context);
            status.setText(valid ? R.string.reminder_valid : R.string.reminder_expired);
            status.setTextColor(ContextCompat.getColor(context, valid ? R.color.green : R.color.red));
        }
    }

    private String getTypeName(int type) {
        switch (type) {
            case Reminder.TYPE_ROVINIETA: return context.getString(R.string.rovinieta);
            case Reminder.TYPE_ITP: return context.getString(R.string.itp);
            case Reminder.TYPE_RCA: return context.getString(R.string.rca);
            case Reminder.TYPE_CASCO: return context.getString(R.string.casco);
            default: return context.getString(R.string.oil_change);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_reminder, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setRow(values.get(position));
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
