/*
 * A spy or saboteur group kept as a mutable record, with countdown fields a caller lowers one step
 * at a time and an UPDATE builder for the DIVISION table. Its target is a country id and an
 * invasion id, both stored as given. The Savable statement writes every field except
 * deletedMovementLine, matched by id.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * A group of spies or saboteurs sent to a country or an invasion, a DIVISION row matched by
 * DIVISION_ID. amount is decimal text; isActive is 1 on the way out and 0 on the way back.
 * deletedMovementLine is not stored.
 */
public class Division implements Savable {
    private int id;
    private DivisionType type;
    /**
     * Decimal text, so the count is not limited to the int range.
     */
    private String amount;
    private int isActive;
    private int daysLeft;
    private int daysCooldown;
    private int daysLeftToCheck;
    private int totalDays;
    private int targetCountryId;
    private int targetInvasionId;
    private ArmyUnitType armyUnitType;
    private boolean deletedMovementLine;

    public Division() {
    }

    /**
     * This constructor leaves id at 0, type and armyUnitType null and totalDays 0; setters must
     * fill them before a save is matched to its row.
     */
    public Division(int targetCountryId, int targetInvasionId, String amount, int isActive, int daysLeft,
                    int daysCooldown, int daysLeftToCheck) {
        this.targetCountryId = targetCountryId;
        this.targetInvasionId = targetInvasionId;
        this.amount = amount;
        this.isActive = isActive;
        this.daysLeft = daysLeft;
        this.daysCooldown = daysCooldown;
        this.daysLeftToCheck = daysLeftToCheck;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DivisionType getType() {
        return type;
    }

    public void setType(DivisionType type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    /**
     * Lowers the count by one with no floor, so calling it at 0 gives -1; callers must check for
     * the end themselves.
     */
    public void daysDec() {
        daysLeft--;
    }

    public int getDaysCooldown() {
        return daysCooldown;
    }

    public void setDaysCooldown(int daysCooldown) {
        this.daysCooldown = daysCooldown;
    }

    /**
     * Like daysDec, it has no lower bound.
     */
    public void daysCooldownDec() {
        daysCooldown--;
    }

    public int getDaysLeftToCheck() {
        return daysLeftToCheck;
    }

    public void setDaysLeftToCheck(int daysLeftToCheck) {
        this.daysLeftToCheck = daysLeftToCheck;
    }

    /**
     * Like daysDec, it has no lower bound.
     */
    public void daysLeftToCheckDec() {
        daysLeftToCheck--;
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

    public int getTargetInvasionId() {
        return targetInvasionId;
    }

    public void setTargetInvasionId(int targetInvasionId) {
        this.targetInvasionId = targetInvasionId;
    }

    /**
     * The unit type a saboteur division targets; spies have none.
     */
    public ArmyUnitType getArmyUnitType() {
        return armyUnitType;
    }

    public void setArmyUnitType(ArmyUnitType armyUnitType) {
        this.armyUnitType = armyUnitType;
    }

    public boolean isDeletedMovementLine() {
        return deletedMovementLine;
    }

    public void setDeletedMovementLine(boolean deletedMovementLine) {
        this.deletedMovementLine = deletedMovementLine;
    }

    @Override
    public String getUpdateString() {
        // Both enum columns are written with %s, giving the constant's text in quotes, or 'null'
        // when it is null, as armyUnitType is for spies. totalDays goes to the DAYS_TOTAL column.
        // For example, id 3, amount "150" and isActive 1 give "AMOUNT = '150', IS_ACTIVE = 1" and
        // "WHERE DIVISION_ID = 3".
        return String.format(Locale.US,
                "UPDATE DIVISION SET " +
                        " AMOUNT = '%s', IS_ACTIVE = %d, DAYS_LEFT = %d, DAYS_COOLDOWN = %d, DAYS_LEFT_TO_CHECK = %d," +
                        " DAYS_TOTAL = %d, TARGET_COUNTRY_ID = %d, TARGET_INVASION_ID = %d, TYPE = '%s', ARMY_UNIT_TYPE = '%s'" +
                        " WHERE DIVISION_ID = %d",
                this.amount,
                this.isActive,
                this.daysLeft,
                this.daysCooldown,
                this.daysLeftToCheck,
                this.totalDays,
                this.targetCountryId,
                this.targetInvasionId,
                this.type,
                this.armyUnitType,
                this.id);
    }
}
