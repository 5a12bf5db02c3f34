/*
 * Holds the game calendar date, the selected speed button and the defeat flag as plain ints,
 * filled by the constructors or setters and written back by getUpdateString. id is never written,
 * so it only matters to code that reads it from this object.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * The game date with the checked speed button and the defeat flag, kept as the single GAME_TIME
 * row. month is zero-based like Calendar. The side button is not stored.
 */
public class GameTime implements Savable {
    /**
     * Set only by the six-argument constructor; left at 0 otherwise.
     */
    private int id;
    private int year;
    private int month;
    private int day;
    private int checkedButton;
    private int sideButton;
    /**
     * An int written unchanged through %d, so any value it holds reaches IS_DEFEATED.
     */
    private int isDefeated;

    public GameTime() {
    }

    /**
     * Leaves id and sideButton at 0.
     */
    public GameTime(int year, int month, int day, int checkedButton, int isDefeated) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.checkedButton = checkedButton;
        this.isDefeated = isDefeated;
    }

    public GameTime(int id, int year, int month, int day, int checkedButton, int isDefeated) {
        // Delegates the five shared fields to the other constructor, then adds the id.
        this(year, month, day, checkedButton, isDefeated);
        this.id = id;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getCheckedButton() {
        return checkedButton;
    }

    public void setCheckedButton(int checkedButton) {
        this.checkedButton = checkedButton;
    }

    public int getSideButton() {
        return sideButton;
    }

    public void setSideButton(int sideButton) {
        this.sideButton = sideButton;
    }

    public int getIsDefeated() {
        return isDefeated;
    }

    public void setIsDefeated(int isDefeated) {
        this.isDefeated = isDefeated;
    }

    /**
     * Columns are written in a different order from the constructor arguments: button, day, month,
     * year, then the defeat flag.
     */
    @Override
    public String getUpdateString() {
        // The table holds one row, so no WHERE clause.
        return String.format(Locale.US,
                "UPDATE GAME_TIME SET " +
                        " CHECKED_BUTTON = %d, DAY = %d, MONTH = %d, YEAR = %d, IS_DEFEATED = %d",
                this.checkedButton,
                this.day,
                this.month,
                this.year,
                this.isDefeated);
    }
}
