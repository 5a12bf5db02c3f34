package com.garvavo.kievanrus.enums;

/**
 * What a detachment on the 3D battlefield is doing.
 */
public enum Act {

    LIVE,
    WAIT,
    MOVE,
    ATTACK,
    MOVE_AND_ATTACK,
    TEST,
    DEAD
}
