/*
 * Holds one dated reminder for a car, with its kind given by an int constant, and decides whether
 * it still applies. isNotExpired compares the end date, stretched to the end of that day, with the
 * current time, and records the result as a Firebase Analytics user property for four of the
 * types.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class Reminder {

  public static final int TYPE_ROVINIETA = 1;
  public static final int TYPE_ITP = 2;
  public static final int TYPE_RCA = 3;
  public static final int TYPE_CASCO = 4;
  public static final int TYPE_OIL_CHANGE = 5;
  /**
   * Stays 0 until setId; neither constructor sets it.
   */
  private long id = 0L;
  private long carId;
  private int reminderType;

  /**
   * Milliseconds since the epoch, as passed to Calendar.setTimeInMillis.
   */
  private long endDate;


  /**
   * reminderType and endDate stay 0 here, and 0 matches no TYPE_ constant.
   */
  public Reminder(long carId) {
    this.carId = carId;
  }

  public Reminder(long _carId, int type, long _endDate) {
    carId = _carId;
    reminderType = type;
    endDate = _endDate;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public int getReminderType() {
    return reminderType;
  }

  public void setReminderType(int reminderType) {
    this.reminderType = reminderType;
  }

  public long getCarId() {
    return carId;
  }

  public void setCarId(long id) {
    carId = id;
  }

  /**
   * Returns the same value as getReminderType.
   */
  public int getType() {
    return reminderType;
  }

  public void setEndDate(long _endDate) {
    endDate = _endDate;
  }

  public long getEndDate() {
    return endDate;
  }

  public boolean isNotExpired(Context context) {
    Calendar c = Calendar.getInstance();
    // 86,340,000 ms is 23 h 59 min: an endDate at midnight stays valid until 23:59 that day, and
    // after is strict, so that exact moment already counts as expired.
    c.setTimeInMillis(endDate+86340000); // 23h59m, up to the end of the day
    boolean res = c.after(Calendar.getInstance());

    // TYPE_OIL_CHANGE and any other value skip analytics, but the returned result is computed the
    // same way for every type.
    switch (reminderType) {
      case TYPE_ROVINIETA:
        FirebaseAnalytics.getInstance(context).setUserProperty(
                "expired_rovignette", res?"0":"1");
        break;
      case TYPE_ITP:
        FirebaseAnalytics.getInstance(context).setUserProperty(
                "expired_itp", res?"0":"1");
        break;
      case TYPE_RCA:
        FirebaseAnalytics.getInstance(context).setUserProperty(
                "expired_rca", res?"0":"1");
        break;
      case TYPE_CASCO:
        FirebaseAnalytics.getInstance(context).setUserProperty(
                "expired_casco", res?"0":"1");
        break;
    }

    return res;
  }
}
