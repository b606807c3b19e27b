/*
 * Stand-in for Google Mobile Ads' initialisation listener (com.google.android.gms:play-services-ads),
 * which no registry here serves.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
