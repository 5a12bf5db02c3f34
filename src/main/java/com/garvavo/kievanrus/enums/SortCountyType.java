package com.garvavo.kievanrus.enums;

/**
 * Sort orders of the countries list.
 */
public enum SortCountyType {

    NAME_UP,
    NAME_DOWN,
    POWER_UP,
    POWER_DOWN,
    RELATION_UP,
    RELATION_DOWN,
    VOTES_UP,
    VOTES_DOWN
}
