package com.garvavo.kievanrus.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaderboards. Each all-time board has a daily (_24H) twin.
 */
public enum HighscoreType {

    ARMY,
    INCOME,
    POPULATION,
    PRODUCTION,
    ARMY_24H,
    INCOME_24H,
    POPULATION_24H,
    PRODUCTION_24H;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static HighscoreType fromString(String text) {
        for (HighscoreType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The four daily boards when is24h is set, otherwise the four all-time boards.
     */
    public static List<HighscoreType> getTypes(boolean is24h) {
        List<HighscoreType> types = new ArrayList<>();
        for (HighscoreType type : values()) {
            if (type.name().endsWith("_24H") == is24h) {
                types.add(type);
            }
        }
        return types;
    }
}
