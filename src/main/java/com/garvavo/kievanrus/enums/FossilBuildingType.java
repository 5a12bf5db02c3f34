package com.garvavo.kievanrus.enums;

/**
 * Mines, the sawmill and the quarry. GOLD_MINE must keep ordinal 3 (MeetingsAddDialog skips
 * that spinner position); the order is also the column order of CountryConstants.fossilBuildings,
 * which is read by ordinal.
 */
public enum FossilBuildingType {

    IRON_MINE,
    COPPER_MINE,
    PLUMBUM_MINE,
    GOLD_MINE,
    SAWMILL,
    QUARRY;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static FossilBuildingType fromString(String text) {
        for (FossilBuildingType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Every type, in declaration order.
     */
    public static FossilBuildingType[] getAllRes() {
        return values();
    }

    /**
     * Every type except GOLD_MINE, in declaration order: the fossil resources that are goods.
     */
    public static FossilBuildingType[] getResButGold() {
        return new FossilBuildingType[]{IRON_MINE, COPPER_MINE, PLUMBUM_MINE, SAWMILL, QUARRY};
    }
}
