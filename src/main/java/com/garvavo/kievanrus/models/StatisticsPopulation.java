/*
 * Carries three maps that are filled elsewhere for the statistics screen: food in stock, food
 * short and tribute opinion. The setters keep the map passed in, not a copy, and the getters
 * return that same map. Changes made through either side are seen by both. Each field is null
 * until its setter is called.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The food in stock and the food short, by kind, and each population segment's opinion of its
 * tribute (0 to 2), as shown in the statistics.
 */
public class StatisticsPopulation {
    /**
     * Keyed by food kind; a kind with no entry gives null from get, not zero.
     */
    private HashMap<DomesticBuildingType, BigDecimal> foodAmount;
    private HashMap<DomesticBuildingType, BigDecimal> foodDeficit;
    /**
     * Opinion values are boxed Integers; a segment missing from the map gives null, which throws
     * when unboxed to int.
     */
    private HashMap<PopulationSegmentType, Integer> tributeOpinion;

    public HashMap<DomesticBuildingType, BigDecimal> getFoodAmount() {
        return foodAmount;
    }

    public void setFoodAmount(HashMap<DomesticBuildingType, BigDecimal> foodAmount) {
        this.foodAmount = foodAmount;
    }

    public HashMap<DomesticBuildingType, BigDecimal> getFoodDeficit() {
        return foodDeficit;
    }

    public void setFoodDeficit(HashMap<DomesticBuildingType, BigDecimal> foodDeficit) {
        this.foodDeficit = foodDeficit;
    }

    public HashMap<PopulationSegmentType, Integer> getTributeOpinion() {
        return tributeOpinion;
    }

    public void setTributeOpinion(HashMap<PopulationSegmentType, Integer> tributeOpinion) {
        this.tributeOpinion = tributeOpinion;
    }
}
