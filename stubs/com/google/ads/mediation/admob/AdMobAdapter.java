/*
 * Stand-in for the AdMob mediation adapter class (com.google.android.gms:play-services-ads), which no
 * registry here serves. The app only names it as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
