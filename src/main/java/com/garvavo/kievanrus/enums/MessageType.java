/*
 * Declares the message kinds and maps stored text back to a kind. Because rows keep the constant's
 * name, renaming or removing a constant makes fromString return null for rows already saved.
 * IndustryType.getInd matches these names exactly, but only after mission names, so a shared name
 * such as MISSIONARY_WORK or RESEARCH_CONTRACT is sorted as a mission.
 */
package com.garvavo.kievanrus.enums;

/**
 * Kinds of message; stored by name in the TYPE column of MESSAGES.
 */
public enum MessageType {

    ALLIED_ARMIES_DONE,
    ALLIED_ARMY,
    ATTACK,
    BUY_WAR,
    CARAVAN_ATTACK,
    COLONIZATION_FAIL,
    COLONIZATION_SUCCESS,
    DEFENSIVE_ALLIANCE,
    DESERTION,
    EPIDEMY,
    HELP_FROM_BOT,
    HELP_GOLD,
    HELP_RESOURCES,
    HELP_WAR,
    INSURRECTION,
    MEETING_NEW,
    MEETING_RESULT,
    MILITARY_INFO,
    MISSIONARY_WORK,
    NONAGGRESSION_APPROVE,
    NONAGGRESSION_CANCEL_RELATION,
    NONAGGRESSION_CANCEL_TERM,
    NONAGGRESSION_DENY,
    NONAGGRESSION_OFFER,
    RESEARCH_CONTRACT,
    RIOT,
    ROB_RESOURCES,
    RULERS_DAY,
    SABOTEURS_FAILED,
    SABOTEURS_SUCCEED,
    SEPARATISM,
    SPIES_FAILED,
    SPIES_SUCCEED,
    TRADE_AGREEMENT,
    TRADE_AGREEMENT_APPROVE,
    TRADE_AGREEMENT_DENY,
    TRADE_OFFER,
    VOLUNTEERS,
    WARNING_FOOD,
    WARNING_LOW_RELATIONS,
    WARNING_RATING,
    WARNING_TAXES,
    WAR_ALREADY_ANNEXED,
    WAR_LOSE,
    WAR_LOSE_DEFENCE,
    WAR_LOSE_PLUNDER,
    WAR_WIN,
    WAR_WIN_DEFENCE;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static MessageType fromString(String text) {
        // Linear scan over values(); a null text matches nothing, since equalsIgnoreCase returns
        // false for null, so it also yields null.
        for (MessageType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
