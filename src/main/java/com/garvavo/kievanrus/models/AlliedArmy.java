/*
 * Holds one allied troop movement and turns its full state into one SQL UPDATE. That state is the
 * ally sending troops, the country they head for, two day counters, a movement stage and six unit
 * counts. Other code sets the counters and the stage. decDays only lowers daysLeft by one, and
 * nothing here checks it against zero or totalDays. Unit counts can be read per field, or by
 * ArmyUnitType through the two switch methods, which map the same six types onto the same six
 * fields.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Troops sent between the player and an ally, an ALLIED_ARMY row matched by ALLIED_ARMY_ID.
 * movementStage is one of AlliedArmyController.TRAVELING, STAYING and RETURNING.
 */
public class AlliedArmy implements Savable {
    /**
     * Used only in the WHERE clause and never in a SET column, so changing it points the update at
     * a different row.
     */
    private int alliedArmyId;
    private int allyCountryId;
    private int targetCountryId;
    /**
     * Nothing here keeps daysLeft at or below totalDays, or at or above zero.
     */
    private int daysLeft;
    private int totalDays;
    private int movementStage;
    /**
     * Written to IS_TAKES_HELP as 1 for true and 0 for false.
     */
    private boolean playerTakesHelp;
    /**
     * Each count starts at zero, not null, so a fresh object gives '0' in every unit column and
     * getAmountByType has a value before any set.
     */
    private BigInteger swordsmen = BigInteger.ZERO;
    private BigInteger spearmen = BigInteger.ZERO;
    private BigInteger archers = BigInteger.ZERO;
    private BigInteger horsemen = BigInteger.ZERO;
    private BigInteger warships = BigInteger.ZERO;
    private BigInteger siegeWeapon = BigInteger.ZERO;

    public int getAlliedArmyId() {
        return alliedArmyId;
    }

    public void setAlliedArmyId(int alliedArmyId) {
        this.alliedArmyId = alliedArmyId;
    }

    public int getAllyCountryId() {
        return allyCountryId;
    }

    public void setAllyCountryId(int allyCountryId) {
        this.allyCountryId = allyCountryId;
    }

    public int getTargetCountryId() {
        return targetCountryId;
    }

    public void setTargetCountryId(int targetCountryId) {
        this.targetCountryId = targetCountryId;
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

    public int getMovementStage() {
        return movementStage;
    }

    public void setMovementStage(int movementStage) {
        this.movementStage = movementStage;
    }

    public boolean isPlayerTakesHelp() {
        return playerTakesHelp;
    }

    public void setPlayerTakesHelp(boolean playerTakesHelp) {
        this.playerTakesHelp = playerTakesHelp;
    }

    /**
     * No lower bound: calling it at 0 leaves -1, so callers decide when to stop.
     */
    public void decDays() {
        daysLeft--;
    }

    /**
     * A type outside the six returns ZERO instead of throwing; a null type fails in the switch
     * with NullPointerException.
     */
    public BigInteger getAmountByType(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return swordsmen;
            case SPEARMAN:
                return spearmen;
            case ARCHER:
                return archers;
            case HORSEMAN:
                return horsemen;
            case WARSHIP:
                return warships;
            case SIEGE_WEAPON:
                return siegeWeapon;
            default:
                return BigInteger.ZERO;
        }
    }

    /**
     * A type outside the six changes nothing. The amount is kept as the reference given, which is
     * enough because BigInteger is immutable.
     */
    public void setAmountByType(ArmyUnitType type, BigInteger amount) {
        switch (type) {
            case SWORDSMAN:
                swordsmen = amount;
                break;
            case SPEARMAN:
                spearmen = amount;
                break;
            case ARCHER:
                archers = amount;
                break;
            case HORSEMAN:
                horsemen = amount;
                break;
            case WARSHIP:
                warships = amount;
                break;
            case SIEGE_WEAPON:
                siegeWeapon = amount;
                break;
            default:
                break;
        }
    }

    public BigInteger getSwordsmen() {
        return swordsmen;
    }

    public BigInteger getSpearmen() {
        return spearmen;
    }

    public BigInteger getArchers() {
        return archers;
    }

    public BigInteger getHorsemen() {
        return horsemen;
    }

    public BigInteger getWarships() {
        return warships;
    }

    public BigInteger getSiegeWeapon() {
        return siegeWeapon;
    }

    @Override
    public String getUpdateString() {
        // Locale.US keeps %d as plain ASCII digits. Each BigInteger goes through %s as its decimal
        // text inside quotes, so 1500 swordsmen are written as SWORDSMEN = '1500'.
        return String.format(Locale.US,
                "UPDATE ALLIED_ARMY SET " +
                        " ALLY_COUNTRY_ID = %d, TARGET_COUNTRY_ID = %d, DAYS_LEFT = %d, TOTAL_DAYS = %d, MOVEMENT_STAGE = %d," +
                        " IS_TAKES_HELP = %d, SWORDSMEN = '%s', SPEARMEN = '%s', ARCHERS = '%s', HORSEMEN = '%s'," +
                        " WARSHIPS = '%s', SIEGE_WEAPON = '%s'" +
                        " WHERE ALLIED_ARMY_ID = %d",
                this.allyCountryId,
                this.targetCountryId,
                this.daysLeft,
                this.totalDays,
                this.movementStage,
                this.playerTakesHelp ? 1 : 0,
                this.swordsmen,
                this.spearmen,
                this.archers,
                this.horsemen,
                this.warships,
                this.siegeWeapon,
                this.alliedArmyId);
    }
}
