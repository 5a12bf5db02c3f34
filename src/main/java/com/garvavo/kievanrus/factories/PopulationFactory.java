/*
 * Builds the starting population of a country and holds per-segment gold costs and maximum tribute
 * rates. createDefaultPopulation reads the country's total from CountryConstants.populations,
 * splits it 25/5/70 into artisans, merchants and peasants, and adds saboteur, spy and warrior
 * segments that start at zero, giving six PopulationSegment objects in a fixed order with no
 * tribute collected yet. The two instance lookups map a segment type to its gold cost or maximum
 * tribute constant.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.models.PopulationSegment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class PopulationFactory {

    /**
     * Per-segment tuning values; spies share the saboteurs' values, and warriors share the
     * merchants' gold cost.
     */
    public static final Double ARTISANS_MAX_TRIBUTE = 0.000333333;
    public static final Double ARTISANS_GOLD_COST = 0.5;
    public static final Double MERCHANTS_MAX_TRIBUTE = 1 / 250.;
    public static final Double MERCHANTS_GOLD_COST = 3.;
    public static final Double PEASANTS_MAX_TRIBUTE = 0.000166667;
    public static final Double PEASANTS_GOLD_COST = 0.25;
    /**
     * Starting head counts for the segments that begin empty.
     */
    public static final BigDecimal SABOTEURS_COUNT = BigDecimal.valueOf(0);
    public static final Double SABOTEURS_MAX_TRIBUTE = 1 / 200.;
    public static final Double SABOTEURS_GOLD_COST = 18.;
    public static final BigDecimal SPIES_COUNT = BigDecimal.valueOf(0);
    public static final Double SPIES_MAX_TRIBUTE = SABOTEURS_MAX_TRIBUTE;
    public static final Double SPIES_GOLD_COST = SABOTEURS_GOLD_COST;
    public static final BigDecimal WARRIORS_COUNT = BigDecimal.valueOf(0);
    public static final Double WARRIORS_MAX_TRIBUTE = 0.000833333;
    public static final Double WARRIORS_GOLD_COST = MERCHANTS_GOLD_COST;

    /**
     * countryId is used directly as an index into CountryConstants.populations, so it must lie
     * within that array's bounds. The segments are added as artisans, merchants, peasants,
     * saboteurs, spies and warriors, and that order is what the caller receives.
     */
    public static ArrayList<PopulationSegment> createDefaultPopulation(int countryId) {
        BigDecimal population = new BigDecimal((long) CountryConstants.populations[countryId]);
        ArrayList<PopulationSegment> populationSegments = new ArrayList<>();

        PopulationSegment artisans = new PopulationSegment();
        artisans.setType(PopulationSegmentType.ARTISANS);
        // Each share is the exact binary value of the double literal multiplied by the total and
        // then rounded to a whole count with HALF_EVEN; for a population of 1000 this gives 250
        // artisans, 50 merchants and 700 peasants. Because each share is rounded separately, the
        // three counts can sum to a different number: a population of 2 gives 0, 0 and 1.
        artisans.setCount(new BigDecimal(0.25).multiply(population).setScale(0, RoundingMode.HALF_EVEN));
        artisans.setCurrentTributeAmount(0);
        artisans.setCountryId(countryId);
        populationSegments.add(artisans);

        PopulationSegment merchants = new PopulationSegment();
        merchants.setType(PopulationSegmentType.MERCHANTS);
        merchants.setCount(new BigDecimal(0.05).multiply(population).setScale(0, RoundingMode.HALF_EVEN));
        merchants.setCurrentTributeAmount(0);
        merchants.setCountryId(countryId);
        populationSegments.add(merchants);

        PopulationSegment peasants = new PopulationSegment();
        peasants.setType(PopulationSegmentType.PEASANTS);
        peasants.setCount(new BigDecimal(0.7).multiply(population).setScale(0, RoundingMode.HALF_EVEN));
        peasants.setCurrentTributeAmount(0);
        peasants.setCountryId(countryId);
        populationSegments.add(peasants);

        // The three zero-count segments all receive the same shared BigDecimal zero constants
        // rather than new instances.
        PopulationSegment saboteurs = new PopulationSegment();
        saboteurs.setType(PopulationSegmentType.SABOTEURS);
        saboteurs.setCount(SABOTEURS_COUNT);
        saboteurs.setCurrentTributeAmount(0);
        saboteurs.setCountryId(countryId);
        populationSegments.add(saboteurs);

        PopulationSegment spies = new PopulationSegment();
        spies.setType(PopulationSegmentType.SPIES);
        spies.setCount(SPIES_COUNT);
        spies.setCurrentTributeAmount(0);
        spies.setCountryId(countryId);
        populationSegments.add(spies);

        PopulationSegment warriors = new PopulationSegment();
        warriors.setType(PopulationSegmentType.WARRIORS);
        warriors.setCount(WARRIORS_COUNT);
        warriors.setCurrentTributeAmount(0);
        warriors.setCountryId(countryId);
        populationSegments.add(warriors);

        return populationSegments;
    }

    /**
     * An instance method, unlike the static factory method, so callers need a PopulationFactory
     * object; a null type throws NullPointerException from the enum switch.
     */
    public Double getGoldCost(PopulationSegmentType type) {
        switch (type) {
            case ARTISANS:
                return ARTISANS_GOLD_COST;
            case MERCHANTS:
                return MERCHANTS_GOLD_COST;
            case PEASANTS:
                return PEASANTS_GOLD_COST;
            case SABOTEURS:
                return SABOTEURS_GOLD_COST;
            case SPIES:
                return SPIES_GOLD_COST;
            case WARRIORS:
                return WARRIORS_GOLD_COST;
            // A type without its own case is charged the artisans' cost.
            default:
                return ARTISANS_GOLD_COST;
        }
    }

    /**
     * Same lookup shape as getGoldCost, returning the maximum tribute rate and falling back to the
     * artisans' rate for a type without its own case.
     */
    public Double getMaxTribute(PopulationSegmentType type) {
        switch (type) {
            case ARTISANS:
                return ARTISANS_MAX_TRIBUTE;
            case MERCHANTS:
                return MERCHANTS_MAX_TRIBUTE;
            case PEASANTS:
                return PEASANTS_MAX_TRIBUTE;
            case SABOTEURS:
                return SABOTEURS_MAX_TRIBUTE;
            case SPIES:
                return SPIES_MAX_TRIBUTE;
            case WARRIORS:
                return WARRIORS_MAX_TRIBUTE;
            default:
                return ARTISANS_MAX_TRIBUTE;
        }
    }
}
