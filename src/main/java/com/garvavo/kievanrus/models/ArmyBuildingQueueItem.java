/*
 * Queue entry for army buildings: it pairs an ArmyBuildType with the amount, daysLeft and
 * countryId inherited from QueueItem. It hands the ARMY_BUILDING category to the shared update
 * builder.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyBuildType;

import java.math.BigInteger;

/**
 * Queue entry of the ARMY_BUILDING category. amount and daysLeft are kept as decimal text.
 */
public class ArmyBuildingQueueItem extends QueueItem {
    private ArmyBuildType type;

    public ArmyBuildingQueueItem() {}

    public ArmyBuildingQueueItem(ArmyBuildType type, BigInteger amount, BigInteger daysLeft, int countryId) {
        this.type = type;
        // String.valueOf gives the decimal digits of the BigInteger, so 12 becomes "12"; a null
        // argument is stored as "null".
        this.amount = String.valueOf(amount);
        this.daysLeft = String.valueOf(daysLeft);
        this.countryId = countryId;
    }

    @Override
    public ArmyBuildType getType() {
        return this.type;
    }

    public void setType(ArmyBuildType type) {
        this.type = type;
    }

    @Override
    public String getUpdateString() {
        // The category string passed here picks the row group that the inherited builder updates.
        return getUpdateString("ARMY_BUILDING");
    }
}
