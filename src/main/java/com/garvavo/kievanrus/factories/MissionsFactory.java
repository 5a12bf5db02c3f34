/*
 * Maps a mission or achievement type, plus an optional state string, to its target amount, its
 * localized title or description, and its drawable icon. Each public entry point switches on the
 * MissionType and, for build, produce, conduct and research missions, hands the state string to
 * IndustryType or BigResearchType parsers to pick a finer subtype. Text comes from string
 * resources read through the shared context from GameEngineController.getContext(), so that
 * context must be available before any text method runs. Nothing is cached or stored between
 * calls; every call recomputes its result from its arguments.
 */
package com.garvavo.kievanrus.factories;

import android.content.Context;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.utils.NumberHelp;

/**
 * Holds only static methods and no fields, so callers use it directly without creating an
 * instance.
 */
public class MissionsFactory {

    /** initialization  amount of {@link MissionType}*/
    public static int getAmountForType(MissionType missionType, String state) {
        // BUILD missions always ask for 5 buildings, whatever the state string says; the state
        // only affects their title and icon.
        if(missionType.equals(MissionType.BUILD)) {
            return 5;
        } else if (missionType.equals(MissionType.PRODUCE)) {
            // The state string is parsed into a top-level industry kind. If it is not FOOD,
            // MILITARY or FOSSIL, this switch returns nothing and control falls past the if-chain
            // to the switch below, which has no PRODUCE case, so the method ends at the final
            // return of -1.
            switch (IndustryType.getInd(state)) {
                case FOOD:
                    return 5000;
                case MILITARY:
                    return 100;
                case FOSSIL:
                    // Fossil targets depend on the specific resource, so the same state string is
                    // parsed a second time by getFossilAmount.
                    return getFossilAmount(state);
            }
        } else if (missionType.equals(MissionType.HIRE_SABOTEURS)||
                missionType.equals(MissionType.HIRE_SPIES)||
                missionType.equals(MissionType.GET_WARSHIPS)){
            // Hiring saboteurs, hiring spies and gathering warships share one fixed target of 100.
            return 100;
        }
        // Achievement thresholds. Types that appear in no branch, such as the GOLD_INCOME,
        // GOLD_AMOUNT and MILITARY_INDEPENDENCE values, fall through to the final -1.
        switch (missionType) {
            case MILITARY_ANNEX_1:
                // Returns the same -1 that unmatched types get at the end of the method, so a
                // caller reading this value cannot tell MILITARY_ANNEX_1 apart from a type with no
                // amount.
                return -1;
            case MILITARY_ANNEX_2:
                return 10;
            case MILITARY_ANNEX_3:
                // Taken from the size of the country names array rather than a literal, so it
                // follows that array; with 20 names the result would be 19.
                return CountryConstants.names.length - 1;
            // Wins and rank tiers share thresholds (10, 50, 100, 500). The same numbers appear
            // again as separate string literals in getAchievementDescription and
            // getAchievementTitle, so changing a threshold here leaves the displayed text
            // unchanged unless it is edited there too.
            case MILITARY_WINS_1:
            case MILITARY_RANK_1:
                return 10;
            case MILITARY_BARBARIANS_2:
                return 7;
            case MILITARY_WINS_2:
            case MILITARY_RANK_2:
                return 50;
            case MILITARY_WINS_3:
            case MILITARY_RANK_3:
                return 100;
            case MILITARY_WINS_4:
            case MILITARY_RANK_4:
                return 500;
        }

        // -1 is the result both for types with no amount and for PRODUCE states whose industry
        // matched no case above.
        return -1;
    }

    /**
     * Iron, copper and plumbum mines ask for 5000 units; every other fossil value parsed from the
     * state, including sawmills and gold mines, asks for 10000.
     */
    private static int getFossilAmount(String state) {
        switch (IndustryType.getFossil(state)) {
            case IRON_MINE:
            case COPPER_MINE:
            case PLUMBUM_MINE:
                return 5000;
            default:
                return 10000;
        }
    }

