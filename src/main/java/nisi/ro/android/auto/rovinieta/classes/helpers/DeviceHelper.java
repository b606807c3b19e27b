/*
 * Answers screen questions for an Activity: whether the display counts as a tablet by its physical
 * diagonal, and whether the current configuration is portrait or landscape.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceHelper {
    /**
     * Divides pixel width and height by densityDpi to get inches and takes the hypotenuse. For
     * example, 1200 by 1920 pixels at 240 dpi gives 5 by 8 inches, a diagonal of about 9.43, which
     * passes the 6.8 threshold. Returns false when the activity or the window manager is null.
     */
    public static boolean isTablet(Activity activity) {
        if (activity == null)
            return false;
        WindowManager wm = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return false;
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        double x = metrics.widthPixels;
        double y = metrics.heightPixels;
        // screen diagonal in inches
        double diagonal = Math.sqrt(Math.pow((x / metrics.densityDpi), 2.0)
                + Math.pow((y / metrics.densityDpi), 2.0));
        return diagonal >= 6.8;
    }

    public static boolean isPortret(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        // An undefined orientation returns false here and in isLandscape.
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
