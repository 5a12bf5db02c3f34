package com.garvavo.kievanrus.enums;

/**
 * Bandit groups that appear on the world map.
 */
public enum BanditType {

    ROBBERS,
    NOMADS,
    PIRATES,
    PIRATES_NEAR,
    PIRATES_FAR,
    PIRATE_FRATERNITY
}
