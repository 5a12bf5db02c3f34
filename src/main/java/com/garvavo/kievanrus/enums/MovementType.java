package com.garvavo.kievanrus.enums;

/**
 * How a movement on the world map is drawn: the player's own campaigns (ACTIVE), armies coming at
 * a country (DEFENCES), anything heading back to the player (RETURN), or no movement (NOTHING).
 */
public enum MovementType {

    ACTIVE,
    DEFENCES,
    RETURN,
    NOTHING;

    /**
     * Movement type of a military action. Diplomatic and trade activities, meetings and the
     * colonization speed-up draw no movement.
     */
    public static MovementType getType(MilitaryActionType type) {
        switch (type) {
            case INVASION:
            case ESPIONAGE:
            case SABOTEUR:
            case DIPLOMACY_ASSET:
            case TRADE_ASSET:
            case DEFENSIVE_ALLIANCE:
            case ALLIED_ARMY:
            case ALLIED_ARMY_CAME:
            case MERCENARIES:
            case INSURRECTION:
            case MISSIONARY_WORK:
            case COLONIZATION_PREPARATION:
            case COLONIZATION_ON_WAY:
            case COLONIZATION_EXPLORATION:
                return ACTIVE;
            case DEFENCE:
            case INVASION_BOT:
            case ALLIED_ARMY_BOT:
            case ALLIED_ARMY_CAME_BOT:
                return DEFENCES;
            case RETURN:
            case ESPIONAGE_RETURN:
            case SABOTEUR_RETURN:
            case ALLIED_ARMY_RETURN:
            case ALLIED_ARMY_RETURN_BOT:
            case CARAVAN:
            case HELP_CARAVAN:
            case PARLEY_CARAVAN:
            case ROBBERY_CARAVAN:
                return RETURN;
            default:
                return NOTHING;
        }
    }

    /**
     * Movement type at the start (isStart) or the end of an action's line. Both ends share the
     * type of the action: a bot invasion runs between two other countries and is drawn as an
     * enemy army at both of them, so neither country shows its flag while it lasts.
     */
    public static MovementType getType(MilitaryActionType type, boolean isStart) {
        return getType(type);
    }
}
