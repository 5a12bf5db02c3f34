package com.garvavo.kievanrus.enums;

/**
 * Answer given to a message that asks for a decision; stored by name in MESSAGES.
 */
public enum DecisionType {

    NONE,
    AGREED,
    DISAGREED;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static DecisionType fromString(String text) {
        for (DecisionType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
