package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.controllers.MapController;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;

/**
 * Constants and counters of the older 3D battle (controllers/ with libgdx/model). The camera
 * bounds are changed by the camera code as it tilts.
 */
public class ConstantsMap {

    /**
     * Camera tilt in degrees at the highest camera position (y 2640).
     */
    public static final float CAMERA_ANGLE = -70f;
    public static float HALF_VALUE_ZOOM = 1845f;

    public static float leftX = -3300;
    public static float rightX = 3300;
    public static float topZ = -2700;
    public static float bottomZ = 2500;

    /**
     * Height at which arrows fly.
     */
    public static final float YArrow = 60f;

    /**
     * Next id handed to an instanced object and to a detachment.
     */
    public static int ID_INSTANCED = 0;
    public static int Key = 0;

    /**
     * The sea variant is used when the target stands on sea.
     */
    public static String getAnimationAttackId(TypeObjects type, boolean isSea) {
        return type.name() + (isSea ? "|attack_sea" : "|attack");
    }

    public static String getAnimationDeadId(TypeObjects type) {
        return type.name() + "|dead";
    }

    public static String getAnimationWalkId(TypeObjects type) {
        return type.name() + "|walk";
    }

    public static String getAnimationWoundId(TypeObjects type) {
        return type.name() + "|wound";
    }

    /**
     * Cells a detachment of the type moves in one turn.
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
     * The weapon model each unit model carries; Nothing for models without one.
     */
    public static TypeObjects getGunByModel(TypeObjects type) {
        switch (type) {
            case Spearmen:
            case Rider:
                return TypeObjects.Spear;
            case Swordsman:
                return TypeObjects.Sword;
            case Archer:
                return TypeObjects.Bow;
            case Siege_Weapon:
                return TypeObjects.Core;
            default:
                return TypeObjects.Nothing;
        }
    }

    public static float getHealthByType(TypeObjects type) {
        return ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type));
    }

    /**
     * The battlefield follows where the country lies on the world map: the north is winter, the
     * south desert, the rest Europe.
     */
    public static MapType getMapTypeByCountryId(int countryId) {
        Point point = MapController.getInstance().getPointsById(countryId).get(0);
        if (point == null) {
            return MapType.EUROPE;
        }
        if (point.y > 2200) {
            return MapType.WINTER;
        } else if (point.y < 800) {
            return MapType.DESERT;
        }
        return MapType.EUROPE;
    }
}
