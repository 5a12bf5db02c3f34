package com.garvavo.kievanrus.models;

import java.math.BigDecimal;

/**
 * One row of an income statistic: its type and the daily amount (gains positive, expenses
 * negative), zero until set. Rows sort by amount, largest first.
 */
public class StatisticItem implements Comparable<StatisticItem> {
    private final Enum<?> type;
    private BigDecimal value = BigDecimal.ZERO;

    public StatisticItem(Enum<?> type) {
        this.type = type;
    }

    public Enum<?> getType() {
        return type;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public int compareTo(StatisticItem other) {
        return other.value.compareTo(value);
    }
}
