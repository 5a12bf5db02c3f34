package com.garvavo.kievanrus.enums;

/**
 * Side of a detachment on the 3D battlefield.
 */
public enum Side {

    PLAYER,
    BOT
}
