/*
 * Feeds an autocomplete dropdown with cars, matching typed text against one field chosen by the
 * Type given at construction: plate number, CIV or chassis series. Two lists share state:
 * allValues keeps the full list passed in, while values holds what the dropdown currently shows,
 * and getCount, getItem and getView all read values. CivFilter builds matches from allValues in
 * performFiltering, then publishResults swaps them into values and notifies the view. A null or
 * empty prefix resets values to allValues and posts a refresh on the UI thread of the Activity
 * passed as context.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;

public class AutovehiclesAutocompleteAdapter extends ArrayAdapter<Car> implements Filterable {
    private Context context;
    private List<Car> allValues;
    private List<Car> values;
    private Filter filter;
    private Type type;

    public AutovehiclesAutocompleteAdapter(@NonNull Context context, @NonNull List<Car> objects, Type type) {
        super(context, R.layout.item_list_car, objects);
        this.context = context;
        // Both fields start as the same list object; values is later replaced by filtered lists,
        // while allValues stays the source for every search.
        this.values = objects;
        this.allValues = objects;
        this.type = type;
    }

    public int getCount() {
        return this.values.size();
    }

    /**
     * Reads values too, so a picked row gives the car shown in the filtered dropdown.
     */
    public Car getItem(int position) {
        return this.values.get(position);
    }

    public Filter getFilter() {
        if (this.filter == null) {
            // Created lazily on first request and then reused, so every filter call goes through
            // the same CivFilter.
            this.filter = new AutovehiclesAutocompleteAdapter.CivFilter();
        }
        return this.filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Car car = values.get(position);

        View rowView = inflater.inflate(R.layout.item_list_civ_autocomplete, parent, false);
        TextView tCiv = rowView.findViewById(R.id.text_civ);
        // PLATE_NUMBER shows only the plate; the other two types fill a format string with the
        // plate and the field being searched.
        switch(type){
            case PLATE_NUMBER:
                tCiv.setText(car.plateNumber);
                break;
            case CIV:
                tCiv.setText(String.format(context.getString(R.string.pattrn_auto_civ), car.plateNumber,  car.getCiv()));
                break;
            case CHASSIS_SERIES:
                tCiv.setText(String.format(context.getString(R.string.pattrn_auto_series), car.plateNumber, car.serieSasiu));
                break;
        }

        return rowView;
    }

    public enum Type{
        CIV, PLATE_NUMBER, CHASSIS_SERIES
    }

    private class CivFilter extends Filter {
        private CivFilter() {
        }

        protected Filter.FilterResults performFiltering(CharSequence prefix) {
            Filter.FilterResults results = new Filter.FilterResults();
            if (prefix != null && prefix.length() != 0) {
                List<Car> carsFound = new ArrayList();
                // Always search the full list so that shortening the prefix widens the results again
                for(Car car:allValues){
                    // Matching is a case-insensitive substring test, not a prefix test: with type
                    // PLATE_NUMBER, typing "b12" matches plate "AB123CD" because both sides are
                    // upper-cased before contains.
                    if(type == AutovehiclesAutocompleteAdapter.Type.CIV && car.getCiv().toUpperCase().contains(prefix.toString().toUpperCase())){
                        carsFound.add(car);
                    }else if(type == AutovehiclesAutocompleteAdapter.Type.PLATE_NUMBER && car.plateNumber.toUpperCase().contains(prefix.toString().toUpperCase())){
                        carsFound.add(car);
                    }else if(type == AutovehiclesAutocompleteAdapter.Type.CHASSIS_SERIES && car.serieSasiu.toUpperCase().contains(prefix.toString().toUpperCase())){
                        carsFound.add(car);
                    }
                }
                results.values = carsFound;
                results.count = carsFound.size();
            } else {
                // Clearing the text restores the full list at once; notifyDataSetChanged is posted
                // through runOnUiThread because performFiltering runs on a worker thread, and the
                // cast requires context to be an Activity.
                values = allValues;
                ((Activity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        AutovehiclesAutocompleteAdapter.this.notifyDataSetChanged();
                    }
                });
                results.values = values;
                results.count = values.size();
            }

            return results;
        }

        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // With no matches the adapter is invalidated and values keeps its previous contents.
            if (results.count == 0) {
                AutovehiclesAutocompleteAdapter.this.notifyDataSetInvalidated();
            } else {
                // The filtered list replaces values, so getCount, getItem and getView now see only
                // the matches.
                values = (ArrayList)results.values;
                AutovehiclesAutocompleteAdapter.this.notifyDataSetChanged();
            }

        }
    }
}
