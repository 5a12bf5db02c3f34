package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryDistances;

public class TravellingFactory {

    /**
     * Days an army of speed 1 needs from one country to another.
     */
    public static double getTime(int fromCountryId, int toCountryId) {
        return CountryDistances.distances[fromCountryId][toCountryId];
    }
}
