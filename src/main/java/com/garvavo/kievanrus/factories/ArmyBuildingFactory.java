/*
 * Holds the fixed stone, wood and day costs of the five military building types, and turns them
 * into a country's starting buildings and into per-type cost lookups. createDefaultBuildings reads
 * each country's starting counts from CountryConstants.militaryBuildings. getDays, getWood and
 * getStone map a type to its constants, and costBuild bundles those three values into a CostBuild.
 * getDraftBuildings links a unit type to a building type.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.CostBuild;

import java.util.ArrayList;

public class ArmyBuildingFactory {

    /**
     * In every pair below, stone is four fifths of wood (for example 3200 stone to 4000 wood for
     * the stable); the day counts do not follow that ratio.
     */
    public static final int STABLE_STONE = 3200;
    public static final int STABLE_WOOD = 4000;
    public static final int STABLE_DAYS = 22;
    public static final int BARRACKS_STONE = 1600;
    public static final int BARRACKS_WOOD = 2000;
    public static final int BARRACKS_DAYS = 11;
    public static final int SHIPYARD_STONE = 4800;
    public static final int SHIPYARD_WOOD = 6000;
    public static final int SHIPYARD_DAYS = 33;
    public static final int FORGE_STONE = 12800;
    public static final int FORGE_WOOD = 16000;
    public static final int FORGE_DAYS = 89;
    public static final int WORKSHOP_STONE = 6400;
    public static final int WORKSHOP_WOOD = 8000;
    public static final int WORKSHOP_DAYS = 44;

    /**
     * Builds one ArmyBuilding per type in the fixed order stable, barracks, shipyard, forge,
     * workshop, taking each amount from columns 0 to 4 of the country's row. countryId must index
     * a row with at least five entries, or the array access throws. Build days are not set here;
     * getDays supplies them.
     */
    public static ArrayList<ArmyBuilding> createDefaultBuildings(int countryId) {
        ArrayList<ArmyBuilding> buildings = new ArrayList<>();

        ArmyBuilding building1 = new ArmyBuilding();
        building1.setAmount(CountryConstants.militaryBuildings[countryId][0]);
        building1.setStoneNeededAmount(STABLE_STONE);
        building1.setWoodNeededAmount(STABLE_WOOD);
        building1.setType(ArmyBuildType.STABLE);
        building1.setCountryId(countryId);
        buildings.add(building1);

        ArmyBuilding building2 = new ArmyBuilding();
        building2.setAmount(CountryConstants.militaryBuildings[countryId][1]);
        building2.setStoneNeededAmount(BARRACKS_STONE);
        building2.setWoodNeededAmount(BARRACKS_WOOD);
        building2.setType(ArmyBuildType.BARRACKS);
        building2.setCountryId(countryId);
        buildings.add(building2);

        ArmyBuilding building3 = new ArmyBuilding();
        building3.setAmount(CountryConstants.militaryBuildings[countryId][2]);
        building3.setStoneNeededAmount(SHIPYARD_STONE);
        building3.setWoodNeededAmount(SHIPYARD_WOOD);
        building3.setType(ArmyBuildType.SHIPYARD);
        building3.setCountryId(countryId);
        buildings.add(building3);

        ArmyBuilding building4 = new ArmyBuilding();
        building4.setAmount(CountryConstants.militaryBuildings[countryId][3]);
        building4.setStoneNeededAmount(FORGE_STONE);
        building4.setWoodNeededAmount(FORGE_WOOD);
        building4.setType(ArmyBuildType.FORGE);
        building4.setCountryId(countryId);
        buildings.add(building4);

        ArmyBuilding building5 = new ArmyBuilding();
        building5.setAmount(CountryConstants.militaryBuildings[countryId][4]);
        building5.setStoneNeededAmount(WORKSHOP_STONE);
        building5.setWoodNeededAmount(WORKSHOP_WOOD);
        building5.setType(ArmyBuildType.WORKSHOP);
        building5.setCountryId(countryId);
        buildings.add(building5);

        return buildings;
    }

    /**
     * Any type not listed, STABLE included, falls to the stable value, so a type added to the enum
     * gets stable figures from getDays, getWood and getStone alike; a null type throws
     * NullPointerException from the switch.
     */
    public static int getDays(ArmyBuildType type) {
        switch (type) {
            case BARRACKS:
                return BARRACKS_DAYS;
            case SHIPYARD:
                return SHIPYARD_DAYS;
            case FORGE:
                return FORGE_DAYS;
            case WORKSHOP:
                return WORKSHOP_DAYS;
            default:
                return STABLE_DAYS;
        }
    }

    public static int getWood(ArmyBuildType type) {
        switch (type) {
            case BARRACKS:
                return BARRACKS_WOOD;
            case SHIPYARD:
                return SHIPYARD_WOOD;
            case FORGE:
                return FORGE_WOOD;
            case WORKSHOP:
                return WORKSHOP_WOOD;
            default:
                return STABLE_WOOD;
        }
    }

    public static int getStone(ArmyBuildType type) {
        switch (type) {
            case BARRACKS:
                return BARRACKS_STONE;
            case SHIPYARD:
                return SHIPYARD_STONE;
            case FORGE:
                return FORGE_STONE;
            case WORKSHOP:
                return WORKSHOP_STONE;
            default:
                return STABLE_STONE;
        }
    }

    /**
     * The build cost of one building of the type: its days, stone and wood as a CostBuild.
     */
    public static CostBuild costBuild(ArmyBuildType type) {
        // Stone is keyed under QUARRY and wood under SAWMILL; for example, FORGE gives a CostBuild
        // of 89 days with QUARRY 12800 and SAWMILL 16000.
        return new CostBuild(getDays(type)).put(FossilBuildingType.QUARRY, getStone(type)).put(FossilBuildingType.SAWMILL, getWood(type));
    }

    /**
     * HORSEMAN maps to STABLE, WARSHIP to SHIPYARD, SIEGE_WEAPON to WORKSHOP, and every other unit
     * type to BARRACKS, so FORGE is never returned.
     */
    public static ArmyBuildType getDraftBuildings(ArmyUnitType type) {
        switch (type) {
            case HORSEMAN:
                return ArmyBuildType.STABLE;
            case WARSHIP:
                return ArmyBuildType.SHIPYARD;
            case SIEGE_WEAPON:
                return ArmyBuildType.WORKSHOP;
        }
        return ArmyBuildType.BARRACKS;
    }
}
