package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * The player's research levels of the food, fossil and military industries, kept as the single
 * RESEARCH row.
 */
public class Research implements Savable {
    private int foodLevel;
    private int fossilLevel;
    private int militaryLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public int getFossilLevel() {
        return fossilLevel;
    }

    public void setFossilLevel(int fossilLevel) {
        this.fossilLevel = fossilLevel;
    }

    public int getMilitaryLevel() {
        return militaryLevel;
    }

    public void setMilitaryLevel(int militaryLevel) {
        this.militaryLevel = militaryLevel;
    }

    /**
     * Other industries have no research, so they are at level 0.
     */
    public int getLevelForType(IndustryType type) {
        switch (type) {
            case FOOD:
                return foodLevel;
            case FOSSIL:
                return fossilLevel;
            case MILITARY:
                return militaryLevel;
            default:
                return 0;
        }
    }

    @Override
    public String getUpdateString() {
        // The table holds one row, so no WHERE clause.
        return String.format(Locale.US,
                "UPDATE RESEARCH SET  FOOD = %d, FOSSIL = %d, MILITARY = %d",
                this.foodLevel,
                this.fossilLevel,
                this.militaryLevel);
    }
}
