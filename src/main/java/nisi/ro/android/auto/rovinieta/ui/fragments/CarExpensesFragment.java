/*
 * Shows one car's expenses in a list and lets the user delete an entry through a long-press
 * context menu. getInstance keeps one static fragment and passes the car id in its arguments, and
 * onCreateView copies that id into carId. onResume then loads the car's expenses from the database
 * and builds the adapter. After a delete, refreshList reloads the same list object and notifies
 * that adapter. An empty result is replaced by a single blank Expense, so the list always holds at
 * least one row.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.ExpensesListAdapter;

public class CarExpensesFragment extends Fragment {
    /**
     * Shared by every call to getInstance and replaced only when a different car id is requested.
     */
    private static CarExpensesFragment fragment = null;
    private List<Expense> expensesList;
    private ListView expensesListView;
    private ExpensesListAdapter adapter;
    /**
     * -1 means no car yet, and onResume skips loading while it holds this value.
     */
    private long carId;

    /**
     * Used as both the item id and the order of the delete menu entry, and matched in
     * onContextItemSelected.
     */
    private static final int ACTION_DELETE = 301;

    public CarExpensesFragment() {
        this.carId = -1;
    }

    public static CarExpensesFragment getInstance(long carId) {
        // carId is set only in onCreateView, so a cached fragment whose view was never created
        // reports -1 and is replaced for any id other than -1.
        if (CarExpensesFragment.fragment == null
                || (CarExpensesFragment.fragment != null && CarExpensesFragment.fragment.getCarId() != carId)) {

            CarExpensesFragment.fragment = new CarExpensesFragment();

            Bundle bundle = new Bundle();
            bundle.putLong("carId", carId);

            CarExpensesFragment.fragment.setArguments(bundle);
        }

        return CarExpensesFragment.fragment;
    }

    public long getCarId() {
        return this.carId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_car_expenses, null, false);

        this.expensesListView = layout.findViewById(R.id.viewList);
        // Lets long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(this.expensesListView);

        Bundle args = getArguments();

        this.carId = args.getLong("carId");

        return layout;
    }

    @Override
    public void onResume() {
        if (this.carId != -1) {
            // The third argument is true here and in refreshList, so both loads use the same
            // query.
            this.expensesList = ExpenseHelper.getCarExpenses(App.getDbInstance(), this.carId, true);

            if (this.expensesList.size() == 0) {
                this.expensesList.add(new Expense());
            }

            this.adapter = new ExpensesListAdapter(getActivity(), this.expensesList);
            this.expensesListView.setAdapter(this.adapter);
        }

        super.onResume();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes expensesList directly, so the list must be the one the adapter
        // shows.
        menu.setHeaderTitle(this.expensesList.get(info.position).getExpenseType().getName(getActivity()));
        if (v.getId() == R.id.viewList) {
            menu.add(0, ACTION_DELETE, ACTION_DELETE, "Sterge");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        switch (menuItemIndex) {
            case ACTION_DELETE:
                Log.d("nF-fuel-Debug", "Expense id: " + this.expensesList.get(info.position).getId());
                ExpenseHelper.deleteExpense(App.getDbInstance(), this.expensesList.get(info.position).getId());
                refreshList();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    public void refreshList() {
        // Refills the list in place instead of assigning a new one, then notifies the adapter
        // created in onResume, so onResume must have run before this is called.
        this.expensesList.clear();
        this.expensesList.addAll(ExpenseHelper.getCarExpenses(App.getDbInstance(), this.carId, true));

        if (this.expensesList.size() == 0) {
            this.expensesList.add(new Expense());
        }

        this.adapter.notifyDataSetChanged();
    }
}
