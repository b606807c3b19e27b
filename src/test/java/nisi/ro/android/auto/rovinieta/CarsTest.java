/*
 * Robolectric tests of the main cars list and the vehicle form, seeding cars through the base
 * class and reading them back through Car.getOpsInstance(). The list tests build ManagerActivity,
 * then touch rows, shortcut buttons and the long-press popup and check the intents started. The
 * form tests fill NewVehicleActivity, save through its menu item and check both the stored car and
 * the activity's result.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import nisi.ro.android.auto.rovinieta.classes.Car;
import nisi.ro.android.auto.rovinieta.ui.CarDetailsActivity;
import nisi.ro.android.auto.rovinieta.ui.ManagerActivity;
import nisi.ro.android.auto.rovinieta.ui.NewExpenseActivity;
import nisi.ro.android.auto.rovinieta.ui.NewVehicleActivity;
import nisi.ro.android.auto.rovinieta.ui.fragments.ShoppingAreaFragment;

/** Cars list, adding a vehicle and editing a vehicle. */
public class CarsTest extends AppTestCase {

    /**
     * setup() brings the activity to resumed and lays out its views, and idling lets the car list
     * load, so rows exist before row() is called.
     */
    private static ManagerActivity launchMain() {
        ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Assumes the list is already laid out: a position without a holder gives null and the
     * itemView access throws.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.mycarsList);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void carsListShowsCarsAndStartsTheirScreens() {
        long dacia = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        long ford = addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        ManagerActivity activity = launchMain();

        // Rows follow the order the cars were added, with the first car at 0 and the second at 1.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.mycarsList)).getAdapter().getItemCount());
        assertEquals("B123ABC", text(row(activity, 0), R.id.carPlate));
        assertEquals("Ford Focus", text(row(activity, 1), R.id.carMakeModel));
        // The empty-list view is INVISIBLE here, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_list).getVisibility());

        // A row that showed a photo and is bound to a car with none shows the default image.
        RecyclerView list = activity.findViewById(R.id.mycarsList);
        // A holder created and bound by hand, outside the list's own layout, so its image view can
        // be given a photo before binding.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        ImageView image = holder.itemView.findViewById(R.id.profileImage);
        BitmapDrawable photo = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        image.setImageDrawable(photo);
        // Binding position 1, a car with no photo, must replace the drawable rather than keep the
        // old photo or leave the view empty.
        list.getAdapter().bindViewHolder(holder, 1);
        assertNotNull(image.getDrawable());
        assertNotSame(photo, image.getDrawable());

        // The three shortcut buttons map to presets 1, 2 and 3 in this order (fuel 1, wash 2,
        // parking 3), and each passes the row's car id.
        int[] buttons = {R.id.btn_fuel, R.id.btn_wash, R.id.btn_parking};
        for (int i = 0; i < buttons.length; i++) {
            row(activity, 1).findViewById(buttons[i]).performClick();
            Intent started = nextStarted(activity);
            assertEquals(NewExpenseActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(ford, started.getLongExtra("carId", 0));
            assertEquals(i + 1, started.getIntExtra("preset", -1));
        }

        // A plain tap on a row opens the details screen for that car.
        row(activity, 0).performClick();
        Intent details = nextStarted(activity);
        assertEquals(CarDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(dacia, details.getLongExtra("carId", 0));

        // Long press, then "remove" in the popup menu.
        row(activity, 0).performLongClick();
        // The long press shows a popup window whose first menu entry is the remove action.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        // Removal deletes the car from storage and refreshes the adapter down to one row.
        assertNull(Car.getOpsInstance().getCarById(dacia));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.mycarsList)).getAdapter().getItemCount());
    }

    /**
     * Depth-first search of the view tree. It returns the first ListView met, or null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void emptyListOffersToAddAVehicle() {
        ManagerActivity activity = launchMain();
        // With no cars the empty-list view shows, and the new-vehicle button and the notification
        // card are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.new_vehicle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_view_notification).getVisibility());
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(NewVehicleActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void notificationCardOpensTheShopAndStaysDismissed() {
        addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        ManagerActivity activity = launchMain();
        View card = activity.findViewById(R.id.card_view_notification);
        // The shop card shows once at least one car exists.
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("The car shop", text(activity, R.id.notification_title));

        // Tapping the card puts the shop fragment into the container and records the dismissal in
        // the "ms_shopdismissed" preference.
        card.performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShoppingAreaFragment);
        assertTrue(App.getInstance().sharedPrefs.getBoolean("ms_shopdismissed", false));
    }

    @Test
    public void newVehicleNeedsAPlateAndIsSavedUpperCasedOnce() {
        Activity activity = Robolectric.buildActivity(NewVehicleActivity.class).setup().get();
        Spinner makes = activity.findViewById(R.id.makes_spinner);
        Spinner models = activity.findViewById(R.id.models_spinner);
        // The makes spinner holds seven entries in a fixed order.
        assertEquals(7, makes.getAdapter().getCount());
        assertEquals("Dacia", makes.getAdapter().getItem(0));

        // Saving without a plate only shows the invalid-number toast; no car is stored.
        shadowOf(activity).clickMenuItem(R.id.action_savecar);
        assertEquals(activity.getString(R.string.number_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(Car.getOpsInstance().getCars().isEmpty());

        // Index 3 selects the fourth make. The models spinner is refilled for it, and its first
        // model becomes selected.
        makes.setSelection(3);
        idle();
        assertEquals("Fabia", models.getSelectedItem());
        ((EditText) activity.findViewById(R.id.text_nr_inmatriculare)).setText("b999zzz");
        ((EditText) activity.findViewById(R.id.text_serie_sasiu)).setText("tmb123");
        // Plate and chassis series are upper-cased on save, and the upper-cased plate is returned
        // in the result intent.
        shadowOf(activity).clickMenuItem(R.id.action_savecar);
        assertTrue(activity.isFinishing());
        assertEquals("B999ZZZ", shadowOf(activity).getResultIntent().getStringExtra(NewVehicleActivity.EXTRA_PLATE_NUMBER));
        Car saved = Car.getOpsInstance().getCarFromPlate("B999ZZZ");
        assertEquals("Skoda", saved.getCarMake());
        assertEquals("Fabia", saved.getCarModel());
        assertEquals("TMB123", saved.serieSasiu);

        // The same plate again, prefilled as the widget does: still one car.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), NewVehicleActivity.class)
                .putExtra(NewVehicleActivity.EXTRA_PLATE_NUMBER, "B999ZZZ");
        Activity second = Robolectric.buildActivity(NewVehicleActivity.class, again).setup().get();
        assertEquals("B999ZZZ", text(second, R.id.text_nr_inmatriculare));
        shadowOf(second).clickMenuItem(R.id.action_savecar);
        assertEquals(1, Car.getOpsInstance().getCars().size());
        // The existing car keeps its make, so the second save with the default make neither added
        // a car nor overwrote the stored one.
        assertEquals("Skoda", Car.getOpsInstance().getCarFromPlate("B999ZZZ").getCarMake());
    }

    @Test
    public void editVehicleKeepsThePlateAndSavesChanges() {
        long id = addCar("Ford", "Kuga", "CJ01XYZ", "WF0987654", "B654321");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewVehicleActivity.class)
                .putExtra(NewVehicleActivity.EXTRA_CAR_ID, id);
        // Opening with EXTRA_CAR_ID loads the car into the form. Both spinners select its make and
        // model, and the plate field is disabled.
        ActivityController<NewVehicleActivity> controller = Robolectric.buildActivity(NewVehicleActivity.class, intent).setup();
        Activity activity = controller.get();
        idle();
        Spinner makes = activity.findViewById(R.id.makes_spinner);
        Spinner models = activity.findViewById(R.id.models_spinner);
        assertEquals("Ford", makes.getSelectedItem());
        assertEquals("Kuga", models.getSelectedItem());
        assertFalse(activity.findViewById(R.id.text_nr_inmatriculare).isEnabled());
        assertEquals("WF0987654", text(activity, R.id.text_serie_sasiu));

        // Index 1 selects the second model of the current make.
        models.setSelection(1);
        ((EditText) activity.findViewById(R.id.edit_civ)).setText("c111222");
        // Leaving the app for a moment keeps what was typed and picked.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("c111222", text(activity, R.id.edit_civ));
        // Saving in edit mode updates the same car: it gets the new model and an upper-cased CIV,
        // keeps its plate, and the count stays at one.
        shadowOf(activity).clickMenuItem(R.id.action_savecar);
        Car saved = Car.getOpsInstance().getCarById(id);
        assertEquals("Focus", saved.getCarModel());
        assertEquals("C111222", saved.civ);
        assertEquals("CJ01XYZ", saved.plateNumber);
        List<Car> cars = Car.getOpsInstance().getCars();
        assertEquals(1, cars.size());
        assertNotNull(cars.get(0));
    }
}
