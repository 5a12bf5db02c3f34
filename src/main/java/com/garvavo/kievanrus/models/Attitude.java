/*
 * Holds an attitude value for an ordered pair of country ids and renders it as an SQL UPDATE on
 * the ATTITUDES row matching that pair.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

public class Attitude implements Savable {

    public int country1;
    public int country2;
    public float attitude;

    public Attitude() {
    }

    public Attitude(int country1, int country2, float attitude) {
        this.country1 = country1;
        this.country2 = country2;
        this.attitude = attitude;
    }

    @Override
    public String getUpdateString() {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 0.5
        // becomes 0.500000.
        return String.format(Locale.US,
                "UPDATE ATTITUDES SET  ATTITUDE = %f WHERE COUNTRY_1 = %d AND COUNTRY_2 = %d",
                attitude, country1, country2);
    }
}
