/*
 * Holds six maps for the statistics screen: daily production and daily consumption for each of
 * three goods families. Each family's pair shares one key type, that family's building enum. The
 * same key therefore finds a good's production in one map and its consumption in the other.
 * Setters keep the passed map itself and getters return it, so every holder shares one instance.
 * Each field is null until set. HashMap keeps no order, so iterating any map lists goods in no
 * fixed order.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Daily production and consumption of every military, fossil and domestic good, as shown in the
 * statistics.
 */
public class StatisticsProduction {
    /**
     * Military goods pair. A good present in production but absent from consumption gives null
     * from the consumption map, not zero.
     */
    private HashMap<MilitaryBuildingType, BigDecimal> militaryResourcesProduction;
    private HashMap<MilitaryBuildingType, BigDecimal> militaryResourcesConsumption;
    /**
     * Fossil goods pair, keyed by FossilBuildingType; the same null-when-absent rule holds.
     */
    private HashMap<FossilBuildingType, BigDecimal> fossilResourcesProduction;
    private HashMap<FossilBuildingType, BigDecimal> fossilResourcesConsumption;
    /**
     * Domestic goods pair, keyed by DomesticBuildingType, the same key type the population
     * statistics use for food.
     */
    private HashMap<DomesticBuildingType, BigDecimal> domesticResourcesProduction;
    private HashMap<DomesticBuildingType, BigDecimal> domesticResourcesConsumption;

    public HashMap<MilitaryBuildingType, BigDecimal> getMilitaryResourcesProduction() {
        return militaryResourcesProduction;
    }

    /**
     * Stores the caller's map itself, so later puts into it by the caller show up here too.
     */
    public void setMilitaryResourcesProduction(HashMap<MilitaryBuildingType, BigDecimal> militaryResourcesProduction) {
        this.militaryResourcesProduction = militaryResourcesProduction;
    }

    public HashMap<MilitaryBuildingType, BigDecimal> getMilitaryResourcesConsumption() {
        return militaryResourcesConsumption;
    }

    public void setMilitaryResourcesConsumption(HashMap<MilitaryBuildingType, BigDecimal> militaryResourcesConsumption) {
        this.militaryResourcesConsumption = militaryResourcesConsumption;
    }

    public HashMap<FossilBuildingType, BigDecimal> getFossilResourcesProduction() {
        return fossilResourcesProduction;
    }

    public void setFossilResourcesProduction(HashMap<FossilBuildingType, BigDecimal> fossilResourcesProduction) {
        this.fossilResourcesProduction = fossilResourcesProduction;
    }

    public HashMap<FossilBuildingType, BigDecimal> getFossilResourcesConsumption() {
        return fossilResourcesConsumption;
    }

    public void setFossilResourcesConsumption(HashMap<FossilBuildingType, BigDecimal> fossilResourcesConsumption) {
        this.fossilResourcesConsumption = fossilResourcesConsumption;
    }

    public HashMap<DomesticBuildingType, BigDecimal> getDomesticResourcesProduction() {
        return domesticResourcesProduction;
    }

    public void setDomesticResourcesProduction(HashMap<DomesticBuildingType, BigDecimal> domesticResourcesProduction) {
        this.domesticResourcesProduction = domesticResourcesProduction;
    }

    public HashMap<DomesticBuildingType, BigDecimal> getDomesticResourcesConsumption() {
        return domesticResourcesConsumption;
    }

    public void setDomesticResourcesConsumption(HashMap<DomesticBuildingType, BigDecimal> domesticResourcesConsumption) {
        // Like the other setters, a null argument is stored as is, and the getter then returns
        // null.
        this.domesticResourcesConsumption = domesticResourcesConsumption;
    }
}
