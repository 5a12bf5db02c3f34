/*
 * Picks random resource amounts for diplomacy help and for events, with lower bounds of 10 and 1
 * respectively.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DiplomacyHelpFactory {

    // Calculates resources for player (helper).
    // 10 <= hasMaxResources -> 10..hasMaxResources
    // hasMaxResources < 10 -> 10..1000
    public long calculateResources(BigDecimal hasMaxResources) {
        // compareTo ignores scale, so 10.00 counts as reaching 10. longValue then drops any
        // fraction, so a maximum of 25.9 gives an upper bound of 25.
        if (hasMaxResources.compareTo(BigDecimal.valueOf(10)) >= 0) {
            return RandomHelper.randomBetween(10L, hasMaxResources.longValue());
        } else {
            return RandomHelper.randomBetween(10, 1_000);
        }
    }

    // Calculates event resources
    // 1 <= hasMaxResources -> 1..hasMaxResources, otherwise 1
    public BigDecimal calculateEventResources(BigDecimal hasMaxResources) {
        BigDecimal eventMinimum = BigDecimal.ONE;
        if (hasMaxResources.compareTo(eventMinimum) >= 0) {
            // setScale(0, DOWN) truncates the random value to a whole number, so 7.8 becomes 7.
            return RandomHelper.randomBetween(eventMinimum, hasMaxResources).setScale(0, RoundingMode.DOWN);
        } else {
            // Zero, negative and fractional maxima below one all land here.
            return eventMinimum;
        }
    }

}
