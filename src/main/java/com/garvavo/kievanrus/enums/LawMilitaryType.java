package com.garvavo.kievanrus.enums;

/**
 * Military laws. NO_LAW must stay first: LawAdapter shows the constant with ordinal i + 1 in row i.
 */
public enum LawMilitaryType {

    NO_LAW,
    IMPROVED_MILITARY_PRODUCTION_ONE,
    IMPROVED_MILITARY_PRODUCTION_TWO,
    IMPROVED_MILITARY_PRODUCTION_THREE,
    IMPROVED_MILITARY_PRODUCTION_FOUR,
    IMPROVED_MILITARY_PRODUCTION_FIVE,
    IMPROVED_MILITARY_PRODUCTION_SIX;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static LawMilitaryType fromString(String text) {
        for (LawMilitaryType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
