/*
 * Holds one population segment's size and tribute level for a country, and turns them into an SQL
 * update. The update is matched by countryId and type, so both must be set before getUpdateString
 * is called. There is no constructor with arguments; every field is filled through its setter.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The people of one segment in one country and the tribute level set for them. Rows of
 * POPULATION_SEGMENT are matched by country and type.
 */
public class PopulationSegment implements Savable {
    private PopulationSegmentType type;
    /**
     * Starts at zero rather than null, so a segment whose count was never set is stored as 0.
     */
    private BigDecimal count = BigDecimal.ZERO;
    private int countryId;
    private int currentTributeAmount;

    public PopulationSegmentType getType() {
        return type;
    }

    public void setType(PopulationSegmentType type) {
        this.type = type;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getCurrentTributeAmount() {
        return currentTributeAmount;
    }

    public void setCurrentTributeAmount(int currentTributeAmount) {
        this.currentTributeAmount = currentTributeAmount;
    }

    @Override
    public String getUpdateString() {
        // The count goes in as quoted text through BigDecimal.toString, so 1.5 is stored as '1.5'.
        // The type is written by its enum name.
        return String.format(Locale.US,
                "UPDATE POPULATION_SEGMENT SET " +
                        " COUNT = '%s', CURRENT_TRIBUTE_AMOUNT = %d" +
                        " WHERE COUNTRY_ID = %d AND TYPE = '%s'",
                this.count,
                this.currentTributeAmount,
                this.countryId,
                this.type);
    }
}
