package com.garvavo.kievanrus.enums;

/**
 * Rows of the country parameters list.
 */
public enum CountryParametersType {

    SQUARE,
    POPULATION,
    VOTES,
    MILITARY_POTENTIAL,
    RELIGION,
    INCOME,
    CAPITAL
}
