package com.garvavo.kievanrus.enums;

/**
 * Fix applied at the player's last restart, stored by name in PLAYER_COUNTRY.
 */
public enum LastRestartType {

    UNKNOWN,
    FIX_ARTISANS
}
