/*
 * A country's count of one domestic building type, together with cost, time and production values
 * that setters fill in. Counts come in as long values and are stored as int. addBuildings raises
 * the count and reports only the added number to the BUILD mission. The save statement writes just
 * the count back to COUNTRY_BUILDING.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * Count of one food or goods building type owned by one country, with its build costs, build
 * time and daily production. Only the count is stored; the row is identified by countryId together
 * with type.
 */
public class DomesticBuilding implements Savable {

    private int countryId;
    private DomesticBuildingType type;
    /**
     * An int even though the constructor, setAmount and addBuildings all take a long.
     */
    private int amount;
    private int buildingTime;
    private double productionPerDay;
    private int goldNeeded;
    private int woodNeeded;
    private int stoneNeeded;
    private double consumedPerManPerDay;

    public DomesticBuilding() {
    }

    /**
     * Goes through setAmount, so the same int narrowing applies here.
     */
    public DomesticBuilding(int countryId, DomesticBuildingType type, long amount) {
        this.countryId = countryId;
        this.type = type;
        setAmount(amount);
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public DomesticBuildingType getType() {
        return type;
    }

    public void setType(DomesticBuildingType type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        // The cast wraps values outside the int range: 3000000000L becomes -1294967296.
        this.amount = (int) amount;
    }

    /**
     * Like FossilBuilding.addBuildings, the BUILD mission receives only the added count.
     */
    public void addBuildings(long amount) {
        // The compound += narrows the sum to int, so an overflow wraps silently, as in setAmount.
        this.amount += amount;
        // type must be set before this call, because toString is called on it; the count is raised
        // before the mission is told.
        MissionsController.getInstance().updateMission(MissionType.BUILD, this.type.toString(), amount);
    }

    public void setBuildingTime(int buildingTime) {
        this.buildingTime = buildingTime;
    }

    public double getProductionPerDay() {
        return productionPerDay;
    }

    public void setProductionPerDay(double productionPerDay) {
        this.productionPerDay = productionPerDay;
    }

    public int getGoldNeeded() {
        return goldNeeded;
    }

    public void setGoldNeeded(int goldNeeded) {
        this.goldNeeded = goldNeeded;
    }

    public int getWoodNeeded() {
        return woodNeeded;
    }

    public void setWoodNeeded(int woodNeeded) {
        this.woodNeeded = woodNeeded;
    }

    public int getStoneNeeded() {
        return stoneNeeded;
    }

    public void setStoneNeeded(int stoneNeeded) {
        this.stoneNeeded = stoneNeeded;
    }

    public void setConsumedPerManPerDay(double consumedPerManPerDay) {
        this.consumedPerManPerDay = consumedPerManPerDay;
    }

    @Override
    public String getUpdateString() {
        // Costs, build time and production are not written. The row is found by country and type
        // text; for example amount 5 and countryId 2 give "AMOUNT = 5 WHERE COUNTRY_ID = 2 AND
        // TYPE = '...'" with the type's text in the quotes.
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
