/*
 * Renders a list of expenses, one row per Expense in the list passed in. An expense with zero
 * units produces a centered placeholder row with a fixed Romanian message instead of the usual
 * layout. Any other expense gets three text lines (the type's display name, units times unit cost
 * in RON, and the total to two decimals) plus an icon picked by grouping expense types. Types with
 * no case of their own fall to a default that sets a generic part icon only when the type's name
 * contains "part".
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;

public class ExpensesListAdapter extends ArrayAdapter<Expense> {
    private final Context context;
    private final List<Expense> values;

    public ExpensesListAdapter(Context context, List<Expense> values) {
        super(context, R.layout.item_list_fragment_carexpenses, values);
        this.context = context;
        this.values = values;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        Expense expense = values.get(position);

        // Zero units selects the placeholder row; no other field of the expense is read in that
        // case.
        if(expense.getExpenseUnitsNr() == 0){
            // Uses the platform's simple_list_item_1 layout and its text1 view rather than the
            // app's row layout.
            rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView text = rowView.findViewById(android.R.id.text1);
            text.setText("Nu exista achizitii.");
            text.setGravity(Gravity.CENTER);
        }else{
            // This switch has only a default branch, so every expense with units uses the same row
            // layout.
            switch(expense.getExpenseType()){
                default:
                    rowView = inflater.inflate(R.layout.item_list_fragment_carexpenses, parent, false);

                    // 3. Get icon,title & counter views from the rowView
                    TextView textLine1 = rowView.findViewById(R.id.textLine1);
                    TextView textLine2 = rowView.findViewById(R.id.textLine2);
                    TextView textLine3 = rowView.findViewById(R.id.textLine3);
                    ImageView imgView = rowView.findViewById(R.id.mainIcon);

                    // 4. Set the text for textView
                    textLine1.setText(expense.getExpenseType().getName(context));
                    // Units and unit cost are joined as they convert to text, with no rounding,
                    // unlike the total on the next line.
                    textLine2.setText(expense.getExpenseUnitsNr() + " x " + expense.getExpenseUnitCost() + " RON");
                    // %.2f rounds the total to two decimals, e.g. 75.456 becomes "75.46"; with no
                    // locale given, the decimal separator follows the device's default locale.
                    textLine3.setText(String.format("%.2f",expense.getTotalExpenseCost()) + " RON");

                    // Several types share one icon through case fall-through: all maintenance
                    // cases get the repair icon, all fuel cases the fuel station icon, and casco,
                    // rca and rovinieta the insurance icon.
                    switch(expense.getExpenseType()){
                        case oil_change:
                        case car_check:
                        case car_fix:
                        case tire_repair:
                        case tire_change:
                        case itp: {
                            imgView.setImageResource(R.drawable.ic_car_fix_grey);
                            break;
                        }
                        case other: {
                            imgView.setImageResource(R.drawable.ic_other_grey);
                            break;
                        }
                        case car_wash:{
                            imgView.setImageResource(R.drawable.ic_car_wash_grey);
                            break;
                        }
                        case parking:{
                            imgView.setImageResource(R.drawable.ic_car_parking_grey);
                            break;
                        }
                        case part_bulbs:{
                            imgView.setImageResource(R.drawable.ic_car_lights_grey);
                            break;
                        }
                        case tire:{
                            imgView.setImageResource(R.drawable.ic_tire_grey);
                            break;
                        }
                        case fuel_diesel:
                        case fuel_electric:
                        case fuel_gas:
                        case fuel_gpl:{
                            imgView.setImageResource(R.drawable.ic_fuel_station_grey);
                            break;
                        }
                        case oil:{
                            imgView.setImageResource(R.drawable.ic_oil_grey);
                            break;
                        }
                        case casco:
                        case rca:
                        case rovinieta:{
                            imgView.setImageResource(R.drawable.ic_insurance_grey);
                            break;
                        }
                        default:{
                            // Types without a case get an icon only if their enum name contains
                            // "part"; otherwise imgView keeps whatever the inflated layout
                            // provides.
                            if(expense.getExpenseType().toString().contains("part")){
                                imgView.setImageResource(R.drawable.ic_general_part);
                            }
                            break;
                        }
                    }
                    break;
            }
        }

        return rowView;
    }
}
