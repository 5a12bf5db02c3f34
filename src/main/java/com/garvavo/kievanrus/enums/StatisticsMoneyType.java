/*
 * Lists constants for money statistics: each HEADER_ entry is followed by its INCOME_ or EXPENSES_
 * entries.
 */
package com.garvavo.kievanrus.enums;

public enum StatisticsMoneyType {
    HEADER_MAIN,
    HEADER_INCOME,
    INCOME_GOLD_MINES,
    INCOME_TRIBUTE,
    HEADER_EXPENSES,
    EXPENSES_DRILL,
    EXPENSES_OFFICERS,
    EXPENSES_EMBASSIES,
    EXPENSES_STORAGES,
    EXPENSES_RESEARCHES
}
