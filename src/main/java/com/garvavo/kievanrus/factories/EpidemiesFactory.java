/*
 * Provides the numbers behind an epidemic: a random infected count per disease, and the gold cost,
 * rate and random rating change of each countermeasure. It also maps diseases and measures to
 * Android string resource ids for their names. getInfected reads the player's country from
 * PlayerCountry, CountryConstants and PopulationController, so all three must be ready before it
 * is called. Each switch ends in a fallback for a type with no case.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.PopulationController;
import com.garvavo.kievanrus.enums.EpidemyMeasureType;
import com.garvavo.kievanrus.enums.EpidemyType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigDecimal;

public class EpidemiesFactory {

    public static final double RATE_SKIP = 0.5;

    private static final double INFECTED_MIN_UNKNOWN = 0.00005;
    private static final double INFECTED_MAX_UNKNOWN = 0.004;

    private static final double INFECTED_MIN_TUBERCULOSIS = 0.00005;
    private static final double INFECTED_MAX_TUBERCULOSIS = 0.002;

    private static final double INFECTED_MIN_PLAGUE = 0.00005;
    private static final double INFECTED_MAX_PLAGUE = 0.04;

    private static final double INFECTED_MIN_CAMP_FEVER = 0.00005;
    private static final double INFECTED_MAX_CAMP_FEVER = 0.00114;

    private static final double INFECTED_MIN_MALARIA = 0.00005;
    private static final double INFECTED_MAX_MALARIA = 0.0323;

    private static final double RELOCATION_RATE = 0.3;
    private static final double RELOCATION_RATING_MIN = 0.10;
    private static final double RELOCATION_RATING_MAX = 0.50;

    private static final double ISOLATION_RATE = 0.35;
    private static final double ISOLATION_RATING_MIN = 0.05;
    private static final double ISOLATION_RATING_MAX = 0.40;

    private static final double DOCTORS_RATE = 0.25;
    private static final double DOCTORS_RATING_MIN = 0.05;
    private static final double DOCTORS_RATING_MAX = 0.20;

    private static final double HELP_RATE = 0.30;
    private static final double HELP_RATING_MIN = 0.05;
    private static final double HELP_RATING_MAX = 0.30;

    /**
     * The lower bound is the disease's minimum share of the country's starting population from
     * CountryConstants, rounded up to a whole person. The upper bound is the maximum share of the
     * current population minus unavailable people, whose count is truncated to whole people first.
     * Example for plague: 0.00005 × 2,000,000 = 100 and 0.04 × 1,500,000 = 60,000, so the count
     * falls between 100 and 60,000.
     */
    public static BigDecimal getInfected(EpidemyType type) {
        BigDecimal min = BigDecimal.valueOf(getInfectedMin(type) * CountryConstants.populations[PlayerCountry.getInstance().getId()]).setScale(0, BigDecimal.ROUND_UP);

        BigDecimal max = BigDecimal.valueOf(getInfectedMax(type)).multiply(BigDecimal.valueOf(PlayerCountry.getInstance().getMainResources().getPopulation().subtract(PopulationController.getInstance().getUnavailablePeople().toBigInteger()).longValue()));

        return RandomHelper.randomBetween(min, max);
    }

    /**
     * Scales the population to hundreds, rounded half up to two decimals, then multiplies by a
     * per-measure factor and by 0.125 gold, which a double holds exactly. Example: 10,000 people
     * give 100.00 × 70 × 0.125 = 875 for relocation or help, 812.5 for isolation and 937.5 for
     * doctors. An unlisted type costs zero.
     */
    public static BigDecimal getMeasureCost(EpidemyMeasureType type, BigDecimal population) {
        BigDecimal pop = population.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal gold = new BigDecimal(0.125);

        switch (type) {
            case RELOCATION:
                return pop.multiply(new BigDecimal(70)).multiply(gold);
            case ISOLATION:
                return pop.multiply(new BigDecimal(65)).multiply(gold);
            case DOCTORS:
                return pop.multiply(new BigDecimal(75)).multiply(gold);
            case HELP:
                return pop.multiply(new BigDecimal(70)).multiply(gold);
        }

        return BigDecimal.ZERO;
    }

    /**
     * Unlisted types fall back to the help rate of 0.30, not to the first case.
     */
    public static double getMeasureRate(EpidemyMeasureType type) {
        switch (type) {
            case RELOCATION:
                return RELOCATION_RATE;
            case ISOLATION:
                return ISOLATION_RATE;
            case DOCTORS:
                return DOCTORS_RATE;
            case HELP:
                return HELP_RATE;
        }

        return HELP_RATE;
    }

    /**
     * Draws a random value between the measure's bounds, e.g. 0.05 to 0.40 for isolation.
     */
    public static double getRatingChange(EpidemyMeasureType type) {
        return RandomHelper.randomBetween(getMinHelp(type), getMaxHelp(type));
    }

    public static double getMinHelp(EpidemyMeasureType type) {
        switch (type) {
            case RELOCATION:
                return RELOCATION_RATING_MIN;
            case ISOLATION:
                return ISOLATION_RATING_MIN;
            case DOCTORS:
                return DOCTORS_RATING_MIN;
            case HELP:
                return HELP_RATING_MIN;
        }

        return RELOCATION_RATING_MIN;
    }

    public static double getMaxHelp(EpidemyMeasureType type) {
        switch (type) {
            case RELOCATION:
                return RELOCATION_RATING_MAX;
            case ISOLATION:
                return ISOLATION_RATING_MAX;
            case DOCTORS:
                return DOCTORS_RATING_MAX;
            case HELP:
                return HELP_RATING_MAX;
        }

        return RELOCATION_RATING_MAX;
    }

    /**
     * Every disease has the same minimum share of 0.00005; only the maximum differs, from 0.00114
     * for camp fever to 0.04 for plague.
     */
    public static double getInfectedMin(EpidemyType type) {
        switch (type) {
            case UNKNOWN:
                return INFECTED_MIN_UNKNOWN;
            case TUBERCULOSIS:
                return INFECTED_MIN_TUBERCULOSIS;
            case PLAGUE:
                return INFECTED_MIN_PLAGUE;
            case CAMP_FEVER:
                return INFECTED_MIN_CAMP_FEVER;
            case MALARIA:
                return INFECTED_MIN_MALARIA;
        }

        return INFECTED_MIN_UNKNOWN;
    }

    public static double getInfectedMax(EpidemyType type) {
        switch (type) {
            case UNKNOWN:
                return INFECTED_MAX_UNKNOWN;
            case TUBERCULOSIS:
                return INFECTED_MAX_TUBERCULOSIS;
            case PLAGUE:
                return INFECTED_MAX_PLAGUE;
            case CAMP_FEVER:
                return INFECTED_MAX_CAMP_FEVER;
            case MALARIA:
                return INFECTED_MAX_MALARIA;
        }

        return INFECTED_MAX_UNKNOWN;
    }

    /**
     * Returns an Android string resource id, not the text itself; callers resolve it through a
     * Context.
     */
    public static int getEpidemyType(EpidemyType type) {
        switch (type) {
            case UNKNOWN:
                return R.string.epidemy_type_unknown;
            case TUBERCULOSIS:
                return R.string.epidemy_type_tuberculosis;
            case PLAGUE:
                return R.string.epidemy_type_plague;
            case CAMP_FEVER:
                return R.string.epidemy_type_camp_fever;
            case MALARIA:
                return R.string.epidemy_type_malaria;
        }

        return R.string.epidemy_type_unknown;
    }

    public static int getEpidemyMeasure(EpidemyMeasureType type) {
        switch (type) {
            case RELOCATION:
                return R.string.epidemy_measure_relocation;
            case ISOLATION:
                return R.string.epidemy_measure_isolation;
            case DOCTORS:
                return R.string.epidemy_measure_doctors;
            case HELP:
                return R.string.epidemy_measure_help;
        }

        return R.string.epidemy_measure_relocation;
    }
}
