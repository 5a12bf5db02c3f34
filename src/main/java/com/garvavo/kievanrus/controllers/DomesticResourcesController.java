/*
 * Turns the player's domestic buildings into daily resource output, checks the stocks against what
 * the population needs, and feeds the result into population growth, news and warnings. Each day,
 * dayChangedEvent first recomputes a shared production bonus from peasants and from research, law
 * and religion coefficients. It then adds each unrestricted building type's output to the stock,
 * derives growth from stock against need, and finally subtracts the population's consumption. The
 * bonus field is the state the production getters share, read as 1 + bonus through calculateBonus.
 * ratingFall applies the same need test to daily production instead of stock.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.ResourcesCountry;
import com.garvavo.kievanrus.messages.WarningFoodMessage;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.observer.GameControllerObserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton; reset drops the instance so the next getInstance recomputes the bonus.
 */
public class DomesticResourcesController implements GameControllerObserver {

    private static DomesticResourcesController ourInstance;
    /**
     * Sum of each modifier's excess over 1 plus the peasant term; zero means base production.
     */
    private BigDecimal bonus;

    private DomesticResourcesController() {
        bonus = BigDecimal.ZERO;

        // Computed at creation so the production getters are right before the first day passes.
        recalculateBonus();
    }

    public static DomesticResourcesController getInstance() {
        if (ourInstance == null) {
            ourInstance = new DomesticResourcesController();
        }
        return ourInstance;
    }

    public void reset(){
        ourInstance = null;
    }

    @Override
    public synchronized void dayChangedEvent(Date currentDate) {
        // Recomputed first so today's output uses the current peasants and coefficients.
        recalculateBonus();
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        List<DomesticBuilding> domesticBuildings = playerCountry.getDomesticBuildings();
        DomesticResources domesticResources = playerCountry.getDomesticResources();

        // Order matters: the stock gets today's output before growth is judged, and consumption is
        // taken only afterwards, so growth sees the stock before people eat.
        for (int i = domesticBuildings.size() - 1; i >= 0; i--) {
            DomesticBuilding domesticBuilding = domesticBuildings.get(i);

            // Types restricted by a meeting decision produce nothing this day, but
            // consumeResources still takes from them.
            boolean isProductionRestricted = MeetingsController.getInstance().getProductionRestricted(String.valueOf(domesticBuilding.getType()));
            if(!isProductionRestricted) {
                domesticResources.addAmountByType(domesticBuilding.getType(), getDomesticResourceDailyProduction(domesticBuilding.getType()));
            }
        }

        double newDomesticGrowth = calculatePopulationGrowth();
        playerCountry.setPopulationGrowth(newDomesticGrowth);

        consumeResources(playerCountry);
    }

    public BigDecimal calculateBonus() {
        return bonus.add(BigDecimal.ONE);
    }

    /**
     * Peasants count in whole hundred-thousands, each worth one percent, e.g. 350000 peasants give
     * 3, then 0.03. Each coefficient then adds its excess over 1, so a research food coefficient
     * of 1.1 with the others at 1 brings the bonus to 0.13 and production to 1.13 times base.
     */
    public void recalculateBonus() {
        bonus = BigDecimal.ZERO;

        //calculate peasants bonus
        BigDecimal result = BigDecimal.valueOf(PlayerCountry.getInstance().
                getSegmentByType(PopulationSegmentType.PEASANTS).
                getCount().toBigInteger().divide(new BigInteger("100000")).doubleValue());
        result = result.divide(BigDecimal.valueOf(100), 5,RoundingMode.HALF_UP);
        bonus = result;

        bonus = bonus.add(ResearchController.getInstance().getFoodCoeff().subtract(BigDecimal.ONE));

        bonus = bonus.add(LawsController.getInstance().getCivilianProductionAmountCoeff().subtract(BigDecimal.ONE));
        bonus = bonus.add(LawsController.getInstance().getCivilianProductionSpeedCoeff().subtract(BigDecimal.ONE));

        bonus = bonus.add(ReligionController.getInstance().getProductionSpeedCoeff().subtract(BigDecimal.ONE));
    }

    /**
     * Each type whose stock strictly exceeds population × per-man daily use adds 0.0003; a type at
     * or below that need subtracts 0.0025 and is listed as a deficit. E.g. two types with one
     * short give 0.0003 − 0.0025 = −0.0022.
     */
    public double calculatePopulationGrowth() {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal population = BigDecimal.valueOf(playerCountry.getMainResources().getPopulation().doubleValue());
        DomesticResources domesticResources = playerCountry.getDomesticResources();
        List<DomesticBuildingType> deficit = new ArrayList<>();

        double populationGrowthResult = 0;
        for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
            // for every domestic resources
            DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[i];
            BigDecimal consumption = BigDecimal.valueOf(DomesticBuildFactory.getPerManPerDay(domesticBuildingType));
            BigDecimal needResourcesForPopulation = population.multiply(consumption);
            BigDecimal remainingResources = domesticResources.getAmountByType(domesticBuildingType);
            int comparisonResult = remainingResources.compareTo(needResourcesForPopulation);
            populationGrowthResult += getCoefficient(comparisonResult);

            // resources deficit
            if (comparisonResult < 1) {
                deficit.add(domesticBuildingType);
            }
        }

