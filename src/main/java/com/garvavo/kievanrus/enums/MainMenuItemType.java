/*
 * Declares the fourteen main menu entries as a plain enum with no fields or lookup methods.
 */
package com.garvavo.kievanrus.enums;

/**
 * Entries of the main menu.
 */
public enum MainMenuItemType {

    ARMY,
    DRAFT,
    DIPLOMACY,
    TRIBUTE,
    TRADE,
    PRODUCTION,
    INTERNATIONAL_MEETINGS,
    LAWS,
    RELIGION,
    STATISTICS,
    POPULATION,
    PARTYS,
    OFFICERS,
    ARMY_POTENTIAL
}
