package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * The next city to be founded: its number in json/cities.json (whose keys the field names match),
 * name and founding year and month, kept as a CITIES row.
 */
public class City implements Savable {
    private int id;
    private int number;
    private String name;
    private int estYear;
    private int estMonth;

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

    public int getEstYear() {
        return estYear;
    }

    public void setEstYear(int estYear) {
        this.estYear = estYear;
    }

    public int getEstMonth() {
        return estMonth;
    }

    public void setEstMonth(int estMonth) {
        this.estMonth = estMonth;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE CITIES SET EST_YEAR = %d, EST_MONTH = %d, NAME = '%s', NUMBER = %d WHERE ID = %d",
                this.estYear,
                this.estMonth,
                String.valueOf(this.name).replace("'", "''"),
                this.number,
                this.id);
    }
}
