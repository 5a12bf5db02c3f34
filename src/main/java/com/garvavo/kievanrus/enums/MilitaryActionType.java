package com.garvavo.kievanrus.enums;

/**
 * Kinds of military action and campaign, shown on the map and in the campaigns list.
 */
public enum MilitaryActionType {

    INVASION,
    DEFENCE,
    RETURN,
    INVASION_BOT,
    ESPIONAGE,
    ESPIONAGE_RETURN,
    SABOTEUR,
    SABOTEUR_RETURN,
    DIPLOMACY_ASSET,
    TRADE_ASSET,
    DEFENSIVE_ALLIANCE,
    ALLIED_ARMY,
    ALLIED_ARMY_CAME,
    ALLIED_ARMY_RETURN,
    ALLIED_ARMY_BOT,
    ALLIED_ARMY_CAME_BOT,
    ALLIED_ARMY_RETURN_BOT,
    MERCENARIES,
    INSURRECTION,
    MISSIONARY_WORK,
    COLONIZATION_PREPARATION,
    COLONIZATION_ON_WAY,
    COLONIZATION_EXPLORATION,
    COLONIZATION_ACCELERATE,
    CARAVAN,
    HELP_CARAVAN,
    PARLEY_CARAVAN,
    ROBBERY_CARAVAN,
    DIPLOMACY_ACTIVITY,
    TRADE_ACTIVITY,
    RELIGION_ACTIVITY,
    MEETING_DIALOG,
    MEETING_ALL_WAR,
    MEETING_ALL_ANNEX;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static MilitaryActionType fromString(String text) {
        for (MilitaryActionType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
