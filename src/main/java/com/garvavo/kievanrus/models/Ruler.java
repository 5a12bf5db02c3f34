package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * A ruler of the player's country: number in the line of rulers, name, the year the reign ends
 * and the portrait's name. id is the RULER row id.
 */
public class Ruler implements Savable {
    private int id;
    private int number;
    private String name;
    private int endYear;
    private String rulerImage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    public String getRulerImage() {
        return rulerImage;
    }

    public void setRulerImage(String rulerImage) {
        this.rulerImage = rulerImage;
    }

    @Override
    public String getUpdateString() {
        // Apostrophes in the texts would end the SQL literals, so they are doubled.
        return String.format(Locale.US,
                "UPDATE RULER SET " +
                        " END_YEAR = %d, NAME = '%s', NUMBER = %d, RULER_IMAGE = '%s'" +
                        " WHERE ID = %d",
                this.endYear,
                String.valueOf(this.name).replace("'", "''"),
                this.number,
                String.valueOf(this.rulerImage).replace("'", "''"),
                this.id);
    }
}
