/*
 * Stores the resource costs and build times of military buildings as static constants and reads
 * them by reflection. Each field name is the MilitaryBuildingType's string form plus a suffix such
 * as "_IRON" or "_TIME". createBuilding fills a MilitaryBuilding with all six values for a type,
 * while getTime, getResource and getResourceByType each read one value. Every lookup goes through
 * getField, and a missing field is printed and becomes a default of 0 or an unset property.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.models.MilitaryBuilding;

import java.lang.reflect.Field;

public class MilitaryBuildingFactory {
    /**
     * Lookups build field names from strings, so each group must be named exactly as the
     * MilitaryBuildingType constant followed by _IRON, _COPPER, _PLUMBUM, _WOOD, _STONE or _TIME.
     * A zero cost means the type uses none of that resource.
     */
    public final static int BOW_IRON = 0;
    public final static int BOW_COPPER = 0;
    public final static int BOW_PLUMBUM = 9;
    public final static int BOW_WOOD = 35;
    public final static int BOW_STONE = 0;
    /**
     * The time fields are double, so getField returns them boxed as Double, while the cost fields
     * come back as Integer. Casting to the other type throws ClassCastException, which no method
     * here catches.
     */
    public static final double BOW_TIME = 0.25;

    public final static int SWORD_IRON = 14;
    public final static int SWORD_COPPER = 0;
    public final static int SWORD_PLUMBUM = 0;
    public final static int SWORD_WOOD = 29;
    public final static int SWORD_STONE = 0;
    public static final double SWORD_TIME = 0.25;

    public final static int SHIELD_IRON = 14;
    public final static int SHIELD_COPPER = 0;
    public final static int SHIELD_PLUMBUM = 0;
    public final static int SHIELD_WOOD = 29;
    public final static int SHIELD_STONE = 0;
    public static final double SHIELD_TIME = 0.25;

    public final static int SPEAR_IRON = 0;
    public final static int SPEAR_COPPER = 17;
    public final static int SPEAR_PLUMBUM = 0;
    public final static int SPEAR_WOOD = 68;
    public final static int SPEAR_STONE = 0;
    public static final double SPEAR_TIME = 0.25;

    public final static int HELMET_IRON = 0;
    public final static int HELMET_COPPER = 5;
    public final static int HELMET_PLUMBUM = 0;
    public final static int HELMET_WOOD = 19;
    public final static int HELMET_STONE = 0;
    public static final double HELMET_TIME = 0.25;

    public final static int SHIP_IRON = 80;
    public final static int SHIP_COPPER = 40;
    public final static int SHIP_PLUMBUM = 40;
    public final static int SHIP_WOOD = 160;
    public final static int SHIP_STONE = 120;
    public static final double SHIP_TIME = 2.00;


    /**
     * For example, SHIP reads SHIP_TIME and returns 2.0. If no matching _TIME field exists, the
     * stack trace is printed and 0 is returned.
     */
    public double getTime(MilitaryBuildingType type) {
        try {
            double buildTime = (Double) getField(type + "_TIME");
            return buildTime;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * A building is returned even when a lookup fails. Setters that ran before the missing field
     * keep their values, and the later properties stay at the model's defaults.
     */
    public MilitaryBuilding createBuilding(MilitaryBuildingType type) {
        MilitaryBuilding building = new MilitaryBuilding();
        try {
            building.setType(type);
            building.setBuildingTime((Double) getField(type + "_TIME"));
            building.setIron((Integer) getField(type + "_IRON"));
            building.setCopper((Integer) getField(type + "_COPPER"));
            building.setPlumbum((Integer) getField(type + "_PLUMBUM"));
            building.setWood((Integer) getField(type + "_WOOD"));
            building.setStone((Integer) getField(type + "_STONE"));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return building;
    }

    /**
     * Maps the producing building kind to a cost suffix. For example, (SPEAR, COPPER_MINE) reads
     * SPEAR_COPPER and returns 17, and any other FossilBuildingType gives 0.
     */
    public int getResourceByType(MilitaryBuildingType type, FossilBuildingType resourceType) {
        switch (resourceType) {
            case IRON_MINE:
                return getResource(type + "_IRON");
            case COPPER_MINE:
                return getResource(type + "_COPPER");
            case PLUMBUM_MINE:
                return getResource(type + "_PLUMBUM");
            case SAWMILL:
                return getResource(type + "_WOOD");
            case QUARRY:
                return getResource(type + "_STONE");
            default:
                return 0;
        }
    }

    /**
     * Takes any field name. An unknown name prints the trace and returns 0.
     */
    public int getResource(String name) {
        try {
            int resource = (Integer) getField(name);
            return resource;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private Object getField(String name) throws IllegalAccessException, NoSuchFieldException {

        // getDeclaredField searches only fields declared directly on the runtime class returned by
        // getClass(), not inherited ones.
        Field field = getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(this);

        return value;
    }
}
