package com.garvavo.kievanrus.enums;

/**
 * Purpose for which the countries list is opened.
 */
public enum OrderCountryType {

    ATTACK_COUNTRY,
    FREE_COUNTRY,
    ESPIONAGE,
    SABOTAGE,
    RELIGION,
    DIPLOMACY
}
