/*
 * Holds the app's ad and analytics consent state in a lazily created singleton. Two
 * ObservableBoolean flags are loaded from default SharedPreferences (both true when unset) and
 * written back whenever they change; firebaseAllowed also switches analytics collection. init must
 * run before the config field is used: it creates the FirebaseConfig, applies the analytics flag
 * and starts Mobile Ads. initConsentForm asks the consent SDK for the user's status and then
 * either shows the form through showConsentForm or records the answer directly. Both paths set
 * dataCollectionAllowed, which getAdRequest reads to decide whether banners are non-personalized.
 */
package nisi.ro.android.auto.rovinieta.classes.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;

public class FirebaseManager {

    /**
     * User Properties
     */
    public static final String USER_PROPERTY_VEHICLE_SAVED = "vehicle_saved";
    public static final String USER_PROPERTY_VEHICLE_UPDATED = "update_vehicle";

    public static final String USER_PROPERTY_VIGNETTE_CHECK = "vignette_check";
    public static final String USER_PROPERTY_ITP_CHECK = "itp_check";

    public static final String USER_PROPERTY_EXP_ROV = "expired_rovignette";
    public static final String USER_PROPERTY_EXP_ITP = "expired_itp";
    public static final String USER_PROPERTY_EXP_RCA = "expired_rca";
    public static final String USER_PROPERTY_EXP_CASCO = "expired_casco";

    public static final String USER_PROPERTY_PDF_CREATED = "expenses_pdf_created";

    public static final String USER_PROPERTY_DEBUG_MODE = "debug_mode";

    /**
     * Custom Events
     */
    public static final String EVENT_NEW_VEHICLE_ADDED = "new_vehicle_added";
    public static final String EVENT_VIGNETTE_CHECK = "vignette_checked";
    public static final String EVENT_ITP_CHECK = "itp_checked";
    public static final String EVENT_SERVER_CNANDR_INACCESIBLE = "server_cnadnr_inaccesible";
    public static final String EVENT_ROV_REGEX_ERROR = "rov_regex_error";
    public static final String EVENT_EXPENSE_TYPE_SELECTED = "expense_type_selected";
    public static final String EVENT_EXPORT_PDF = "export_pdf";
    public static final String EVENT_OPTION_SELECTED = "event_option_selected";

    public static final String EVENT_SHOPPING_ITEM_SELECTED = "shopping_item_selected";
    public static final String EVENT_SHOPPING_ITEM_SHARED = "shopping_item_shared";

    /**
     * Privacy policy address handed to the consent form.
     */
    private static final String TOS_LINK = "https://privacy.example/policy.html";
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static FirebaseManager instance = null;
    /**
     * Form built by showConsentForm; its loaded callback shows it and its closed callback clears
     * it.
     */
    private ConsentForm form = null;
    /**
     * Single receiver for the form's ad-free button, set and cleared through the chaining add and
     * remove methods.
     */
    private OnFormButtonClick listener = null;
    /**
     * Whether personalized ads may be requested; false makes getAdRequest add npa=1.
     */
    private ObservableBoolean dataCollectionAllowed;
    /**
     * User's analytics opt-in, mirrored into FirebaseAnalytics and returned by collectStats.
     */
    private ObservableBoolean firebaseAllowed;
    /**
     * Null until init runs.
     */
    public FirebaseConfig config;

