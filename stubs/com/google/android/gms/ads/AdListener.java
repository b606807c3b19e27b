/*
 * Stand-in for the Google Mobile Ads listener (com.google.android.gms:play-services-ads), which no
 * registry here serves. The stand-in banner serves no ad, so it calls none of these.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
