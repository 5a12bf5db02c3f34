/*
 * Five enum constants with no behaviour; NO_RANK is first, so its ordinal is zero.
 */
package com.garvavo.kievanrus.enums;

public enum OfficerRank {

    NO_RANK,
    RANK_ONE,
    RANK_TWO,
    RANK_THREE,
    RANK_FOUR,

}
