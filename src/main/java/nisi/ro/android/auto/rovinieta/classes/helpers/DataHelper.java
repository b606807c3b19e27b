/*
 * Provides static helpers that convert between epoch milliseconds, calendar fields and formatted
 * date strings, and that compare days, using the default time zone. The two FORMAT constants are
 * SimpleDateFormat patterns that can be passed as the format argument of dateToStr or strToMillis.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DataHelper {

    public static final String FORMAT_ddMMyyyy  = "dd-MM-yyyy";
    public static final String FORMAT_ddMMMyyyy = "dd MMM yyyy";

    /**
     * Formatting uses the default locale, so the MMM month names of FORMAT_ddMMMyyyy follow the
     * device language.
     */
    public  static String dateToStr(long millis, String format)
    {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        Date resultDate = new Date();
        resultDate.setTime(millis);
        return df.format(resultDate);
    }

    /**
     * month is zero-based as in Calendar, where 0 is January, and the time of day comes from the
     * current moment. So getDate(15, 0, 2020) is 15 January 2020 at the clock time of the call.
     * Calendar is lenient by default, so out-of-range values roll over: day 32 of month 0 becomes
     * 1 February.
     */
    public static long getDate(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        return cal.getTimeInMillis();
    }

    public static long getNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Compares year and day-of-year in the default time zone, so 23:59 and 00:01 of the next day
     * count as different days although only two minutes apart.
     */
    public static boolean isSameDay(long dateMillis1, long dateMillis2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(new Date(dateMillis1));
        cal2.setTime(new Date(dateMillis2));
        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        return sameDay;
    }

    /**
     * Keeps the date and zeroes hour, minute, second and millisecond, giving the start of that day
     * in the default time zone.
     */
    public static Date midnightDate(long time) {
        Calendar cal = new GregorianCalendar();
        Date dNow = new Date(time);
        cal.setTime(dNow);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Throws ParseException when the text does not match the pattern. For date-only patterns such
     * as FORMAT_ddMMyyyy the result is midnight of the parsed date in the default time zone.
     */
    public static long strToMillis(String sDate, String sFormat) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(sFormat, Locale.UK);
        Date date = formatter.parse(sDate);
        return date.getTime();
    }
}
