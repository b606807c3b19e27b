/*
 * Shows the user's cars in a RecyclerView, each row with make and model, upper-cased plate and a
 * profile photo, and passes user actions to the OnRowClickListener given at construction. Click
 * handlers are attached once per ViewHolder when it is created and read the holder's car field,
 * which setRow overwrites on each bind, so a recycled row reports the car it currently shows.
 * Tapping the row or photo, the fuel, parking and wash buttons, or an item in the long-press popup
 * menu each calls one listener method. The photo is a per-plate JPEG in the app's external files
 * directory, loaded with Glide, with a built-in drawable when the file is missing.
 */
package nisi.ro.android.auto.rovinieta.ui.fragments.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;

public class MyCarsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final Activity context;
    private final List<Car> values;
    /**
     * Every click handler calls this without a null check, so it must be non-null whenever rows
     * can be clicked.
     */
    private OnRowClickListener listener;

    public interface OnRowClickListener {
        void onRowClick(Car car);
        /**
         * Receives the id of the item picked from the context_menu_cars_list popup shown on a long
         * press.
         */
        void setOnContextMenuClicked(Car car, Integer menuItemId);
        void onFuelClick(Car car);
        void onParkingClick(Car car);
        void onWashClick(Car car);
    }

    public MyCarsAdapter(Activity context, List<Car> values, OnRowClickListener listener) {
        this.context = context;
        this.values = values;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_car, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Car car = values.get(position);

        // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        final ViewHolder vhHolder = ((ViewHolder)holder);
        vhHolder.setRow(car, position);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView carMakeModel;
        private TextView numar_auto;
        private ImageView profileImage;
        /**
         * Set by setRow on each bind; the click handlers read it when clicked, not when they are
         * created.
         */
        private Car car;

        public ViewHolder(View view) {
            super(view);
            view.findViewById(R.id.btn_fuel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFuelClick(car);
                }
            });

            view.findViewById(R.id.btn_parking).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onParkingClick(car);
                }
            });

            view.findViewById(R.id.btn_wash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWashClick(car);
                }
            });

            carMakeModel = view.findViewById(R.id.carMakeModel);
            numar_auto = view.findViewById(R.id.carPlate);
            profileImage = view.findViewById(R.id.profileImage);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRowClick(car);
                }
            });

            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onRowClick(car);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    // The menu is built anew on each long press and anchored to the pressed row;
                    // returning true consumes the long press, so no plain click follows it.
                    PopupMenu popup = new PopupMenu(context, view, Gravity.RIGHT);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            listener.setOnContextMenuClicked(car, item.getItemId());
                            return true;
                        }
                    });
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.context_menu_cars_list, popup.getMenu());
                    popup.show();
                    return true;
                }
            });
        }

        public void setRow(Car car, int position) {
            this.car = car;
            String carName = car.getCarMake() + " " + car.getCarModel();
            carMakeModel.setText(carName);
            numar_auto.setText(car.plateNumber.toUpperCase());

            // E.g. plate B123ABC gives profile/B123ABC.jpg under getExternalFilesDir(null); the
            // file name uses the plate's stored case, while the displayed plate is upper-cased.
            String path_profile_image = "profile" + File.separator + car.plateNumber + ".jpg";

            File imgFile = new File(context.getExternalFilesDir(null), path_profile_image);
            if (imgFile.exists()) {
                try {
                    // A signature from the current time on each bind makes Glide skip its cache
                    // and reload the file, so a photo replaced under the same name shows up.
                    Glide.with(context)
                            .load(imgFile)
                            .apply(new RequestOptions().signature(new ObjectKey(Long.toString(System.currentTimeMillis()))))
                            .into(profileImage);
                } catch (IllegalArgumentException e) {
                    // If Glide rejects the load with IllegalArgumentException, the view tag and
                    // file path are logged and the image view is left unchanged.
                    Log.wtf("Glide-tag", String.valueOf(profileImage.getTag()));
                    Log.wtf("Glide-url", imgFile.getPath());
                }
            } else {
                // A recycled row drops the previous car's photo and shows the default image.
                Glide.with(context).clear(profileImage);
                profileImage.setImageResource(R.drawable.ic_generic_car1);
            }
        }
    }
}
