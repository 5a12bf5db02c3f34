/*
 * Orders countries ascending by getMilitaryTotalPotential using that value's compareTo, so the
 * lowest total sorts first.
 */
package com.garvavo.kievanrus.models;

import java.util.Comparator;

public class CountryTotalComparator implements Comparator<Country> {
    @Override
    public int compare(Country country1, Country country2) {
        return country1.getMilitaryTotalPotential().compareTo(country2.getMilitaryTotalPotential());
    }
}
