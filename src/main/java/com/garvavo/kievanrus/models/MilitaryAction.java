package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.MilitaryActionType;

/**
 * One entry of the military campaigns list and of the map movements, built by the controllers
 * from their own records (invasions, divisions, caravans, colonizations, ...). uniqueId is the id
 * of that record.
 */
public class MilitaryAction {
    private MilitaryActionType type;
    private int uniqueId;
    private int countryId;
    private int targetCountryId;
    private int invasionId;
    private String countryName;
    private String finishDate;
    private int daysLeft;
    private int totalDays;

    /**
     * Returns the action's type. The map asks with true and the campaign lists with false; both
     * get the type the controller set.
     */
    public MilitaryActionType getType(boolean forMap) {
        return type;
    }

    public void setType(MilitaryActionType type) {
        this.type = type;
    }

    /**
     * A spy division watching an army (an invasion) rather than a country. Such actions have no
     * movement line of their own on the map.
     */
    public boolean isArmySpy() {
        return (type == MilitaryActionType.ESPIONAGE || type == MilitaryActionType.ESPIONAGE_RETURN)
                && invasionId != 0;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getTargetCountryId() {
        return targetCountryId;
    }

    public void setTargetCountryId(int targetCountryId) {
        this.targetCountryId = targetCountryId;
    }

    public int getInvasionId() {
        return invasionId;
    }

    public void setInvasionId(int invasionId) {
        this.invasionId = invasionId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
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
}