    /**
     * Needs App.getInstance() to be ready, because the preferences come from the application
     * context.
     */
    private FirebaseManager() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());

        // Both flags default to true when they were never stored.
        dataCollectionAllowed = new ObservableBoolean(sharedPref.getBoolean("dataCollectionAllowed", true));
        firebaseAllowed = new ObservableBoolean(sharedPref.getBoolean("firebaseAllowed", true));

        Log.d("nF-fuel-Debug", "cached data collection: " + dataCollectionAllowed.get());

        // ObservableBoolean notifies only on an actual change, so setting the same value writes
        // nothing; apply saves asynchronously.
        dataCollectionAllowed.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                ObservableBoolean ob = (ObservableBoolean) observable;

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("dataCollectionAllowed", ob.get());
                editor.apply();

            }
        });

        firebaseAllowed.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {

                ObservableBoolean ob = (ObservableBoolean) observable;

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("firebaseAllowed", ob.get());
                editor.apply();

                // Turning the flag off stops analytics collection at once, not only at the next
                // init.
                FirebaseAnalytics.getInstance(App.getInstance().getApplicationContext()).setAnalyticsCollectionEnabled(firebaseAllowed.get());

            }
        });
    }

    /**
     * Lazily creates the single instance on first use.
     */
    public static FirebaseManager getInstance() {
        if (instance == null) {
            instance = new FirebaseManager();
        }
        return instance;
    }

    public boolean collectStats() {
        return firebaseAllowed.get();
    }

    /**
     * Replaces any earlier listener and returns this so calls can chain.
     */
    public FirebaseManager addFormResponseListener(OnFormButtonClick listener) {
        this.listener = listener;
        return this;
    }

    public FirebaseManager removeFormResponseListener() {
        this.listener = null;
        return this;
    }

    /**
     * Must run before config is read. Running it again replaces config with a new FirebaseConfig,
     * which starts another fetch.
     */
    public FirebaseManager init(Context ctx) {

        config = new FirebaseConfig(ctx);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        firebaseAnalytics.setAnalyticsCollectionEnabled(firebaseAllowed.get());

        Log.d("nF-fuel-Debug", "admob app id: " + ctx.getString(R.string.admob_app_id));
        // The completion callback does nothing, so callers do not wait for initialization.
        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        return this;
    }

    /**
     * Creates a standard-size banner for the given ad unit, attaches it to parent and starts
     * loading; the listener only logs.
     */
    public AdView getBannerAd(Context ctx, ViewGroup parent, String adUnit) {
        AdView ad = new AdView(ctx);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(adUnit);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("nF-fuel-Debug", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                Log.d("nF-fuel-Debug", "onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.d("nF-fuel-Debug", "onAdClosed");
            }

        });

        parent.addView(ad);
        ad.loadAd(getAdRequest());

        return ad;
    }

    /**
     * Without data-collection consent, the request carries the AdMob extra npa=1, which asks for
     * non-personalized ads; otherwise the extras bundle is empty.
     */
    private AdRequest getAdRequest() {

        Bundle pubExtras = new Bundle();
        if (dataCollectionAllowed.get() == false) {
            pubExtras.putString("npa", "1");
        }

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, pubExtras)
                .build();

    }

    /**
     * An UNKNOWN status shows the form, PERSONALIZED records consent, and any other status records
     * refusal. When the update fails, only a log is written and userConsentListener is never
     * called.
     */
    public void initConsentForm(Context ctx, OnUserConsent userConsentListener) {

        ConsentInformation consentInformation = ConsentInformation.getInstance(ctx);
        String[] publisherIds = {ctx.getString(R.string.admob_publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                Log.d("nF-fuel-Debug", "Show consent status: " + consentStatus + ", Firebase Logs:" + firebaseAllowed.get());

                if (consentStatus == ConsentStatus.UNKNOWN) {
                    Log.d("nF-fuel-Debug", "show consent form");
                    showConsentForm(ctx, userConsentListener, true);
                } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                    Log.d("nF-fuel-Debug", "no consent form");
                    dataCollectionAllowed.set(true);
                    userConsentListener.onConsent(true);
                } else {
                    dataCollectionAllowed.set(false);
                    userConsentListener.onConsent(false);
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d("nF-fuel-Debug", "Failed To Update Consent Info: " + errorDescription);

            }
        });

    }

    /**
     * Builds the consent form with both the personalized and non-personalized choices, stores it
     * in form and loads it; the loaded callback then shows it.
     */
    public void showConsentForm(Context ctx, OnUserConsent userConsentListener, boolean loadNewIfError) {

        URL privacyUrl = null;
        try {
            privacyUrl = new URL(TOS_LINK);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // privacyUrl stays null if TOS_LINK cannot be parsed.
        ConsentForm.Builder builder = new ConsentForm.Builder(ctx, privacyUrl);

        ConsentForm.Builder formBuilder = builder
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d("nF-fuel-Debug", "Consent form loaded successfully.");
                        // Shown only after loading succeeds; on a load error, onConsentFormError
                        // only logs and nothing is shown.
                        form.show();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d("nF-fuel-Debug", "Requesting Consent: onConsentFormClosed");
                        // The closed form is not shown again, so its context is let go.
                        form = null;
                        // A null userPrefersAdFree counts as false.
                        if ((userPrefersAdFree != null) ? userPrefersAdFree : false) {
                            Log.d("nF-fuel-Debug", "Requesting Consent: User prefers AdFree");
                            // Button is pressed to open app in ad free format
                            if (listener != null) {
                                // In the ad-free case, userConsentListener is not called and
                                // dataCollectionAllowed is left unchanged.
                                listener.onAdFreeClick();
                            }
                        } else {
                            // Dialog form is closed.
                            Log.d("nF-fuel-Debug", "Requesting Consent: onConsentFormClosed. Consent Status = $consentStatus");

                            // UNKNOWN after closing is treated like PERSONALIZED, so both turn
                            // data collection on; only NON_PERSONALIZED turns it off.
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    Log.d("nF-fuel-Debug", "loadAds(true)");
                                    dataCollectionAllowed.set(true);
                                    userConsentListener.onConsent(true);
                                    break;
                                case UNKNOWN:
                                    Log.d("nF-fuel-Debug", "unknown consent -> loadAds(true)");
                                    dataCollectionAllowed.set(true);
                                    userConsentListener.onConsent(true);
                                    break;
                                case NON_PERSONALIZED:
                                    Log.d("nF-fuel-Debug", "loadAds(false)");
                                    dataCollectionAllowed.set(false);
                                    userConsentListener.onConsent(false);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d("nF-fuel-Debug", "Consent form error: " + errorDescription);
                    }
                });
        formBuilder.withPersonalizedAdsOption();
        formBuilder.withNonPersonalizedAdsOption();

        // Stored in the field before load() so that onConsentFormLoaded finds it when it runs.
        form = builder.build();
        form.load();
    }

    /**
     * Receives true for personalized consent and false otherwise.
     */
    public interface OnUserConsent {
        void onConsent(boolean consent);
    }

    /**
     * Called when the user picks the ad-free option on the consent form.
     */
    public interface OnFormButtonClick {
        void onAdFreeClick();
    }

}
