package com.garvavo.kievanrus.enums;

/**
 * Effect shown over a detachment on the 3D battlefield.
 */
public enum Effect {

    NONE,
    ATTACK,
    POWER,
    SPY
}
