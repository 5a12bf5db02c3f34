package com.garvavo.kievanrus.enums;

/**
 * Terms of a peace treaty. The meetings dialog lists them in values() order.
 */
public enum PeaceTreatyType {

    ONE_MONTH,
    TWO_MONTH,
    SIX_MONTH,
    NINE_MONTH,
    ONE_YEAR,
    TWO_YEARS,
    THREE_YEARS
}
