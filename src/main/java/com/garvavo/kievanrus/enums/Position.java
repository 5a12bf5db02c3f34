package com.garvavo.kievanrus.enums;

/**
 * Facing of a detachment, or the side on which a neighbouring cell lies, on the 3D battlefield.
 */
public enum Position {

    NOT,
    TOP,
    DOWN,
    LEFT,
    RIGHT,
    DIAGONAL_TOP_LEFT,
    DIAGONAL_TOP_RIGHT,
    DIAGONAL_DOWN_LEFT,
    DIAGONAL_DOWN_RIGHT,
    HORIZONTAL_TOP,
    HORIZONTAL_DOWN,
    VERTICAL_LEFT,
    VERTICAL_RIGHT
}
