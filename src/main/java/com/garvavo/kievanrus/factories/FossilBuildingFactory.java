/*
 * Describes each mine, sawmill and quarry type with build days, BigInteger stone, wood and gold
 * costs and a daily production rate, and creates a country's starting FossilBuilding list from
 * CountryConstants.fossilBuildings. getWood, getStone and getGold read the cost constants by name
 * through reflection, and getProduction switches over the types. getDays shortens a build by 10%
 * once the matching research, as reported by the shared BigResearchController instance, is
 * finished, so its result can change between calls.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.models.FossilBuilding;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;

public class FossilBuildingFactory {

    /**
     * Cost constants are named as the type's string form plus _STONE, _WOOD or _GOLD, which the
     * reflective getters rely on; SAWMILL needs no wood and QUARRY no stone, both set to zero.
     */
    public static final int IRON_MINE_DAYS = 16;
    public static final BigInteger IRON_MINE_STONE = new BigInteger("1500");
    public static final BigInteger IRON_MINE_WOOD = new BigInteger("600");
    public static final BigInteger IRON_MINE_GOLD = new BigInteger("30");
    public static final double IRON_MINE_PRODUCTION = 1;

    public static final int COPPER_MINE_DAYS = 42;
    public static final BigInteger COPPER_MINE_STONE = new BigInteger("2800");
    public static final BigInteger COPPER_MINE_WOOD = new BigInteger("3000");
    public static final BigInteger COPPER_MINE_GOLD = new BigInteger("75");
    public static final double COPPER_MINE_PRODUCTION = 1;

    public static final int PLUMBUM_MINE_DAYS = 25;
    public static final BigInteger PLUMBUM_MINE_STONE = new BigInteger("1500");
    public static final BigInteger PLUMBUM_MINE_WOOD = new BigInteger("3000");
    public static final BigInteger PLUMBUM_MINE_GOLD = new BigInteger("75");
    public static final double PLUMBUM_MINE_PRODUCTION = 1;

    public static final int GOLD_MINE_DAYS = 40;
    public static final BigInteger GOLD_MINE_STONE = new BigInteger("2400");
    public static final BigInteger GOLD_MINE_WOOD = new BigInteger("3000");
    public static final BigInteger GOLD_MINE_GOLD = new BigInteger("300");
    /**
     * This is the only int production rate; getProduction widens it to 5.0.
     */
    public static final int GOLD_MINE_PRODUCTION = 5;

    public static final int SAWMILL_DAYS = 10;
    public static final BigInteger SAWMILL_STONE = new BigInteger("1100");
    public static final BigInteger SAWMILL_WOOD = new BigInteger("0");
    public static final BigInteger SAWMILL_GOLD = new BigInteger("50");
    public static final double SAWMILL_PRODUCTION = 2;

    public static final int QUARRY_DAYS = 10;
    public static final BigInteger QUARRY_STONE = new BigInteger("0");
    public static final BigInteger QUARRY_WOOD = new BigInteger("1700");
    public static final BigInteger QUARRY_GOLD = new BigInteger("50");
    public static final double QUARRY_PRODUCTION = 2;

    /**
     * Creates one building per type in the order iron, copper, plumbum, gold, sawmill, quarry,
     * taking amounts from columns 0 to 5 of the country's row, which must have at least six
     * entries. Build days are not stored on the buildings; getDays computes them on demand.
     */
    public ArrayList<FossilBuilding> createDefaultBuildings(int countryId) {
        ArrayList<FossilBuilding> buildings = new ArrayList<>();

        FossilBuilding building1 = new FossilBuilding();
        building1.setAmount(CountryConstants.fossilBuildings[countryId][0]);
        building1.setStoneNeededAmount(IRON_MINE_STONE);
        building1.setWoodNeededAmount(IRON_MINE_WOOD);
        building1.setGoldNeededAmount(IRON_MINE_GOLD);
        building1.setType(FossilBuildingType.IRON_MINE);
        building1.setProductionPerDay(IRON_MINE_PRODUCTION);
        building1.setCountryId(countryId);
        buildings.add(building1);

        FossilBuilding building2 = new FossilBuilding();
        building2.setAmount(CountryConstants.fossilBuildings[countryId][1]);
        building2.setStoneNeededAmount(COPPER_MINE_STONE);
        building2.setWoodNeededAmount(COPPER_MINE_WOOD);
        building2.setGoldNeededAmount(COPPER_MINE_GOLD);
        building2.setType(FossilBuildingType.COPPER_MINE);
        building2.setProductionPerDay(COPPER_MINE_PRODUCTION);
        building2.setCountryId(countryId);
        buildings.add(building2);

        FossilBuilding building3 = new FossilBuilding();
        building3.setAmount(CountryConstants.fossilBuildings[countryId][2]);
        building3.setStoneNeededAmount(PLUMBUM_MINE_STONE);
        building3.setWoodNeededAmount(PLUMBUM_MINE_WOOD);
        building3.setGoldNeededAmount(PLUMBUM_MINE_GOLD);
        building3.setType(FossilBuildingType.PLUMBUM_MINE);
        building3.setProductionPerDay(PLUMBUM_MINE_PRODUCTION);
        building3.setCountryId(countryId);
        buildings.add(building3);

        FossilBuilding building4 = new FossilBuilding();
        building4.setAmount(CountryConstants.fossilBuildings[countryId][3]);
        building4.setStoneNeededAmount(GOLD_MINE_STONE);
        building4.setWoodNeededAmount(GOLD_MINE_WOOD);
        building4.setGoldNeededAmount(GOLD_MINE_GOLD);
        building4.setType(FossilBuildingType.GOLD_MINE);
        building4.setProductionPerDay(GOLD_MINE_PRODUCTION);
        building4.setCountryId(countryId);
        buildings.add(building4);

        FossilBuilding building5 = new FossilBuilding();
        building5.setAmount(CountryConstants.fossilBuildings[countryId][4]);
        building5.setStoneNeededAmount(SAWMILL_STONE);
        building5.setWoodNeededAmount(SAWMILL_WOOD);
        building5.setGoldNeededAmount(SAWMILL_GOLD);
        building5.setType(FossilBuildingType.SAWMILL);
        building5.setProductionPerDay(SAWMILL_PRODUCTION);
        building5.setCountryId(countryId);
        buildings.add(building5);

        FossilBuilding building6 = new FossilBuilding();
        building6.setAmount(CountryConstants.fossilBuildings[countryId][5]);
        building6.setStoneNeededAmount(QUARRY_STONE);
        building6.setWoodNeededAmount(QUARRY_WOOD);
        building6.setGoldNeededAmount(QUARRY_GOLD);
        building6.setType(FossilBuildingType.QUARRY);
        building6.setProductionPerDay(QUARRY_PRODUCTION);
        building6.setCountryId(countryId);
        buildings.add(building6);

        return buildings;
    }

    /**
     * Each case checks its own research and multiplies by 0.9 when it is finished: copper 42
     * becomes 37.8, gold 40 becomes 36.0 and iron 16 becomes 14.4, so the result can be
     * fractional. IRON_MINE and any unlisted type take the default branch.
     */
    public double getDays(FossilBuildingType type) {
        switch (type) {
            case COPPER_MINE:
                // getInstance is queried on every call, so the result reflects research finished
                // after this factory was created.
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_COPPER_PRODUCTION)) {
                    return COPPER_MINE_DAYS * 0.9;
                }
                return COPPER_MINE_DAYS;
            case GOLD_MINE:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_GOLD_PRODUCTION)) {
                    return GOLD_MINE_DAYS * 0.9;
                }
                return GOLD_MINE_DAYS;
            case PLUMBUM_MINE:
                // The plumbum mine is tied to the LEAD research, so its 25 days drop to 22.5.
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_LEAD_PRODUCTION))
                    return PLUMBUM_MINE_DAYS * 0.9;
                return PLUMBUM_MINE_DAYS;
            case SAWMILL:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_WOOD_PRODUCTION))
                    return SAWMILL_DAYS * 0.9;
                return SAWMILL_DAYS;
            case QUARRY:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_QUARRYING))
                    return QUARRY_DAYS * 0.9;
                return QUARRY_DAYS;
            default:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_FOUR_IRON_PRODUCTION)) {
                    return IRON_MINE_DAYS * 0.9;
                }
                return IRON_MINE_DAYS;
        }
    }

    public BigInteger getWood(FossilBuildingType type) {
        try {
            // getField returns the BigInteger constant, and going through its decimal string
            // yields a new BigInteger of equal value (for example 600 for IRON_MINE). A missing
            // field prints a trace and falls through to BigInteger.ZERO.
            return new BigInteger(String.valueOf(getField(type + "_WOOD")));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return BigInteger.ZERO;
    }

    public BigInteger getStone(FossilBuildingType type) {
        try {
            // Same path as getWood with the _STONE suffix; QUARRY gives 0 because QUARRY_STONE is
            // zero, and a failed lookup also yields BigInteger.ZERO.
            return new BigInteger(String.valueOf(getField(type + "_STONE")));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return BigInteger.ZERO;
    }

    public BigInteger getGold(FossilBuildingType type) {
        try {
            // Same path with the _GOLD suffix; for example, GOLD_MINE gives 300.
            return new BigInteger(String.valueOf(getField(type + "_GOLD")));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return BigInteger.ZERO;
    }

    /**
     * Reads a field declared on the runtime class by name, non-public ones included once
     * setAccessible is called; since the constants are static, the instance passed to get has no
     * effect.
     */
    private Object getField(String s) throws IllegalAccessException, NoSuchFieldException {
        Field institutionsField = getClass().getDeclaredField(s);
        institutionsField.setAccessible(true);
        return institutionsField.get(this);
    }

    /**
     * Returns daily output without any research adjustment, unlike getDays; IRON_MINE and unlisted
     * types take the default iron rate of 1.
     */
    public static double getProduction(FossilBuildingType type) {
        switch (type) {
            case COPPER_MINE:
                return COPPER_MINE_PRODUCTION;
            case GOLD_MINE:
                return GOLD_MINE_PRODUCTION;
            case PLUMBUM_MINE:
                return PLUMBUM_MINE_PRODUCTION;
            case SAWMILL:
                return SAWMILL_PRODUCTION;
            case QUARRY:
                return QUARRY_PRODUCTION;
            default:
                return IRON_MINE_PRODUCTION;
        }
    }
}
