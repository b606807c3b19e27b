/*
 * Stand-in for the ads consent SDK (com.google.android.ads.consent:consent-library), which no
 * registry here serves.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
