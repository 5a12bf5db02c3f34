package com.garvavo.kievanrus.enums;

/**
 * Festivities. Declared in the order of the party list (HighlightController positions).
 */
public enum PartyType {

    THEATER,
    WORSHIP,
    TOURNAMENT,
    FEAST,
    CARNIVAL,
    FAIR;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static PartyType fromString(String text) {
        for (PartyType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
