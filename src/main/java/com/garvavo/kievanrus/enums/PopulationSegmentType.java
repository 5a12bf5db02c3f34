package com.garvavo.kievanrus.enums;

/**
 * Population segments, in the order of the population statistics list.
 */
public enum PopulationSegmentType {

    PEASANTS,
    ARTISANS,
    WARRIORS,
    MERCHANTS,
    SPIES,
    SABOTEURS;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static PopulationSegmentType fromString(String text) {
        for (PopulationSegmentType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
