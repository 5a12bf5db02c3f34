// Stand-in for AppLovin's AppLovinPrivacySettings: the user's consent, kept in memory.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static Boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static synchronized void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
