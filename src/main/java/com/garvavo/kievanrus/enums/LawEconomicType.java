package com.garvavo.kievanrus.enums;

/**
 * Economic laws. NO_LAW must stay first: LawAdapter shows the constant with ordinal i + 1 in row i.
 */
public enum LawEconomicType {

    NO_LAW,
    IMPROVED_PRODUCTION,
    IMPROVED_GOODS_PRODUCTION,
    IMPROVED_BUILDING,
    IMPROVED_EXPORT,
    IMPROVED_IMPORT,
    IMPROVED_DIPLOMACY;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static LawEconomicType fromString(String text) {
        for (LawEconomicType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
