package com.garvavo.kievanrus.enums;

/**
 * Religions. CountryConstants.religions stores them by ordinal.
 */
public enum ReligionType {

    PAGANISM,
    CHRISTIANITY,
    ISLAM,
    BUDDHISM;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static ReligionType fromString(String text) {
        for (ReligionType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
