/*
 * Queue entry for army units: it pairs an ArmyUnitType with the amount, daysLeft and countryId
 * inherited from QueueItem. It hands the ARMY_UNIT category to the shared update builder.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;

import java.math.BigInteger;

/**
 * Queue entry of the ARMY_UNIT category. amount and daysLeft are kept as decimal text.
 */
public class ArmyUnitQueueItem extends QueueItem {
    private ArmyUnitType type;

    public ArmyUnitQueueItem() {}

    public ArmyUnitQueueItem(ArmyUnitType type, BigInteger amount, BigInteger daysLeft, int countryId) {
        this.type = type;
        // String.valueOf gives the decimal digits of the BigInteger, so 300 becomes "300"; a null
        // argument is stored as "null".
        this.amount = String.valueOf(amount);
        this.daysLeft = String.valueOf(daysLeft);
        this.countryId = countryId;
    }

    @Override
    public ArmyUnitType getType() {
        return this.type;
    }

    public void setType(ArmyUnitType type) {
        this.type = type;
    }

    @Override
    public String getUpdateString() {
        // The category string passed here picks the row group that the inherited builder updates.
        return getUpdateString("ARMY_UNIT");
    }
}
