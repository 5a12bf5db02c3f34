// Stand-in for Chartboost's SDK entry: caching a rewarded video reports NO_AD_FOUND to the
// delegate on the main thread, unless a test called fillNextLoad(); then the next cache succeeds,
// and showing that video runs display, completion and dismissal. Nothing is drawn, so the
// activity lifecycle calls have nothing to do and Back is never taken by an ad.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

    /** No reward amount is configured for this stand-in's videos. */
    private static final int REWARD = 0;

    private static final Set<String> cachedRewardedVideos = new HashSet<>();
    private static volatile ChartboostDelegate delegate;
    private static boolean fillNextLoad;

    private Chartboost() {
    }

    /** Test hook: the next rewarded-video cache fills. */
    public static synchronized void fillNextLoad() {
        fillNextLoad = true;
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        post(() -> {
            if (delegate != null) {
                delegate.didInitialize();
            }
        });
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static synchronized boolean hasRewardedVideo(String location) {
        return cachedRewardedVideos.contains(location);
    }

    public static void cacheRewardedVideo(String location) {
        boolean fill;
        synchronized (Chartboost.class) {
            fill = fillNextLoad;
            fillNextLoad = false;
            if (fill) {
                cachedRewardedVideos.add(location);
            }
        }
        post(() -> {
            if (delegate == null) {
                return;
            }
            if (fill) {
                delegate.didCacheRewardedVideo(location);
            } else {
                delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    /** Shows a cached video; without one it fails like a load that found no ad. */
    public static void showRewardedVideo(String location) {
        boolean cached;
        synchronized (Chartboost.class) {
            cached = cachedRewardedVideos.remove(location);
        }
        post(() -> {
            if (delegate == null) {
                return;
            }
            if (!cached) {
                delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else if (delegate.shouldDisplayRewardedVideo(location)) {
                delegate.willDisplayVideo(location);
                delegate.didDisplayRewardedVideo(location);
                delegate.didCompleteRewardedVideo(location, REWARD);
                delegate.didCloseRewardedVideo(location);
                delegate.didDismissRewardedVideo(location);
            }
        });
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** No ad is on screen to close. */
    public static boolean onBackPressed() {
        return false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
