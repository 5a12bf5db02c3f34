/*
 * Keeps a country's six military goods as BigDecimal amounts, plus one production state per good,
 * reached by type through parallel switch methods. Amounts use getAmountByType and
 * setAmountByType; states use getProduceStatus and stopProduce. addAmountByType both raises an
 * amount and reports the gain to MissionsController, and addResources runs it for each type of
 * another stock. getUpdateString writes all twelve values to the MILITARY_RESOURCES row of
 * countryId. The switches must list the same six types, or a good reads as zero or ignores writes
 * in one of them.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Savable stock of the six military goods of one country, with the production state of each:
 * 0 stopped, 1 producing, 2 stopped for lack of fossil resources.
 */
public class MilitaryResources implements Savable {
    /**
     * These values are saved as they are in the IS_PRODUCE_* columns, so changing them changes
     * what stored rows mean.
     */
    private static final int PRODUCE_STOPPED = 0;
    private static final int PRODUCE_ACTIVE = 1;
    private static final int PRODUCE_NOT_ENOUGH_RESOURCES = 2;

    /**
     * Row key for the update. Amounts start at zero, so reads and adds on a fresh object start
     * from 0 rather than from a null that add would throw on.
     */
    private int countryId;
    private BigDecimal bows = BigDecimal.ZERO;
    private BigDecimal helmets = BigDecimal.ZERO;
    private BigDecimal shields = BigDecimal.ZERO;
    private BigDecimal ships = BigDecimal.ZERO;
    private BigDecimal spears = BigDecimal.ZERO;
    private BigDecimal swords = BigDecimal.ZERO;
    private int produceStatusBows;
    private int produceStatusHelmets;
    private int produceStatusShields;
    private int produceStatusShips;
    private int produceStatusSpears;
    private int produceStatusSwords;

    public MilitaryResources() {
    }

    /**
     * Copies the country, every amount and every production state.
     */
    public MilitaryResources(MilitaryResources resources) {
        // Sharing the BigDecimal references is enough because BigDecimal is immutable. An add on
        // either object replaces that object's field and leaves the other's value as it was.
        this.countryId = resources.countryId;
        this.bows = resources.bows;
        this.helmets = resources.helmets;
        this.shields = resources.shields;
        this.ships = resources.ships;
        this.spears = resources.spears;
        this.swords = resources.swords;
        this.produceStatusBows = resources.produceStatusBows;
        this.produceStatusHelmets = resources.produceStatusHelmets;
        this.produceStatusShields = resources.produceStatusShields;
        this.produceStatusShips = resources.produceStatusShips;
        this.produceStatusSpears = resources.produceStatusSpears;
        this.produceStatusSwords = resources.produceStatusSwords;
    }

