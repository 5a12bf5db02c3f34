package com.garvavo.kievanrus.enums;

/**
 * Sign drawn on a flagpole of the world map: a red sword for armies on campaign, a brown sword for
 * troops going home, or none.
 */
public enum FlagpoleType {

    MILITARY,
    RETURN,
    NOTHING;

    public static FlagpoleType getFlagpoleTypeByActionType(MilitaryActionType type) {
        switch (type) {
            case INVASION:
            case INVASION_BOT:
            case DEFENCE:
            case ALLIED_ARMY:
            case ALLIED_ARMY_CAME:
            case ALLIED_ARMY_BOT:
            case ALLIED_ARMY_CAME_BOT:
            case MERCENARIES:
            case INSURRECTION:
                return MILITARY;
            case RETURN:
            case ESPIONAGE_RETURN:
            case SABOTEUR_RETURN:
            case ALLIED_ARMY_RETURN:
            case ALLIED_ARMY_RETURN_BOT:
                return RETURN;
            default:
                return NOTHING;
        }
    }
}
