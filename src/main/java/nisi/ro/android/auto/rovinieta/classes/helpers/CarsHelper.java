/*
 * Reads and writes the cars table and looks up mileage on the SQLiteDatabase passed at
 * construction. It also reads car makes and models from a bundled XML resource through Jsoup,
 * which is the only use of the Context. Query methods map cursor rows onto Car objects and return
 * null, an empty list or 0 when nothing matches. Every query method catches and logs SQLException.
 * Write methods go straight to the database and return nothing.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Car;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class CarsHelper {
    private Context context;
    private SQLiteDatabase db;

    public CarsHelper(Context context, SQLiteDatabase db) {
        this.db = db;
        this.context = context;
    }

    /**
     * Returns the mileage from the car_mileage row with the latest input_date for this car, with
     * the query limited to one row. When the car has no mileage rows or the query fails, 0 is
     * returned, so a caller cannot tell no readings from a reading of 0.
     */
    public int getCarLastMileage(long carId) {
        Cursor cursor = null;
        int lastMileage = 0;
        try {
            cursor = db.query("car_mileage", new String[] {
                            "mileage"
                    }, "car_id=?", new String[] { Long.toString(carId) }, null, null,
                    "input_date DESC", "1");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastMileage = cursor.getInt(cursor.getColumnIndex("mileage"));
            } else {
                String error = "cursor null in CarsDatabaseOps."
                        + "getCarLastMileage()";
                Log.d("nF-fuel-Debug", error);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            String error = "error on: CarsDatabaseOps.getCarLastMileage() \n\r"
                    + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }

        return lastMileage;
    }

    /**
     * Inserts a new cars row from the Car. Because DbWrapper creates a unique index on numar_auto,
     * CONFLICT_IGNORE makes an insert with an existing plate do nothing, leaving the stored car as
     * it was. car.dbId is neither read nor set, and input_date is not filled.
     */
    public void saveCar(Car car)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put("car_make", car.getCarMake());
        initialValues.put("car_model", car.getCarModel());
        initialValues.put("numar_auto", car.plateNumber);
        initialValues.put("serie_sasiu", car.serieSasiu);
        initialValues.put("civ", car.civ);

        db.insertWithOnConflict("cars", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);

        initialValues.clear();
    }

    /**
     * Overwrites the five editable columns of the row whose _id equals car.dbId. If no row has
     * that id, nothing changes.
     */
    public void updateCar(Car car)
    {
        ContentValues updateValues = new ContentValues();

        updateValues.put("car_make", car.getCarMake());
        updateValues.put("car_model", car.getCarModel());
        updateValues.put("numar_auto", car.plateNumber);
        updateValues.put("serie_sasiu", car.serieSasiu);
        updateValues.put("civ", car.civ);

        String[] _where = new String[]{
                java.lang.Long.toString(car.dbId)
        };

        this.db.update("cars", updateValues, "_id=?", _where);
        updateValues.clear();
    }

    /**
     * Looks up a car by exact plate text and fills a Car with its stored columns, dbId included.
     * The unique index on numar_auto means at most one row can match. Returns null when none does
     * or the query fails.
     */
    public Car getCarFromPlate(String plate) {
        Cursor cursor = null;
        Car carFromPlate = null;

        try {
            cursor = db.query("cars", new String[] {
                            "_id",
                            "civ",
                            "car_make",
                            "car_model",
                            "numar_auto",
                            "serie_sasiu"
                    }, "numar_auto=?", new String[] { plate }, null,
                    null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                carFromPlate = new Car(cursor.getString(cursor
                        .getColumnIndex("car_make")), cursor.getString(cursor
                        .getColumnIndex("car_model")));
                carFromPlate.civ = cursor.getString(cursor.getColumnIndex("civ"));
                carFromPlate.serieSasiu = cursor.getString(cursor.getColumnIndex("serie_sasiu"));
                carFromPlate.plateNumber = cursor.getString(cursor.getColumnIndex("numar_auto"));
                carFromPlate.dbId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            else {
                String error = "cursor null in CarsDatabaseOps."
                        + "getCarById()";
                Log.d("nF-fuel-Debug", error);
            }

            cursor.close();
        } catch (SQLException e) {
            String error = "error on: CarsDatabaseOps.getCars() \n\r"
                    + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }

        return carFromPlate;
    }

    /**
     * Uses the same row-to-Car mapping as getCarFromPlate, but keyed by _id. Returns null when no
     * car has this id or the query fails.
     */
    public Car getCarById(long id)
    {
        Cursor cursor = null;
        Car carById = null;

        try
        {
            cursor = this.db.query("cars", new String[]
                    {
                            DbWrapper.KEY_ID,
                            "civ",
                            "car_make",
                            "car_model",
                            "numar_auto",
                            "serie_sasiu"
                    }, "_id='" + id + "'", null, null,
                    null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                carById = new Car(cursor.getString(cursor
                        .getColumnIndex("car_make")), cursor.getString(cursor
                        .getColumnIndex("car_model")));
                carById.civ = cursor.getString(cursor.getColumnIndex("civ"));
                carById.serieSasiu = cursor.getString(cursor.getColumnIndex("serie_sasiu"));
                carById.plateNumber = cursor.getString(cursor.getColumnIndex("numar_auto"));
                carById.dbId = cursor.getLong(cursor.getColumnIndex("_id"));

            }
            else {
                String error = "cursor null in CarsDatabaseOps."
                        + "getCarById()";
                Log.d("nF-fuel-Debug", error);
            }

            cursor.close();
        } catch (SQLException e) {
            String error = "error on: CarsDatabaseOps.getCars() \n\r"
                    + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }

        return carById;
    }

    /**
     * Collects the numar_auto value of every car in the table's default row order and returns an
     * empty list when there are no cars.
     */
    public ArrayList<String> getCarsPlates() {
        Cursor cursor = null;
        ArrayList<String> platesList = new ArrayList<>();

        try {
            cursor = db.query("cars", new String[] { "_id", "numar_auto" }, null, null, null,
                    null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    platesList.add(cursor.getString(cursor
                            .getColumnIndex("numar_auto")));
                } while (cursor.moveToNext());
            } else {
                String error = "cursor null in Cars." + "getCarsPlates()";
                Log.d("nF-fuel-Debug", error);
            }

            cursor.close();
        } catch (SQLException e) {
            String error = "error on: Cars.getCarsPlates() \n\r"
                    + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }

        return platesList;
    }

    /**
     * Returns the _id of the car with this plate, or 0 when none matches. 0 works as a not-found
     * marker because AUTOINCREMENT ids start at 1.
     */
    public long getCarIdFromPlate(String plate) {
        Cursor cursor = null;
        long carId = 0;

        try {
            cursor =
                    this.db.query(
                            "cars",
                            new String[]{DbWrapper.KEY_ID},
                            "numar_auto=?",
                            new String[]{plate}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                carId = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            cursor.close();
        } catch (SQLException e)
        {
            String error = "error on: CarsHelper.getCarIdFromPlate() \n\r"
                    + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }

        return carId;
    }

    /**
     * Builds a Car for every row of cars, mapped the same way as getCarById. With no rows, the
     * else branch closes the cursor and returns the empty list early. On SQLException the list
     * holds the cars read before the failure.
     */
    public List<Car> getCars() {
        Cursor cursor = null;
        Car appcar = null;
        List<Car> carsList = new ArrayList<>();

        try {
            cursor = this.db.query("cars", new String[]
                    {
                            DbWrapper.KEY_ID,
                            "civ",
                            "car_make",
                            "car_model",
                            "numar_auto",
                            "serie_sasiu"
                    }, null, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                    appcar = new Car(cursor.getString(cursor
                            .getColumnIndex("car_make")), cursor.getString(cursor
                            .getColumnIndex("car_model")));
                    appcar.civ = cursor.getString(cursor.getColumnIndex("civ"));
                    appcar.serieSasiu = cursor.getString(cursor.getColumnIndex("serie_sasiu"));
                    appcar.plateNumber = cursor.getString(cursor.getColumnIndex("numar_auto"));
                    appcar.dbId = cursor.getLong(cursor.getColumnIndex("_id"));
                    carsList.add(appcar);
                } while (cursor.moveToNext());
            } else
            {

                String error = "cursor null in Cars." + "getCars()";
                Log.d("nF-fuel-Debug", error);
                if (cursor != null) {
                    cursor.close();
                }
                return carsList;
            }

            cursor.close();
        } catch (SQLException e) {
            String error = "error on: Cars.getCars() \n\r"
                    + e.toString() + "\n\r";
            Log.d("nF-fuel-Debug", error);
        }

        return carsList;
    }

    /**
     * Removes only the cars row with this id. Rows in car_expenses, car_mileage, car_parking and
     * car_reminders that carry this car_id are not touched here.
     */
    public void deleteCar(long car_id)
    {
        this.db.delete("cars", "`_id` = " + car_id + " ", null);
    }

    /**
     * Parses the bundled makes_and_models resource with Jsoup's XML parser and returns the name
     * attribute of each make element in document order. The localhost string is only the base URI
     * that this Jsoup overload requires for resolving relative links. An IOException is logged,
     * and the list gathered so far, possibly empty, is returned.
     */
    public ArrayList<String> getCarMakes()
    {
        ArrayList<String> carMakesList =  new ArrayList<>();

        InputStream inputStream = context.getResources().openRawResource(R.raw.makes_and_models);


        Document doc;
        try {
            doc = Jsoup.parse(inputStream, "UTF-8", "http://localhost/", Parser.xmlParser());
            Elements makesList = doc.select("make");
            for(Element element : makesList) {
                carMakesList.add(element.attr("name"));
            }
        } catch (IOException e) {
            Log.d("nF-fuel-Debug", e.getMessage());
        }

        return carMakesList;
    }

    /**
     * Selects the make elements whose name attribute equals carMake, then every model element
     * nested in them, and returns their text in document order. An unknown make gives an empty
     * list. The whole resource is parsed again on each call.
     */
    public ArrayList<String> getMakeModels(String carMake)
    {
        ArrayList<String> carModelsList =  new ArrayList<>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.makes_and_models);
        Document doc;
        try {
            doc = Jsoup.parse(inputStream, "UTF-8", "http://localhost/", Parser.xmlParser());
            Elements models = doc.select("make[name=" + carMake + "]").select("model");
            for(Element element : models) {
                carModelsList.add(element.text());
            }
        } catch (IOException e) {
            Log.d("nF-fuel-Debug", e.getMessage());
        }

        return carModelsList;
    }
}
