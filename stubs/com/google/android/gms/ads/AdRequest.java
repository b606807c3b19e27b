/*
 * Stand-in for the Google Mobile Ads request (com.google.android.gms:play-services-ads), which no
 * registry here serves. No ad is served, so the network extras the app adds (e.g. npa=1) go nowhere.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
