/*
 * Orders countries ascending by getMilitaryPotential, using that value's own compareTo.
 */
package com.garvavo.kievanrus.models;

import java.util.Comparator;

public class CountryPowerComparator implements Comparator<Country> {
    @Override
    public int compare(Country country1, Country country2) {
        return country1.getMilitaryPotential().compareTo(country2.getMilitaryPotential());
    }
}
