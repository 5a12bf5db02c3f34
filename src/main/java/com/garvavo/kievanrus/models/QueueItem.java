package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Base of every queued item stored in QUEUE_ITEM. amount and daysLeft are kept as decimal text,
 * so BigInteger values beyond the long range survive storage.
 */
public abstract class QueueItem implements Savable {
    protected String amount;
    protected String daysLeft;
    protected int countryId;

    /**
     * The item's own type (a building, unit or industry enum), stored as INNER_TYPE.
     */
    public abstract Object getType();

    public BigInteger getAmount() {
        return new BigInteger(amount);
    }

    public void setAmount(BigInteger amount) {
        this.amount = String.valueOf(amount);
    }

    public BigInteger getDaysLeft() {
        return new BigInteger(daysLeft);
    }

    public void setDaysLeft(BigInteger daysLeft) {
        this.daysLeft = String.valueOf(daysLeft);
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    /**
     * Update of this item's row, matched by the queue category, the country and the item's type.
     */
    protected String getUpdateString(String queueType) {
        return String.format(Locale.US,
                "UPDATE QUEUE_ITEM SET " +
                        " AMOUNT = '%s', DAYS_LEFT = '%s' " +
                        " WHERE TYPE = '%s' " +
                        " AND COUNTRY_ID = %d " +
                        " AND INNER_TYPE = '%s'",
                this.amount,
                this.daysLeft,
                queueType,
                this.countryId,
                getType());
    }
}
