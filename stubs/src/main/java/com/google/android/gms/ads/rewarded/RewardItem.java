// Stand-in for AdMob's RewardItem (play-services-ads): the reward a watched video earns. Its
// amount and type are set on the ad unit, which this stand-in has none of; callers read neither.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