    /** tittles  {@link MissionType}*/
    public static String getTaskTitle(MissionType missionType, String state, boolean isAchievement) {
        // Achievements are looked up by type alone and the state string is ignored on that path;
        // missions also use the state to choose a subtype title.
        return isAchievement ? getAchievementTitle(missionType) : getMissionTitle(missionType, state);
    }

    /**
     * Returns the hint text shown for an achievement. Battle tiers pass their number as a plain
     * string into one shared format resource, and gold tiers pass a value formatted by NumberHelp.
     */
    public static String getAchievementDescription(MissionType missionType) {
        // getString is called on this context with no null check, so if the controller has no
        // context yet, the first lookup throws a NullPointerException.
        Context context = GameEngineController.getContext();

        switch (missionType) {
            case MILITARY_ANNEX_1:
                return context.getString(R.string.achievements_tip_annex_any_state);
            case MILITARY_ANNEX_2:
                return context.getString(R.string.achievements_tip_annex_10);
            case MILITARY_ANNEX_3:
                return context.getString(R.string.achievements_tip_annex_all);
            case MILITARY_INDEPENDENCE:
                return context.getString(R.string.achievements_tip_free_any_state);
            case MILITARY_WINS_1:
                // The "10", "50", "100" and "500" strings are format arguments for one resource
                // with a placeholder, so a single translated sentence serves all four win tiers.
                return context.getString(R.string.achievements_tip_win_battles, "10");
            case MILITARY_WINS_2:
                return context.getString(R.string.achievements_tip_win_battles, "50");
            case MILITARY_WINS_3:
                return context.getString(R.string.achievements_tip_win_battles, "100");
            case MILITARY_WINS_4:
                return context.getString(R.string.achievements_tip_win_battles, "500");
            case MILITARY_RANK_1:
                return context.getString(R.string.achievements_tip_conduct_battles, "10");
            case MILITARY_RANK_2:
                return context.getString(R.string.achievements_tip_conduct_battles, "50");
            case MILITARY_RANK_3:
                return context.getString(R.string.achievements_tip_conduct_battles, "100");
            case MILITARY_RANK_4:
                return context.getString(R.string.achievements_tip_conduct_battles, "500");
            case MILITARY_BARBARIANS_1:
                return context.getString(R.string.achievements_tip_annex_any_barbarian);
            case MILITARY_BARBARIANS_2:
                return context.getString(R.string.achievements_tip_annex_all_barbarian);
            case GOLD_INCOME_1:
                // Each amount is boxed with Integer.valueOf and formatted by NumberHelp.get before
                // it fills the placeholder. These gold tiers have no matching case in
                // getAmountForType, so their figures exist only in this text and in the matching
                // title text.
                return context.getString(R.string.achievements_tip_increase_income, NumberHelp.get(Integer.valueOf(1000)));
            case GOLD_INCOME_2:
                return context.getString(R.string.achievements_tip_increase_income, NumberHelp.get(Integer.valueOf(100000)));
            case GOLD_INCOME_3:
                return context.getString(R.string.achievements_tip_increase_income, NumberHelp.get(Integer.valueOf(1000000)));
            case GOLD_AMOUNT_1:
                return context.getString(R.string.achievements_tip_increase_budget, NumberHelp.get(Integer.valueOf(100000)));
            case GOLD_AMOUNT_2:
                return context.getString(R.string.achievements_tip_increase_budget, NumberHelp.get(Integer.valueOf(10000000)));
            case GOLD_AMOUNT_3:
                return context.getString(R.string.achievements_tip_increase_budget, NumberHelp.get(Integer.valueOf(100000000)));
            case MERCHANT:
                return context.getString(R.string.achievements_tip_trade_agreement);
            case NONAGRESSION:
                return context.getString(R.string.achievements_tip_non_aggression_pact);
            case AMBASSADOR:
                // The ambassador achievement reuses the text of the build-embassy mission title
                // rather than a separate achievement tip string.
                return context.getString(R.string.missions_task_build_embassy);
            case RELIGION:
                return context.getString(R.string.achievements_tip_change_religion);
            case LAWMAKER:
                return context.getString(R.string.achievements_tip_change_law);
            case DIPLOMAT:
                return context.getString(R.string.achievements_tip_accomplish_meeting);
            case HELP:
                return context.getString(R.string.achievements_tip_send_help);
            default:
                // ordinal 35 is the first-win achievement
                if (missionType.ordinal() == 35) {
                    return context.getString(R.string.achievements_tip_defeat_any_state);
                }
                // Any other type reaching the default gets the generic achievements title string
                // as its description.
                return context.getString(R.string.achievements_titile);
        }
    }

