package com.garvavo.kievanrus.enums;

/**
 * Kinds of international meeting. The add dialog lists them in values() order.
 */
public enum MeetingsType {

    NO_WARS,
    NO_ANNEXATIONS,
    EMBARGO_ARMY_BUILD,
    EMBARGO_MUNITION_TRADE,
    PRODUCTION_RESTRICTED;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static MeetingsType fromString(String text) {
        for (MeetingsType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
