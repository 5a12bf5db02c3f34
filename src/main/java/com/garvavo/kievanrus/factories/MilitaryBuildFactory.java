/*
 * Gives the resource cost of each military product as a CostBuild table keyed by the building that
 * supplies the resource. Six tables are created once as static constants, costBuild selects one by
 * product type, and getResByType reads a single resource amount from the selected table.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.models.CostBuild;

public class MilitaryBuildFactory {

    /**
     * These tables are single shared instances: costBuild returns the same object on every call,
     * so any change a caller makes to one would be seen by all later callers.
     */
    private static final CostBuild shieldBuild = new CostBuild(0.25)
            .put(FossilBuildingType.IRON_MINE, 14)
            .put(FossilBuildingType.SAWMILL, 29);
    private static final CostBuild helmetBuild = new CostBuild(0.25)
            .put(FossilBuildingType.COPPER_MINE, 5)
            .put(FossilBuildingType.SAWMILL, 19);
    private static final CostBuild shipBuild = new CostBuild(2.0)
            .put(FossilBuildingType.IRON_MINE, 80)
            .put(FossilBuildingType.COPPER_MINE, 40)
            .put(FossilBuildingType.PLUMBUM_MINE, 40)
            .put(FossilBuildingType.SAWMILL, 160)
            .put(FossilBuildingType.QUARRY, 120);
    private static final CostBuild bowBuild = new CostBuild(0.25)
            .put(FossilBuildingType.PLUMBUM_MINE, 9)
            .put(FossilBuildingType.SAWMILL, 35);
    private static final CostBuild spearBuild = new CostBuild(0.25)
            .put(FossilBuildingType.COPPER_MINE, 17)
            .put(FossilBuildingType.SAWMILL, 68);
    /**
     * Sword costs carry the same numbers as shield costs: iron 14 and sawmill 29, with 0.25 passed
     * to the constructor.
     */
    private static final CostBuild swordBuild = new CostBuild(0.25)
            .put(FossilBuildingType.IRON_MINE, 14)
            .put(FossilBuildingType.SAWMILL, 29);

    /**
     * Selects the cost table for a product type. A null type throws NullPointerException from the
     * switch.
     */
    public static CostBuild costBuild(MilitaryBuildingType type) {
        switch (type) {
            case HELMET:
                return helmetBuild;
            case SHIP:
                return shipBuild;
            case BOW:
                return bowBuild;
            case SPEAR:
                return spearBuild;
            case SWORD:
                return swordBuild;
            // SHIELD and any type without its own case get the shield table.
            default:
                return shieldBuild;
        }
    }

    /**
     * Looks up one resource amount for a product type. For example, SHIP with SAWMILL reads the
     * value 160 put into shipBuild and returns it as an int.
     */
    public static int getResByType(MilitaryBuildingType type, FossilBuildingType resource) {
        return costBuild(type).getCost(resource).intValue();
    }
}