    /**
     * Same type-to-text mapping as getAchievementDescription, but returns the short title. Rank
     * tiers use separate fixed names here instead of a number placeholder, while win and gold
     * tiers keep their figure in a format argument.
     */
    private static String getAchievementTitle(MissionType missionType) {
        Context context = GameEngineController.getContext();

        switch (missionType) {
            case MILITARY_ANNEX_1:
                return context.getString(R.string.achievements_starting_conqueror);
            case MILITARY_ANNEX_2:
                return context.getString(R.string.achievements_experienced_conqueror);
            case MILITARY_ANNEX_3:
                return context.getString(R.string.achievements_grand_conqueror);
            case MILITARY_INDEPENDENCE:
                return context.getString(R.string.achievements_liberator);
            case MILITARY_WINS_1:
                // Win tiers share one format resource, with the tier number passed as a string
                // argument.
                return context.getString(R.string.achievements_amount_of_wins, "10");
            case MILITARY_WINS_2:
                return context.getString(R.string.achievements_amount_of_wins, "50");
            case MILITARY_WINS_3:
                return context.getString(R.string.achievements_amount_of_wins, "100");
            case MILITARY_WINS_4:
                return context.getString(R.string.achievements_amount_of_wins, "500");
            case MILITARY_RANK_1:
                return context.getString(R.string.achievements_lieutenant);
            case MILITARY_RANK_2:
                return context.getString(R.string.achievements_captain);
            case MILITARY_RANK_3:
                return context.getString(R.string.achievements_colonel);
            case MILITARY_RANK_4:
                return context.getString(R.string.achievements_general);
            case MILITARY_BARBARIANS_1:
                return context.getString(R.string.achievements_starting_barbarians_conqueror);
            case MILITARY_BARBARIANS_2:
                return context.getString(R.string.achievements_barbarians_conqueror);
            case GOLD_INCOME_1:
                return context.getString(R.string.achievements_gold_per_day, NumberHelp.get(Integer.valueOf(1000)));
            case GOLD_INCOME_2:
                return context.getString(R.string.achievements_gold_per_day, NumberHelp.get(Integer.valueOf(100000)));
            case GOLD_INCOME_3:
                return context.getString(R.string.achievements_gold_per_day, NumberHelp.get(Integer.valueOf(1000000)));
            case GOLD_AMOUNT_1:
                return context.getString(R.string.achievements_budget, NumberHelp.get(Integer.valueOf(100000)));
            case GOLD_AMOUNT_2:
                return context.getString(R.string.achievements_budget, NumberHelp.get(Integer.valueOf(10000000)));
            case GOLD_AMOUNT_3:
                return context.getString(R.string.achievements_budget, NumberHelp.get(Integer.valueOf(100000000)));
            case MERCHANT:
                return context.getString(R.string.achievements_merchant);
            case NONAGRESSION:
                return context.getString(R.string.achievements_farmer);
            case AMBASSADOR:
                return context.getString(R.string.achievements_ambassador);
            case RELIGION:
                return context.getString(R.string.achievements_established_religion);
            case LAWMAKER:
                return context.getString(R.string.achievements_legislator);
            case DIPLOMAT:
                return context.getString(R.string.achievements_diplomat);
            case HELP:
                return context.getString(R.string.achievements_maecenas);
            default:
                // ordinal 35 is the first-win achievement
                if (missionType.ordinal() == 35) {
                    return context.getString(R.string.achievements_first_win);
                }
                // Any unlisted type that is not that ordinal gets the generic achievements title,
                // the same fallback text the description method uses.
                return context.getString(R.string.achievements_titile);
        }
    }

