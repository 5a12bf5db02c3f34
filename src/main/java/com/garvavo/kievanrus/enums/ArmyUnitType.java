package com.garvavo.kievanrus.enums;

/**
 * Army units. Declared in the row order of the draft and drill lists; DraftPeasantsAdapter
 * passes ordinal() as the row position.
 */
public enum ArmyUnitType {

    SWORDSMAN,
    SPEARMAN,
    ARCHER,
    HORSEMAN,
    SIEGE_WEAPON,
    WARSHIP;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static ArmyUnitType fromString(String text) {
        for (ArmyUnitType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Every unit type except WARSHIP, for countries without sea access.
     */
    public static ArmyUnitType[] land() {
        return new ArmyUnitType[]{SWORDSMAN, SPEARMAN, ARCHER, HORSEMAN, SIEGE_WEAPON};
    }
}
