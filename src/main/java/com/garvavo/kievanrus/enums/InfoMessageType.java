package com.garvavo.kievanrus.enums;

/**
 * Outcome codes stored by name in the RES_TYPE of info messages.
 */
public enum InfoMessageType {

    ALLIANCE_SUCCESS,
    ALLIANCE_FAIL_POWER,
    ALLIANCE_FAIL_RELATIONS,
    ALLIANCE_BROKEN,
    ALLIES_DONE_DUTY,
    STATE_REQUEST_HELP,
    RESEARCH_BROKEN,
    MERCENARIES_DONE,
    INSURRECTION_SUCCESS,
    INSURRECTION_FAIL,
    MISSIONARY_SUCCESS,
    MISSIONARY_FAIL
}
