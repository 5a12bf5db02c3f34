package com.garvavo.kievanrus.enums;

/**
 * Direction in which the message list decoration draws its lines.
 */
public enum Direction {

    UP,
    DOWN
}
