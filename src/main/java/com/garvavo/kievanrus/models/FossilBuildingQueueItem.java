/*
 * Queue entry for one FossilBuildingType and country. It holds amount and days left as decimal
 * text in fields inherited from QueueItem, and saves them to the QUEUE_ITEM table under the fixed
 * TYPE FOSSIL_BUILDING.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.FossilBuildingType;

import java.math.BigInteger;
import java.util.Locale;

public class FossilBuildingQueueItem extends QueueItem {
    private FossilBuildingType type;

    public FossilBuildingQueueItem() {}

    /**
     * String.valueOf keeps each BigInteger as text, e.g. 1200 becomes "1200", so values beyond
     * long range survive; a null argument is stored as the text "null".
     */
    public FossilBuildingQueueItem(FossilBuildingType type, BigInteger amount, BigInteger daysLeft, int countryId) {
        this.type = type;
        this.amount = String.valueOf(amount);
        this.daysLeft = String.valueOf(daysLeft);
        this.countryId = countryId;
    }

    @Override
    public FossilBuildingType getType() {
        return this.type;
    }

    public void setType(FossilBuildingType type) {
        this.type = type;
    }

    @Override
    public void setDaysLeft(BigInteger daysLeft) {
        this.daysLeft = String.valueOf(daysLeft);
    }

    /**
     * Matches rows by TYPE, COUNTRY_ID and the enum name in INNER_TYPE, and writes amount and days
     * left back as quoted text.
     */
    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE QUEUE_ITEM SET " +
                        " AMOUNT = '%s', DAYS_LEFT = '%s' " +
                        " WHERE TYPE = 'FOSSIL_BUILDING' " +
                        " AND COUNTRY_ID = %d " +
                        " AND INNER_TYPE = '%s'",
                this.amount,
                this.daysLeft,
                this.countryId,
                this.type);
    }
}
