package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * The religion of the player's country, an annexed country or a colony, and the days left before
 * it may change. A colony's row is stored under its id plus 300, as in ReligionRepository.
 */
public class Religion implements Savable {
    private ReligionType currentReligion;
    private int daysToReligionChange;
    private int countryId;
    private boolean colony;

    public ReligionType getCurrentReligion() {
        return currentReligion;
    }

    public void setCurrentReligion(ReligionType currentReligion) {
        this.currentReligion = currentReligion;
    }

    public int getDaysToReligionChange() {
        return daysToReligionChange;
    }

    public void setDaysToReligionChange(int daysToReligionChange) {
        this.daysToReligionChange = daysToReligionChange;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public boolean isColony() {
        return colony;
    }

    public void setColony(boolean colony) {
        this.colony = colony;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE RELIGION SET " +
                        " CURRENT_RELIGION = '%s', CHANGE_DAYS_LEFT = %d" +
                        " WHERE COUNTRY_ID = %d",
                this.currentReligion,
                this.daysToReligionChange,
                this.countryId + (this.colony ? 300 : 0));
    }
}
