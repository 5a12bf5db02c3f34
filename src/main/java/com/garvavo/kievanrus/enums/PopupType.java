package com.garvavo.kievanrus.enums;

/**
 * Screens that open the build popup.
 */
public enum PopupType {

    PRODUCTION_FOSSIL,
    PRODUCTION_DOMESTIC,
    ARMY_BUILD,
    DRAFT,
    DRAFT_MERCENARIES
}
