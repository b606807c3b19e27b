/*
 * Stand-in for the ads consent SDK (com.google.android.ads.consent:consent-library), which no
 * registry here serves. The form is a plain dialog with the personalised and the non-personalised
 * choice; the answer is stored in ConsentInformation and reported to the ConsentFormListener.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

/**
 * Shows a plain dialog for the enabled ad choices and stores the answer locally.
 */
public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Nothing is downloaded: the form is ready at once. */
    public void load() {
        // Calls the listener at once, whereas the SDK loads the form's web page asynchronously and
        // may report onConsentFormError.
        listener.onConsentFormLoaded();
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Confidențialitate")
                .setMessage("Alegeți cum vă sunt afișate reclamele.")
                .setCancelable(false);
        if (personalizedOption) {
            dialog.setPositiveButton("Reclame personalizate", (d, which) -> answer(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("Reclame nepersonalizate", (d, which) -> answer(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    private void answer(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        /**
         * The privacy URL is ignored here; the SDK links it from the form.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
