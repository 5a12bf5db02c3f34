package com.garvavo.kievanrus.enums;

/**
 * Tabs of the messages screen. The ordinal is the "tabId" extra, so COMMON (tab 0) is first.
 */
public enum MessageCategory {

    COMMON,
    MILITARY,
    ACTION;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static MessageCategory fromString(String text) {
        for (MessageCategory type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
