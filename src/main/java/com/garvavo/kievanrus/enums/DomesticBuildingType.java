package com.garvavo.kievanrus.enums;

/**
 * Domestic (food and goods) buildings and their products. The declaration order is the row
 * order of the production lists and the column order of CountryConstants.domesticBuildings,
 * which is read by ordinal.
 */
public enum DomesticBuildingType {

    SALT,
    CLOTHES,
    HATS,
    FUR,
    BREAD,
    MEAT,
    WHEAT,
    HORSES,
    COWS,
    INCENSE,
    SHEEP,
    FLOUR;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static DomesticBuildingType fromString(String text) {
        for (DomesticBuildingType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