    /**
     * Mission titles: build, produce and conduct missions depend on the state string and are
     * delegated to helpers, research builds a nested formatted string, and the rest map to fixed
     * resources. A type with no case here returns null.
     */
    private static String getMissionTitle(MissionType missionType, String state) {
        Context c = GameEngineController.getContext();
        switch (missionType) {
            case BUILD:
                // The state string decides which building is named; getBuildTitle can itself
                // return null if the industry kind is not one it handles.
                return getBuildTitle(state);
            case PRODUCE:
                return getProduceTitle(state);
            case GET_WARSHIPS:
                return c.getString(R.string.missions_task_prepare_military_ships);
            case CONDUCT:
                return getConductPartiesTitle(state);
            case BUILD_EMBASSY:
                return c.getString(R.string.missions_task_build_embassy);
            case PERFORM_SABOTAGE:
                return c.getString(R.string.missions_task_perform_successful_diversion);
            case HIRE_SABOTEURS:
                return c.getString(R.string.missions_task_hire_saboteurs);
            case HIRE_SPIES:
                return c.getString(R.string.missions_task_hire_spiers);
            case PERFORM_ESPIONAGE:
                return c.getString(R.string.missions_task_perform_successful_espionage);
            case INCREASE_UNIT_LEVEL:
                return c.getString(R.string.missions_task_increase_any_department);
            case VOTE:
                return c.getString(R.string.missions_task_vote_meeting);
            case MEETING_OFFER:
                return c.getString(R.string.missions_task_make_meeting);
            case HELP_COUNTRY:
                return c.getString(R.string.missions_task_help_any_state);
            case ANNEX_COUNTRY:
                // The annex mission shares its text with the description of the MILITARY_ANNEX_1
                // achievement.
                return c.getString(R.string.achievements_tip_annex_any_state);
            case FREE_COUNTRY:
                return c.getString(R.string.missions_task_provide_independence);
            case COLONIZE:
                return c.getString(R.string.missions_task_colonize_any_territory);
            case DESTROY_PIRATES:
                return c.getString(R.string.missions_task_defeat_pirates);
            case DESTROY_ROBBERS:
                return c.getString(R.string.missions_task_defeat_robbers);
            case DESTROY_PIRATES_FRATERNITY:
                return c.getString(R.string.missions_task_defeat_pirates_fraternity);
            case CHANGE_LAW:
                return c.getString(R.string.missions_task_change_the_law);
            case DOUBLE_UP_ARMY:
                return c.getString(R.string.missions_task_increase_army_in_two);
            case DEFEND_COUNTRY:
                return c.getString(R.string.missions_task_defeat_enemy_attack);
            case RESEARCH:
                // The state string is parsed as a BigResearchType, BigResearchFactory gives that
                // research's title resource id, and the resolved title is inserted as the format
                // argument of the research mission text.
                return c.getString(R.string.missions_task_research,
                        c.getString(BigResearchFactory.getTitleText(BigResearchType.fromString(state))));
            case STANDARD_NONAGRESSION:
                return c.getString(R.string.title_sign_a_non_aggression_pact);
            case STANDARD_TRADE_AGREEMENT:
                return c.getString(R.string.title_sign_a_trade_agreement);
            case DEFENCIVE_ALLIANCE:
                return c.getString(R.string.title_sign_a_defensive_alliance);
            case RESEARCH_CONTRACT:
                return c.getString(R.string.title_sign_a_research_contract);
            case OFFEND_STATE:
                return c.getString(R.string.title_insult_any_state);
            case MAKE_REVOLUTION:
                return c.getString(R.string.title_perform_a_successful_take_over);
            case SEND_ALLIED_ARMY:
                return c.getString(R.string.title_send_troops_to_an_ally);
            case MISSIONARY_WORK:
                return c.getString(R.string.title_perform_a_successful_missionary_work);
            case ROB_PROVINCE:
                return c.getString(R.string.title_rob_the_province);
            case INTIMIDATE_PROVINCE:
                return c.getString(R.string.title_intimidate_the_province);
            case SEND_MERCENARIES:
                return c.getString(R.string.title_send_mercenaries_to_province);
            case HELP_PROVINCE:
                return c.getString(R.string.title_send_help_to_province);
            case ATTACK_ANY_STATE:
                return c.getString(R.string.mission_tutorial_attack_any_state);
            case SAVE_GAME:
                return c.getString(R.string.mission_tutorial_save_game);
            case MISSION_DIPLOMACY:
                return c.getString(R.string.mission_tutorial_diplomacy);
        }
        // Reached by any mission type without a case above, including every achievement-only type,
        // so callers must be ready for a null title.
        return null;
    }

