package com.garvavo.kievanrus.enums;

/**
 * Advertising network that serves the rewarded videos.
 */
public enum AdsType {

    ADMOB,
    CHARTBOOST
}
