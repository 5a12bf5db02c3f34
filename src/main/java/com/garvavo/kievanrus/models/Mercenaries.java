/*
 * Holds one campaign row and writes it back with getUpdateString, a single UPDATE on MERCENARIES
 * keyed by mercenariesId. Nothing here counts the days down: the caller changes daysLeft through
 * its setter and then saves.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * A campaign on its way to a target country: type 0 hires mercenaries against an annexed country,
 * type 1 helps an uprising. Rows of MERCENARIES are matched by mercenariesId.
 */
public class Mercenaries implements Savable {
    private int mercenariesId;
    private int daysLeft;
    private int totalDays;
    private int targetCountryId;
    /**
     * Sent as a plain number in TYPE. Any int is accepted, so only callers keep it to the two
     * documented values.
     */
    private int type;

    public int getMercenariesId() {
        return mercenariesId;
    }

    public void setMercenariesId(int mercenariesId) {
        this.mercenariesId = mercenariesId;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getTargetCountryId() {
        return targetCountryId;
    }

    public void setTargetCountryId(int targetCountryId) {
        this.targetCountryId = targetCountryId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getUpdateString() {
        // Example: id 4, daysLeft 3, totalDays 10, target 12 and type 1 give DAYS_LEFT = 3,
        // TOTAL_DAYS = 10, TARGET_COUNTRY_ID = 12, TYPE = 1 WHERE MERCENARIES_ID = 4.
        return String.format(Locale.US,
                "UPDATE MERCENARIES SET " +
                        " DAYS_LEFT = %d, TOTAL_DAYS = %d, TARGET_COUNTRY_ID = %d, TYPE = %d" +
                        " WHERE MERCENARIES_ID = %d",
                this.daysLeft,
                this.totalDays,
                this.targetCountryId,
                this.type,
                this.mercenariesId);
    }
}