    /**
     * Build titles cover the FOOD, ARMY_BUILDING and FOSSIL industry kinds; any other kind parsed
     * from the state, including MILITARY, which getProduceTitle does accept, returns null.
     */
    private static String getBuildTitle(String state) {
        switch (IndustryType.getInd(state)) {
            case FOOD:
                return getDomesticBuildingTitle(state);
            case ARMY_BUILDING:
                return getArmyBuildingTitle(state);
            case FOSSIL:
                return getFossilBuildingTitle(state);
        }
        return null;
    }

    /**
     * Named fossil subtypes get their own building text, and any value not listed gets the rock
     * quarry text through the default branch.
     */
    private static String getFossilBuildingTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getFossil(state)) {
            case SAWMILL:
                return c.getString(R.string.missions_task_build_timber_mill);
            case IRON_MINE:
                return c.getString(R.string.missions_task_build_iron_mine);
            case COPPER_MINE:
                return c.getString(R.string.missions_task_build_copper_mine);
            case PLUMBUM_MINE:
                return c.getString(R.string.missions_task_build_lead_mine);
            case GOLD_MINE:
               return c.getString(R.string.missions_task_build_gold_mine);
            default:
                return c.getString(R.string.missions_task_build_rock_quarry);
        }
    }

    /**
     * The food subtype decides the building text; any value not listed, including unexpected ones,
     * gets the fur farm text through the default branch.
     */
    private static String getDomesticBuildingTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getFood(state)) {
            case WHEAT:
                return c.getString(R.string.missions_task_build_farm);
            case COWS:
                return c.getString(R.string.missions_task_build_farm_for_cows);
            case HATS:
                return c.getString(R.string.missions_task_build_hats_factory);
            case MEAT:
                return c.getString(R.string.missions_task_build_catter_farm);
            case SALT:
                return c.getString(R.string.missions_task_build_salt_mine);
            case FLOUR:
                return c.getString(R.string.missions_task_build_flouring_mill);
            case BREAD:
                return c.getString(R.string.missions_task_build_bakery);
            case SHEEP:
                return c.getString(R.string.missions_task_build_sheep_farm);
            case INCENSE:
                return c.getString(R.string.missions_task_build_perfume_workshop);
            case HORSES:
                return c.getString(R.string.missions_task_build_stud_farm);
            case CLOTHES:
                return c.getString(R.string.missions_task_build_clothing_factory);
            default:
                return c.getString(R.string.missions_task_build_furry_farm);
        }
    }

    /**
     * The army building subtype is read from the same state string; any value other than the four
     * named ones gets the smithy text.
     */
    private static String getArmyBuildingTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getArmyBuild(state)) {
            case BARRACKS:
                return c.getString(R.string.missions_task_build_military_barrack);
            case STABLE:
                return c.getString(R.string.missions_task_build_cattle_shed);
            case SHIPYARD:
                return c.getString(R.string.missions_task_build_dock_yard);
            case WORKSHOP:
                return c.getString(R.string.missions_task_build_workshop);
            default:
                return c.getString(R.string.missions_task_build_smithy);
        }
    }

    /**
     * Produce titles cover FOOD, FOSSIL and MILITARY, the same three kinds getAmountForType gives
     * a PRODUCE amount for; any other kind returns null.
     */
    private static String getProduceTitle(String state) {
        switch (IndustryType.getInd(state)) {
            case FOOD:
                return getDomesticTitle(state);
            case FOSSIL:
                return getFossilTitle(state);
            case MILITARY:
                return getMilitaryTitle(state);
        }
        return null;
    }

    /**
     * Collection text for fossil resources. Only sawmill and the three metal mines have their own
     * strings, and any other value, gold mine included, falls to the stone text.
     */
    private static String getFossilTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getFossil(state)) {
            case SAWMILL:
                return c.getString(R.string.missions_task_collect_wood);
            case IRON_MINE:
                return c.getString(R.string.missions_task_collect_iron);
            case COPPER_MINE:
                return c.getString(R.string.missions_task_collect_copper);
            case PLUMBUM_MINE:
                return c.getString(R.string.missions_task_collect_lead);
            default:
                return c.getString(R.string.missions_task_collect_stone);
        }
    }

    /**
     * Same food subtype parse as getDomesticBuildingTitle, but it returns collect-resource text
     * instead of build text, with fur as the default.
     */
    private static String getDomesticTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getFood(state)) {
            case WHEAT:
                return c.getString(R.string.missions_task_collect_wheat);
            case COWS:
                return c.getString(R.string.missions_task_collect_cows);
            case HATS:
                return c.getString(R.string.missions_task_collect_hats);
            case MEAT:
                return c.getString(R.string.missions_task_collect_meat);
            case SALT:
                return c.getString(R.string.missions_task_collect_salt);
            case FLOUR:
                return c.getString(R.string.missions_task_collect_meal);
            case BREAD:
                return c.getString(R.string.missions_task_collect_bread);
            case SHEEP:
                return c.getString(R.string.missions_task_collect_sheeps);
            case INCENSE:
                return c.getString(R.string.missions_task_collect_perfumes);
            case HORSES:
                return c.getString(R.string.missions_task_collect_horses);
            case CLOTHES:
                return c.getString(R.string.missions_task_collect_clothing);
            default:
                return c.getString(R.string.missions_task_collect_furs);
        }
    }

    /**
     * The military subtype parsed from the state picks the produce or collect text, and any value
     * not listed gets the bows text.
     */
    private static String getMilitaryTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getMilitary(state)) {
            case SPEAR:
                return c.getString(R.string.missions_task_produce_spears);
            case SWORD:
                return c.getString(R.string.missions_task_produce_swords);
            case SHIP:
                return c.getString(R.string.missions_task_produce_parts_of_ship);
            case HELMET:
                return c.getString(R.string.missions_task_collect_helmets);
            case SHIELD:
                return c.getString(R.string.missions_task_collect_shields);
            default:
                return c.getString(R.string.missions_task_produce_bows);
        }
    }

    /**
     * The party subtype picks the conduct text, with the funfair text as the default.
     * getMissionIcon feeds the same parsed value to PartyFactory, so title and icon follow the
     * same subtype.
     */
    private static String getConductPartiesTitle(String state) {
        Context c = GameEngineController.getContext();
        switch (IndustryType.getParty(state)) {
            case CARNIVAL:
                return c.getString(R.string.missions_task_conduct_carnival);
            case FEAST:
                return c.getString(R.string.missions_task_conduct_feast);
            case THEATER:
                return c.getString(R.string.missions_task_conduct_dramatic_performance);
            case WORSHIP:
                return c.getString(R.string.missions_task_conduct_church_service);
            case TOURNAMENT:
                return c.getString(R.string.missions_task_conduct_tournament);
            default:
                return c.getString(R.string.missions_task_conduct_funfair);
        }
    }

    /**
     * Same achievement-or-mission split as getTaskTitle, returning a drawable resource id instead
     * of text.
     */
    public static int getTaskIcon(MissionType missionType, String state, boolean isAchievement) {
        return isAchievement ? getAchievementIcon(missionType) : getMissionIcon(missionType, state);
    }


    /**
     * Fixed drawable ids for most missions; build, produce, warship and conduct missions get their
     * icon from IconFactory or PartyFactory. A type with no case returns -1.
     */
    private static int getMissionIcon(MissionType missionType, String state) {
        switch (missionType) {
            case BUILD:
                return getBuildIcon(state);
            case PRODUCE:
                return getProduceIcon(state);
            case GET_WARSHIPS:
                // Warship missions reuse the attack icon IconFactory gives for the WARSHIP army
                // unit instead of a mission-specific drawable.
                return IconFactory.getResourceAttack(ArmyUnitType.WARSHIP);
            case CONDUCT:
                // The party subtype is parsed from the state exactly as in getConductPartiesTitle,
                // so title and icon match.
                return PartyFactory.getIcon(IndustryType.getParty(state));
            case BUILD_EMBASSY:
                return R.drawable.ic_mission_build_embassy;
            case PERFORM_SABOTAGE:
                return R.drawable.ic_mission_perform_successful_diversion;
            case HIRE_SABOTEURS:
                return R.drawable.ic_mission_hire_saboteurs;
            case HIRE_SPIES:
                return R.drawable.ic_mission_hire_spiers;
            case PERFORM_ESPIONAGE:
                return R.drawable.ic_mission_perform_successful_espionage;
            case INCREASE_UNIT_LEVEL:
                return R.drawable.ic_mission_increase_any_department;
            case VOTE:
                return R.drawable.ic_mission_vote_meeting;
            case MEETING_OFFER:
                return R.drawable.ic_mission_make_meeting;
            case HELP_COUNTRY:
                return R.drawable.ic_mission_help_any_state;
            case ANNEX_COUNTRY:
                return R.drawable.ic_mission_annex_state;
            case FREE_COUNTRY:
                return R.drawable.ic_mission_provide_independence;
            case COLONIZE:
                return R.drawable.ic_mission_colonize_any_territory;
            case DESTROY_PIRATES:
                return R.drawable.ic_mission_defeat_pirates;
            case DESTROY_ROBBERS:
                return R.drawable.ic_mission_defeat_robbers;
            case DESTROY_PIRATES_FRATERNITY:
                return R.drawable.ic_mission_defeat_pirates_fraternity;
            case CHANGE_LAW:
                return R.drawable.ic_mission_change_the_law;
            case DOUBLE_UP_ARMY:
                return R.drawable.ic_mission_increase_army_in_two;
            case DEFEND_COUNTRY:
                return R.drawable.ic_mission_defeat_enemy_attack;
            case RESEARCH:
                return R.drawable.ic_mission_implement_any_research;
            case STANDARD_NONAGRESSION:
                return R.drawable.ic_mission_standart_nonagression;
            case STANDARD_TRADE_AGREEMENT:
                return R.drawable.ic_mission_standart_trade_agreement;
            case DEFENCIVE_ALLIANCE:
                return R.drawable.ic_mission_defencive_alliance;
            case RESEARCH_CONTRACT:
                return R.drawable.ic_mission_research_contract;
            case OFFEND_STATE:
                return R.drawable.ic_mission_insult_any_state;
            case MAKE_REVOLUTION:
                return R.drawable.ic_mission_make_revolution;
            case SEND_ALLIED_ARMY:
                return R.drawable.ic_mission_send_allied_army;
            case MISSIONARY_WORK:
                return R.drawable.ic_mission_missionary_work;
            case ROB_PROVINCE:
                return R.drawable.ic_mission_rob_province;
            case INTIMIDATE_PROVINCE:
                return R.drawable.ic_mission_intimidate_province;
            case SEND_MERCENARIES:
                return R.drawable.ic_mission_send_mercenaries;
            case HELP_PROVINCE:
                return R.drawable.ic_mission_send_help_province;
            case ATTACK_ANY_STATE:
                // The last three cases reuse drawables that other missions also use:
                // defeat-enemy-attack, change-the-law and make-meeting.
                return R.drawable.ic_mission_defeat_enemy_attack;
            case SAVE_GAME:
                return R.drawable.ic_mission_change_the_law;
            case MISSION_DIPLOMACY:
                return R.drawable.ic_mission_make_meeting;
        }
        // -1 is not a valid drawable id, so callers must check for it before using the result.
        return -1;
    }

    /**
     * Mirrors getBuildTitle: the industry kind selects which subtype parser runs, and
     * IconFactory.getBuild is called with that subtype. Any other industry kind gives -1.
     */
    private static int getBuildIcon(String state) {
        switch (IndustryType.getInd(state)) {
            case FOOD:
                return IconFactory.getBuild(IndustryType.getFood(state));
            case ARMY_BUILDING:
                return IconFactory.getBuild(IndustryType.getArmyBuild(state));
            case FOSSIL:
                return IconFactory.getBuild(IndustryType.getFossil(state));
        }
        return -1;
    }

    /**
     * The raw state string goes straight to IconFactory.getResourceTrade, with none of the
     * industry parsing the produce title uses.
     */
    private static int getProduceIcon(String state) {
        return IconFactory.getResourceTrade(state);
    }

    /**
     * Every named achievement has its own drawable. Unlike the title and description methods,
     * there is no ordinal check: any type not listed here gets the first-win icon.
     */
    private static int getAchievementIcon(MissionType missionType) {
        switch (missionType) {
            case MILITARY_ANNEX_1:
                return R.drawable.ic_achievements_starting_conqueror;
            case MILITARY_ANNEX_2:
                return R.drawable.ic_achievements_experienced_conqueror;
            case MILITARY_ANNEX_3:
                return R.drawable.ic_achievements_grand_conqueror;
            case MILITARY_INDEPENDENCE:
                return R.drawable.ic_achievements_liberator;
            case MILITARY_WINS_1:
                return R.drawable.ic_achievements_amount_of_wins_1;
            case MILITARY_WINS_2:
                return R.drawable.ic_achievements_amount_of_wins_2;
            case MILITARY_WINS_3:
                return R.drawable.ic_achievements_amount_of_wins_3;
            case MILITARY_WINS_4:
                return R.drawable.ic_achievements_amount_of_wins_4;
            case MILITARY_RANK_1:
                return R.drawable.ic_achievements_lieutenant;
            case MILITARY_RANK_2:
                return R.drawable.ic_achievements_captain;
            case MILITARY_RANK_3:
                return R.drawable.ic_achievements_colonel;
            case MILITARY_RANK_4:
                return R.drawable.ic_achievements_general;
            case MILITARY_BARBARIANS_1:
                return R.drawable.ic_achievements_starting_barbarians_conqueror;
            case MILITARY_BARBARIANS_2:
                return R.drawable.ic_achievements_barbarians_conqueror;
            case GOLD_INCOME_1:
                return R.drawable.ic_achievements_gold_per_day_1;
            case GOLD_INCOME_2:
                return R.drawable.ic_achievements_gold_per_day_2;
            case GOLD_INCOME_3:
                return R.drawable.ic_achievements_gold_per_day_3;
            case GOLD_AMOUNT_1:
                return R.drawable.ic_achievements_budget_1;
            case GOLD_AMOUNT_2:
                return R.drawable.ic_achievements_budget_2;
            case GOLD_AMOUNT_3:
                return R.drawable.ic_achievements_budget_3;
            case MERCHANT:
                return R.drawable.ic_achievements_merchant;
            case NONAGRESSION:
                return R.drawable.ic_achievements_farmer;
            case AMBASSADOR:
                return R.drawable.ic_achievements_ambassador;
            case RELIGION:
                return R.drawable.ic_achievements_established_religion;
            case LAWMAKER:
                return R.drawable.ic_achievements_legislator;
            case DIPLOMAT:
                return R.drawable.ic_achievements_diplomat;
            case HELP:
                return R.drawable.ic_achievements_maecenas;
        }
        // Reached by the ordinal-35 type and by any other type with no case, mission types
        // included, so this method never returns -1.
        return R.drawable.ic_achievements_first_win;
    }
}
