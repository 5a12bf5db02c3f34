package com.garvavo.kievanrus.models;

import java.math.BigDecimal;

/**
 * One line of a spy report: what was seen (a unit, building or resource type name), how many, and
 * for army units the strength of one.
 */
public class SpyReportItem {
    public String type;
    public BigDecimal amount;
    public int power;
}
