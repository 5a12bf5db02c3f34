package com.garvavo.kievanrus.enums;

/**
 * Military goods and the workshops that make them, in the order of the trade statistics.
 */
public enum MilitaryBuildingType {

    SHIELD,
    HELMET,
    SHIP,
    BOW,
    SPEAR,
    SWORD;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static MilitaryBuildingType fromString(String text) {
        for (MilitaryBuildingType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