        // One news line names every deficit type, joined by commas.
        if (deficit.size() > 0) {
            // add to news
            String message = GameEngineController.getString(R.string.news_domestic_resource_deficit,
                    GameEngineController.getString(StringsFactory.getProduction(String.valueOf(deficit.get(0)))));
            for (int i = 1; i < deficit.size(); i++) {
                message = String.format("%s, %s", message, GameEngineController.getString(
                        StringsFactory.getProduction(String.valueOf(deficit.get(i)))));
            }
            GameEngineController.getInstance().getNewsController().addNews(message, 20);
        }
        // Statistics gets its own copy of the list.
        StatisticsController.getInstance().setProductsDeficit(new ArrayList<>(deficit));

        // add warning if needed
        if (populationGrowthResult < 0 && playerCountry.getWarnedFood() == 0) {
            playerCountry.setWarnedFood(1);

            StringBuilder idBuilder = new StringBuilder();
            for (int i = 0; i < deficit.size(); i++) {
                // The message id is the deficit names, each followed by an underscore.
                idBuilder.append(deficit.get(i).name()).append("_");
            }
            GameEngineController.getInstance().getMessagesController().
                    addMessage(new WarningFoodMessage(idBuilder.toString()));
        } else if (populationGrowthResult >= 0 && playerCountry.getWarnedFood() == 1) {
            playerCountry.setWarnedFood(0);
        }

        // Rounded half up to two decimals, so the −0.0022 example returns a value of magnitude
        // 0.00.
        return new BigDecimal(populationGrowthResult).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private int compareAmounts(BigDecimal population, double consumption, BigDecimal amount) {
        BigDecimal needResourcesForPopulation = population.multiply(BigDecimal.valueOf(consumption));
        return amount.compareTo(needResourcesForPopulation);
    }

    /**
     * Same need test as growth, but against today's production instead of stock and with opposite
     * signs: each type produced beyond need adds −0.001, and each other type adds +0.0005.
     */
    public double ratingFall() {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal population = BigDecimal.valueOf(playerCountry.getMainResources().getPopulation().doubleValue());

        double rResult = 0;
        for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
            // for every domestic resources
            DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[i];
            double consumption = DomesticBuildFactory.getPerManPerDay(domesticBuildingType); // per man consumption
            BigDecimal dailyProduction = getDomesticResourceDailyProduction(domesticBuildingType);
            rResult += getFallCoefficient(compareAmounts(population, consumption, dailyProduction));
        }
        return rResult;
    }

    /**
     * Subtracts population × per-man daily use for each type; the population comes from the
     * argument, while the stock reduced is always PlayerCountry's.
     */
    public void consumeResources(ResourcesCountry resourcesCountry) {
        BigDecimal population = new BigDecimal(resourcesCountry.getMainResources().getPopulation());
        for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
            // for every domestic resources
            DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[i];
            double consumption = DomesticBuildFactory.getPerManPerDay(domesticBuildingType); // per man daily consumption
            BigDecimal needResourcesForPopulation = population.multiply(new BigDecimal(consumption)); // needed resources for populations
            PlayerCountry.getInstance().decResourcesByType(domesticBuildingType, needResourcesForPopulation);
        }
    }

    /**
     * Whole units the player's buildings of this type yield in a 30-day month at today's rate.
     */
    public BigInteger getDomesticResourcesMonthlyProduction(DomesticBuildingType type) {
        return getDomesticResourceDailyProduction(type).multiply(BigDecimal.valueOf(30)).toBigInteger();
    }

    /**
     * Per-building output times the player's building count for the type, e.g. 11.30 × 4 = 45.20.
     */
    public BigDecimal getDomesticResourceDailyProduction(DomesticBuildingType type) {
        BigDecimal oneBuildingProduction = getBuildingProductionPerDay(type);
        int domesticBuildingAmount = PlayerCountry.getInstance().getDomesticBuildingByType(type).getAmount();
        return oneBuildingProduction.multiply(new BigDecimal(domesticBuildingAmount));
    }

    /**
     * Base per-day output times 1 + bonus, rounded half up to two decimals, e.g. 10 at bonus 0.13
     * gives 11.30.
     */
    public BigDecimal getBuildingProductionPerDay(DomesticBuildingType type) {
        return new BigDecimal(DomesticBuildFactory.costBuild(type).getPerDay())
                .multiply(calculateBonus())
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Need from the summed population segment counts, whereas growth and consumption use the
     * main-resources population; rounded half even to two decimals.
     */
    public BigDecimal getDomesticResourceDailyConsumption(DomesticBuildingType type) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        BigDecimal populationCount = BigDecimal.ZERO;

        List<PopulationSegment> populationSegments = playerCountry.getPopulationSegments();
        for (int i = 0; i < populationSegments.size(); i++) {
            populationCount = populationCount.add(populationSegments.get(i).getCount());
        }
        DomesticBuildingType domesticBuildingType = type;
        BigDecimal person = new BigDecimal(DomesticBuildFactory.getPerManPerDay(domesticBuildingType)); // per man daily consumption
        return person.multiply(populationCount).setScale(2, RoundingMode.HALF_EVEN); // needed resources for populations
    }

    /**
     * Only a strict surplus (1) earns growth.
     */
    private double getCoefficient(int result) {
        if (result == 1) {
            return 0.0003;
        } else {
            return -0.0025;
        }
    }

    private double getFallCoefficient(int result) {
        if (result == 1) {
            return -0.001;
        } else {
            return 0.0005;
        }
    }
}
