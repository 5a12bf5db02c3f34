package com.garvavo.kievanrus.enums;

/**
 * Which of the player's names the rename dialog edits.
 */
public enum ChangePlayerCountryNameType {

    COUNTRY_NAME,
    CAPITAL_NAME
}
