/*
 * Tracks one colonization trip toward a target colony through its stages, counting days down and
 * reporting the total time still to go. getUpdateString writes the state back as one UPDATE row
 * keyed by colonizationId.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.ColonyConstants;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.enums.ColonizationStage;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

public class Colonization implements Savable {

    private ColonizationStage stage;
    private int colonizationId;
    private int targetColonyId;
    private int daysLeft;
    private int totalDays;
    private long mercenariesQuantity;




    public int getColonizationId() {
        return colonizationId;
    }

    public void setColonizationId(int colonizationId) {
        this.colonizationId = colonizationId;
    }

    public long getMercenariesQuantity() {
        return mercenariesQuantity;
    }

    public void setMercenariesQuantity(long mercenariesQuantity) {
        this.mercenariesQuantity = mercenariesQuantity;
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

    public ColonizationStage getStage() {
        return stage;
    }

    public void setStage(ColonizationStage stage) {
        this.stage = stage;
    }

    public int getTargetColonyId() {
        return targetColonyId;
    }

    public void setTargetColonyId(int targetColonyId) {
        this.targetColonyId = targetColonyId;
    }

    /**
     * Decrements without a floor; the stage is not changed here.
     */
    public void decDays() {
        daysLeft--;
    }

    /**
     * Adds the later stages to the current countdown. On the way, it is the remaining days plus
     * the colony's exploration time, e.g. 3 + 5 = 8. During exploration, it is only the remaining
     * days. In any other stage, it is the remaining days plus the distance from the player's
     * country to the colony plus exploration time, e.g. 2 + 4 + 5 = 11.
     */
    public int getTotalDaysLeft() {
        switch (stage) {
            case ON_WAY:
                return daysLeft
                        + ColoniesController.getInstance().getColonyById(targetColonyId).getExplorationTime();
            case EXPLORATION:
                return daysLeft;
            default:
                return daysLeft
                        + ColonyConstants
                        .getDistanceFromCountryToColony(PlayerCountry.getInstance().getId(), targetColonyId)
                        + ColoniesController.getInstance().getColonyById(targetColonyId).getExplorationTime();
        }
    }

    /**
     * The stage is written as its toString in quotes, and Locale.US keeps the integer digits in
     * ASCII.
     */
    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE COLONIZATION SET" +
                        "  MERCENARIES_QUANTITY = %d" +
                        ", DAYS_LEFT = %d" +
                        ", TOTAL_DAYS = %d" +
                        ", STAGE = '%s'" +
                        ", TARGET_COLONY_ID = %d" +
                        " WHERE COLONIZATION_ID = %d",
                mercenariesQuantity, daysLeft, totalDays, stage.toString(), targetColonyId, colonizationId);
    }
}
