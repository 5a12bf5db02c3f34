// Stand-in for the AdMob adapter class (play-services-ads): the key under which an AdRequest
// carries AdMob's own extras, such as "npa" for non-personalised ads.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
