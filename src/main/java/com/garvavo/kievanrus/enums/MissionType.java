package com.garvavo.kievanrus.enums;

/**
 * Missions, challenges and achievements. The first 35 constants are the catalogue missions, then
 * the AchievementType names in the same order, so that MILITARY_FIRST_WIN has ordinal 35 as
 * MissionsFactory expects, then the tutorial-only types.
 */
public enum MissionType {

    BUILD,
    PRODUCE,
    GET_WARSHIPS,
    CONDUCT,
    VOTE,
    PERFORM_SABOTAGE,
    BUILD_EMBASSY,
    PERFORM_ESPIONAGE,
    MEETING_OFFER,
    HELP_COUNTRY,
    ANNEX_COUNTRY,
    FREE_COUNTRY,
    COLONIZE,
    DESTROY_PIRATES,
    DESTROY_ROBBERS,
    DESTROY_PIRATES_FRATERNITY,
    DEFEND_COUNTRY,
    CHANGE_LAW,
    RESEARCH,
    MAKE_REVOLUTION,
    SEND_ALLIED_ARMY,
    MISSIONARY_WORK,
    STANDARD_NONAGRESSION,
    STANDARD_TRADE_AGREEMENT,
    DEFENCIVE_ALLIANCE,
    RESEARCH_CONTRACT,
    OFFEND_STATE,
    INCREASE_UNIT_LEVEL,
    HIRE_SPIES,
    HIRE_SABOTEURS,
    DOUBLE_UP_ARMY,
    ROB_PROVINCE,
    INTIMIDATE_PROVINCE,
    SEND_MERCENARIES,
    HELP_PROVINCE,
    MILITARY_FIRST_WIN,
    MILITARY_ANNEX_1,
    MILITARY_ANNEX_2,
    MILITARY_ANNEX_3,
    MILITARY_INDEPENDENCE,
    GOLD_INCOME_1,
    GOLD_INCOME_2,
    GOLD_INCOME_3,
    GOLD_AMOUNT_1,
    GOLD_AMOUNT_2,
    GOLD_AMOUNT_3,
    MERCHANT,
    NONAGRESSION,
    AMBASSADOR,
    RELIGION,
    LAWMAKER,
    DIPLOMAT,
    MILITARY_BARBARIANS_1,
    MILITARY_BARBARIANS_2,
    MILITARY_RANK_1,
    MILITARY_RANK_2,
    MILITARY_RANK_3,
    MILITARY_RANK_4,
    MILITARY_WINS_1,
    MILITARY_WINS_2,
    MILITARY_WINS_3,
    MILITARY_WINS_4,
    HELP,
    ATTACK_ANY_STATE,
    SAVE_GAME,
    MISSION_DIPLOMACY;

    /**
     * Returns the constant whose name equals text, ignoring case, or null when none does.
     */
    public static MissionType fromString(String text) {
        for (MissionType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Standard missions that initMissions builds from the catalogue. COLONIZE, ATTACK_ANY_STATE and
     * SAVE_GAME are added only as tutorial missions, and MISSION_DIPLOMACY only as the tutorial
     * challenge.
     */
    public static MissionType[] getStandardMissions() {
        return new MissionType[]{BUILD, PRODUCE, GET_WARSHIPS, CONDUCT, VOTE, PERFORM_SABOTAGE,
                BUILD_EMBASSY, PERFORM_ESPIONAGE, MEETING_OFFER, HELP_COUNTRY, RESEARCH,
                MAKE_REVOLUTION, SEND_ALLIED_ARMY, MISSIONARY_WORK, STANDARD_NONAGRESSION,
                STANDARD_TRADE_AGREEMENT, DEFENCIVE_ALLIANCE, RESEARCH_CONTRACT, OFFEND_STATE,
                INCREASE_UNIT_LEVEL, HIRE_SPIES, HIRE_SABOTEURS, ROB_PROVINCE, INTIMIDATE_PROVINCE,
                SEND_MERCENARIES, HELP_PROVINCE};
    }

    /**
     * Missions offered as challenges: the ones completed through the challenge list.
     */
    public static MissionType[] getChallengeMissions() {
        return new MissionType[]{ANNEX_COUNTRY, FREE_COUNTRY, COLONIZE, DESTROY_PIRATES,
                DESTROY_ROBBERS, DESTROY_PIRATES_FRATERNITY, DEFEND_COUNTRY, CHANGE_LAW,
                DOUBLE_UP_ARMY};
    }
}
