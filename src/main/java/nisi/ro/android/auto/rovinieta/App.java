/*
 * Application class holding process-wide state in static fields: the application context, the
 * latest App instance, a lazily opened database and an ads level. On creation it stores the
 * context, loads default shared preferences and runs initApp, which writes first-run defaults and
 * starts the Firebase helpers. The static helpers getDbInstance and isOnline read the stored
 * context, so they work only after onCreate has run. Ad timing is kept in shared preferences under
 * lastAdShown as a millisecond timestamp.
 */
package nisi.ro.android.auto.rovinieta;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import java.util.Date;

import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseCloud;
import nisi.ro.android.auto.rovinieta.classes.firebase.FirebaseManager;
import nisi.ro.android.auto.rovinieta.classes.helpers.DbWrapper;

public class App extends MultiDexApplication {

    private static Context context;
    public SharedPreferences sharedPrefs;
    public static final String TAG = "nF-fuel-Debug";
    public static boolean debug;


    public static class AppSettings {
        public static final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        /**
         * Evaluates to 3600 * 6 = 21600.
         */
        public static final int configRefresh = 3600 * 6;

        public static final String feedbackEmail = "contact@mail.example";

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is kept only the first time; later onCreate calls leave the stored value
        // unchanged.
        if (context == null) {
            context = getApplicationContext();
        }
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // sharedPrefs must be assigned before this call, because initApp reads it.
        initApp();
    }

    public static App getInstance() {
        // Returns the App most recently constructed, or null if none has been created yet.
        return app;
    }

    private static App app;
    public App() {
        //important: reset instance
        app = this;
    }

    public static Context getContext() {
        return context;
    }


    public void initApp() {
        // Defaults are written only when initial_setup is absent, so later launches keep any theme
        // the user has changed.
        if (!sharedPrefs.contains("initial_setup")) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putBoolean("initial_setup", true);
            ed.putString("app_theme", "light");
            ed.apply();
        }
        FirebaseManager.getInstance().init(this);
        FirebaseCloud cloudInstance = new FirebaseCloud();
        cloudInstance.init();
    }

    private static SQLiteDatabase db = null;

    public static SQLiteDatabase getDbInstance() {
        // The database is opened once on first request and reused afterwards; it needs context,
        // which is set in onCreate.
        if (db == null) {
            db = new DbWrapper(context).getRWDatabase();
        }
        return db;
    }

    /**
     * Defaults to 1 until setAdsLevel is called.
     */
    private static int adsLevel = 1;

    public static void setAdsLevel(int levelInt) {
        adsLevel = levelInt;
    }

    public static int getAdsLevel() {
        return adsLevel;
    }

    public void updateLastAdShown() {
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putLong("lastAdShown", new Date().getTime());
        ed.apply();
    }

    /**
     * Whether the last ad was shown more than the given number of seconds ago.
     */
    public boolean isLastAdShownLongerThen(int sec) {
        if (!sharedPrefs.contains("lastAdShown")) {
            return true;
        }
        Date dateOfLastAdShown = new Date(sharedPrefs.getLong("lastAdShown", 0));
        Date dateNow = new Date();
        // Example: with sec = 60 the threshold is 60000 ms. 1000 * sec is computed as an int, so
        // sec must stay below about 2,147,483 for the threshold to remain positive.
        return dateNow.getTime() - dateOfLastAdShown.getTime() > 1000 * sec;
    }

    public static boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network is treated as offline; a connecting network counts as online.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
