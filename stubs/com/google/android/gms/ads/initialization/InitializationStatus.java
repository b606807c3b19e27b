/*
 * Stand-in for Google Mobile Ads' initialisation status (com.google.android.gms:play-services-ads),
 * which no registry here serves. The app reads nothing from it.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
