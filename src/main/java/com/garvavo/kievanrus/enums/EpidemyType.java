package com.garvavo.kievanrus.enums;

/**
 * Kinds of epidemic; stored by name in MESSAGES.
 */
public enum EpidemyType {

    UNKNOWN,
    CAMP_FEVER,
    PLAGUE,
    TUBERCULOSIS,
    MALARIA;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static EpidemyType fromString(String text) {
        for (EpidemyType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
