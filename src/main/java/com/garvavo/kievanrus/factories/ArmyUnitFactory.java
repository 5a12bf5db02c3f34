/*
 * Holds fixed per-type tables for army units and turns an ArmyUnitType into its numbers: build
 * cost, strength, mercenary gold, daily upkeep, saboteur figure, speed coefficient and health.
 * Most lookups switch over the six unit types and fall back to the swordsman value; health falls
 * back to 0, and the two 3D-model mappings fall back to null. It also builds a country's starting
 * units from CountryConstants.armies and finds units in a list. Desertion percent and total army
 * power read PlayerCountry state, so that singleton must be set up before either is called.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArmyUnitFactory {

    public static final int SWORDSMAN_GOLD = 430;
    public static final int SPEARMAN_GOLD = 460;
    public static final int ARCHER_GOLD = 400;
    public static final int HORSEMAN_GOLD = 730;
    public static final int WARSHIP_GOLD = 2000;
    public static final int SIEGE_WEAPON_GOLD = 1600;

    public static final int SWORDSMAN_STRENGTH = 10;
    public static final int SPEARMAN_STRENGTH = 13;
    public static final int ARCHER_STRENGTH = 11;
    public static final int HORSEMAN_STRENGTH = 11;
    public static final int WARSHIP_STRENGTH = 23;
    public static final int SIEGE_WEAPON_STRENGTH = 20;

    public static final double SWORDSMAN_MAINTENANCE_DAY = 0.03;
    public static final double ARCHER_MAINTENANCE_DAY = 0.03;
    public static final double SPEARMAN_MAINTENANCE_DAY = 0.04;
    public static final double HORSEMAN_MAINTENANCE_DAY = 0.03;
    public static final double WARSHIP_MAINTENANCE_DAY = 0.1;
    public static final double SIEGE_WEAPON_MAINTENANCE_DAY = 0.06;

    public static final int SWORDSMAN_SABOUTER_DESTROY = 4;
    public static final int SPEARMAN_SABOUTER_DESTROY = 6;
    public static final int ARCHER_SABOUTER_DESTROY = 5;
    public static final int HORSEMAN_SABOUTER_DESTROY = 5;
    public static final int WARSHIP_SABOUTER_DESTROY = 12;
    public static final int SIEGE_WEAPON_SABOUTER_DESTROY = 10;

    public static final double SWORDSMAN_SPEED_COEFFICIENT = 1.6;
    public static final double SPEARMAN_SPEED_COEFFICIENT = 1.6;
    public static final double ARCHER_SPEED_COEFFICIENT = 1.5;
    public static final double HORSEMAN_SPEED_COEFFICIENT = 0.9;
    public static final double WARSHIP_SPEED_COEFFICIENT = 1;
    public static final double SIEGE_WEAPON_SPEED_COEFFICIENT = 2.5;

    public static final int SWORDSMAN_HEALTH = 25;
    public static final int SPERMAN_HEALTH = 25;
    public static final int ARCHER_HEALTH = 15;
    public static final int HORSEMAN_HEALTH = 30;
    public static final int WARSHIP_HEALTH = 60;
    public static final int SIEGE_WEAPON_HEALTH = 45;

    /**
     * Recipes are shared static objects that costBuild returns as is, so any change made through a
     * returned recipe is seen by every later lookup of that type.
     */
    private static final CostBuild swordsmanBuild = new CostBuild(1).put(MilitaryBuildingType.SHIELD, 1)
            .put(MilitaryBuildingType.HELMET, 1)
            .put(MilitaryBuildingType.SWORD, 1)
            .put(PopulationSegmentType.WARRIORS, 1);

    private static final CostBuild spearmanBuild = new CostBuild(1).put(MilitaryBuildingType.SPEAR, 1)
            .put(MilitaryBuildingType.HELMET, 1)
            .put(PopulationSegmentType.WARRIORS, 1);

    private static final CostBuild archerBuild = new CostBuild(1).put(PopulationSegmentType.WARRIORS, 1)
            .put(MilitaryBuildingType.HELMET, 1).put(MilitaryBuildingType.BOW, 1);

    private static final CostBuild horsemanBuild = new CostBuild(2).put(PopulationSegmentType.WARRIORS, 1)
            .put(MilitaryBuildingType.SHIELD, 1)
            .put(MilitaryBuildingType.HELMET, 1)
            .put(MilitaryBuildingType.SWORD, 1)
            .put(DomesticBuildingType.HORSES, 1);

    private static final CostBuild warshipBuild = new CostBuild(4).put(MilitaryBuildingType.SHIP, 1)
            .put(PopulationSegmentType.WARRIORS, 20);

    /**
     * The siege weapon is the only recipe that draws on fossil buildings (quarry and sawmill)
     * besides warriors and gear.
     */
    private static final CostBuild siegeBuild = new CostBuild(3).put(PopulationSegmentType.WARRIORS, 5)
            .put(MilitaryBuildingType.SHIELD, 5).put(MilitaryBuildingType.HELMET, 5).put(MilitaryBuildingType.SWORD, 5).put(FossilBuildingType.QUARRY, 10).put(FossilBuildingType.SAWMILL, 20);

    /**
     * An unlisted type gets the swordsman recipe, and a null type throws NullPointerException at
     * the switch.
     */
    public static CostBuild costBuild(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return swordsmanBuild;
            case SPEARMAN:
                return spearmanBuild;
            case ARCHER:
                return archerBuild;
            case HORSEMAN:
                return horsemanBuild;
            case WARSHIP:
                return warshipBuild;
            case SIEGE_WEAPON:
                return siegeBuild;
            default:
                return swordsmanBuild;
        }
    }

    /**
     * These defaults become a new unit's starting strength in buildUnit.
     */
    public static int getDefaultStrengthForType(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return SWORDSMAN_STRENGTH;
            case SPEARMAN:
                return SPEARMAN_STRENGTH;
            case ARCHER:
                return ARCHER_STRENGTH;
            case HORSEMAN:
                return HORSEMAN_STRENGTH;
            case WARSHIP:
                return WARSHIP_STRENGTH;
            case SIEGE_WEAPON:
                return SIEGE_WEAPON_STRENGTH;
            default:
                return SWORDSMAN_STRENGTH;
        }
    }

    /**
     * For example, a warship costs 2000 gold, the price of five archers at 400.
     */
    public static int getMercenaryGoldCostForType(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return SWORDSMAN_GOLD;
            case SPEARMAN:
                return SPEARMAN_GOLD;
            case ARCHER:
                return ARCHER_GOLD;
            case HORSEMAN:
                return HORSEMAN_GOLD;
            case WARSHIP:
                return WARSHIP_GOLD;
            case SIEGE_WEAPON:
                return SIEGE_WEAPON_GOLD;
            default:
                return SWORDSMAN_GOLD;
        }
    }

    /**
     * Asks the BigResearchController singleton whether the procurement-manager research is
     * finished, so the result drops once that research completes mid-game.
     */
    public static double getMaintenanceCost(ArmyUnitType type) {
        return getMaintenanceCost(
                type,
                BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_TWO_PROCUREMENT_MANAGER)
        );
    }

    /**
     * With the research done every type costs less per day, e.g. a warship drops from 0.1 to 0.07
     * and a spearman from 0.04 to 0.03. These reduced rates are literals, not the
     * *_MAINTENANCE_DAY constants, so editing a constant leaves them unchanged.
     */
    public static double getMaintenanceCost(ArmyUnitType type, boolean procurementManager) {
        if (procurementManager) {
            switch (type) {
                case SWORDSMAN:
                    return 0.02;
                case SPEARMAN:
                    return 0.03;
                case ARCHER:
                    return 0.02;
                case HORSEMAN:
                    return 0.02;
                case WARSHIP:
                    return 0.07;
                case SIEGE_WEAPON:
                    return 0.04;
                default:
                    return 0.02;
            }
        }
        switch (type) {
            case SWORDSMAN:
                return SWORDSMAN_MAINTENANCE_DAY;
            case SPEARMAN:
                return SPEARMAN_MAINTENANCE_DAY;
            case ARCHER:
                return ARCHER_MAINTENANCE_DAY;
            case HORSEMAN:
                return HORSEMAN_MAINTENANCE_DAY;
            case WARSHIP:
                return WARSHIP_MAINTENANCE_DAY;
            case SIEGE_WEAPON:
                return SIEGE_WEAPON_MAINTENANCE_DAY;
        }
        // Reached only for a type with no case above; falls back to the swordsman rate.
        return SWORDSMAN_MAINTENANCE_DAY;
    }

    /**
     * Any other TypeObjects value yields null, so callers must check the result before using it.
     */
    public static ArmyUnitType getUnitTypeBy3DTypeUnits(TypeObjects type) {
        switch (type) {
            case Archer:
                return ArmyUnitType.ARCHER;
            case Boat:
                return ArmyUnitType.WARSHIP;
            case Rider:
                return ArmyUnitType.HORSEMAN;
            case Spearmen:
                return ArmyUnitType.SPEARMAN;
            case Swordsman:
                return ArmyUnitType.SWORDSMAN;
            case Siege_Weapon:
                return ArmyUnitType.SIEGE_WEAPON;
            default:
                return null;
        }
    }

    /**
     * Inverse of getUnitTypeBy3DTypeUnits; the two switches must be edited together to stay
     * symmetric.
     */
    public static TypeObjects get3DUnitTypeByUnits(ArmyUnitType type) {
        switch (type) {
            case ARCHER:
                return TypeObjects.Archer;
            case HORSEMAN:
                return TypeObjects.Rider;
            case SPEARMAN:
                return TypeObjects.Spearmen;
            case SWORDSMAN:
                return TypeObjects.Swordsman;
            case WARSHIP:
                return TypeObjects.Boat;
            case SIEGE_WEAPON:
                return TypeObjects.Siege_Weapon;
            default:
                return null;
        }
    }


    /**
     * Unlisted types use the swordsman value of 4.
     */
    public static int getSabouterForDestroy(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return SWORDSMAN_SABOUTER_DESTROY;
            case SPEARMAN:
                return SPEARMAN_SABOUTER_DESTROY;
            case ARCHER:
                return ARCHER_SABOUTER_DESTROY;
            case HORSEMAN:
                return HORSEMAN_SABOUTER_DESTROY;
            case WARSHIP:
                return WARSHIP_SABOUTER_DESTROY;
            case SIEGE_WEAPON:
                return SIEGE_WEAPON_SABOUTER_DESTROY;
            default:
                return SWORDSMAN_SABOUTER_DESTROY;
        }
    }

    /**
     * Values run from 0.9 for horsemen to 2.5 for siege weapons; unlisted types get 1.6.
     */
    public static double getArmyUnitSpeed(ArmyUnitType type) {

        switch (type) {
            case SWORDSMAN:
                return SWORDSMAN_SPEED_COEFFICIENT;
            case SPEARMAN:
                return SPEARMAN_SPEED_COEFFICIENT;
            case ARCHER:
                return ARCHER_SPEED_COEFFICIENT;
            case HORSEMAN:
                return HORSEMAN_SPEED_COEFFICIENT;
            case WARSHIP:
                return WARSHIP_SPEED_COEFFICIENT;
            case SIEGE_WEAPON:
                return SIEGE_WEAPON_SPEED_COEFFICIENT;
            default:
                return SWORDSMAN_SPEED_COEFFICIENT;
        }
    }

    /**
     * Unlike the other lookups, an unlisted type yields 0 here rather than the swordsman value.
     */
    public static int getHealthByType(ArmyUnitType type) {

        switch (type) {
            case SWORDSMAN:
                return SWORDSMAN_HEALTH;
            case SPEARMAN:
                return SPERMAN_HEALTH;
            case ARCHER:
                return ARCHER_HEALTH;
            case HORSEMAN:
                return HORSEMAN_HEALTH;
            case WARSHIP:
                return WARSHIP_HEALTH;
            case SIEGE_WEAPON:
                return SIEGE_WEAPON_HEALTH;
            default:
                return 0;
        }
    }

    /**
     * Reads columns 0 to 5 of the country's row in CountryConstants.armies as swordsman, spearman,
     * archer, horseman, warship and siege weapon, in that order. A countryId outside the table
     * throws ArrayIndexOutOfBoundsException.
     */
    public static List<ArmyUnit> createDefaultUnits(final int countryId) {

        final List<ArmyUnit> units = new ArrayList<>();

        //SWORDSMAN
        units.add(  buildUnit(ArmyUnitType.SWORDSMAN, String.valueOf(CountryConstants.armies[countryId][0]), countryId));
        //SPEARMAN
        units.add(buildUnit(ArmyUnitType.SPEARMAN, String.valueOf(CountryConstants.armies[countryId][1]), countryId));
        //ARCHER
        units.add( buildUnit(ArmyUnitType.ARCHER, String.valueOf(CountryConstants.armies[countryId][2]), countryId));
        //HORSEMAN
        units.add( buildUnit(ArmyUnitType.HORSEMAN, String.valueOf(CountryConstants.armies[countryId][3]), countryId));
        //WARSHIP
        units.add( buildUnit(ArmyUnitType.WARSHIP, String.valueOf(CountryConstants.armies[countryId][4]), countryId));
        //SIEGE_WEAPON
        units.add( buildUnit(ArmyUnitType.SIEGE_WEAPON, String.valueOf(CountryConstants.armies[countryId][5]), countryId));
        
        return units;
    }

    /**
     * Amount is kept as a decimal string, which getSumArmy parses with new BigDecimal, so it must
     * hold a number.
     */
    public static ArmyUnit buildUnit(ArmyUnitType type, String amount, int countryId) {
        ArmyUnit au = new ArmyUnit();
        au.setType(type);
        au.setAmount(amount);
        au.setStrength(getDefaultStrengthForType(type));
        au.setLevel(0);// As default
        au.setCountryId(countryId);
        return au;
    }

    /**
     * Linear search for the first unit of the given type; -1 when none matches.
     */
    public static int getIndexByType(ArrayList<ArmyUnit> armyUnits, ArmyUnitType type) {

        for (int i = 0; i < armyUnits.size(); i++) {
            if (armyUnits.get(i).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the absolute day count, so negative and positive values are treated alike, and adds 5
     * percent per full 180 days. Example: 950 days gives 950 / 180 = 5 in integer division, so 25
     * percent; 3600 days gives 20, already 100, and 3780 or more takes the capped branch.
     */
    public static BigDecimal getDesertionProcent() {

        int dayMaintenanceArmy = PlayerCountry.getInstance().getMaintenanceDaysLeftArmy();

        int i = Math.abs(dayMaintenanceArmy) / 180;

        if (i > 20) {
            return BigDecimal.valueOf(100);
        } else {
            return BigDecimal.valueOf(i * 5);
        }
    }


    /**
     * Sums amount times strength over the list, then divides by ten. Example: 1000 swordsmen at
     * strength 10 plus 50 archers at 11 give 10000 + 550 = 10550, which becomes 1055. An empty
     * list skips the loop and returns 0.
     */
    public static BigInteger getSumArmy(List<ArmyUnit> armyUnits) {

        BigInteger totalArmy = BigInteger.ZERO;

        BigDecimal power = BigDecimal.ZERO;
      
        for (int i = 0; i < armyUnits.size(); i++) {

	        // The owner test reads the first unit's country id on every pass, so the whole list is
	        // treated as one country's. For the player, strength comes from the player's own unit
	        // of that type, with level and officers, not from the listed unit.
	        if(armyUnits.get(0).getCountryId() == PlayerCountry.getInstance().getId()){
                power = power.add(new BigDecimal(armyUnits.get(i).getAmount())
                        .multiply(PlayerCountry.getInstance()
                                .getArmyUnitByType(armyUnits.get(i).getType())
                                .getStrengthWithLevelAndOfficers()
                                .setScale(0, BigDecimal.ROUND_DOWN)));

            }else{
                // Other countries use the listed unit's strength with level, truncated to a whole
                // number before multiplying.
                power = power.add(new BigDecimal(armyUnits.get(i).getAmount())
                        .multiply(new BigDecimal(armyUnits.get(i).getStrengthWithLevel()).setScale(0, BigDecimal.ROUND_DOWN)));
            }
        }

        // Scale 0 with ROUND_DOWN drops the remainder, e.g. 10559 gives 1055.
        return power.divide(BigDecimal.TEN, 0, BigDecimal.ROUND_DOWN).toBigInteger();

    }

    /**
     * A fresh map is built on each call, so a caller can fill it without affecting others.
     */
    public static HashMap<ArmyUnitType, String> getArmyHashDefoult() {

        HashMap<ArmyUnitType, String> armyHashDefoult = new HashMap<>();

        armyHashDefoult.put(ArmyUnitType.SWORDSMAN, "0");
        armyHashDefoult.put(ArmyUnitType.SPEARMAN, "0");
        armyHashDefoult.put(ArmyUnitType.ARCHER, "0");
        armyHashDefoult.put(ArmyUnitType.HORSEMAN, "0");
        armyHashDefoult.put(ArmyUnitType.SIEGE_WEAPON, "0");
        armyHashDefoult.put(ArmyUnitType.WARSHIP, "0");

        return armyHashDefoult;
    }


}
