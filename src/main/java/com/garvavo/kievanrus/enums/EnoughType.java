package com.garvavo.kievanrus.enums;

/**
 * Last state shown by a build or law dialog for the player's stock, so a change is drawn only once.
 */
public enum EnoughType {

    EMPTY_ENOUGH,
    ENOUGH,
    NOT_ENOGH_RESURS,
    NOT_ENOGH_TIME,
    NOT_ENOGH_LIMIT
}