    /**
     * Any type outside the six cases reads as zero, which makes addResources skip it. A null type
     * throws NullPointerException from the switch.
     */
    public BigDecimal getAmountByType(MilitaryBuildingType type) {
        switch (type) {
            case BOW:
                return bows;
            case HELMET:
                return helmets;
            case SHIELD:
                return shields;
            case SHIP:
                return ships;
            case SPEAR:
                return spears;
            case SWORD:
                return swords;
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Types outside the six cases are ignored without error.
     */
    public void setAmountByType(MilitaryBuildingType type, BigDecimal amount) {
        switch (type) {
            case BOW:
                bows = amount;
                break;
            case HELMET:
                helmets = amount;
                break;
            case SHIELD:
                shields = amount;
                break;
            case SHIP:
                ships = amount;
                break;
            case SPEAR:
                spears = amount;
                break;
            case SWORD:
                swords = amount;
                break;
            default:
                break;
        }
    }

    /**
     * Zero adds are skipped so they never reach the mission controller; any other add counts
     * towards the PRODUCE mission of the type (the fraction dropped).
     */
    public void addAmountByType(MilitaryBuildingType type, BigDecimal amount) {
        // compareTo is used instead of equals so that a scaled zero such as 0.00 is also skipped;
        // equals would treat 0.00 and 0 as different.
        if (amount.compareTo(BigDecimal.ZERO) == 0) return;
        // Example: bows of 10.5 plus 2.75 makes 13.25.
        setAmountByType(type, getAmountByType(type).add(amount));
        // longValue drops the fraction, so that add of 2.75 counts as 2 towards the mission, and
        // an add of 0.5 counts as 0.
        MissionsController.getInstance().updateMission(MissionType.PRODUCE, type.toString(), amount.longValue());
    }

    public void addResources(MilitaryResources resources) {
        // Goes through addAmountByType rather than the setters, so each nonzero good of the other
        // stock also counts towards its PRODUCE mission. The other stock is only read.
        for (MilitaryBuildingType type : MilitaryBuildingType.values()) {
            addAmountByType(type, resources.getAmountByType(type));
        }
    }

    /**
     * countryId and the production states are kept, so the next save zeroes this country's stock.
     */
    public void dropResources() {
        this.bows = BigDecimal.ZERO;
        this.helmets = BigDecimal.ZERO;
        this.shields = BigDecimal.ZERO;
        this.ships = BigDecimal.ZERO;
        this.spears = BigDecimal.ZERO;
        this.swords = BigDecimal.ZERO;
    }

    /**
     * Types outside the six cases read as stopped.
     */
    private int getProduceStatus(MilitaryBuildingType type) {
        switch (type) {
            case BOW:
                return produceStatusBows;
            case HELMET:
                return produceStatusHelmets;
            case SHIELD:
                return produceStatusShields;
            case SHIP:
                return produceStatusShips;
            case SPEAR:
                return produceStatusSpears;
            case SWORD:
                return produceStatusSwords;
            default:
                return PRODUCE_STOPPED;
        }
    }

    /**
     * A good stopped for lack of resources (2) also counts as not producing here.
     */
    public boolean isProduce(MilitaryBuildingType type) {
        return getProduceStatus(type) == PRODUCE_ACTIVE;
    }

    public boolean isNotEnoughResourceToProduce(MilitaryBuildingType type) {
        return getProduceStatus(type) == PRODUCE_NOT_ENOUGH_RESOURCES;
    }

    /**
     * stopProduce is the one setter for the state, so starting just passes 1 to it.
     */
    public void startProduction(MilitaryBuildingType type) {
        stopProduce(type, PRODUCE_ACTIVE);
    }

    /**
     * Sets the production state of the type: 0 when the player pauses it, 2 when fossil
     * resources ran out (1, producing, is what startProduction sets).
     */
    public void stopProduce(MilitaryBuildingType type, int status) {
        // Any int is stored as given; only 0, 1 and 2 match the checks in isProduce and
        // isNotEnoughResourceToProduce.
        switch (type) {
            case BOW:
                produceStatusBows = status;
                break;
            case HELMET:
                produceStatusHelmets = status;
                break;
            case SHIELD:
                produceStatusShields = status;
                break;
            case SHIP:
                produceStatusShips = status;
                break;
            case SPEAR:
                produceStatusSpears = status;
                break;
            case SWORD:
                produceStatusSwords = status;
                break;
            default:
                break;
        }
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    /**
     * The plain setters replace an amount without reporting to MissionsController; only
     * addAmountByType counts towards missions.
     */
    public BigDecimal getBows() {
        return bows;
    }

    public void setBows(BigDecimal bows) {
        this.bows = bows;
    }

    public BigDecimal getHelmets() {
        return helmets;
    }

    public void setHelmets(BigDecimal helmets) {
        this.helmets = helmets;
    }

    public BigDecimal getShields() {
        return shields;
    }

    public void setShields(BigDecimal shields) {
        this.shields = shields;
    }

    public BigDecimal getShips() {
        return ships;
    }

    public void setShips(BigDecimal ships) {
        this.ships = ships;
    }

    public BigDecimal getSpears() {
        return spears;
    }

    public void setSpears(BigDecimal spears) {
        this.spears = spears;
    }

    public BigDecimal getSwords() {
        return swords;
    }

    public void setSwords(BigDecimal swords) {
        this.swords = swords;
    }

    /**
     * These raw state accessors bypass the constants and take any int, as stopProduce does.
     */
    public int getProduceStatusBows() {
        return produceStatusBows;
    }

    public void setProduceStatusBows(int produceStatusBows) {
        this.produceStatusBows = produceStatusBows;
    }

    public int getProduceStatusHelmets() {
        return produceStatusHelmets;
    }

    public void setProduceStatusHelmets(int produceStatusHelmets) {
        this.produceStatusHelmets = produceStatusHelmets;
    }

    public int getProduceStatusShields() {
        return produceStatusShields;
    }

    public void setProduceStatusShields(int produceStatusShields) {
        this.produceStatusShields = produceStatusShields;
    }

    public int getProduceStatusShips() {
        return produceStatusShips;
    }

    public void setProduceStatusShips(int produceStatusShips) {
        this.produceStatusShips = produceStatusShips;
    }

    public int getProduceStatusSpears() {
        return produceStatusSpears;
    }

    public void setProduceStatusSpears(int produceStatusSpears) {
        this.produceStatusSpears = produceStatusSpears;
    }

    public int getProduceStatusSwords() {
        return produceStatusSwords;
    }

    public void setProduceStatusSwords(int produceStatusSwords) {
        this.produceStatusSwords = produceStatusSwords;
    }

    @Override
    public String getUpdateString() {
        // Amounts go in as quoted BigDecimal text and states as numbers. Example: countryId 3 with
        // bows 12.50 and producing, and every other good 0 and stopped, gives BOWS = '12.50',
        // HELMETS = '0', IS_PRODUCE_BOWS = 1, IS_PRODUCE_HELMETS = 0 and WHERE COUNTRY_ID = 3.
        return String.format(Locale.US,
                "UPDATE MILITARY_RESOURCES SET " +
                        " BOWS = '%s', HELMETS = '%s', SHIELDS = '%s', SHIPS = '%s', SPEARS = '%s', SWORDS = '%s'," +
                        " IS_PRODUCE_BOWS = %d, IS_PRODUCE_HELMETS = %d, IS_PRODUCE_SHIELDS = %d," +
                        " IS_PRODUCE_SHIPS = %d, IS_PRODUCE_SPEARS = %d, IS_PRODUCE_SWORDS = %d" +
                        " WHERE COUNTRY_ID = %d",
                this.bows,
                this.helmets,
                this.shields,
                this.ships,
                this.spears,
                this.swords,
                this.produceStatusBows,
                this.produceStatusHelmets,
                this.produceStatusShields,
                this.produceStatusShips,
                this.produceStatusSpears,
                this.produceStatusSwords,
                this.countryId);
    }
}
