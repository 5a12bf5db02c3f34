// Stand-in for AdMob's FullScreenContentCallback (play-services-ads): told when a full-screen
// ad is shown and when it is closed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
