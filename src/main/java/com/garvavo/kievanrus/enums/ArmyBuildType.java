package com.garvavo.kievanrus.enums;

/**
 * Army buildings. Declared in the row order of DraftBuildMenuAdapter.
 */
public enum ArmyBuildType {

    STABLE,
    BARRACKS,
    SHIPYARD,
    FORGE,
    WORKSHOP;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static ArmyBuildType fromString(String text) {
        for (ArmyBuildType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
