package com.garvavo.kievanrus.enums;

/**
 * Reward given for watching a video.
 */
public enum RewardingVideoAdType {

    SINGLE,
    CONSTANT,
    GEMS,
    ACCELERATION
}
