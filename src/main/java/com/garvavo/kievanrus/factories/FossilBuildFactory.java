/*
 * Builds each country's starting set of resource buildings and supplies each building type's
 * construction cost and duration. createDefaultBuildings reads per-country starting values from
 * CountryConstants. costBuild maps a type to one of six shared cost tables. getDays takes that
 * table's time and shortens it when the matching big research is finished in
 * BigResearchController.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.FossilBuilding;

import java.util.ArrayList;

public class FossilBuildFactory {

    /**
     * Each table is built once and shared, chaining put calls that attach amounts keyed by QUARRY,
     * SAWMILL or GOLD to a base CostBuild.
     */
    private static final CostBuild ironBuild = new CostBuild(60, 1).put(FossilBuildingType.QUARRY, 1500).put(FossilBuildingType.SAWMILL, 600).put(OtherResourceType.GOLD, 20);
    private static final CostBuild copperBuild = new CostBuild(90, 1).put(FossilBuildingType.QUARRY, 2800).put(FossilBuildingType.SAWMILL, 3000).put(OtherResourceType.GOLD, 45);
    private static final CostBuild plumbumBuild = new CostBuild(160, 1).put(FossilBuildingType.QUARRY, 1500).put(FossilBuildingType.SAWMILL, 3000).put(OtherResourceType.GOLD, 20);
    private static final CostBuild goldBuild = new CostBuild(50, 5).put(FossilBuildingType.QUARRY, 2400).put(FossilBuildingType.SAWMILL, 3000).put(OtherResourceType.GOLD, 140);
    private static final CostBuild sawmillBuild = new CostBuild(20, 2).put(FossilBuildingType.QUARRY, 1100).put(OtherResourceType.GOLD, 20);
    private static final CostBuild quarryBuild = new CostBuild(50, 2).put(FossilBuildingType.SAWMILL, 1700).put(OtherResourceType.GOLD, 35);

    /**
     * Returns a fresh list holding one building per FossilBuildingType, in enum declaration order.
     */
    public static ArrayList<FossilBuilding> createDefaultBuildings(int country) {
        ArrayList<FossilBuilding> fossilBuildings = new ArrayList<>();
        for (FossilBuildingType fossilBuildingType : FossilBuildingType.values()) {
            // The country argument must be a valid row of CountryConstants.fossilBuildings, and
            // that row needs an entry for every type ordinal, or an ArrayIndexOutOfBoundsException
            // is thrown.
            fossilBuildings.add(new FossilBuilding(country, fossilBuildingType, CountryConstants.fossilBuildings[country][fossilBuildingType.ordinal()]));
        }
        return fossilBuildings;
    }

    /**
     * Returns the same static instance on every call, so a change made to the result would show up
     * for all later callers; a null type throws NullPointerException at the switch.
     */
    public static CostBuild costBuild(FossilBuildingType type) {
        switch (type) {
            case COPPER_MINE:
                return copperBuild;
            case PLUMBUM_MINE:
                return plumbumBuild;
            case SAWMILL:
                return sawmillBuild;
            case QUARRY:
                return quarryBuild;
            case GOLD_MINE:
                return goldBuild;
            // Every type not named above falls back to the iron cost table.
            default:
                return ironBuild;
        }
    }

    /**
     * Each case checks its own economy research; a finished one cuts the time by 10%, so a base
     * time of 90 gives 81.0.
     */
    public static double getDays(FossilBuildingType type) {
        switch (type) {
            case COPPER_MINE:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_COPPER_PRODUCTION)) {
                    return costBuild(type).getTime() * 0.9;
                }
                break;
            case PLUMBUM_MINE:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_LEAD_PRODUCTION)) {
                    return costBuild(type).getTime() * 0.9;
                }
                break;
            case SAWMILL:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_WOOD_PRODUCTION)) {
                    return costBuild(type).getTime() * 0.9;
                }
                break;
            case QUARRY:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_QUARRYING)) {
                    return costBuild(type).getTime() * 0.9;
                }
                break;
            case GOLD_MINE:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_GOLD_PRODUCTION)) {
                    return costBuild(type).getTime() * 0.9;
                }
                break;
            default:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_IRON_PRODUCTION)) {
                    return costBuild(type).getTime() * 0.9;
                }
        }
        // Reached after a break when the research is unfinished, or when the default case's check
        // fails.
        return costBuild(type).getTime();
    }
}
