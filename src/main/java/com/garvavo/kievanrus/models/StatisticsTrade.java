/*
 * Holds six price tables: a sell map and a buy map for each of the military, fossil and domestic
 * kinds of good. Each map is keyed by that kind's building type and holds BigDecimal prices. Each
 * map is set and read whole through its accessor pair, and nothing here fills, copies or checks
 * them. A getter therefore returns null until its setter has run, and after that it returns the
 * very map that was set. Changes made through that reference are seen by every holder of it.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Current sell and buy prices of every military, fossil and domestic good, as shown in the
 * statistics.
 */
public class StatisticsTrade {
    /**
     * Sell and buy prices sit in separate maps, so one good can carry a different sell and buy
     * price. A type missing from a map has no price there, and get on that map yields null.
     */
    private HashMap<MilitaryBuildingType, BigDecimal> militaryGoodsSellPrices;
    private HashMap<MilitaryBuildingType, BigDecimal> militaryGoodsBuyPrices;
    private HashMap<FossilBuildingType, BigDecimal> fossilGoodsSellPrices;
    private HashMap<FossilBuildingType, BigDecimal> fossilGoodsBuyPrices;
    private HashMap<DomesticBuildingType, BigDecimal> domesticGoodsSellPrices;
    private HashMap<DomesticBuildingType, BigDecimal> domesticGoodsBuyPrices;

    public HashMap<MilitaryBuildingType, BigDecimal> getMilitaryGoodsSellPrices() {
        return militaryGoodsSellPrices;
    }

    /**
     * The given map is stored as is, not copied, so a caller that later edits its map also changes
     * what this object reports.
     */
    public void setMilitaryGoodsSellPrices(HashMap<MilitaryBuildingType, BigDecimal> militaryGoodsSellPrices) {
        this.militaryGoodsSellPrices = militaryGoodsSellPrices;
    }

    public HashMap<MilitaryBuildingType, BigDecimal> getMilitaryGoodsBuyPrices() {
        return militaryGoodsBuyPrices;
    }

    public void setMilitaryGoodsBuyPrices(HashMap<MilitaryBuildingType, BigDecimal> militaryGoodsBuyPrices) {
        this.militaryGoodsBuyPrices = militaryGoodsBuyPrices;
    }

    public HashMap<FossilBuildingType, BigDecimal> getFossilGoodsSellPrices() {
        return fossilGoodsSellPrices;
    }

    public void setFossilGoodsSellPrices(HashMap<FossilBuildingType, BigDecimal> fossilGoodsSellPrices) {
        this.fossilGoodsSellPrices = fossilGoodsSellPrices;
    }

    public HashMap<FossilBuildingType, BigDecimal> getFossilGoodsBuyPrices() {
        return fossilGoodsBuyPrices;
    }

    public void setFossilGoodsBuyPrices(HashMap<FossilBuildingType, BigDecimal> fossilGoodsBuyPrices) {
        this.fossilGoodsBuyPrices = fossilGoodsBuyPrices;
    }

    public HashMap<DomesticBuildingType, BigDecimal> getDomesticGoodsSellPrices() {
        return domesticGoodsSellPrices;
    }

    public void setDomesticGoodsSellPrices(HashMap<DomesticBuildingType, BigDecimal> domesticGoodsSellPrices) {
        this.domesticGoodsSellPrices = domesticGoodsSellPrices;
    }

    public HashMap<DomesticBuildingType, BigDecimal> getDomesticGoodsBuyPrices() {
        return domesticGoodsBuyPrices;
    }

    public void setDomesticGoodsBuyPrices(HashMap<DomesticBuildingType, BigDecimal> domesticGoodsBuyPrices) {
        this.domesticGoodsBuyPrices = domesticGoodsBuyPrices;
    }
}
