/*
 * Counts the buildings of one army type that a country owns, gives the unit capacity they provide
 * and writes the count back to COUNTRY_BUILDING. addBuildings also reports the added count to the
 * missions controller, while setAmount changes the count with no mission progress. Capacity reads
 * a research flag on every call, so a finished research shows up at once without any stored state
 * to refresh.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Count of one army building type owned by one country, with the stone and wood one building
 * costs. The row is identified by countryId together with type.
 */
public class ArmyBuilding implements Savable {

    private int countryId;
    private ArmyBuildType type;
    /**
     * A long, so getMaxPeopleForBuild multiplies in long arithmetic before the result becomes a
     * BigDecimal.
     */
    private long amount;
    private int stoneNeededAmount;
    private int woodNeededAmount;

    public ArmyBuilding() {
    }

    public ArmyBuilding(int countryId, ArmyBuildType type, long amount) {
        this.countryId = countryId;
        this.type = type;
        this.amount = amount;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public ArmyBuildType getType() {
        return type;
    }

    public void setType(ArmyBuildType type) {
        this.type = type;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Like FossilBuilding.addBuildings, the BUILD mission receives only the added count.
     */
    public void addBuildings(long amount) {
        // The count goes up before the mission is told. A negative argument lowers the count and
        // passes that negative number on to the mission.
        this.amount += amount;
        MissionsController.getInstance().updateMission(MissionType.BUILD, this.type.toString(), amount);
    }

    /**
     * Units these buildings house: 100 per building, 150 once MILITARY_FOUR_ENLARGING_UNITS is
     * researched (the capacity PlayerCountry.getArmyUnitMaxAllowedByType counts with).
     */
    public BigDecimal getMaxPeopleForBuild() {
        int perBuilding = BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FOUR_ENLARGING_UNITS) ? 150 : 100;
        // Example: 7 buildings give 700 without the research and 7 * 150 = 1050 with it.
        return BigDecimal.valueOf(amount * perBuilding);
    }

    public BigInteger getStoneNeededAmount() {
        // Kept as an int but returned as a BigInteger for callers that compute in BigInteger.
        return BigInteger.valueOf(stoneNeededAmount);
    }

    public void setStoneNeededAmount(int stoneNeededAmount) {
        this.stoneNeededAmount = stoneNeededAmount;
    }

    public BigInteger getWoodNeededAmount() {
        return BigInteger.valueOf(woodNeededAmount);
    }

    public void setWoodNeededAmount(int woodNeededAmount) {
        this.woodNeededAmount = woodNeededAmount;
    }

    @Override
    public String getUpdateString() {
        // Only AMOUNT is written, so the stone and wood costs set on this object are not saved by
        // this update.
        return String.format(Locale.US,
                "UPDATE COUNTRY_BUILDING SET " +
                        " AMOUNT = %d" +
                        " WHERE COUNTRY_ID = %d" +
                        " AND TYPE = '%s'",
                this.amount,
                this.countryId,
                String.valueOf(this.type));
    }
}
