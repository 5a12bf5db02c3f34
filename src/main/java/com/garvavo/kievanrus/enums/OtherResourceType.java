package com.garvavo.kievanrus.enums;

/**
 * Resources that are not goods: the gold budget, daily gold, population and experience.
 */
public enum OtherResourceType {

    GOLD,
    GOLD_PER_DAY,
    POPULATION,
    EXPERIENCE
}
