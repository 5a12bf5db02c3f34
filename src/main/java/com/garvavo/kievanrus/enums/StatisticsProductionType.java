package com.garvavo.kievanrus.enums;

/**
 * Section headers of the production and trade statistics.
 */
public enum StatisticsProductionType {

    HEADER_MAIN,
    HEADER_FOSSIL,
    HEADER_DOMESTIC,
    HEADER_MILITARY
}
