/*
 * Models a car with make, model, plate and identification fields, plus a map of reminders keyed by
 * reminder type. A single CarsHelper is created lazily and shared by all cars through a static
 * field. The empty flag separates a placeholder car from one built with make and model.
 */
package nisi.ro.android.auto.rovinieta.classes;

import java.util.HashMap;
import java.util.Map;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.classes.helpers.CarsHelper;

public class Car {

    /**
     * Shared by all instances and built on first use from the App context and database, so App
     * must be initialised first.
     */
    private static CarsHelper ops;

    private String carMake = "";
    private String carModel = "";
    public String plateNumber = "";
    public String serieSasiu = "";
    public String civ = "";
    public long dbId = 0;

    private Map<Integer, Reminder> reminders = new HashMap<>();
    /**
     * Stays true for cars from the no-argument constructor; the two-argument constructor sets it
     * to false.
     */
    private boolean isEmpty = true;

    public static CarsHelper getOpsInstance() {
        if (ops == null) {
            ops = new CarsHelper(App.getContext(), App.getDbInstance());
        }

        return ops;
    }

    public String getCiv() {
        return this.civ;
    }

    public void setCiv(String civ) {
        this.civ = civ;
    }

    public Car() {
    }

    public Car(String carMake, String carModel) {
        this.carMake = carMake;
        this.carModel = carModel;
        isEmpty = false;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public String getCarMake() {
        // Both null and the literal text null come back as an empty string; getCarModel maps only
        // null.
        if (carMake == null || carMake.equals("null")) {
            return "";
        }
        return carMake;
    }

    public void setCarMake(String carMake) {
        this.carMake = carMake;
    }

    public String getCarModel() {
        if (carModel == null) {
            return "";
        }

        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public Map<Integer, Reminder> getReminders() {
        // Returns the car's own map, so changes made by the caller alter this car's reminders.
        return reminders;
    }

    public Reminder getReminder(int reminder) {
        // Returns null when no reminder of that type has been added.
        return this.reminders.get(reminder);
    }

    public void addReminders(Reminder reminder) {
        // Keyed by type, so adding a second reminder of the same type replaces the first.
        this.reminders.put(reminder.getType(), reminder);
    }


}
