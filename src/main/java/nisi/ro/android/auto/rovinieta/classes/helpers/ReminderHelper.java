/*
 * Reads and stores car reminders in the car_reminders table. getReminders builds Reminder objects
 * for one car from its rows. updateReminder treats car and reminder type as the key: it writes a
 * reminder's end date into the matching row, or inserts a new row when none matches.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import nisi.ro.android.auto.rovinieta.classes.Reminder;

public class ReminderHelper {

    public static ArrayList<Reminder> getReminders(SQLiteDatabase db, long carId) {
        ArrayList<Reminder> reminders = new ArrayList<Reminder>();

        String sqlQuery = "SELECT `_id`, `name`, `input_date`, `end_date`, `reminder_type` " +
                " FROM car_reminders " +
                " WHERE `car_id` = " + carId;

        try {
            Cursor cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    // Passing values
                    Reminder  r = new Reminder(carId,
                            cursor.getInt(cursor.getColumnIndex("reminder_type")),
                            cursor.getLong(cursor.getColumnIndex("end_date")));
                    r.setId(cursor.getLong(cursor.getColumnIndex("_id")));

                    reminders.add(r);
                } while (cursor.moveToNext());
            }else{
                Log.d("nF-fuel-Debug", "cursor null in ReminderHelper.getReminders()");
            }
            cursor.close();
        } catch (SQLException sqle) {
            Log.d("nF-fuel-Debug", "error on: ReminderHelper.getReminders() \n\r"+sqle.toString()+"\n\r");
        }

        return reminders;
    }


    public static void updateReminder( SQLiteDatabase db, Reminder r){
        // A null handle makes the call do nothing.
        if (db == null){
            return;
        }

        ContentValues values = new ContentValues();
        values.put("end_date", r.getEndDate());

        String selectQuery = "SELECT _id FROM car_reminders WHERE `car_id` = ? AND `reminder_type` = ?";

        // Looks for a row with the same car and reminder type; when several match, only the first
        // is updated.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(r.getCarId()), String.valueOf(r.getReminderType())});
        if (c != null && c.getCount()>0 ) {
            c.moveToFirst();
            // updating row
            db.update("car_reminders", values, "_id=?",new String[] { Long.toString(c.getLong(c.getColumnIndex("_id"))) });

            Log.d("nF-fuel-Debug", "Updating "+values.toString());
        }
        else {
            // With no matching row, a new row is inserted holding car_id, reminder_type and
            // end_date.
            values.put("car_id", r.getCarId());
            values.put("reminder_type", r.getType());
            // inserting row
            db.insert("car_reminders", null, values);

            Log.d("nF-fuel-Debug", "Inserting "+values.toString());
        }
        if (c != null) {
            c.close();
        }
    }

}
