package com.garvavo.kievanrus.enums;

/**
 * Rows of the daily gold statistics, which also serve as highlight targets.
 * IncomeGoldStatisticAdapter builds its rows from values() and picks rows 0 to 4 (ADS, OFFICER, SHOP,
 * DIPLOMACY, BONUS) and 10 (TRIBUTE) by index after dropping the last two constants, which are not
 * income rows. The slot of BONUS at index 4 is chosen; no caller names the type there.
 */
public enum IncomeGoldType {

    ADS,
    OFFICER,
    SHOP,
    DIPLOMACY,
    BONUS,
    GOLD_FOR_MINE,
    ARMY,
    RESEARCH,
    BANDITS,
    PIRATE,
    TRIBUTE,
    CLOUD_SAVE_FAILED,
    MEETING_CANCEL
}
