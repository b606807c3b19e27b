/*
 * Applies the saved app theme to an activity and restarts an activity so a theme change takes
 * effect. getInstance keeps one shared instance built from the first preferences it receives.
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import nisi.ro.android.auto.rovinieta.R;

public class ThemeChanger {
    private static ThemeChanger tc;
    private SharedPreferences sharedPref;

    public ThemeChanger(SharedPreferences sPref) {
        sharedPref=sPref;
    }
    /**
     * sPref is used only on the first call; later calls return the existing instance unchanged.
     */
    public static ThemeChanger getInstance(SharedPreferences sPref) { if(tc == null) { tc = new ThemeChanger(sPref); } return tc; }

    /**
     * Returns "light" and leaves the theme untouched when the key is missing or holds an unknown
     * value; setTheme only affects views inflated after it.
     */
    public String activitySetTheme(Activity act) {
        String theme="light";
        if(sharedPref.contains("app_theme")) {
            theme=sharedPref.getString("app_theme", "light");
            switch(theme) {
                case "light":
                    act.setTheme(R.style.Theme_MyTheme_Light);
                    Log.d("AppTAG", "Setting theme light");
                    break;
                case "dark":
                    act.setTheme(R.style.Theme_MyTheme_Dark);
                    Log.d("AppTAG", "Setting theme dark");
                    break;
                default:
                    theme="light";
                    break;
            }
        }
        return theme;
    }

    public void restartActivity(Activity act) {
        final Intent intent = act.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        act.finish();

        final Timer t = new Timer();
        // Relaunches the same intent after 1000 ms on the Timer's thread, then cancels the timer
        // so that thread ends.
        t.schedule(new TimerTask() { public void run() { act.startActivity(intent); t.cancel(); } }, 1000);
    }
}
