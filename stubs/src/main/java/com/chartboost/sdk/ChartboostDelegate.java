// Stand-in for Chartboost's ChartboostDelegate: the callbacks of the rewarded-video calls.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Callbacks do nothing by default; shouldDisplayRewardedVideo returns true, so showRewardedVideo
 * plays a cached video through dismissal.
 */
public abstract class ChartboostDelegate {

    public void didInitialize() {
    }

    public boolean shouldDisplayRewardedVideo(String location) {
        return true;
    }

    public void didCacheRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public void willDisplayVideo(String location) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didCloseRewardedVideo(String location) {
    }

    public void didDismissRewardedVideo(String location) {
    }

    public void didCacheInPlay(String location) {
    }

    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
    }
}
