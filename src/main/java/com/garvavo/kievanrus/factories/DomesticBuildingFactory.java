/*
 * Supplies the costs, build times, daily output and per-man daily consumption of each domestic
 * building type, and builds DomesticBuilding objects from them. The values sit in static constants
 * named after the type plus a suffix. createBuilding, getDays and getConsumedPerManPerDay build
 * that name from the type and read the field through reflection, while getPerManPerDay and
 * getProduction reach the same kind of values through switch statements. Each country's starting
 * counts come from CountryConstants.domesticBuildings, and createDefaultBuildings calls
 * createBuilding once per enum value.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.models.DomesticBuilding;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DomesticBuildingFactory {

    /**
     * Constant names must be exactly the type's string form followed by _GOLD, _STONE, _WOOD,
     * _TIME or _PRODUCTION, because the reflective lookups build them by string concatenation;
     * renaming either side fails only at run time, with NoSuchFieldException.
     */
    public static final int WHEAT_GOLD = 25;
    public static final int WHEAT_STONE = 1000;
    public static final int WHEAT_WOOD = 4300;
    public static final int WHEAT_TIME = 11;
    public static final double WHEAT_PRODUCTION = 5.5;
    public static final int FLOUR_GOLD = 50;
    public static final int FLOUR_STONE = 3000;
    public static final int FLOUR_WOOD = 6500;
    public static final int FLOUR_TIME = 21;
    public static final double FLOUR_PRODUCTION = 5.5;
    public static final int MEAT_GOLD = 25;
    public static final int MEAT_STONE = 1500;
    public static final int MEAT_WOOD = 6000;
    public static final int MEAT_TIME = 16;
    public static final double MEAT_PRODUCTION = 5.5;
    public static final int SALT_GOLD = 25;
    public static final int SALT_STONE = 1200;
    public static final int SALT_WOOD = 5500;
    public static final int SALT_TIME = 14;
    public static final double SALT_PRODUCTION = 4.4;
    public static final int BREAD_GOLD = 25;
    public static final int BREAD_STONE = 1500;
    public static final int BREAD_WOOD = 7500;
    public static final int BREAD_TIME = 19;
    public static final double BREAD_PRODUCTION = 5.5;
    public static final int SHEEP_GOLD = 100;
    public static final int SHEEP_STONE = 7500;
    public static final int SHEEP_WOOD = 8000;
    public static final int SHEEP_TIME = 35;
    public static final double SHEEP_PRODUCTION = 2.2;
    public static final int COWS_GOLD = 100;
    public static final int COWS_STONE = 3000;
    public static final int COWS_WOOD = 6600;
    public static final int COWS_TIME = 27;
    public static final double COWS_PRODUCTION = 4.4;
    public static final int CLOTHES_GOLD = 50;
    public static final int CLOTHES_STONE = 9000;
    public static final int CLOTHES_WOOD = 10000;
    public static final int CLOTHES_TIME = 44;
    public static final double CLOTHES_PRODUCTION = 3.3;
    public static final int FUR_GOLD = 100;
    public static final int FUR_STONE = 18000;
    public static final int FUR_WOOD = 12000;
    public static final int FUR_TIME = 74;
    public static final double FUR_PRODUCTION = 2.2;
    public static final int HATS_GOLD = 100;
    public static final int HATS_STONE = 12000;
    public static final int HATS_WOOD = 20000;
    public static final int HATS_TIME = 61;
    public static final double HATS_PRODUCTION = 2.2;

    public static final int INCENSE_GOLD = 200;
    public static final int INCENSE_STONE = 6000;
    public static final int INCENSE_WOOD = 20000;
    public static final int INCENSE_TIME = 55;
    public static final double INCENSE_PRODUCTION = 2.2;

    public static final int HORSES_GOLD = 100;
    public static final int HORSES_STONE = 6000;
    public static final int HORSES_WOOD = 8000;
    public static final int HORSES_TIME = 33;
    public static final double HORSES_PRODUCTION = 3.3;

    /**
     * These names follow the same rule with the _PER_MAN_PER_DAY suffix: createBuilding and
     * getConsumedPerManPerDay read them reflectively, and getPerManPerDay reads them directly.
     */
    public static final double WHEAT_PER_MAN_PER_DAY = 0.00003;
    public static final double FLOUR_PER_MAN_PER_DAY = 0.00005;
    public static final double MEAT_PER_MAN_PER_DAY = 0.00004;
    public static final double SHEEP_PER_MAN_PER_DAY = 0.00001;
    public static final double COWS_PER_MAN_PER_DAY = 0.00002;
    public static final double BREAD_PER_MAN_PER_DAY = 0.00009;
    public static final double CLOTHES_PER_MAN_PER_DAY = 0.000015;
    public static final double HATS_PER_MAN_PER_DAY = 0.000015;
    public static final double FUR_PER_MAN_PER_DAY = 0.000005;
    public static final double INCENSE_PER_MAN_PER_DAY = 0.000002;
    public static final double SALT_PER_MAN_PER_DAY = 0.00001;
    public static final double HORSES_PER_MAN_PER_DAY = 0.000005;

    public static final double RATING_GROWTH_PER_ONE_SUFFICIENT = 0.01;
    public static final double RATING_FALL_PER_ONE_INSUFFICIENT = 0.005;
    public static final double POPULATION_GROWTH_PER_ONE_SUFFICIENT = 0.0003;
    public static final double POPULATION_FALL_PER_ONE_INSUFFICIENT = 0.0025;

    /**
     * Iterates the enum in declaration order, so the list follows DomesticBuildingType rather than
     * the column order of CountryConstants.domesticBuildings.
     */
    public List<DomesticBuilding> createDefaultBuildings(int countryId) {
        List<DomesticBuilding> buildings = new ArrayList<>();
        for (DomesticBuildingType type: DomesticBuildingType.values()) {
            buildings.add(createBuilding(type, countryId));
        }
        return buildings;
    }

    public DomesticBuilding createBuilding(DomesticBuildingType type, int countryId) {
        // Maps each type to its column in the country's row, whose order differs from the constant
        // order above: column 6 holds WHEAT and column 11 holds FLOUR. The map is rebuilt on every
        // call, and countryId must index a row with at least twelve entries.
        HashMap<DomesticBuildingType, Integer> baseCoefficient = new HashMap<>();
        baseCoefficient.put(DomesticBuildingType.SALT, CountryConstants.domesticBuildings[countryId][0]);
        baseCoefficient.put(DomesticBuildingType.CLOTHES, CountryConstants.domesticBuildings[countryId][1]);
        baseCoefficient.put(DomesticBuildingType.HATS, CountryConstants.domesticBuildings[countryId][2]);
        baseCoefficient.put(DomesticBuildingType.FUR, CountryConstants.domesticBuildings[countryId][3]);
        baseCoefficient.put(DomesticBuildingType.BREAD, CountryConstants.domesticBuildings[countryId][4]);
        baseCoefficient.put(DomesticBuildingType.MEAT, CountryConstants.domesticBuildings[countryId][5]);
        baseCoefficient.put(DomesticBuildingType.WHEAT, CountryConstants.domesticBuildings[countryId][6]);
        baseCoefficient.put(DomesticBuildingType.HORSES, CountryConstants.domesticBuildings[countryId][7]);
        baseCoefficient.put(DomesticBuildingType.COWS, CountryConstants.domesticBuildings[countryId][8]);
        baseCoefficient.put(DomesticBuildingType.INCENSE, CountryConstants.domesticBuildings[countryId][9]);
        baseCoefficient.put(DomesticBuildingType.SHEEP, CountryConstants.domesticBuildings[countryId][10]);
        baseCoefficient.put(DomesticBuildingType.FLOUR, CountryConstants.domesticBuildings[countryId][11]);
        DomesticBuilding building;
        building = new DomesticBuilding();
        building.setCountryId(countryId);
        // If any lookup throws, the stack trace is printed and the building is still returned,
        // carrying only countryId, type and whatever fields were set before the failing step.
        try {
            building.setType(type);
            // Field.get boxes the int constants as Integer, so these casts hold; for example,
            // WHEAT reads WHEAT_TIME and gets a build time of 11.
            building.setBuildingTime((Integer) getField(type + "_TIME"));
            building.setAmount(baseCoefficient.get(type));
            // The double constants come back as Double and are converted through their string
            // form; for example, SALT_PRODUCTION gives 4.4.
            building.setProductionPerDay(Double.valueOf(getField(type + "_PRODUCTION").toString()));
            building.setGoldNeeded((Integer) getField(type + "_GOLD"));
            building.setWoodNeeded((Integer) getField(type + "_WOOD"));
            building.setStoneNeeded((Integer) getField(type + "_STONE"));
            building.setConsumedPerManPerDay(Double.valueOf(getField(type + "_PER_MAN_PER_DAY").toString()));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return building;
    }

    public int getDays(DomesticBuildingType type){
        try {
            // The cast unboxes the Integer from Field.get; a missing field prints a trace, and the
            // method returns 0.
            return (int) getField(type + "_TIME");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public Double getConsumedPerManPerDay(DomesticBuildingType type){
        // Starts at 0.0, so a failed lookup returns zero rather than null; for example, BREAD
        // resolves BREAD_PER_MAN_PER_DAY and returns 0.00009.
        Double amount = 0.0;
        try {
            amount = Double.valueOf(getField(type + "_PER_MAN_PER_DAY").toString());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return amount;
    }

    public BigInteger getWood(DomesticBuildingType type) {
        return new BigInteger("7088888888");
    }

    public BigInteger getStone(DomesticBuildingType type) {
        return new BigInteger("7088888888");
    }

    public BigInteger getGold(DomesticBuildingType type) {
        return new BigInteger("7088888888");
    }

    /**
     * Looks up a field declared on the runtime class by name. setAccessible lets non-public fields
     * be read too, and because the constants are static, the instance passed to get is ignored.
     */
    private Object getField(String s) throws IllegalAccessException, NoSuchFieldException {
        Field institutionsField = getClass().getDeclaredField(s);
        institutionsField.setAccessible(true);
        return institutionsField.get(this);
    }

    /**
     * HATS shares the CLOTHES branch and returns CLOTHES_PER_MAN_PER_DAY, which holds the same
     * 0.000015 as HATS_PER_MAN_PER_DAY; SALT and any type not listed fall to the salt value.
     */
    public static double getPerManPerDay(DomesticBuildingType type) {
        switch (type) {
            case CLOTHES:
            case HATS:
                return CLOTHES_PER_MAN_PER_DAY;
            case MEAT:
                return MEAT_PER_MAN_PER_DAY;
            case INCENSE:
                return INCENSE_PER_MAN_PER_DAY;
            case BREAD:
                return BREAD_PER_MAN_PER_DAY;
            case COWS:
                return COWS_PER_MAN_PER_DAY;
            case FLOUR:
                return FLOUR_PER_MAN_PER_DAY;
            case FUR:
                return FUR_PER_MAN_PER_DAY;
            case HORSES:
                return HORSES_PER_MAN_PER_DAY;
            case WHEAT:
                return WHEAT_PER_MAN_PER_DAY;
            case SHEEP:
                return SHEEP_PER_MAN_PER_DAY;
            default:
                return SALT_PER_MAN_PER_DAY;
        }
    }

    /**
     * Unlike the reflective reads, this switch names each type explicitly, with SALT and any
     * unlisted type taking SALT_PRODUCTION; a production constant added without a branch here is
     * read by createBuilding but not by this method.
     */
    public static double getProduction(DomesticBuildingType type) {
        switch (type) {
            case CLOTHES:
                return CLOTHES_PRODUCTION;
            case MEAT:
                return MEAT_PRODUCTION;
            case INCENSE:
                return INCENSE_PRODUCTION;
            case BREAD:
                return BREAD_PRODUCTION;
            case COWS:
                return COWS_PRODUCTION;
            case FLOUR:
                return FLOUR_PRODUCTION;
            case FUR:
                return FUR_PRODUCTION;
            case HORSES:
                return HORSES_PRODUCTION;
            case WHEAT:
                return WHEAT_PRODUCTION;
            case SHEEP:
                return SHEEP_PRODUCTION;
            case HATS:
                return HATS_PRODUCTION;
            default:
                return SALT_PRODUCTION;
        }
    }
}
