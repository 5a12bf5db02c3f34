/*
 * A military-building queue entry that keeps its building type and hands the shared QueueItem
 * update builder the COUNTRY_MILITARY category.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.MilitaryBuildingType;

import java.math.BigInteger;

/**
 * Queue entry of the COUNTRY_MILITARY category. amount and daysLeft are kept as decimal text.
 */
public class CountryMilitaryQueueItem extends QueueItem {
    private MilitaryBuildingType type;

    public CountryMilitaryQueueItem() {}

    public CountryMilitaryQueueItem(MilitaryBuildingType type, BigInteger amount, BigInteger daysLeft, int countryId) {
        this.type = type;
        // String.valueOf on a null BigInteger yields the text "null" instead of throwing.
        this.amount = String.valueOf(amount);
        this.daysLeft = String.valueOf(daysLeft);
        this.countryId = countryId;
    }

    @Override
    public MilitaryBuildingType getType() {
        return this.type;
    }

    public void setType(MilitaryBuildingType type) {
        this.type = type;
    }

    @Override
    public String getUpdateString() {
        // The category name is the only part this subclass adds to the statement.
        return getUpdateString("COUNTRY_MILITARY");
    }
}
