/*
 * Spinner adapter that shows strings in one layout for both the closed spinner and its dropdown,
 * and maps a string back to its position.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import nisi.ro.android.auto.rovinieta.R;

public class SpinnerStringAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;

    public SpinnerStringAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.spinner_list_item, values);
        this.context = context;
        this.values = values;
    }

    public int getItemIdByString(String item){
        // Returns the position of the first equal string, or -1 if absent; String.equals is used,
        // so case matters.
        return values.indexOf(item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse getView, so they look the same as the selected item shown in the
        // closed spinner.
        return getView(position,convertView,parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.spinner_list_item, parent, false);

        // 3. Get the label view from the rowView
        TextView labelView = rowView.findViewById(R.id.item_label);

        // 4. Set the text for textView
        labelView.setText(values.get(position));

        // 5. return rowView
        return rowView;
    }
}
