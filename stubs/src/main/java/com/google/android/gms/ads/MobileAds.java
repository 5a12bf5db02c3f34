// Stand-in for AdMob's MobileAds (play-services-ads): initialisation reports one adapter, this
// stand-in itself, ready; its loads fill no ad unless a test asks (InterstitialAd/RewardedAd
// .fillNextLoad()).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {

    /** Domain of the errors this ad service reports. */
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    /** Reports, on the main thread, the adapters and how long they took to start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long started = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            AdapterStatus status = new AdapterStatus(AdapterStatus.State.READY,
                    "Stand-in ad service: fills no ad", (int) (SystemClock.uptimeMillis() - started));
            Map<String, AdapterStatus> statusMap = Collections.singletonMap(MobileAds.class.getName(), status);
            listener.onInitializationComplete(() -> statusMap);
        });
    }
}
