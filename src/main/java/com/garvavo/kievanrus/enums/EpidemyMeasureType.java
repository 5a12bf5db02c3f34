package com.garvavo.kievanrus.enums;

/**
 * Measures the player can take against an epidemic; stored by name in MESSAGES.
 */
public enum EpidemyMeasureType {

    RELOCATION,
    ISOLATION,
    DOCTORS,
    HELP;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static EpidemyMeasureType fromString(String text) {
        for (EpidemyMeasureType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
