/*
 * Wraps Firebase Remote Config. The constructor sets a one-hour minimum fetch interval, registers
 * defaults from an XML resource and starts an asynchronous fetch-and-activate. Each getter reads a
 * string parameter and parses it as JSON on every call, so values change once a fetch is activated
 * and come from the defaults before that. General switches and the feature list live inside the
 * app_config object, while shop items and per-screen notification cards have their own parameters.
 * Parse failures are printed and answered with a fallback instead of being thrown.
 */
package nisi.ro.android.auto.rovinieta.classes.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Locale;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.CardNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve and cache the values that your app needs to change the appearance
 * and behavior of your app.
 */

public class FirebaseConfig {

    /**
     * Shared Remote Config instance; getters read whatever values are currently activated.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    public FirebaseConfig(Context ctx) {
        initRemoteConfig(ctx);
    }

    /**
     * Finds the first entry in the features array whose id equals the enum constant's name
     * (rovinieta, itp or shop) and returns its enabled flag. Returns false when nothing matches,
     * or when app_config or an entry cannot be parsed.
     */
    public boolean showFeature(Feature feature) {

        try {
            JSONArray features = getConfig().getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject f = (JSONObject) features.get(i);
                if (f.getString("id").equals(feature.toString())) {
                    return f.getBoolean("enabled");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean showAds() {
        // Ads stay on unless app_config parses and holds show_ads; a missing key or invalid JSON
        // keeps true.
        boolean showAds = true;
        try {
            showAds = getConfig().getBoolean("show_ads");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return showAds;
    }

    public boolean logEvents() {

        // Same fallback as showAds: true unless log_events can be read.
        boolean logEvents = true;
        try {
            logEvents = getConfig().getBoolean("log_events");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logEvents;
    }

    /**
     * Returns the raw array for the key, or null when the JSON cannot be parsed or the key is
     * absent.
     */
    public JSONArray getKeyArrayValue(ConfigKeys key) {
        JSONArray ret = null;

        try {
            switch (key) {
                case FEATURES:
                    ret = getConfig().getJSONArray("features");
                    break;
                case SHOP_ITEMS:
                    ret = new JSONArray(mFirebaseRemoteConfig.getString("shop_items"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null when the parameter has no notification object or when visible is not 1. It also
     * returns null when any required field or the language entry is missing, because that getter
     * throws and the catch leaves ret null.
     */
    public CardNotification getNotificationCardData(NotificationCard card) {

        CardNotification ret = null;

        String cardKey;

        // Each screen has its own parameter, so cards can be switched on and off per screen.
        switch (card) {
            case MAIN_SCREEN:
                cardKey = "ms_notification_live";
                break;
            case VIGNETTE_SCREEN:
                cardKey = "vs_notification_live";
                break;
            case ITP_SCREEN:
                cardKey = "itp_notification_live";
                break;
            default:
                cardKey = "ms_notification_live";
                break;
        }

        try {
            JSONObject json_config = new JSONObject(mFirebaseRemoteConfig.getString(cardKey));
            if (json_config.has("notification")) {
                JSONObject notification = json_config.getJSONObject("notification");

                Log.d("nF-fuel-Debug", "Lang: " + Locale.getDefault().getLanguage());
                // Only Romanian is kept; any other device language, for example de, reads the en
                // texts.
                String lang = Locale.getDefault().getLanguage();
                if (!lang.equals("ro")) {
                    lang = "en";
                }

                if (notification.getInt("visible") == 1) {
                    ret = new CardNotification(
                            notification.getString("id"),
                            notification.getJSONObject("title").getString(lang),
                            notification.getJSONObject("content").getString(lang),
                            notification.getString("icon"),
                            notification.getString("action"),
                            notification.getInt("dismiss")
                    );
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Parsed afresh on each call with no cached copy; throws when app_config is not valid JSON.
     */
    private JSONObject getConfig() throws JSONException {

        return new JSONObject(mFirebaseRemoteConfig.getString("app_config"));
    }

    private void initRemoteConfig(Context ctx) {

        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 3600 seconds, so fetches are throttled to at most one per hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600 * 1)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The settings and defaults calls are not awaited. fetchAndActivate runs in the
        // background, and getters called before it completes see the defaults or earlier activated
        // values.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // true means newly fetched values were activated by this call; false
                            // means the fetched values were already active.
                            boolean updated = task.getResult();
                            Log.d("nF-fuel-Debug", "Config params updated: " + updated);

                        } else {
                            Log.e("nF-fuel-Debug", "Firebase config -> Fetch failed");
                        }
                        Log.d("nF-fuel-Debug", "Remote Config:" + mFirebaseRemoteConfig.getString("app_config"));
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("nF-fuel-Debug", "Remote Config failed:");
                Log.e("nF-fuel-Debug", e.getMessage());
            }
        });
    }

    public enum Feature {
        rovinieta,
        itp,
        shop
    }

    public enum ConfigKeys {
        FEATURES,
        SHOP_ITEMS
    }

    public enum NotificationCard {
        MAIN_SCREEN,
        VIGNETTE_SCREEN,
        ITP_SCREEN
    }
}
