package com.garvavo.kievanrus.enums;

/**
 * State of a parley about an invasion, stored by name in INVASION.
 */
public enum ParleyWarType {

    NOTHING,
    HAVE_CHANCE,
    SUCCESS,
    FAIL;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static ParleyWarType fromString(String text) {
        for (ParleyWarType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
