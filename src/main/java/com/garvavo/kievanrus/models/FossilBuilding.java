/*
 * Keeps how many buildings of one FossilBuildingType a country owns and saves that count to
 * COUNTRY_BUILDING. addBuildings raises the count and reports the added number to
 * MissionsController as BUILD progress, while setAmount replaces it without reporting.
 * getUpdateString matches the row by country ID and type name.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigInteger;
import java.util.Locale;

public class FossilBuilding implements Savable {

    private int countryId;
    private FossilBuildingType type;
    private long amount;
    /**
     * One building's cost and daily output as FossilBuildingFactory sets them. They are kept in
     * memory only: COUNTRY_BUILDING stores the amount.
     */
    private BigInteger stoneNeededAmount;
    private BigInteger woodNeededAmount;
    private BigInteger goldNeededAmount;
    private double productionPerDay;

    public FossilBuilding(int countryId, FossilBuildingType type, long amount) {
        this.countryId = countryId;
        this.type = type;
        this.amount = amount;
    }

    /**
     * Leaves type null and amount 0; setType must run before addBuildings, or its type.toString()
     * throws a NullPointerException.
     */
    public FossilBuilding() {
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public FossilBuildingType getType() {
        return type;
    }

    public void setType(FossilBuildingType type) {
        this.type = type;
    }

    public void setStoneNeededAmount(BigInteger stoneNeededAmount) {
        this.stoneNeededAmount = stoneNeededAmount;
    }

    public void setWoodNeededAmount(BigInteger woodNeededAmount) {
        this.woodNeededAmount = woodNeededAmount;
    }

    public void setGoldNeededAmount(BigInteger goldNeededAmount) {
        this.goldNeededAmount = goldNeededAmount;
    }

    public void setProductionPerDay(double productionPerDay) {
        this.productionPerDay = productionPerDay;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Reports the added number, not the new total, to the BUILD mission: owning 5 and adding 3
     * stores 8 and reports 3. A negative amount lowers the count and is reported as negative.
     */
    public void addBuildings(long amount) {
        this.amount += amount;
        MissionsController.getInstance().updateMission(MissionType.BUILD, this.type.toString(), amount);
    }

    /**
     * String.valueOf gives the text null for a missing type instead of throwing, and the enum name
     * otherwise, e.g. TYPE = 'QUARRY'.
     */
    @Override
    public String getUpdateString() {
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
