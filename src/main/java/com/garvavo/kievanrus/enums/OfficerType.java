package com.garvavo.kievanrus.enums;

/**
 * Officers of the staff screen.
 */
public enum OfficerType {

    NAVY_OFFICER,
    MILITARY_OFFICER,
    GENERAL_OFFICER,
    TRIBUTE_OFFICER,
    TRADE_OFFICER,
    BUILDING_OFFICER
}
