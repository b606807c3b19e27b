/*
 * Displays the user's cars in a vertical RecyclerView and routes row actions to other screens.
 * setupCarsRecycler, called from onCreateView, creates the backing list and an adapter whose
 * callbacks open expense entry or car details, or delete a car. onResume then calls refreshList,
 * which reloads the cars and toggles the empty-state and add-vehicle views. It also sets the ads
 * level or hides the notification card, then notifies the adapter. The list object is created once
 * per view and afterwards only cleared and refilled; getInstance hands out one shared fragment.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseConfig;
import nisi.ro.android.auto.rovinieta.ui.CarDetailsActivity;
import nisi.ro.android.auto.rovinieta.ui.NewExpenseActivity;
import nisi.ro.android.auto.rovinieta.ui.NewVehicleActivity;
import nisi.ro.android.auto.rovinieta.ui.fragments.adapters.MyCarsAdapter;

public class CarsListFragment extends AppFragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Created lazily by getInstance and reused afterwards, always with an empty arguments Bundle.
     */
    private static CarsListFragment fragment = null;
    private MyCarsAdapter carsAdapter;
    /**
     * The same instance is given to the adapter, and refreshList clears and refills it rather than
     * replacing it.
     */
    private ArrayList<Car> cars;
    private LinearLayout layout_noElements;
    /**
     * Shown only while at least one car exists; the empty-state layout is shown in its place
     * otherwise.
     */
    private View newVehicle;

    public CarsListFragment() {
    }

    public static CarsListFragment getInstance() {

        if (fragment == null) {
            fragment = new CarsListFragment();

            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_cars_list, null, false);

        this.layout_noElements = layout.findViewById(R.id.empty_list);

        // Must run before onResume, since refreshList uses the cars list and carsAdapter created
        // here.
        setupCarsRecycler(getActivity(), layout);

        newVehicle = layout.findViewById(R.id.new_vehicle);
        // This view and btn_add both open the same screen for adding a vehicle.
        newVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewVehicleActivity.class);
                startActivity(intent);
            }
        });

        //creare masina, meniu faliabsturi
        layout.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewVehicleActivity.class);
                startActivity(intent);
            }
        });

        initCardNotification(layout, FirebaseConfig.NotificationCard.MAIN_SCREEN);

        Log.d("nF-fuel-Debug", "Creating list fragment");

        return layout;
    }

    @Override
    public void onResume() {
        Log.d("nF-fuel-Debug", "CarListFragment onResume");
        refreshList();
        super.onResume();
    }

    private void refreshList() {
        // Reads the cars from Car.getOpsInstance() on every resume and after each delete, so the
        // list follows current storage.
        cars.clear();
        cars.addAll(Car.getOpsInstance().getCars());


        // Update viziblitea ad ului cu preturi
        if (cars.size() != 0) {
            // Level 2 is set only when the list is non-empty; an empty list passes false to
            // showCardNotification instead.
            App.setAdsLevel(2);
        } else {
            showCardNotification(false);
        }

        // Null when the inflated layout has no empty_list view, in which case both visibilities
        // are left unchanged.
        if (layout_noElements != null) {
            if (cars.size() == 0) {
                layout_noElements.setVisibility(View.VISIBLE);
                newVehicle.setVisibility(View.GONE);
            } else {
                // INVISIBLE rather than GONE keeps the empty-state layout's space on screen.
                layout_noElements.setVisibility(View.INVISIBLE);
                newVehicle.setVisibility(View.VISIBLE);
            }
        }

        // Redraws every row, because the whole list may have changed.
        carsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("nF-fuel-Debug", "item: " + item.getItemId() + " pressed");
        // Returning false leaves the click unconsumed, so this handler only logs the item id.
        return false;
    }

    private void setupCarsRecycler(Activity activity, View rootView) {
        RecyclerView recycler = rootView.findViewById(R.id.mycarsList);
        // Disables the recycler's own nested scrolling.
        recycler.setNestedScrollingEnabled(false);

        recycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recycler.setItemAnimator(new DefaultItemAnimator());

        cars = new ArrayList<>();
        // Each button callback passes the car's dbId and a fixed number that differs per button to
        // NewExpenseActivity.start. It then logs an analytics event with empty parameters under a
        // name specific to that button, and does neither when the fragment has no activity.
        carsAdapter = new MyCarsAdapter(activity, cars, new MyCarsAdapter.OnRowClickListener() {
            @Override
            public void onParkingClick(Car car) {
                FragmentActivity activity = getActivity();

                // When getActivity returns null, nothing is started and no event is
                // logged.
                if (activity != null) {
                    NewExpenseActivity.start(activity, car.dbId, 3);

                    // Obtain the FirebaseAnalytics instance.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                    Bundle params = new Bundle();
                    mFirebaseAnalytics.logEvent("main_list_btn_parking", params);
                }
            }

            @Override
            public void onFuelClick(Car car) {
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    NewExpenseActivity.start(activity, car.dbId, 1);

                    // Obtain the FirebaseAnalytics instance.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                    Bundle params = new Bundle();
                    mFirebaseAnalytics.logEvent("main_list_btn_fuel", params);
                }
            }

            @Override
            public void onWashClick(Car car) {
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    NewExpenseActivity.start(activity, car.dbId, 2);

                    // Obtain the FirebaseAnalytics instance.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

                    Bundle params = new Bundle();
                    mFirebaseAnalytics.logEvent("main_list_btn_wash", params);
                }
            }

            @Override
            public void onRowClick(Car car) {
                Intent intent = new Intent(getActivity(), CarDetailsActivity.class);
                // CarDetailsActivity receives the car's database id under the "carId" extra.
                intent.putExtra("carId", car.dbId);
                startActivity(intent);
            }

            @Override
            public void setOnContextMenuClicked(final Car car, Integer menuItemId) {
                // Only the remove item is acted upon; other menu ids are ignored.
                if (menuItemId.intValue() == R.id.context_menu_remove) {
                    Car.getOpsInstance().deleteCar(car.dbId);
                    // Reloads so the deleted car disappears and the empty state shows if it was
                    // the last one.
                    refreshList();
                }
            }
        });

        recycler.setAdapter(carsAdapter);
    }

    @Override
    public String getTitle() {
        // Fixed label returned for this screen.
        return "Overview";
    }

}
