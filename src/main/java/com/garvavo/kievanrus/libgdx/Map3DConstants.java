package com.garvavo.kievanrus.libgdx;

import com.garvavo.kievanrus.CountryConstantsTwo;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;

/**
 * Shared values of the 3D battle: camera tilt and pan bounds, id counters, and per unit type the
 * move range, weapon model and animation ids. The animation ids are "armature|action" names of the
 * unit models loaded from PathFactory paths.
 */
public class Map3DConstants {

    /**
     * Camera tilt about X in degrees at the top camera height of 2640.
     */
    public static final float CAMERA_ANGLE = -70f;

    /**
     * Pan bounds of the camera position; zoom changes leftX, rightX and bottomZ with the height.
     */
    public static float leftX = -3300f;
    public static float rightX = 3300f;
    public static float topZ = -1000f;
    public static float bottomZ = 2500f;

    /**
     * Height an arrow flies at between the archers and their target.
     */
    public static final float YArrow = 60f;

    /**
     * Next detachment key and next instance id. Save3DRepository moves ID_INSTANCED past the ids
     * already saved.
     */
    public static int Key = 0;
    public static int ID_INSTANCED = 1;

    /**
     * Set when the frame rate drops below 15 fps: culling, torches and decals are then reduced.
     */
    public static boolean isLowFPS = false;

    /**
     * User settings key of the "battle started" flag.
     */
    public static final String isButtonStart = "isButtonStart";

    /**
     * Cells a detachment of this type may move in one turn.
     */
    public static int getStepsByType(TypeObjects type) {
        switch (type) {
            case Rider:
            case Boat:
                return 3;
            case Siege_Weapon:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Weapon model carried or fired by a unit type; null for types without one.
     */
    public static TypeObjects getGunByModel(TypeObjects type) {
        switch (type) {
            case Swordsman:
            case Rider:
                return TypeObjects.Sword;
            case Spearmen:
                return TypeObjects.Spear;
            case Archer:
                return TypeObjects.Bow;
            case Siege_Weapon:
            case Boat:
                return TypeObjects.Core;
            default:
                return null;
        }
    }

    /**
     * Health of one unit of the given 3D type, 0 for types that are not units.
     */
    public static int getHealthByType(TypeObjects type) {
        return ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type) == null ? 0
                : ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type));
    }

    /**
     * Landscape of a country's battlefield by its place on the small world map: the northern rows
     * fight in winter, the southern rows in the desert, the rest in European fields.
     */
    public static MapType getMapTypeByCountryId(int countryId) {
        float y = CountryConstantsTwo.coordinatesOnSmallMap[countryId][1];
        if (y < 0.25f) {
            return MapType.WINTER;
        } else if (y > 0.53f) {
            return MapType.DESERT;
        }
        return MapType.EUROPE;
    }

    private static String getArmature(TypeObjects type) {
        switch (type) {
            case Spearmen:
                return "metarig.001";
            case Archer:
                return "metarig.005";
            case Rider:
                return "horse";
            case Siege_Weapon:
                return "catapult";
            case Boat:
                return "boat";
            default:
                return "metarig";
        }
    }

    /**
     * Attack animation; isSea picks the torch attack that melee units use against boats.
     */
    public static String getAnimationAttackId(TypeObjects type, boolean isSea) {
        if (type == TypeObjects.Archer) {
            return getArmature(type) + "|attck";
        }
        if (isSea && (type == TypeObjects.Swordsman || type == TypeObjects.Spearmen || type == TypeObjects.Rider)) {
            return getArmature(type) + "|torch";
        }
        return getArmature(type) + "|attack";
    }

    public static String getAnimationDeadId(TypeObjects type) {
        return getArmature(type) + "|death";
    }

    public static String getAnimationWalkId(TypeObjects type) {
        return getArmature(type) + "|walk";
    }

    public static String getAnimationWoundId(TypeObjects type) {
        return getArmature(type) + "|wound";
    }
}
