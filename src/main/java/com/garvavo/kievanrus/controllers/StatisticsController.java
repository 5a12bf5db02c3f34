/*
 * Assembles snapshots of the game economy for a statistics view: production and consumption per
 * type, trade prices, and population figures. Each snapshot is built from fresh HashMaps keyed by
 * every constant of the relevant enum and handed to a model object. The values are pulled on
 * demand from other controllers, the player country singleton and a new trade-rate factory, so
 * each call reflects the game state at that moment. The only state kept between calls is the
 * deficit list passed in through setProductsDeficit, which decides how getPopulationStatistics
 * splits food stocks. The instance is a lazily created singleton that reset discards.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.models.StatisticsPopulation;
import com.garvavo.kievanrus.models.StatisticsProduction;
import com.garvavo.kievanrus.models.StatisticsTrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public class StatisticsController {

    /**
     * Created on the first getInstance call; reset clears it so that the next call builds a fresh
     * controller with no deficit list.
     */
    private static StatisticsController ourInstance;

    /**
     * Types the caller has flagged as short. It stays null until setProductsDeficit is called, and
     * null is treated like an empty list.
     */
    private ArrayList<DomesticBuildingType> productsDeficit;

    public static StatisticsController getInstance() {
        if (ourInstance == null) {
            ourInstance = new StatisticsController();
        }
        return ourInstance;
    }

    /**
     * Only drops the static reference; code that still holds the old instance keeps using it and
     * its deficit list.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Walks every constant of the three building-type enums and puts an entry for each into both
     * the production and consumption maps, so every type appears as a key whatever its value.
     */
    public StatisticsProduction getProductionStatistics() {
        StatisticsProduction statisticsProduction = new StatisticsProduction();

        MilitaryResourcesController military = GameEngineController
                .getInstance()
                .getMilitaryResourcesController();

        FossilResourcesController fossil = GameEngineController
                .getInstance()
                .getFossilResourcesController();

        DomesticResourcesController domestic = GameEngineController
                .getInstance()
                .getDomesticResourcesController();

        HashMap<MilitaryBuildingType, BigDecimal> militaryResourcesProduction = new HashMap<>();
        HashMap<MilitaryBuildingType, BigDecimal> militaryResourcesConsumption = new HashMap<>();
        for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
            MilitaryBuildingType militaryBuildingType = MilitaryBuildingType.values()[i];
            // Military output is the reciprocal of the build time, rounded to two places with
            // HALF_EVEN: a build time of 4 gives 0.25, and 3 gives 0.33. getBuildTime must not
            // return zero, because BigDecimal.divide then throws ArithmeticException.
            BigDecimal divide = BigDecimal.ONE.divide(
                    MilitaryResourcesController.getInstance().getBuildTime(militaryBuildingType),
                    2, RoundingMode.HALF_EVEN);
            militaryResourcesProduction.put(militaryBuildingType, divide);
            militaryResourcesConsumption.put(militaryBuildingType, military.getMilitaryResourceDailyConsumption(militaryBuildingType));
        }
        statisticsProduction.setMilitaryResourcesProduction(militaryResourcesProduction);
        statisticsProduction.setMilitaryResourcesConsumption(militaryResourcesConsumption);

        HashMap<FossilBuildingType, BigDecimal> fossilResourcesProduction = new HashMap<>();
        for (int i = 0; i < FossilBuildingType.values().length; i++) {
            FossilBuildingType fossilBuildingType = FossilBuildingType.values()[i];
            fossilResourcesProduction.put(fossilBuildingType, fossil.getFossilResourceDailyProduction(fossilBuildingType));
        }
        statisticsProduction.setFossilResourcesProduction(fossilResourcesProduction);
        // Fossil consumption is not computed per type here; the whole map comes ready-made from
        // MilitaryResourcesController.
        statisticsProduction.setFossilResourcesConsumption(MilitaryResourcesController.getInstance().getFossilResourcesConsumption());

        HashMap<DomesticBuildingType, BigDecimal> domesticResourcesProduction = new HashMap<>();
        HashMap<DomesticBuildingType, BigDecimal> domesticResourcesConsumption = new HashMap<>();
        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[i];
            // Production is rounded to two decimals with HALF_EVEN, so 1.005 becomes 1.00 and
            // 1.015 becomes 1.02. Consumption on the next statement is passed through unrounded.
            domesticResourcesProduction.put(
                    domesticBuildingType,
                    domestic.getDomesticResourceDailyProduction(domesticBuildingType)
                            .setScale(2, RoundingMode.HALF_EVEN));
            domesticResourcesConsumption.put(domesticBuildingType, domestic.getDomesticResourceDailyConsumption(domesticBuildingType));
        }
        statisticsProduction.setDomesticResourcesProduction(domesticResourcesProduction);
        statisticsProduction.setDomesticResourcesConsumption(domesticResourcesConsumption);

        return statisticsProduction;
    }

    /**
     * Builds sell and buy price maps for every building type from a factory created fresh on each
     * call. Prices are looked up by the String.valueOf text of each enum constant.
     */
    public StatisticsTrade getTradeStatistics() {
        StatisticsTrade tradeStatistics = new StatisticsTrade();

        TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();

        HashMap<MilitaryBuildingType, BigDecimal> militarySellPrices = new HashMap<>();
        HashMap<MilitaryBuildingType, BigDecimal> militaryBuyPrices = new HashMap<>();
        for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
            MilitaryBuildingType militaryBuildingType = MilitaryBuildingType.values()[i];
            militarySellPrices.put(militaryBuildingType, tradeRatesFactory.getSellPriceForType(String.valueOf(militaryBuildingType)));
            militaryBuyPrices.put(militaryBuildingType, tradeRatesFactory.getBuyPriceForType(String.valueOf(militaryBuildingType)));
        }
        tradeStatistics.setMilitaryGoodsSellPrices(militarySellPrices);
        tradeStatistics.setMilitaryGoodsBuyPrices(militaryBuyPrices);

        HashMap<FossilBuildingType, BigDecimal> fossilSellPrices = new HashMap<>();
        HashMap<FossilBuildingType, BigDecimal> fossilBuyPrices = new HashMap<>();
        for (int i = 0; i < FossilBuildingType.values().length; i++) {
            FossilBuildingType fossilBuildingType = FossilBuildingType.values()[i];
            fossilSellPrices.put(fossilBuildingType, tradeRatesFactory.getSellPriceForType(String.valueOf(fossilBuildingType)));
            fossilBuyPrices.put(fossilBuildingType, tradeRatesFactory.getBuyPriceForType(String.valueOf(fossilBuildingType)));
        }
        tradeStatistics.setFossilGoodsSellPrices(fossilSellPrices);
        tradeStatistics.setFossilGoodsBuyPrices(fossilBuyPrices);

        HashMap<DomesticBuildingType, BigDecimal> domesticSellPrices = new HashMap<>();
        HashMap<DomesticBuildingType, BigDecimal> domesticBuyPrices = new HashMap<>();
        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[i];
            domesticSellPrices.put(domesticBuildingType, tradeRatesFactory.getSellPriceForType(String.valueOf(domesticBuildingType)));
            domesticBuyPrices.put(domesticBuildingType, tradeRatesFactory.getBuyPriceForType(String.valueOf(domesticBuildingType)));
        }
        tradeStatistics.setDomesticGoodsSellPrices(domesticSellPrices);
        tradeStatistics.setDomesticGoodsBuyPrices(domesticBuyPrices);
        return tradeStatistics;
    }

    /**
     * Every domestic type lands in exactly one of two maps, amount or deficit. A tribute opinion
     * is calculated only for segments that exist and have people in them.
     */
    public StatisticsPopulation getPopulationStatistics() {
        StatisticsPopulation populationStatistics = new StatisticsPopulation();

        PlayerCountry playerCountry = PlayerCountry.getInstance();
        HashMap<DomesticBuildingType, BigDecimal> domesticFoodAmount = new HashMap<>();
        HashMap<DomesticBuildingType, BigDecimal> domesticFoodDeficit = new HashMap<>();
        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[i];
            // Flagged types count as a deficit even when some stock remains, and their current
            // amount is still recorded.
            if (productsDeficit != null && productsDeficit.contains(domesticBuildingType)) {
                domesticFoodDeficit.put(domesticBuildingType, playerCountry.getDomesticResources().getAmountByType(domesticBuildingType));
            } else {
                // Unflagged types count as a deficit only when their stock is exactly zero.
                // compareTo is used rather than equals so that a zero with any scale, such as
                // 0.00, is recognised.
                if (playerCountry.getDomesticResources().getAmountByType(domesticBuildingType).compareTo(BigDecimal.ZERO) == 0) {
                    domesticFoodDeficit.put(domesticBuildingType, playerCountry.getDomesticResources().getAmountByType(domesticBuildingType));
                } else {
                    domesticFoodAmount.put(domesticBuildingType, playerCountry.getDomesticResources().getAmountByType(domesticBuildingType));
                }
            }
        }
        populationStatistics.setFoodAmount(domesticFoodAmount);
        populationStatistics.setFoodDeficit(domesticFoodDeficit);

        HashMap<PopulationSegmentType, Integer> tributeOpinion = new HashMap<>();

        for (int i = 0; i < PopulationSegmentType.values().length; i++) {
            PopulationSegmentType populationSegmentType = PopulationSegmentType.values()[i];

            PopulationSegment populationSegment = PlayerCountry
                    .getInstance()
                    .getPopulationSegmentByType(populationSegmentType);

            // An absent or empty segment gets opinion 0 without TributeController being asked; a
            // segment with a nonzero count gets the calculated opinion.
            if (populationSegment == null || populationSegment.getCount().compareTo(BigDecimal.ZERO) == 0) {
                tributeOpinion.put(populationSegmentType, 0);
            } else {
                tributeOpinion.put(populationSegmentType, TributeController.getInstance().calculateTributeOpinion(populationSegmentType));
            }
        }
        populationStatistics.setTributeOpinion(tributeOpinion);
        return populationStatistics;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to that list change the next
     * population statistics.
     */
    public void setProductsDeficit(ArrayList<DomesticBuildingType> productsDeficit) {
        this.productsDeficit = productsDeficit;
    }
}
