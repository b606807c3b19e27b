/*
 * Binds the activity's filtered expense list to rows showing the date, type name, total cost, and
 * units times unit cost. The adapter holds the caller's list by reference, so it shows the
 * caller's changes once the caller refills that list and calls notifyDataSetChanged. getItemCount
 * and onBindViewHolder read that list directly.
 */
package nisi.ro.android.auto.rovinieta.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;

public class ExpensesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Expense> values;
    private final Context context;
    /**
     * Taken once in the constructor; setRow compares each expense's year against it to decide
     * whether the year is printed.
     */
    private int currentYear;

    class ViewHolder extends RecyclerView.ViewHolder {
        private Expense expense;
        private TextView name, price, detailedPrice, data;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            detailedPrice = itemView.findViewById(R.id.buc_price);
            data = itemView.findViewById(R.id.data);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        /**
         * Example: 2.7 units at a unit cost of 6.25 shows 2 x 6.3, because the cast drops the
         * fraction and %.1f rounds half up. Both price formats follow the device's default locale,
         * so the decimal separator may be a comma.
         */
        public void setRow(Expense expense, int position) {
            this.expense = expense;
            Calendar expenseDate = Calendar.getInstance();
            expenseDate.setTimeInMillis(expense.getExpenseDate());
            String lastDate = null;
            // the year is shown only for dates outside the current year
            if(expenseDate.get(Calendar.YEAR) == currentYear) {
                lastDate = DataHelper.dateToStr(expense.getExpenseDate(), "dd MMM");
            } else {
                lastDate = DataHelper.dateToStr(expense.getExpenseDate(), "dd MMM yyyy");
            }
            data.setText(lastDate);
            name.setText(expense.getExpenseType().getName(context));
            price.setText(String.format("%.2f", expense.getTotalExpenseCost()));
            detailedPrice.setText(String.format("%d x %.1f", (int)expense.getExpenseUnitsNr(), expense.getExpenseUnitCost()));

        }
    }

    public ExpensesAdapter(Context ctx, List<Expense> values) {
        this.context = ctx;
        this.values = values;
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.item_list_expense_entry, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only this adapter's ViewHolder.
        Expense value = values.get(position);
        ((ViewHolder)holder).setRow(value, position);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

}
