/*
 * A queue entry whose item is an industry. The constructor stores amount and daysLeft as decimal
 * text, as the base class does. getUpdateString passes the category RESEARCH, so the row is
 * matched under that queue type, the country and the industry.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.IndustryType;

import java.math.BigInteger;

/**
 * Queue entry of the RESEARCH category. amount and daysLeft are kept as decimal text.
 */
public class ResearchQueueItem extends QueueItem {
    private IndustryType type;

    /**
     * Leaves amount and daysLeft null; call their setters before the base getters, which parse
     * that text.
     */
    public ResearchQueueItem() {}

    public ResearchQueueItem(IndustryType type, BigInteger amount, BigInteger daysLeft, int countryId) {
        this.type = type;
        this.amount = String.valueOf(amount);
        this.daysLeft = String.valueOf(daysLeft);
        this.countryId = countryId;
    }

    @Override
    public IndustryType getType() {
        return this.type;
    }

    public void setType(IndustryType type) {
        this.type = type;
    }

    @Override
    public String getUpdateString() {
        return getUpdateString("RESEARCH");
    }
}
