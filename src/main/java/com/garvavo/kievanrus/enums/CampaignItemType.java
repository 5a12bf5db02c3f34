package com.garvavo.kievanrus.enums;

/**
 * Filters of the military campaigns list.
 */
public enum CampaignItemType {

    ALL,
    ARMY,
    AGENTS,
    ENEMY_ARMIES,
    COLONIZERS,
    AMBASSADORS
}
