/*
 * Stand-in for Google Mobile Ads' initialisation (com.google.android.gms:play-services-ads), which
 * no registry here serves. Nothing is started; the listener hears that initialisation is done.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
