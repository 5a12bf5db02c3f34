/*
 * Supplies per-type data for domestic buildings: a shared build recipe for each of the twelve
 * listed types, a per-person daily rate, and each country's starting buildings. Every recipe draws
 * sawmill and quarry output plus gold. Both lookups fall back to the salt values for a type with
 * no case. The four public rate constants are fixed tuning values that are not read anywhere in
 * this class.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.DomesticBuilding;

import java.util.ArrayList;
import java.util.List;

public class DomesticBuildFactory {

    public static final double POPULATION_FALL_PER_ONE_INSUFFICIENT = 0.0025;
    public static final double POPULATION_GROWTH_PER_ONE_SUFFICIENT = 0.0003;
    public static final double RATING_FALL_PER_ONE_INSUFFICIENT = 0.001;
    public static final double RATING_GROWTH_PER_ONE_SUFFICIENT = 0.0005;

    /**
     * Recipes are shared static objects that costBuild returns as is, so a change made through a
     * returned recipe reaches every later lookup of that type.
     */
    private static final CostBuild saltBuild = new CostBuild(180, 4.4).put(FossilBuildingType.SAWMILL, 5500).put(FossilBuildingType.QUARRY, 1200).put(OtherResourceType.GOLD, 25);
    private static final CostBuild clotherBuild = new CostBuild(160, 3.3).put(FossilBuildingType.SAWMILL, 10000).put(FossilBuildingType.QUARRY, 9000).put(OtherResourceType.GOLD, 50);
    private static final CostBuild hatsBuild = new CostBuild(180, 2.2).put(FossilBuildingType.SAWMILL, 20000).put(FossilBuildingType.QUARRY, 12000).put(OtherResourceType.GOLD, 100);
    private static final CostBuild furBuild = new CostBuild(360, 2.2).put(FossilBuildingType.SAWMILL, 12000).put(FossilBuildingType.QUARRY, 18000).put(OtherResourceType.GOLD, 100);
    private static final CostBuild breadBuild = new CostBuild(50, 5.5).put(FossilBuildingType.SAWMILL, 7500).put(FossilBuildingType.QUARRY, 1500).put(OtherResourceType.GOLD, 25);
    private static final CostBuild meatBuild = new CostBuild(120, 5.5).put(FossilBuildingType.SAWMILL, 6000).put(FossilBuildingType.QUARRY, 1500).put(OtherResourceType.GOLD, 25);
    private static final CostBuild wheatBuild = new CostBuild(160, 5.5).put(FossilBuildingType.SAWMILL, 4300).put(FossilBuildingType.QUARRY, 1000).put(OtherResourceType.GOLD, 25);
    private static final CostBuild horsesBuild = new CostBuild(360, 3.3).put(FossilBuildingType.SAWMILL, 8000).put(FossilBuildingType.QUARRY, 6000).put(OtherResourceType.GOLD, 100);
    private static final CostBuild cowsBuild = new CostBuild(200, 4.4).put(FossilBuildingType.SAWMILL, 6600).put(FossilBuildingType.QUARRY, 3000).put(OtherResourceType.GOLD, 100);
    private static final CostBuild incenseBuild = new CostBuild(360, 2.2).put(FossilBuildingType.SAWMILL, 20000).put(FossilBuildingType.QUARRY, 6000).put(OtherResourceType.GOLD, 200);
    private static final CostBuild sheepBuild = new CostBuild(240, 2.2).put(FossilBuildingType.SAWMILL, 8000).put(FossilBuildingType.QUARRY, 7500).put(OtherResourceType.GOLD, 100);
    private static final CostBuild flourBuild = new CostBuild(100, 5.5).put(FossilBuildingType.SAWMILL, 6500).put(FossilBuildingType.QUARRY, 3000).put(OtherResourceType.GOLD, 50);

    /**
     * Adds one building per DomesticBuildingType in enum declaration order, with its starting
     * value from CountryConstants.domesticBuildings[countryId][ordinal]. The table's columns must
     * follow the enum order: reordering constants shifts values between types, and adding one
     * indexes past the row.
     */
    public static List<DomesticBuilding> createDefaultBuildings(final int countryId) {

        final DomesticBuildingType[] enumValues = DomesticBuildingType.values();

        final List<DomesticBuilding> defaultBuildings = new ArrayList<>();

        for (DomesticBuildingType type : enumValues) {
            defaultBuildings.add(new DomesticBuilding(
                    countryId,
                    type,
                    CountryConstants.domesticBuildings[countryId][type.ordinal()]
            ));
        }

        return defaultBuildings;
    }

    /**
     * Falls through to the salt recipe only for a type with no case; a null type throws at the
     * switch.
     */
    public static CostBuild costBuild(DomesticBuildingType type) {
        switch (type) {
            case SALT:
                return saltBuild;
            case CLOTHES:
                return clotherBuild;
            case HATS:
                return hatsBuild;
            case FUR:
                return furBuild;
            case BREAD:
                return breadBuild;
            case MEAT:
                return meatBuild;
            case WHEAT:
                return wheatBuild;
            case HORSES:
                return horsesBuild;
            case COWS:
                return cowsBuild;
            case INCENSE:
                return incenseBuild;
            case SHEEP:
                return sheepBuild;
            case FLOUR:
                return flourBuild;
        }
        return saltBuild;
    }

    /**
     * Rates run from 0.000002 for incense to 0.00009 for bread. Taken per person, 100000 people at
     * the bread rate come to 9 per day. Types without a case get 0.00001, the salt rate.
     */
    public static double getPerManPerDay(DomesticBuildingType type) {
        switch (type) {
            case SALT:
                return 0.00001;
            case CLOTHES:
                return 0.000015;
            case HATS:
                return 0.000015;
            case FUR:
                return 0.000005;
            case BREAD:
                return 0.00009;
            case MEAT:
                return 0.00004;
            case WHEAT:
                return 0.00003;
            case HORSES:
                return 0.000005;
            case COWS:
                return 0.00002;
            case INCENSE:
                return 0.000002;
            case SHEEP:
                return 0.00001;
            case FLOUR:
                return 0.00005;
        }
        return 0.00001;
    }
}
