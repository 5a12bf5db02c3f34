// Stand-in for the Google Mobile Ads Consent SDK's ConsentStatus: the user's answer on ad
// personalisation.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
