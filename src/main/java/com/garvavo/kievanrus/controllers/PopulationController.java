/*
 * Computes the player's population changes on each game day. dayChangedEvent first runs
 * calculateDailyPopulationGrowth, which changes each growing segment by a rate built from tribute,
 * personal growth, religion and research, within a shared daily cap held in
 * borderPopulationGrowth. It then recomputes that cap from current population and checks the
 * average tribute for a warning. riotDecrease and epidemyDecrease reduce segments on demand and
 * return the people lost.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.messages.WarningFoodMessage;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PopulationController implements GameControllerObserver {

    private static PopulationController ourInstance;

    /**
     * Built from a double, so its exact value is the binary approximation of 0.0001. It serves
     * both as the cap-to-population ratio and as the clamp for each segment's daily rate.
     */
    private BigDecimal coefficient = new BigDecimal(0.0001);
    private BigDecimal borderPopulationGrowth; // population border growth value
    private BigDecimal dailyPopulationGrowth = BigDecimal.ZERO; // population growth value
    private double taxesGrowth; //taxes population growth value

    public BigDecimal getDailyPopulationGrowth() {
        return dailyPopulationGrowth;
    }

    public BigDecimal getBorderPopulationGrowth() {
        return borderPopulationGrowth;
    }

    @Override
    synchronized public void dayChangedEvent(Date date) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // Growth runs only when InteractiveController's step is 0, and it uses the cap from the
        // previous day, since the cap is refreshed only below.
        if (InteractiveController.getInstance().getStep() == 0) {
            calculateDailyPopulationGrowth();
        }

        // The cap is 0.0001 of total population, rounded half-even and never below 1: 40,000
        // people give 4.
        borderPopulationGrowth = playerCountry.getResourcesByType(OtherResourceType.POPULATION).multiply(coefficient).setScale(0, RoundingMode.HALF_EVEN).max(BigDecimal.ONE);

        int serfTax = 0;
        Collection<Integer> values = playerCountry.getTributesLevel().values();
        for (Integer tax : values) {
            serfTax += tax;
        }
        // Integer average of all tribute levels, truncated: levels 30, 20 and 26 sum to 76 and
        // give 25. The map needs at least one entry, since a size of zero makes this division
        // throw.
        serfTax = serfTax / values.size();

        // WarnedTaxes makes the warning fire once per rise to 25 or more; falling below 25 clears
        // it so a later rise warns again.
        if (serfTax >= 25 && playerCountry.getWarnedTaxes() == 0) {
            playerCountry.setWarnedTaxes(1);
            GameEngineController.getInstance().getMessagesController().addMessage(new WarningFoodMessage(null));
        } else if (serfTax < 25 && playerCountry.getWarnedTaxes() == 1) {
            playerCountry.setWarnedTaxes(0);
        }
    }


    public static PopulationController getInstance() {
        if (ourInstance == null) {
            ourInstance = new PopulationController();

            PlayerCountry playerCountry = PlayerCountry.getInstance();
            BigDecimal population = playerCountry.getResourcesByType(OtherResourceType.POPULATION);
            // Seeds the cap at creation because calculateDailyPopulationGrowth reads it as its
            // starting limit and can run before dayChangedEvent has set it.
            ourInstance.borderPopulationGrowth = population.multiply(ourInstance.coefficient).setScale(0, RoundingMode.HALF_EVEN).max(BigDecimal.ONE);
        }


        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }
    /**
     * Tribute up to 10 gives 0.02, and each point above 10 lowers it by 0.00064, so 30 gives
     * 0.0072 and 50 gives -0.0056.
     */
    public Double calculatePopulationTributeGrowth(int tax) {
        tax -= 10;
        if (tax < 0) {
            tax = 0;
        }
        return 0.02 - (tax * 0.00064);
    }
    public BigInteger riotDecrease() {
        // The random draw is divided by 1000, so a draw of 5.0 removes 0.5% of each segment.
        BigDecimal percent = new BigDecimal((RandomHelper.randomBetween(1.0, 10.0)) / 1000);
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        // Returned mortality is taken from total population before any segment is reduced,
        // truncated to an integer.
        BigInteger mortality = playerCountry.getResourcesByType(OtherResourceType.POPULATION).multiply(percent).toBigInteger();
        int i = playerCountry.getPopulationSegments().size() - 1;
        for ( ; i >= 0 ; i--) {
            PopulationSegment population = playerCountry.getPopulationSegments().get(i);
            BigDecimal count = playerCountry.getResourcesByType(population.getType()).multiply(percent);

            playerCountry.decResourcesByType(population.getType(), count);
        }

        return mortality;
    }
    public BigInteger epidemyDecrease(BigDecimal percent) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        List<PopulationSegment> segments = playerCountry.getPopulationSegments();
        BigInteger mortality;
        BigDecimal modifiedPercent;
        BigInteger total = BigInteger.ZERO;

        int i = 0;
        PopulationSegment population;
        for ( ; i < segments.size() ; ++i) {
            population = segments.get(i);
            // The argument is used as an absolute amount: 30% of it, scaled to 5 decimals, comes
            // off artisans and 70% off peasants, so 1000 removes 300 and 700. Other segments are
            // untouched.
            if (population.getType().equals(PopulationSegmentType.ARTISANS)) {
                modifiedPercent = percent.multiply(BigDecimal.valueOf(0.3)).setScale(5, BigDecimal.ROUND_HALF_UP);
                playerCountry.decResourcesByType(population.getType(), modifiedPercent);
                // The returned total adds only the integer parts of each share.
                total = total.add(modifiedPercent.toBigInteger());
            }
            if (population.getType().equals(PopulationSegmentType.PEASANTS)) {
                modifiedPercent = percent.multiply(BigDecimal.valueOf(0.7)).setScale(5, BigDecimal.ROUND_HALF_UP);
                playerCountry.decResourcesByType(population.getType(), modifiedPercent);
                total = total.add(modifiedPercent.toBigInteger());
            }
        }

        mortality = total;
        return mortality;
    }

    public void calculateDailyPopulationGrowth() {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        taxesGrowth = 0.0f;
        List<PopulationSegment> populationSegments = playerCountry.getPopulationSegments();
        BigDecimal population = playerCountry.getResourcesByType(OtherResourceType.POPULATION);
        BigDecimal limitPopulation = borderPopulationGrowth;

        int i = 0;
        for ( ; i < populationSegments.size(); i++) {
            PopulationSegment populationSegment = populationSegments.get(i);
            // Spies, saboteurs and warriors never grow or shrink here.
            if (populationSegment.getType().equals(PopulationSegmentType.SPIES) ||
                    populationSegment.getType().equals(PopulationSegmentType.SABOTEURS) ||
                    populationSegment.getType().equals(PopulationSegmentType.WARRIORS)) {
                continue;
            }


            BigDecimal difference = calculatePopulationGrowthDifference(populationSegment);


            // Once the shared cap is used up, the remaining segments are skipped.
            if (limitPopulation.compareTo(BigDecimal.ZERO) <= 0 || difference.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Gains and losses both use up the cap by their size. With a cap of 10, a +7 segment
            // leaves 3, then a -5 segment is cut to -3 and leaves 0, and later segments are
            // skipped.
            if(difference.compareTo(BigDecimal.ZERO) > 0) {
                if(difference.compareTo(limitPopulation) > 0) {
                    difference = limitPopulation;
                }
                limitPopulation = limitPopulation.subtract(difference);
            } else {
                if(difference.compareTo(limitPopulation.negate()) < 0) {
                    difference = limitPopulation.negate();
                }
                limitPopulation = limitPopulation.add(difference);
            }


            playerCountry.addResourcesByType(populationSegment.getType(), difference);
        }
        BigDecimal populationAfter = playerCountry.getResourcesByType(OtherResourceType.POPULATION);
        // Daily growth is the change in the POPULATION resource across the loop, rounded
        // half-even.
        dailyPopulationGrowth = populationAfter.subtract(population).setScale(0, RoundingMode.HALF_EVEN);
    }

    private BigDecimal calculatePopulationGrowthDifference(PopulationSegment populationSegment) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        BigDecimal unavailablePeopleCount = getUnavailablePeople(populationSegment.getType());

        // People held in spy or saboteur divisions do not grow, and the remainder is floored at
        // zero.
        BigDecimal amount = populationSegment.getCount().subtract(unavailablePeopleCount);

        if(amount.compareTo(BigDecimal.ZERO) < 0) {
            amount = BigDecimal.ZERO;
        }

        Double tribute = calculatePopulationTributeGrowth(populationSegment.getCurrentTributeAmount());

        taxesGrowth += tribute;
        Double personalGrowth = playerCountry.getPopulationGrowth();

        // Each segment's rate is (tribute + personal growth) / 100, plus the religion coefficient
        // minus 1, so a coefficient of 1 adds nothing.
        Double step = (tribute + personalGrowth) / 100;

        BigDecimal bigStep =  BigDecimal.valueOf(step);

        bigStep = bigStep.add(GameEngineController.getInstance().getReligionController().getPopulationGrowthCoeff().subtract(BigDecimal.ONE));

        // Each finished research multiplies a positive rate by 1.05 and a zero or negative one by
        // 0.95, so both shrink losses.
        if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_FAVOURABLE_CONDITIONS)) {
            if(bigStep.compareTo(BigDecimal.ZERO) > 0) {
                bigStep = bigStep.multiply(new BigDecimal(1.05));
            } else {
                bigStep = bigStep.multiply(new BigDecimal(0.95));
            }
        }

        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_FIVE_TAKING_BEAST)) {
            if(bigStep.compareTo(BigDecimal.ZERO) > 0) {
                bigStep = bigStep.multiply(new BigDecimal(1.05));
            } else {
                bigStep = bigStep.multiply(new BigDecimal(0.95));
            }
        }

        // clamp the daily growth rate to +/- coefficient
        if (bigStep.compareTo(coefficient) > 0) {
            bigStep = coefficient;
        } else if (bigStep.compareTo(coefficient.negate()) < 0) {
            bigStep = coefficient.negate();
        }

        // Example: 50,000 available with tribute 0.02, personal growth 0.01, religion coefficient
        // 1 and no research gives 0.0003. That is clamped to 0.0001, so 5 people.
        return amount.multiply(bigStep).setScale(0, RoundingMode.HALF_EVEN);
    }
    /**
     * Only spies and saboteurs have unavailable people, summed over their divisions' amounts; any
     * other type gives zero.
     */
    public BigDecimal getUnavailablePeople(PopulationSegmentType type) {
        BigDecimal q = BigDecimal.ZERO;
        if (type.equals(PopulationSegmentType.SPIES)) {
            List<Division> spyDivisions = GameEngineController.getInstance().getSpiesController().getSpyDivisions();
            for (int i = 0; i < spyDivisions.size(); i++) {
                Division d = spyDivisions.get(i);
                q = q.add(new BigDecimal(d.getAmount()));
            }
        } else if (type.equals(PopulationSegmentType.SABOTEURS)) {
            List<Division> saboteurDivisions = GameEngineController.getInstance().getSaboteurController().getSaboteurDivisions();
            for (int i = 0; i < saboteurDivisions.size(); i++) {
                Division d = saboteurDivisions.get(i);
                q = q.add(new BigDecimal(d.getAmount()));
            }
        }
        return q;
    }
    public BigDecimal getUnavailablePeople() {
        return getUnavailablePeople(PopulationSegmentType.SPIES)
                .add(getUnavailablePeople(PopulationSegmentType.SABOTEURS));
    }
}
