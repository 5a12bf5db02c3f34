/*
 * A domestic-building queue entry that keeps its building type and hands the shared QueueItem
 * update builder the DOMESTIC_BUILDING category.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;

import java.math.BigInteger;

/**
 * Queue entry of the DOMESTIC_BUILDING category. amount and daysLeft are kept as decimal text.
 */
public class DomesticBuildingQueueItem extends QueueItem {
    private DomesticBuildingType type;

    public DomesticBuildingQueueItem() {}

    public DomesticBuildingQueueItem(DomesticBuildingType type, BigInteger amount, BigInteger daysLeft, int countryId) {
        this.type = type;
        // String.valueOf on a null BigInteger yields the text "null" instead of throwing.
        this.amount = String.valueOf(amount);
        this.daysLeft = String.valueOf(daysLeft);
        this.countryId = countryId;
    }

    @Override
    public DomesticBuildingType getType() {
        return this.type;
    }

    public void setType(DomesticBuildingType type) {
        this.type = type;
    }

    @Override
    public String getUpdateString() {
        // The category name is the only part this subclass adds to the statement.
        return getUpdateString("DOMESTIC_BUILDING");
    }
}
