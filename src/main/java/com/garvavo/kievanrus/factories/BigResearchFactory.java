/*
 * Static lookup and rule tables for the research tree. For each BigResearchType they give a base
 * duration, title and description strings, a branch (BigResearchGdxType), an icon background name,
 * a single prerequisite and an icon slice. For each LineResearchGdxType they give a branch, a
 * sprite name, a tile title and whether the line is hidden. Prerequisite checks take three steps:
 * getRequirementsType picks a concrete research or a group placeholder, isRequirementsDisable
 * tests it against day counts from the BigResearchController singleton, and that result drives red
 * requirement labels and line visibility. The bitmap helpers slice per-branch frame strips by enum
 * ordinal, so the declaration order of both enums matters.
 */
package com.garvavo.kievanrus.factories;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.LineResearchGdxType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own. Every method is static and reads game progress only through the
 * controller singletons and the context from GameEngineController, so the same call can give a
 * different answer as research and diplomacy advance.
 */
public class BigResearchFactory {

    /**
     * Computes the days a research actually takes. It starts from the base tier duration, cuts it
     * by 10% once the national academy research is finished, then subtracts the diplomacy
     * research-contract bonus taken as a fraction of the already reduced total. Example: a 600-day
     * entry with the academy done becomes 540, and a bonus of 0.1 removes 54 more, giving 486. A
     * 60-day entry with the academy and a 0.15 bonus gives 54 - 8.1 = 45.9, returned as 45.
     */
    public static int getTotalDays(BigResearchType bigResearchType) {
        BigResearchController controller = BigResearchController.getInstance();
        BigDecimal totalDays = new BigDecimal(getTotalDaysWithResearch(bigResearchType));
        // The academy state is checked on every call rather than stored, so the value returned for
        // any research drops as soon as that research is reported finished.
        if (controller.isFinish(BigResearchType.ECONOMY_FIVE_NATIONAL_ACADEMY)) {
            totalDays = totalDays.multiply(new BigDecimal(0.9));
        }
        BigDecimal bonus = DiplomacyController.getInstance().getResearchContractBonus();
        // The bonus multiplies the already discounted total, so the two reductions compound rather
        // than add: a 10% academy cut and a 0.1 bonus leave 0.9 × 0.9 = 81% of the base, not 80%.
        // A bonus of zero leaves the total unchanged.
        totalDays = totalDays.subtract(totalDays.multiply(bonus));
        // intValue drops the fractional part instead of rounding, so 45.9 becomes 45 and any
        // result below 1 becomes 0.
        return totalDays.intValue();
    }

    /**
     * Base duration before any discount, chosen by which group lists the constant: 180, 360, 600
     * or 1200 days. getTotalDays builds on this value. A research added to BigResearchType that is
     * not placed in one of these groups gets the 60-day default.
     */
    public static int getTotalDaysWithResearch(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            case MILITARY_TWO_GOOD_GUNNER:
            case MILITARY_TWO_FENCING:
            case MILITARY_TWO_OPEN_RANGE:
            case MILITARY_TWO_ATTACKING_FORMATION:
            case MILITARY_TWO_CAVALRY_ATTACK:
            case MILITARY_TWO_BOARDING:
            case MILITARY_TWO_PROCUREMENT_MANAGER:
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
            case DIPLOMACY_TWO_COMPLIANCE_LAWS:
            case DIPLOMACY_TWO_OPEN_WELCOME:
            case DIPLOMACY_TWO_THEY_OVERESTIMATE:
            case DIPLOMACY_TWO_WORTHY_RESPECT:
            case DIPLOMACY_TWO_FORM_MAJORITY:
            case COLONIZATION_TWO_MAP_MAKER:
            case ECONOMY_TWO_EXPERIENCED_MERCHANTS:
            case ECONOMY_TWO_COMBATTING_CORRUPTION:
            case ECONOMY_TWO_ADVANCED_METAL:
            case ECONOMY_TWO_WAREHOUSING:
            case ECONOMY_TWO_GOOD_RULER:
                return 180;
            case MILITARY_THREE_RAMMING:
            case MILITARY_THREE_WALL_SHIELDS:
            case MILITARY_THREE_STAKES_FRONT:
            case MILITARY_THREE_ROW_SPEARS:
            case MILITARY_THREE_MANEUVER_TACTICS:
            case MILITARY_THREE_INCREASED_FIRING:
            case MILITARY_THREE_FORTIFICATION:
            case DIPLOMACY_THREE_FOREIGN_POLICY:
            case DIPLOMACY_THREE_CULTIRAL_INFLUENCE:
            case DIPLOMACY_THREE_BIG_TIME_POLITICS:
            case DIPLOMACY_THREE_LIFE_OVER_GOLD:
            case DIPLOMACY_THREE_VICTORS_JUDGED:
            case DIPLOMACY_THREE_DO_NOT_GET_WRONG:
            case COLONIZATION_THREE_CONFIDENCE_SUCCESS:
            case ECONOMY_THREE_TRADE_ROUTES:
            case ECONOMY_THREE_MINT:
            case ECONOMY_THREE_GOLD_REFINING:
            case ECONOMY_THREE_RENT_PAID:
            case ECONOMY_THREE_AVAILABLE_RESEARCHES:
                return 360;
            case MILITARY_FOUR_REGIMENTATION:
            case MILITARY_FOUR_WHISTLING_SHOT:
            case MILITARY_FOUR_LONG_SPEARS:
            case MILITARY_FOUR_PEDIGREED_HORSES:
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
            case MILITARY_FOUR_SHIP_ARSON:
            case MILITARY_FOUR_ENLARGING_UNITS:
            case DIPLOMACY_FOUR_TRUST_BASED_RELATIONS:
            case DIPLOMACY_FOUR_COMMON_TRADITIONS:
            case DIPLOMACY_FOUR_RESPECT_AFRAID:
            case DIPLOMACY_FOUR_DUSTING_EYES:
            case DIPLOMACY_FOUR_BIG_FEAST:
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
            case ECONOMY_FOUR_WOOD_PRODUCTION:
            case ECONOMY_FOUR_QUARRYING:
            case ECONOMY_FOUR_IRON_PRODUCTION:
            case ECONOMY_FOUR_LEAD_PRODUCTION:
            case ECONOMY_FOUR_COPPER_PRODUCTION:
            case ECONOMY_FOUR_GOLD_PRODUCTION:
            case ECONOMY_FOUR_FAVOURABLE_CONDITIONS:
                return 600;
            case MILITARY_FIVE_DOUBLE_TIME:
            case MILITARY_FIVE_ESPIONAGE_COSTS:
            case MILITARY_FIVE_SABOTAGE_COSTS:
            case MILITARY_FIVE_ESPIONAGE_SUCCESS:
            case MILITARY_FIVE_SABOTAGE_SUCCESS:
            case MILITARY_FIVE_TO_VICTORY:
            case DIPLOMACY_FIVE_HERBALISTS:
            case DIPLOMACY_FIVE_TAKING_BEAST:
            case ECONOMY_FIVE_TOLL_TOLERANCE:
            case ECONOMY_FIVE_NATIONAL_ACADEMY:
                return 1200;
            // Reached by every constant not listed above. That covers the first-tier researches
            // and also the placeholder values such as RESEARCH_NOTHING or ALL_TWO_LEVEL, so they
            // too report 60 days.
            default:
                return 60;
        }
    }

    /**
     * Maps a research, or a requirement placeholder, to the string resource id of its display
     * title. The result is an int from the generated R class and not text; callers resolve it with
     * Context.getString, as getRequirementsString does.
     */
    public static int getTitleText(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            // With default placed first and falling into the first case, an unlisted constant
            // returns the added-value title id instead of failing. A missing entry therefore shows
            // that title rather than throwing.
            default:
            case ECONOMY_ONE_ADDED_VALUE:
                return R.string.research_economy_one_added_value_title;
            case ECONOMY_ONE_TREASURY:
                return R.string.research_economy_one_treasury_title;
            case ECONOMY_ONE_FOCUS_PRODUCT:
                return R.string.research_economy_one_focus_product_title;
            case ECONOMY_ONE_LARGE_WAREHOUSES:
                return R.string.research_economy_one_large_warehouses_title;
            case ECONOMY_TWO_EXPERIENCED_MERCHANTS:
                return R.string.research_economy_two_experienced_merchants_title;
            case ECONOMY_TWO_COMBATTING_CORRUPTION:
                return R.string.research_economy_two_combatting_corruption_title;
            case ECONOMY_TWO_ADVANCED_METAL:
                return R.string.research_economy_two_advanced_metal_title;
            case ECONOMY_TWO_WAREHOUSING:
                return R.string.research_economy_two_warehousing_title;
            case ECONOMY_TWO_GOOD_RULER:
                return R.string.research_economy_two_good_ruler_title;
            case ECONOMY_THREE_TRADE_ROUTES:
                return R.string.research_economy_three_trade_routes_title;
            case ECONOMY_THREE_MINT:
                return R.string.research_economy_three_mint_title;
            case ECONOMY_THREE_GOLD_REFINING:
                return R.string.research_economy_three_gold_refining_title;
            case ECONOMY_THREE_RENT_PAID:
                return R.string.research_economy_three_rent_paid_title;
            case ECONOMY_THREE_AVAILABLE_RESEARCHES:
                return R.string.research_economy_three_available_researches_title;
            case ECONOMY_FOUR_WOOD_PRODUCTION:
                return R.string.research_economy_four_wood_production_title;
            case ECONOMY_FOUR_QUARRYING:
                return R.string.research_economy_four_quarrying_title;
            case ECONOMY_FOUR_IRON_PRODUCTION:
                return R.string.research_economy_four_iron_production_title;
            case ECONOMY_FOUR_LEAD_PRODUCTION:
                return R.string.research_economy_four_lead_production_title;
            case ECONOMY_FOUR_COPPER_PRODUCTION:
                return R.string.research_economy_four_copper_production_title;
            case ECONOMY_FOUR_GOLD_PRODUCTION:
                return R.string.research_economy_four_gold_production_title;
            case ECONOMY_FOUR_FAVOURABLE_CONDITIONS:
                return R.string.research_economy_four_favourable_conditions_title;
            case ECONOMY_FIVE_TOLL_TOLERANCE:
                return R.string.research_economy_five_toll_tolerance_title;
            case ECONOMY_FIVE_NATIONAL_ACADEMY:
                return R.string.research_economy_five_national_academy_title;

            case MILITARY_ONE_SWORDSMAN:
                return R.string.research_military_one_swordsmen_title;
            case MILITARY_ONE_ARCHES:
                return R.string.research_military_one_arches_title;
            case MILITARY_ONE_SPEARMEN:
                return R.string.research_military_one_spearmen_title;
            case MILITARY_ONE_HORSEMEN:
                return R.string.research_military_one_horsemen_title;
            case MILITARY_ONE_THROWING_WEAPONS:
                return R.string.research_military_one_throwing_weapons_title;
            case MILITARY_ONE_WARSHIPS:
                return R.string.research_military_one_warships_title;
            case MILITARY_TWO_FENCING:
                return R.string.research_military_two_fencing_title;
            case MILITARY_TWO_OPEN_RANGE:
                return R.string.research_military_two_open_range_title;
            case MILITARY_TWO_ATTACKING_FORMATION:
                return R.string.research_military_two_attacking_formation_title;
            case MILITARY_TWO_CAVALRY_ATTACK:
                return R.string.research_military_two_cavalry_attack_title;
            case MILITARY_TWO_GOOD_GUNNER:
                return R.string.research_military_two_good_gunner_title;
            case MILITARY_TWO_BOARDING:
                return R.string.research_military_two_boarding_title;
            case MILITARY_TWO_PROCUREMENT_MANAGER:
                return R.string.research_military_two_procurement_manager_title;
            case MILITARY_THREE_WALL_SHIELDS:
                return R.string.research_military_three_wall_shields_title;
            case MILITARY_THREE_STAKES_FRONT:
                return R.string.research_military_three_stakes_front_title;
            case MILITARY_THREE_ROW_SPEARS:
                return R.string.research_military_three_row_spears_title;
            case MILITARY_THREE_MANEUVER_TACTICS:
                return R.string.research_military_three_maneuver_tactics_title;
            case MILITARY_THREE_INCREASED_FIRING:
                return R.string.research_military_three_increased_firing_title;
            case MILITARY_THREE_RAMMING:
                return R.string.research_military_three_ramming_title;
            case MILITARY_THREE_FORTIFICATION:
                return R.string.research_military_three_fortification_title;
            case MILITARY_FOUR_REGIMENTATION:
                return R.string.research_military_four_regimentation_title;
            case MILITARY_FOUR_WHISTLING_SHOT:
                return R.string.research_military_four_whistling_shot_title;
            case MILITARY_FOUR_LONG_SPEARS:
                return R.string.research_military_four_long_spears_title;
            case MILITARY_FOUR_PEDIGREED_HORSES:
                return R.string.research_military_four_pedigreed_horses_title;
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
                return R.string.research_military_four_fortified_construction_title;
            case MILITARY_FOUR_SHIP_ARSON:
                return R.string.research_military_four_ship_arson_title;
            case MILITARY_FOUR_ENLARGING_UNITS:
                return R.string.research_military_four_enlarging_units_title;
            case MILITARY_FIVE_DOUBLE_TIME:
                return R.string.research_military_five_double_time_title;
            case MILITARY_FIVE_ESPIONAGE_COSTS:
                return R.string.research_military_two_espionage_costs_title;
            case MILITARY_FIVE_SABOTAGE_COSTS:
                return R.string.research_military_two_sabotage_costs_title;
            case MILITARY_FIVE_ESPIONAGE_SUCCESS:
                return R.string.research_military_three_espionage_success_title;
            case MILITARY_FIVE_SABOTAGE_SUCCESS:
                return R.string.research_military_three_sabotage_success_title;
            case MILITARY_FIVE_TO_VICTORY:
                return R.string.research_military_five_to_victory_title;

            case DIPLOMACY_ONE_GETTING_BUSINESS:
                return R.string.research_diplomacy_one_getting_business_title;
            case DIPLOMACY_ONE_NEGOTIATOR:
                return R.string.research_diplomacy_one_negotiator_title;
            case DIPLOMACY_ONE_GOOD_MANNERS:
                return R.string.research_diplomacy_one_good_manners_title;
            case DIPLOMACY_ONE_PERSUASION:
                return R.string.research_diplomacy_one_persuasion_title;
            case DIPLOMACY_ONE_LEAST_EVIL_SOLUTION:
                return R.string.research_diplomacy_one_least_evil_solution_title;
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
                return R.string.research_diplomacy_two_benefits_embassy_title;
            case DIPLOMACY_TWO_COMPLIANCE_LAWS:
                return R.string.research_diplomacy_two_compliance_laws_title;
            case DIPLOMACY_TWO_OPEN_WELCOME:
                return R.string.research_diplomacy_two_open_welcome_title;
            case DIPLOMACY_TWO_THEY_OVERESTIMATE:
                return R.string.research_diplomacy_two_they_overestimate_title;
            case DIPLOMACY_TWO_WORTHY_RESPECT:
                return R.string.research_diplomacy_two_worthy_respect_title;
            case DIPLOMACY_TWO_FORM_MAJORITY:
                return R.string.research_diplomacy_two_form_majority_title;
            case DIPLOMACY_THREE_FOREIGN_POLICY:
                return R.string.research_diplomacy_three_foreign_policy_title;
            case DIPLOMACY_THREE_CULTIRAL_INFLUENCE:
                return R.string.research_diplomacy_three_cultiral_influence_title;
            case DIPLOMACY_THREE_BIG_TIME_POLITICS:
                return R.string.research_diplomacy_three_big_time_politics_title;
            case DIPLOMACY_THREE_LIFE_OVER_GOLD:
                return R.string.research_diplomacy_three_life_over_gold_title;
            case DIPLOMACY_THREE_VICTORS_JUDGED:
                return R.string.research_diplomacy_three_victors_judged_title;
            case DIPLOMACY_THREE_DO_NOT_GET_WRONG:
                return R.string.research_diplomacy_three_do_not_get_wrong_title;
            case DIPLOMACY_FOUR_TRUST_BASED_RELATIONS:
                return R.string.research_diplomacy_four_trust_based_relations_title;
            case DIPLOMACY_FOUR_COMMON_TRADITIONS:
                return R.string.research_diplomacy_four_common_traditions_title;
            case DIPLOMACY_FOUR_RESPECT_AFRAID:
                return R.string.research_diplomacy_four_respect_afraid_title;
            case DIPLOMACY_FOUR_DUSTING_EYES:
                return R.string.research_diplomacy_four_dusting_eyes_title;
            case DIPLOMACY_FOUR_BIG_FEAST:
                return R.string.research_diplomacy_four_big_feast_title;
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
                return R.string.research_diplomacy_four_dominating_stage_title;
            case DIPLOMACY_FIVE_HERBALISTS:
                return R.string.research_diplomacy_five_herbalists_title;
            case DIPLOMACY_FIVE_TAKING_BEAST:
                return R.string.research_diplomacy_five_taking_beast_title;

            case COLONIZATION_ONE_ADVENTURISM:
                return R.string.research_colonization_one_adventurism_title;
            case COLONIZATION_TWO_MAP_MAKER:
                return R.string.research_colonization_two_map_maker_title;
            case COLONIZATION_THREE_CONFIDENCE_SUCCESS:
                return R.string.research_colonization_three_confidence_success_title;

            // The placeholder values are listed so that getRequirementsString can show a readable
            // label for group conditions. RESEARCH_NOTHING reuses the string id of the
            // confirmation dialog's no button.
            case RESEARCH_NOTHING:
                return R.string.confirmation_dialog_btn_title_no;
            case ALL_TWO_LEVEL:
                return R.string.research_all_two_level;
            case ANY_THREE_LEVEL:
                return R.string.research_any_three_level;
            case ALL_THREE_LEVEL:
                return R.string.research_all_three_level;
            // SPECIFIC_FIVE_LEVEL shares the all-four-level label. For this placeholder
            // isRequirementsDisable checks every tier-four entry of the branch, so the label
            // matches the check.
            case SPECIFIC_FIVE_LEVEL:
            case ALL_FOUR_LEVEL:
                return R.string.research_all_four_level;
            case ALL_FIVE_LEVEL:
                return R.string.research_all_five_level;

        }
    }

    /**
     * Returns the description string id for researches whose text takes no formatting argument.
     * getDescriptText calls it only for types outside its formatted groups, and resolves the id
     * itself.
     */
    public static int getDescriptNotNumber(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            // Default falls into the first case. Every unlisted constant therefore gets the
            // added-value description id, including the formatted types such as
            // ECONOMY_ONE_TREASURY and all the placeholders.
            default:
            case ECONOMY_ONE_ADDED_VALUE:
                return R.string.research_economy_one_added_value_description;
            case ECONOMY_ONE_FOCUS_PRODUCT:
                return R.string.research_economy_one_focus_product_description;
            case ECONOMY_TWO_EXPERIENCED_MERCHANTS:
                return R.string.research_economy_two_experienced_merchants_description;
            case ECONOMY_TWO_ADVANCED_METAL:
                return R.string.research_economy_two_advanced_metal_description;
            case ECONOMY_TWO_WAREHOUSING:
                return R.string.research_economy_two_warehousing_description;
            case ECONOMY_TWO_GOOD_RULER:
                return R.string.research_economy_two_good_ruler_description;
            case ECONOMY_THREE_TRADE_ROUTES:
                return R.string.research_economy_three_trade_routes_description;
            case ECONOMY_THREE_GOLD_REFINING:
                return R.string.research_economy_three_gold_refining_description;
            case ECONOMY_THREE_AVAILABLE_RESEARCHES:
                return R.string.research_economy_three_available_researches_description;
            case ECONOMY_FOUR_WOOD_PRODUCTION:
                return R.string.research_economy_four_wood_production_description;
            case ECONOMY_FOUR_QUARRYING:
                return R.string.research_economy_four_quarrying_description;
            case ECONOMY_FOUR_IRON_PRODUCTION:
                return R.string.research_economy_four_iron_production_description;
            case ECONOMY_FOUR_LEAD_PRODUCTION:
                return R.string.research_economy_four_lead_production_description;
            case ECONOMY_FOUR_COPPER_PRODUCTION:
                return R.string.research_economy_four_copper_production_description;
            case ECONOMY_FOUR_GOLD_PRODUCTION:
                return R.string.research_economy_four_gold_production_description;
            case ECONOMY_FOUR_FAVOURABLE_CONDITIONS:
                return R.string.research_economy_four_favourable_conditions_description;
            case ECONOMY_FIVE_TOLL_TOLERANCE:
                return R.string.research_economy_five_toll_tolerance_description;
            case ECONOMY_FIVE_NATIONAL_ACADEMY:
                return R.string.research_economy_five_national_academy_description;

            case MILITARY_ONE_SWORDSMAN:
                return R.string.research_military_one_swordsmen_description;
            case MILITARY_ONE_ARCHES:
                return R.string.research_military_one_arches_description;
            case MILITARY_ONE_SPEARMEN:
                return R.string.research_military_one_spearmen_description;
            case MILITARY_ONE_HORSEMEN:
                return R.string.research_military_one_horsemen_description;
            case MILITARY_ONE_THROWING_WEAPONS:
                return R.string.research_military_one_throwing_weapons_description;
            case MILITARY_ONE_WARSHIPS:
                return R.string.research_military_one_warships_description;
            case MILITARY_TWO_BOARDING:
                return R.string.research_military_two_boarding_description;
            case MILITARY_TWO_PROCUREMENT_MANAGER:
                return R.string.research_military_two_procurement_manager_description;
            case MILITARY_THREE_FORTIFICATION:
                return R.string.research_military_three_fortification_description;
            case MILITARY_FOUR_ENLARGING_UNITS:
                return R.string.research_military_four_enlarging_units_description;
            case MILITARY_FIVE_DOUBLE_TIME:
                return R.string.research_military_five_double_time_description;
            case MILITARY_FIVE_ESPIONAGE_COSTS:
                return R.string.research_military_two_espionage_costs_description;
            case MILITARY_FIVE_SABOTAGE_COSTS:
                return R.string.research_military_two_sabotage_costs_description;
            case MILITARY_FIVE_ESPIONAGE_SUCCESS:
                return R.string.research_military_three_espionage_success_description;
            case MILITARY_FIVE_SABOTAGE_SUCCESS:
                return R.string.research_military_three_sabotage_success_description;
            case MILITARY_FIVE_TO_VICTORY:
                return R.string.research_military_five_to_victory_description;

            case DIPLOMACY_ONE_GETTING_BUSINESS:
                return R.string.research_diplomacy_one_getting_business_description;
            case DIPLOMACY_ONE_NEGOTIATOR:
                return R.string.research_diplomacy_one_negotiator_description;
            case DIPLOMACY_ONE_GOOD_MANNERS:
                return R.string.research_diplomacy_one_good_manners_description;
            case DIPLOMACY_ONE_PERSUASION:
                return R.string.research_diplomacy_one_persuasion_description;
            case DIPLOMACY_ONE_LEAST_EVIL_SOLUTION:
                return R.string.research_diplomacy_one_least_evil_solution_description;
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
                return R.string.research_diplomacy_two_benefits_embassy_description;
            case DIPLOMACY_TWO_COMPLIANCE_LAWS:
                return R.string.research_diplomacy_two_compliance_laws_description;
            case DIPLOMACY_TWO_OPEN_WELCOME:
                return R.string.research_diplomacy_two_open_welcome_description;
            case DIPLOMACY_TWO_THEY_OVERESTIMATE:
                return R.string.research_diplomacy_two_they_overestimate_description;
            case DIPLOMACY_TWO_WORTHY_RESPECT:
                return R.string.research_diplomacy_two_worthy_respect_description;
            case DIPLOMACY_THREE_FOREIGN_POLICY:
                return R.string.research_diplomacy_three_foreign_policy_description;
            case DIPLOMACY_THREE_CULTIRAL_INFLUENCE:
                return R.string.research_diplomacy_three_cultiral_influence_description;
            case DIPLOMACY_THREE_BIG_TIME_POLITICS:
                return R.string.research_diplomacy_three_big_time_politics_description;
            case DIPLOMACY_THREE_LIFE_OVER_GOLD:
                return R.string.research_diplomacy_three_life_over_gold_description;
            case DIPLOMACY_THREE_VICTORS_JUDGED:
                return R.string.research_diplomacy_three_victors_judged_description;
            case DIPLOMACY_THREE_DO_NOT_GET_WRONG:
                return R.string.research_diplomacy_three_do_not_get_wrong_description;
            case DIPLOMACY_FOUR_TRUST_BASED_RELATIONS:
                return R.string.research_diplomacy_four_trust_based_relations_description;
            case DIPLOMACY_FOUR_COMMON_TRADITIONS:
                return R.string.research_diplomacy_four_common_traditions_description;
            case DIPLOMACY_FOUR_RESPECT_AFRAID:
                return R.string.research_diplomacy_four_respect_afraid_description;
            case DIPLOMACY_FOUR_DUSTING_EYES:
                return R.string.research_diplomacy_four_dusting_eyes_description;
            case DIPLOMACY_FOUR_BIG_FEAST:
                return R.string.research_diplomacy_four_big_feast_description;
            case DIPLOMACY_FIVE_HERBALISTS:
                return R.string.research_diplomacy_five_herbalists_description;
            case DIPLOMACY_FIVE_TAKING_BEAST:
                return R.string.research_diplomacy_five_taking_beast_description;

            case COLONIZATION_ONE_ADVENTURISM:
                return R.string.research_colonization_one_adventurism_description;
            case COLONIZATION_TWO_MAP_MAKER:
                return R.string.research_colonization_two_map_maker_description;
            case COLONIZATION_THREE_CONFIDENCE_SUCCESS:
                return R.string.research_colonization_three_confidence_success_description;
        }
    }

    /**
     * Single entry point for a research's description text. Twenty-four types whose text embeds a
     * number are handed to getDescriptWithNumber; every other type resolves the fixed id from
     * getDescriptNotNumber. A type added to the routing cases here but not to
     * getDescriptWithNumber comes back as an empty string.
     */
    public static String getDescriptText(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            case ECONOMY_ONE_TREASURY:
            case ECONOMY_ONE_LARGE_WAREHOUSES:
            case ECONOMY_TWO_COMBATTING_CORRUPTION:
            case ECONOMY_THREE_MINT:
            case ECONOMY_THREE_RENT_PAID:
            case DIPLOMACY_TWO_FORM_MAJORITY:
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
                // All four return statements make the same call; the cases are split into groups
                // only by branch and tier.
                return getDescriptWithNumber(bigResearchType);
            case MILITARY_TWO_FENCING:
            case MILITARY_TWO_OPEN_RANGE:
            case MILITARY_TWO_ATTACKING_FORMATION:
            case MILITARY_TWO_CAVALRY_ATTACK:
            case MILITARY_TWO_GOOD_GUNNER:
                return getDescriptWithNumber(bigResearchType);
            case MILITARY_THREE_WALL_SHIELDS:
            case MILITARY_THREE_STAKES_FRONT:
            case MILITARY_THREE_ROW_SPEARS:
            case MILITARY_THREE_MANEUVER_TACTICS:
            case MILITARY_THREE_INCREASED_FIRING:
            case MILITARY_THREE_RAMMING:
                return getDescriptWithNumber(bigResearchType);
            case MILITARY_FOUR_REGIMENTATION:
            case MILITARY_FOUR_WHISTLING_SHOT:
            case MILITARY_FOUR_LONG_SPEARS:
            case MILITARY_FOUR_PEDIGREED_HORSES:
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
            case MILITARY_FOUR_SHIP_ARSON:
                return getDescriptWithNumber(bigResearchType);
            // First-tier researches, the remaining higher-tier entries and the placeholders are
            // resolved here. getString without arguments returns the resource text unformatted.
            default:
                Context context = GameEngineController.getContext();
                return context.getString(getDescriptNotNumber(bigResearchType));
        }
    }

    /**
     * Builds a description by passing a fixed number as the format argument of a string resource,
     * through Context.getString(id, args). Several types share one template and differ only in the
     * number they pass. The tribute template gets 10, 20 and 30 for TREASURY,
     * COMBATTING_CORRUPTION and MINT. The military two-tier templates get 3, the three-tier types
     * reuse them with 5, and the four-tier types reuse them with 7.
     */
    public static String getDescriptWithNumber(BigResearchType type) {
        // This empty string is what any type without a case returns, because the switch has no
        // default and only assigns inside its cases.
        String descript = "";
        Context context = GameEngineController.getContext();
        switch (type) {
            case ECONOMY_ONE_TREASURY:
                // ECONOMY_ONE_TREASURY formats a template from the officer dialog. The same id
                // serves COMBATTING_CORRUPTION and MINT below, with 20 and 30.
                descript = context.getString(R.string.officer_dialog_bonus_tribute_officer, 10);
                break;
            case ECONOMY_ONE_LARGE_WAREHOUSES:
                // LARGE_WAREHOUSES and RENT_PAID share this template, passing 10 and 30
                // respectively.
                descript = context.getString(R.string.research_economy_one_large_warehouses_description, 10);
                break;
            case ECONOMY_TWO_COMBATTING_CORRUPTION:
                descript = context.getString(R.string.officer_dialog_bonus_tribute_officer, 20);
                break;
            case DIPLOMACY_TWO_FORM_MAJORITY:
                // FORM_MAJORITY passes 20 here, and DOMINATING_STAGE reuses the same template with
                // 100.
                descript = context.getString(R.string.research_diplomacy_two_form_majority_description, 20);
                break;
            case ECONOMY_THREE_MINT:
                descript = context.getString(R.string.officer_dialog_bonus_tribute_officer, 30);
                break;
            case ECONOMY_THREE_RENT_PAID:
                descript = context.getString(R.string.research_economy_one_large_warehouses_description, 30);
                break;
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
                descript = context.getString(R.string.research_diplomacy_two_form_majority_description, 100);
                break;
            case MILITARY_TWO_FENCING:
                descript = context.getString(R.string.research_military_two_fencing_description, 3);
                break;
            case MILITARY_TWO_OPEN_RANGE:
                descript = context.getString(R.string.research_military_two_open_range_description, 3);
                break;
            case MILITARY_TWO_ATTACKING_FORMATION:
                descript = context.getString(R.string.research_military_two_attacking_formation_description, 3);
                break;
            case MILITARY_TWO_CAVALRY_ATTACK:
                descript = context.getString(R.string.research_military_two_cavalry_attack_description, 3);
                break;
            case MILITARY_TWO_GOOD_GUNNER:
                descript = context.getString(R.string.research_military_two_good_gunner_description, 3);
                break;
            case MILITARY_THREE_RAMMING:
                // Ramming formats its own template with 5, and SHIP_ARSON reuses the ramming
                // template with 7.
                descript = context.getString(R.string.research_military_three_ramming_description, 5);
                break;
            case MILITARY_THREE_WALL_SHIELDS:
                // Each three-tier entry reuses the template of the two-tier entry that
                // getRequirementsType names as its prerequisite, passing 5 instead of 3. For
                // example, WALL_SHIELDS requires FENCING and so formats the fencing text.
                descript = context.getString(R.string.research_military_two_fencing_description, 5);
                break;
            case MILITARY_THREE_STAKES_FRONT:
                descript = context.getString(R.string.research_military_two_open_range_description, 5);
                break;
            case MILITARY_THREE_ROW_SPEARS:
                descript = context.getString(R.string.research_military_two_attacking_formation_description, 5);
                break;
            case MILITARY_THREE_MANEUVER_TACTICS:
                descript = context.getString(R.string.research_military_two_cavalry_attack_description, 5);
                break;
            case MILITARY_THREE_INCREASED_FIRING:
                descript = context.getString(R.string.research_military_two_good_gunner_description, 5);
                break;
            case MILITARY_FOUR_SHIP_ARSON:
                descript = context.getString(R.string.research_military_three_ramming_description, 7);
                break;
            case MILITARY_FOUR_REGIMENTATION:
                // Four-tier entries reuse the two-tier template at the root of their chain,
                // passing 7. REGIMENTATION requires WALL_SHIELDS, which requires FENCING, so it
                // formats the fencing text; FORTIFIED_CONSTRUCTION reaches GOOD_GUNNER the same
                // way.
                descript = context.getString(R.string.research_military_two_fencing_description, 7);
                break;
            case MILITARY_FOUR_WHISTLING_SHOT:
                descript = context.getString(R.string.research_military_two_open_range_description, 7);
                break;
            case MILITARY_FOUR_LONG_SPEARS:
                descript = context.getString(R.string.research_military_two_attacking_formation_description, 7);
                break;
            case MILITARY_FOUR_PEDIGREED_HORSES:
                descript = context.getString(R.string.research_military_two_cavalry_attack_description, 7);
                break;
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
                descript = context.getString(R.string.research_military_two_good_gunner_description, 7);
                break;
        }
        return descript;
    }

    /**
     * Drawable id for a branch entry in a list. NOTHING_GDX and any unlisted branch fall through
     * to the economy icon, matching the fallbacks of getTextForAdapter and getRingResearch, so
     * icon, label and ring stay paired.
     */
    public static int getIconForAdapter(BigResearchGdxType type) {
        switch (type) {
            default:
            case NOTHING_GDX:
            case ECONOMY_GDX:
                return R.drawable.ic_research_economy;
            case MILITARY_GDX:
                return R.drawable.ic_research_military;
            case DIPLOMACY_GDX:
                return R.drawable.ic_research_diplomacy;
            case COLONIZATION_GDX:
                return R.drawable.ic_research_colonization;
        }
    }

    /**
     * String id of the branch name, with the same economy fallback as getIconForAdapter.
     */
    public static int getTextForAdapter(BigResearchGdxType type) {
        switch (type) {
            default:
            case NOTHING_GDX:
            case ECONOMY_GDX:
                return R.string.research_economy;
            case MILITARY_GDX:
                return R.string.research_warfare;
            case DIPLOMACY_GDX:
                return R.string.research_diplomacy;
            case COLONIZATION_GDX:
                return R.string.research_colonization;
        }
    }

    /**
     * Returns a plain name string rather than a resource id, for callers that look images up by
     * name. The economy fallback is the same as in the two methods above.
     */
    public static String getRingResearch(BigResearchGdxType type) {
        switch (type) {
            default:
            case NOTHING_GDX:
            case ECONOMY_GDX:
                return "ring_economy";
            case MILITARY_GDX:
                return "ring_military";
            case DIPLOMACY_GDX:
                return "ring_diplomacy";
            case COLONIZATION_GDX:
                return "ring_colonization";
        }
    }

    /**
     * Picks one of two name strings for a research's icon backdrop. Nineteen researches get the
     * rare name: the ten five-tier entries, plus the nine researches whose prerequisite in
     * getRequirementsType is ALL_TWO_LEVEL, ALL_THREE_LEVEL or ALL_FOUR_LEVEL. The separate return
     * statements only group the cases; they all return the same string.
     */
    public static String getIconBackground(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            case ECONOMY_FIVE_TOLL_TOLERANCE:
            case ECONOMY_FIVE_NATIONAL_ACADEMY:
            case MILITARY_FIVE_DOUBLE_TIME:
            case MILITARY_FIVE_ESPIONAGE_COSTS:
            case MILITARY_FIVE_SABOTAGE_COSTS:
            case MILITARY_FIVE_ESPIONAGE_SUCCESS:
            case MILITARY_FIVE_SABOTAGE_SUCCESS:
            case MILITARY_FIVE_TO_VICTORY:
            case DIPLOMACY_FIVE_HERBALISTS:
            case DIPLOMACY_FIVE_TAKING_BEAST:
                return "rare_background";
            case DIPLOMACY_THREE_DO_NOT_GET_WRONG:
            case ECONOMY_THREE_AVAILABLE_RESEARCHES:
            case ECONOMY_FOUR_FAVOURABLE_CONDITIONS:
            case MILITARY_THREE_FORTIFICATION:
            case MILITARY_FOUR_ENLARGING_UNITS:
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
                return "rare_background";
            case DIPLOMACY_TWO_FORM_MAJORITY:
                return "rare_background";
            case MILITARY_TWO_PROCUREMENT_MANAGER:
                return "rare_background";
            case ECONOMY_TWO_GOOD_RULER:
                return "rare_background";
            // Everything else gets the common name. That includes first-tier entries, the
            // production researches gated by ANY_THREE_LEVEL, and the placeholders.
            default:
                return "common_background";
        }
    }

    /**
     * Maps a research to its branch by listing each constant, not by ordinal range. The number of
     * constants listed per branch (23, 33, 25 and 3) is exactly what getCountResearch returns, so
     * the two methods have to change together.
     */
    public static BigResearchGdxType getResearchGdx(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            case ECONOMY_ONE_ADDED_VALUE:
            case ECONOMY_ONE_TREASURY:
            case ECONOMY_ONE_FOCUS_PRODUCT:
            case ECONOMY_ONE_LARGE_WAREHOUSES:
            case ECONOMY_TWO_EXPERIENCED_MERCHANTS:
            case ECONOMY_TWO_COMBATTING_CORRUPTION:
            case ECONOMY_TWO_ADVANCED_METAL:
            case ECONOMY_TWO_WAREHOUSING:
            case ECONOMY_TWO_GOOD_RULER:
            case ECONOMY_THREE_TRADE_ROUTES:
            case ECONOMY_THREE_MINT:
            case ECONOMY_THREE_GOLD_REFINING:
            case ECONOMY_THREE_RENT_PAID:
            case ECONOMY_THREE_AVAILABLE_RESEARCHES:
            case ECONOMY_FOUR_WOOD_PRODUCTION:
            case ECONOMY_FOUR_QUARRYING:
            case ECONOMY_FOUR_IRON_PRODUCTION:
            case ECONOMY_FOUR_LEAD_PRODUCTION:
            case ECONOMY_FOUR_COPPER_PRODUCTION:
            case ECONOMY_FOUR_GOLD_PRODUCTION:
            case ECONOMY_FOUR_FAVOURABLE_CONDITIONS:
            case ECONOMY_FIVE_TOLL_TOLERANCE:
            case ECONOMY_FIVE_NATIONAL_ACADEMY:
                return BigResearchGdxType.ECONOMY_GDX;
            case MILITARY_ONE_SWORDSMAN:
            case MILITARY_ONE_ARCHES:
            case MILITARY_ONE_SPEARMEN:
            case MILITARY_ONE_HORSEMEN:
            case MILITARY_ONE_THROWING_WEAPONS:
            case MILITARY_ONE_WARSHIPS:
            case MILITARY_TWO_FENCING:
            case MILITARY_TWO_OPEN_RANGE:
            case MILITARY_TWO_ATTACKING_FORMATION:
            case MILITARY_TWO_CAVALRY_ATTACK:
            case MILITARY_TWO_GOOD_GUNNER:
            case MILITARY_TWO_BOARDING:
            case MILITARY_TWO_PROCUREMENT_MANAGER:
            case MILITARY_THREE_WALL_SHIELDS:
            case MILITARY_THREE_STAKES_FRONT:
            case MILITARY_THREE_ROW_SPEARS:
            case MILITARY_THREE_MANEUVER_TACTICS:
            case MILITARY_THREE_INCREASED_FIRING:
            case MILITARY_THREE_RAMMING:
            case MILITARY_THREE_FORTIFICATION:
            case MILITARY_FOUR_REGIMENTATION:
            case MILITARY_FOUR_WHISTLING_SHOT:
            case MILITARY_FOUR_LONG_SPEARS:
            case MILITARY_FOUR_PEDIGREED_HORSES:
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
            case MILITARY_FOUR_SHIP_ARSON:
            case MILITARY_FOUR_ENLARGING_UNITS:
            case MILITARY_FIVE_DOUBLE_TIME:
            case MILITARY_FIVE_ESPIONAGE_COSTS:
            case MILITARY_FIVE_SABOTAGE_COSTS:
            case MILITARY_FIVE_ESPIONAGE_SUCCESS:
            case MILITARY_FIVE_SABOTAGE_SUCCESS:
            case MILITARY_FIVE_TO_VICTORY:
                return BigResearchGdxType.MILITARY_GDX;
            case DIPLOMACY_ONE_GETTING_BUSINESS:
            case DIPLOMACY_ONE_NEGOTIATOR:
            case DIPLOMACY_ONE_GOOD_MANNERS:
            case DIPLOMACY_ONE_PERSUASION:
            case DIPLOMACY_ONE_LEAST_EVIL_SOLUTION:
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
            case DIPLOMACY_TWO_COMPLIANCE_LAWS:
            case DIPLOMACY_TWO_OPEN_WELCOME:
            case DIPLOMACY_TWO_THEY_OVERESTIMATE:
            case DIPLOMACY_TWO_WORTHY_RESPECT:
            case DIPLOMACY_TWO_FORM_MAJORITY:
            case DIPLOMACY_THREE_FOREIGN_POLICY:
            case DIPLOMACY_THREE_CULTIRAL_INFLUENCE:
            case DIPLOMACY_THREE_BIG_TIME_POLITICS:
            case DIPLOMACY_THREE_LIFE_OVER_GOLD:
            case DIPLOMACY_THREE_VICTORS_JUDGED:
            case DIPLOMACY_THREE_DO_NOT_GET_WRONG:
            case DIPLOMACY_FOUR_TRUST_BASED_RELATIONS:
            case DIPLOMACY_FOUR_COMMON_TRADITIONS:
            case DIPLOMACY_FOUR_RESPECT_AFRAID:
            case DIPLOMACY_FOUR_DUSTING_EYES:
            case DIPLOMACY_FOUR_BIG_FEAST:
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
            case DIPLOMACY_FIVE_HERBALISTS:
            case DIPLOMACY_FIVE_TAKING_BEAST:
                return BigResearchGdxType.DIPLOMACY_GDX;
            case COLONIZATION_ONE_ADVENTURISM:
            case COLONIZATION_TWO_MAP_MAKER:
            case COLONIZATION_THREE_CONFIDENCE_SUCCESS:
                return BigResearchGdxType.COLONIZATION_GDX;
            // Placeholders such as RESEARCH_NOTHING or ALL_FOUR_LEVEL land here. The branch-keyed
            // methods then treat NOTHING_GDX like the economy branch.
            default:
                return BigResearchGdxType.NOTHING_GDX;
        }
    }

    /**
     * Number of researches in each branch, equal to the constants that getResearchGdx assigns to
     * it. Dividing these counts by the per-row counts in getPartResearch gives the number of frame
     * strips that getFrame loads. NOTHING_GDX and the default report the economy count.
     */
    public static int getCountResearch(BigResearchGdxType type) {
        switch (type) {
            default:
            case NOTHING_GDX:
            case ECONOMY_GDX:
                return 23;
            case MILITARY_GDX:
                return 33;
            case COLONIZATION_GDX:
                return 3;
            case DIPLOMACY_GDX:
                return 25;
        }
    }

    /**
     * Branch of a connecting line or background tile. Only military, diplomacy and colonization
     * constants are listed; every other constant, economy lines included, takes the economy
     * default at the top of the switch.
     */
    public static BigResearchGdxType getResearchGdx(LineResearchGdxType lineType) {
        switch (lineType) {
            default:
                return BigResearchGdxType.ECONOMY_GDX;
            case MILITARY_ONE_ONE_LEVEL_ONE:
            case MILITARY_ONE_ONE_LEVEL_TWO:
            case MILITARY_ONE_ONE_LEVEL_THREE:
            case MILITARY_ONE_ONE_LEVEL_FOUR:
            case MILITARY_ONE_ONE_LEVEL_FIVE:
            case MILITARY_ONE_TWO_LEVEL_ONE:
            case MILITARY_ONE_TWO_LEVEL_THREE:
            case MILITARY_ONE_TWO_LEVEL_TWO:
            case MILITARY_ONE_TWO_LEVEL_FOUR:
            case MILITARY_ONE_TWO_LEVEL_FIVE:
            case MILITARY_ONE_TWO_LEVEL_SIX:
            case MILITARY_TWO_TWO_LEVEL_ONE:
            case MILITARY_TWO_TWO_LEVEL_TWO:
            case MILITARY_TWO_TWO_LEVEL_THREE:
            case MILITARY_TWO_TWO_LEVEL_FOUR:
            case MILITARY_TWO_TWO_LEVEL_FIVE:
            case MILITARY_TWO_TWO_LEVEL_SIX:
            case MILITARY_TWO_THREE_LEVEL_ONE:
            case MILITARY_TWO_THREE_LEVEL_TWO:
            case MILITARY_TWO_THREE_LEVEL_THREE:
            case MILITARY_TWO_THREE_LEVEL_FOUR:
            case MILITARY_TWO_THREE_LEVEL_FIVE:
            case MILITARY_TWO_THREE_LEVEL_SIX:
            case MILITARY_TWO_THREE_LEVEL_SEVEN:
            case MILITARY_THREE_THREE_LEVEL_ONE:
            case MILITARY_THREE_THREE_LEVEL_TWO:
            case MILITARY_THREE_THREE_LEVEL_THREE:
            case MILITARY_THREE_THREE_LEVEL_FOUR:
            case MILITARY_THREE_THREE_LEVEL_FIVE:
            case MILITARY_THREE_THREE_LEVEL_SIX:
            case MILITARY_THREE_FOUR_LEVEL_ONE:
            case MILITARY_THREE_FOUR_LEVEL_TWO:
            case MILITARY_THREE_FOUR_LEVEL_THREE:
            case MILITARY_THREE_FOUR_LEVEL_FOUR:
            case MILITARY_THREE_FOUR_LEVEL_FIVE:
            case MILITARY_THREE_FOUR_LEVEL_SIX:
            case MILITARY_THREE_FOUR_LEVEL_SEVEN:
            case MILITARY_FOUR_FOUR_LEVEL_ONE:
            case MILITARY_FOUR_FOUR_LEVEL_TWO:
            case MILITARY_FOUR_FOUR_LEVEL_THREE:
            case MILITARY_FOUR_FOUR_LEVEL_FOUR:
            case MILITARY_FOUR_FOUR_LEVEL_FIVE:
            case MILITARY_FOUR_FOUR_LEVEL_SIX:
            case MILITARY_FOUR_FIVE_ANGLE_LEVEL:
            case MILITARY_FIVE_FIVE_LEVEL_ONE:
            case MILITARY_FIVE_FIVE_LEVEL_TWO:
            case MILITARY_FIVE_FIVE_LEVEL_THREE:
            case MILITARY_FIVE_FIVE_LEVEL_FOUR:
            case MILITARY_FIVE_FIVE_LEVEL_FIVE:
            case MILITARY_BACKGROUND_ONE:
            case MILITARY_BACKGROUND_TWO:
            case MILITARY_BACKGROUND_THREE:
            case MILITARY_BACKGROUND_FOUR:
            case MILITARY_BACKGROUND_FIVE:
                return BigResearchGdxType.MILITARY_GDX;
            case DIPLOMACY_ONE_ONE_LEVEL_ONE:
            case DIPLOMACY_ONE_ONE_LEVEL_TWO:
            case DIPLOMACY_ONE_ONE_LEVEL_THREE:
            case DIPLOMACY_ONE_ONE_LEVEL_FOUR:
            case DIPLOMACY_ONE_TWO_LEVEL_ONE:
            case DIPLOMACY_ONE_TWO_LEVEL_THREE:
            case DIPLOMACY_ONE_TWO_LEVEL_TWO:
            case DIPLOMACY_ONE_TWO_LEVEL_FOUR:
            case DIPLOMACY_ONE_TWO_LEVEL_FIVE:
            case DIPLOMACY_TWO_TWO_LEVEL_ONE:
            case DIPLOMACY_TWO_TWO_LEVEL_TWO:
            case DIPLOMACY_TWO_TWO_LEVEL_THREE:
            case DIPLOMACY_TWO_TWO_LEVEL_FOUR:
            case DIPLOMACY_TWO_TWO_LEVEL_FIVE:
            case DIPLOMACY_TWO_THREE_LEVEL_ONE:
            case DIPLOMACY_TWO_THREE_LEVEL_TWO:
            case DIPLOMACY_TWO_THREE_LEVEL_THREE:
            case DIPLOMACY_TWO_THREE_LEVEL_FOUR:
            case DIPLOMACY_TWO_THREE_LEVEL_FIVE:
            case DIPLOMACY_TWO_THREE_LEVEL_SIX:
            case DIPLOMACY_THREE_THREE_LEVEL_ONE:
            case DIPLOMACY_THREE_THREE_LEVEL_TWO:
            case DIPLOMACY_THREE_THREE_LEVEL_THREE:
            case DIPLOMACY_THREE_THREE_LEVEL_FOUR:
            case DIPLOMACY_THREE_THREE_LEVEL_FIVE:
            case DIPLOMACY_THREE_FOUR_LEVEL_ONE:
            case DIPLOMACY_THREE_FOUR_LEVEL_TWO:
            case DIPLOMACY_THREE_FOUR_LEVEL_THREE:
            case DIPLOMACY_THREE_FOUR_LEVEL_FOUR:
            case DIPLOMACY_THREE_FOUR_LEVEL_FIVE:
            case DIPLOMACY_THREE_FOUR_LEVEL_SIX:
            case DIPLOMACY_FOUR_FOUR_LEVEL_ONE:
            case DIPLOMACY_FOUR_FOUR_LEVEL_TWO:
            case DIPLOMACY_FOUR_FOUR_LEVEL_THREE:
            case DIPLOMACY_FOUR_FOUR_LEVEL_FOUR:
            case DIPLOMACY_FOUR_FOUR_LEVEL_FIVE:
            case DIPLOMACY_FOUR_FIVE_ANGLE_LEVEL:
            case DIPLOMACY_FIVE_FIVE_LEVEL_ONE:
            case DIPLOMACY_BACKGROUND_ONE:
            case DIPLOMACY_BACKGROUND_TWO:
            case DIPLOMACY_BACKGROUND_THREE:
            case DIPLOMACY_BACKGROUND_FOUR:
            case DIPLOMACY_BACKGROUND_FIVE:
                return BigResearchGdxType.DIPLOMACY_GDX;
            case COLONIZATION_ONE_TWO_LEVEL_ONE:
            case COLONIZATION_TWO_THREE_LEVEL_ONE:
            case COLONIZATION_BACKGROUND_ONE:
            case COLONIZATION_BACKGROUND_TWO:
            case COLONIZATION_BACKGROUND_THREE:
                return BigResearchGdxType.COLONIZATION_GDX;
        }
    }

    /**
     * Gives each research a single prerequisite. Most point to one concrete research a tier below
     * on the same chain: MILITARY_FOUR_SHIP_ARSON needs MILITARY_THREE_RAMMING, which needs
     * MILITARY_TWO_BOARDING, which needs MILITARY_ONE_WARSHIPS. Other entries return a
     * placeholder, which isRequirementsDisable expands into a group check using the branch from
     * getResearchGdx.
     */
    public static BigResearchType getRequirementsType(BigResearchType bigResearchType) {
        switch (bigResearchType) {
            // Because the default returns RESEARCH_NOTHING, first-tier entries and any research
            // missing from this switch have no prerequisite and are never blocked.
            default:
                return BigResearchType.RESEARCH_NOTHING;
            case ECONOMY_TWO_EXPERIENCED_MERCHANTS:
                return BigResearchType.ECONOMY_ONE_ADDED_VALUE;
            case ECONOMY_TWO_COMBATTING_CORRUPTION:
                return BigResearchType.ECONOMY_ONE_TREASURY;
            case ECONOMY_TWO_ADVANCED_METAL:
                return BigResearchType.ECONOMY_ONE_FOCUS_PRODUCT;
            case ECONOMY_TWO_WAREHOUSING:
                return BigResearchType.ECONOMY_ONE_LARGE_WAREHOUSES;
            case ECONOMY_TWO_GOOD_RULER:
                return BigResearchType.ALL_TWO_LEVEL;
            case ECONOMY_THREE_TRADE_ROUTES:
                return BigResearchType.ECONOMY_TWO_EXPERIENCED_MERCHANTS;
            case ECONOMY_THREE_MINT:
                return BigResearchType.ECONOMY_TWO_COMBATTING_CORRUPTION;
            case ECONOMY_THREE_GOLD_REFINING:
                return BigResearchType.ECONOMY_TWO_ADVANCED_METAL;
            case ECONOMY_THREE_RENT_PAID:
                return BigResearchType.ECONOMY_TWO_WAREHOUSING;
            case ECONOMY_THREE_AVAILABLE_RESEARCHES:
                return BigResearchType.ALL_THREE_LEVEL;
            case ECONOMY_FOUR_WOOD_PRODUCTION:
            case ECONOMY_FOUR_QUARRYING:
            case ECONOMY_FOUR_IRON_PRODUCTION:
            case ECONOMY_FOUR_LEAD_PRODUCTION:
            case ECONOMY_FOUR_COPPER_PRODUCTION:
            case ECONOMY_FOUR_GOLD_PRODUCTION:
                // The six production researches need only one economy three-tier entry
                // (ANY_THREE_LEVEL). Every other placeholder needs a whole tier.
                return BigResearchType.ANY_THREE_LEVEL;
            case ECONOMY_FOUR_FAVOURABLE_CONDITIONS:
                return BigResearchType.ALL_FOUR_LEVEL;
            case ECONOMY_FIVE_TOLL_TOLERANCE:
            case ECONOMY_FIVE_NATIONAL_ACADEMY:
                return BigResearchType.SPECIFIC_FIVE_LEVEL;
            case MILITARY_TWO_FENCING:
                return BigResearchType.MILITARY_ONE_SWORDSMAN;
            case MILITARY_TWO_OPEN_RANGE:
                return BigResearchType.MILITARY_ONE_ARCHES;
            case MILITARY_TWO_ATTACKING_FORMATION:
                return BigResearchType.MILITARY_ONE_SPEARMEN;
            case MILITARY_TWO_CAVALRY_ATTACK:
                return BigResearchType.MILITARY_ONE_HORSEMEN;
            case MILITARY_TWO_GOOD_GUNNER:
                return BigResearchType.MILITARY_ONE_THROWING_WEAPONS;
            case MILITARY_TWO_BOARDING:
                return BigResearchType.MILITARY_ONE_WARSHIPS;
            case MILITARY_TWO_PROCUREMENT_MANAGER:
                return BigResearchType.ALL_TWO_LEVEL;
            case MILITARY_THREE_WALL_SHIELDS:
                return BigResearchType.MILITARY_TWO_FENCING;
            case MILITARY_THREE_STAKES_FRONT:
                return BigResearchType.MILITARY_TWO_OPEN_RANGE;
            case MILITARY_THREE_ROW_SPEARS:
                return BigResearchType.MILITARY_TWO_ATTACKING_FORMATION;
            case MILITARY_THREE_MANEUVER_TACTICS:
                return BigResearchType.MILITARY_TWO_CAVALRY_ATTACK;
            case MILITARY_THREE_INCREASED_FIRING:
                return BigResearchType.MILITARY_TWO_GOOD_GUNNER;
            case MILITARY_THREE_RAMMING:
                return BigResearchType.MILITARY_TWO_BOARDING;
            case MILITARY_THREE_FORTIFICATION:
                return BigResearchType.ALL_THREE_LEVEL;
            case MILITARY_FOUR_REGIMENTATION:
                return BigResearchType.MILITARY_THREE_WALL_SHIELDS;
            case MILITARY_FOUR_WHISTLING_SHOT:
                return BigResearchType.MILITARY_THREE_STAKES_FRONT;
            case MILITARY_FOUR_LONG_SPEARS:
                return BigResearchType.MILITARY_THREE_ROW_SPEARS;
            case MILITARY_FOUR_PEDIGREED_HORSES:
                return BigResearchType.MILITARY_THREE_MANEUVER_TACTICS;
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
                return BigResearchType.MILITARY_THREE_INCREASED_FIRING;
            case MILITARY_FOUR_SHIP_ARSON:
                return BigResearchType.MILITARY_THREE_RAMMING;
            case MILITARY_FOUR_ENLARGING_UNITS:
                return BigResearchType.ALL_FOUR_LEVEL;
            case MILITARY_FIVE_DOUBLE_TIME:
            case MILITARY_FIVE_ESPIONAGE_COSTS:
            case MILITARY_FIVE_SABOTAGE_COSTS:
            case MILITARY_FIVE_ESPIONAGE_SUCCESS:
            case MILITARY_FIVE_SABOTAGE_SUCCESS:
                return BigResearchType.SPECIFIC_FIVE_LEVEL;
            case MILITARY_FIVE_TO_VICTORY:
                return BigResearchType.ALL_FIVE_LEVEL;
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
                return BigResearchType.DIPLOMACY_ONE_GETTING_BUSINESS;
            case DIPLOMACY_TWO_COMPLIANCE_LAWS:
                return BigResearchType.DIPLOMACY_ONE_NEGOTIATOR;
            case DIPLOMACY_TWO_OPEN_WELCOME:
                return BigResearchType.DIPLOMACY_ONE_GOOD_MANNERS;
            case DIPLOMACY_TWO_THEY_OVERESTIMATE:
                return BigResearchType.DIPLOMACY_ONE_PERSUASION;
            case DIPLOMACY_TWO_WORTHY_RESPECT:
                return BigResearchType.DIPLOMACY_ONE_LEAST_EVIL_SOLUTION;
            case DIPLOMACY_TWO_FORM_MAJORITY:
                return BigResearchType.ALL_TWO_LEVEL;
            case DIPLOMACY_THREE_FOREIGN_POLICY:
                return BigResearchType.DIPLOMACY_TWO_BENEFITS_EMBASSY;
            case DIPLOMACY_THREE_CULTIRAL_INFLUENCE:
                return BigResearchType.DIPLOMACY_TWO_COMPLIANCE_LAWS;
            case DIPLOMACY_THREE_BIG_TIME_POLITICS:
                return BigResearchType.DIPLOMACY_TWO_OPEN_WELCOME;
            case DIPLOMACY_THREE_LIFE_OVER_GOLD:
                return BigResearchType.DIPLOMACY_TWO_THEY_OVERESTIMATE;
            case DIPLOMACY_THREE_VICTORS_JUDGED:
                return BigResearchType.DIPLOMACY_TWO_WORTHY_RESPECT;
            case DIPLOMACY_THREE_DO_NOT_GET_WRONG:
                return BigResearchType.ALL_THREE_LEVEL;
            case DIPLOMACY_FOUR_TRUST_BASED_RELATIONS:
                return BigResearchType.DIPLOMACY_THREE_FOREIGN_POLICY;
            case DIPLOMACY_FOUR_COMMON_TRADITIONS:
                return BigResearchType.DIPLOMACY_THREE_CULTIRAL_INFLUENCE;
            case DIPLOMACY_FOUR_RESPECT_AFRAID:
                return BigResearchType.DIPLOMACY_THREE_BIG_TIME_POLITICS;
            case DIPLOMACY_FOUR_DUSTING_EYES:
                return BigResearchType.DIPLOMACY_THREE_LIFE_OVER_GOLD;
            case DIPLOMACY_FOUR_BIG_FEAST:
                return BigResearchType.DIPLOMACY_THREE_VICTORS_JUDGED;
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
                return BigResearchType.ALL_FOUR_LEVEL;
            case DIPLOMACY_FIVE_HERBALISTS:
                return BigResearchType.SPECIFIC_FIVE_LEVEL;
            // TAKING_BEAST is chained to a research of its own tier, so it stays blocked until
            // HERBALISTS itself passes the day check.
            case DIPLOMACY_FIVE_TAKING_BEAST:
                return BigResearchType.DIPLOMACY_FIVE_HERBALISTS;
            case COLONIZATION_TWO_MAP_MAKER:
                return BigResearchType.COLONIZATION_ONE_ADVENTURISM;
            case COLONIZATION_THREE_CONFIDENCE_SUCCESS:
                return BigResearchType.COLONIZATION_TWO_MAP_MAKER;
        }
    }

    /**
     * Answers whether a requirement is still unmet; true means blocked. A concrete research counts
     * as met only once BigResearchController.getDays returns a negative value for it. Group
     * placeholders combine several such checks for the branch given by researchGdx. Each call
     * queries the controller again, so the answer follows current progress.
     */
    public static boolean isRequirementsDisable(BigResearchType researchType, BigResearchGdxType researchGdx) {
        BigResearchController controller = BigResearchController.getInstance();
        switch (researchType) {
            // RESEARCH_NOTHING never blocks, which keeps first-tier researches open from the
            // start.
            case RESEARCH_NOTHING:
                return false;
            // Each group case has a nested switch in which every path returns, default included,
            // so control never falls into the next outer case. An inner case added without a
            // return would drop into the following case instead.
            case ALL_TWO_LEVEL:
                switch (researchGdx) {
                    // COLONIZATION_GDX and NOTHING_GDX have no case of their own here, so they are
                    // judged by the economy tier-two entries.
                    default:
                    case ECONOMY_GDX:
                        // All four entries must be below zero for the group to pass, and the
                        // negation turns "all met" into "blocked". ECONOMY_TWO_GOOD_RULER, the
                        // entry that needs this group, is left out of the list, so the check never
                        // depends on itself. The military and diplomacy lists likewise omit
                        // PROCUREMENT_MANAGER and FORM_MAJORITY.
                        return !(controller.getDays(BigResearchType.ECONOMY_TWO_EXPERIENCED_MERCHANTS) < 0
                                && controller.getDays(BigResearchType.ECONOMY_TWO_COMBATTING_CORRUPTION) < 0
                                && controller.getDays(BigResearchType.ECONOMY_TWO_ADVANCED_METAL) < 0
                                && controller.getDays(BigResearchType.ECONOMY_TWO_WAREHOUSING) < 0);
                    case MILITARY_GDX:
                        return !(controller.getDays(BigResearchType.MILITARY_TWO_FENCING) < 0
                                && controller.getDays(BigResearchType.MILITARY_TWO_OPEN_RANGE) < 0
                                && controller.getDays(BigResearchType.MILITARY_TWO_ATTACKING_FORMATION) < 0
                                && controller.getDays(BigResearchType.MILITARY_TWO_CAVALRY_ATTACK) < 0
                                && controller.getDays(BigResearchType.MILITARY_TWO_GOOD_GUNNER) < 0
                                && controller.getDays(BigResearchType.MILITARY_TWO_BOARDING) < 0);
                    case DIPLOMACY_GDX:
                        return !(controller.getDays(BigResearchType.DIPLOMACY_TWO_BENEFITS_EMBASSY) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_TWO_COMPLIANCE_LAWS) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_TWO_OPEN_WELCOME) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_TWO_THEY_OVERESTIMATE) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_TWO_WORTHY_RESPECT) < 0);
                }
            // Uses OR, so one economy three-tier entry below zero unblocks it. researchGdx is not
            // read here; in getRequirementsType only economy production researches use this
            // placeholder.
            case ANY_THREE_LEVEL:
                return !(controller.getDays(BigResearchType.ECONOMY_THREE_TRADE_ROUTES) < 0
                        || controller.getDays(BigResearchType.ECONOMY_THREE_MINT) < 0
                        || controller.getDays(BigResearchType.ECONOMY_THREE_GOLD_REFINING) < 0
                        || controller.getDays(BigResearchType.ECONOMY_THREE_RENT_PAID) < 0);
            // Same pattern as ALL_TWO_LEVEL one tier up. The entries gated by this group
            // (AVAILABLE_RESEARCHES, FORTIFICATION and DO_NOT_GET_WRONG) are again left out of
            // their own lists.
            case ALL_THREE_LEVEL:
                switch (researchGdx) {
                    default:
                    case ECONOMY_GDX:
                        return !(controller.getDays(BigResearchType.ECONOMY_THREE_TRADE_ROUTES) < 0
                                && controller.getDays(BigResearchType.ECONOMY_THREE_MINT) < 0
                                && controller.getDays(BigResearchType.ECONOMY_THREE_GOLD_REFINING) < 0
                                && controller.getDays(BigResearchType.ECONOMY_THREE_RENT_PAID) < 0);
                    case MILITARY_GDX:
                        return !(controller.getDays(BigResearchType.MILITARY_THREE_WALL_SHIELDS) < 0
                                && controller.getDays(BigResearchType.MILITARY_THREE_STAKES_FRONT) < 0
                                && controller.getDays(BigResearchType.MILITARY_THREE_ROW_SPEARS) < 0
                                && controller.getDays(BigResearchType.MILITARY_THREE_MANEUVER_TACTICS) < 0
                                && controller.getDays(BigResearchType.MILITARY_THREE_INCREASED_FIRING) < 0
                                && controller.getDays(BigResearchType.MILITARY_THREE_RAMMING) < 0);
                    case DIPLOMACY_GDX:
                        return !(controller.getDays(BigResearchType.DIPLOMACY_THREE_FOREIGN_POLICY) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_THREE_CULTIRAL_INFLUENCE) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_THREE_BIG_TIME_POLITICS) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_THREE_LIFE_OVER_GOLD) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_THREE_VICTORS_JUDGED) < 0);
                }
            // Tier four follows the same pattern. The economy list is the six production entries
            // without FAVOURABLE_CONDITIONS; the military and diplomacy lists omit ENLARGING_UNITS
            // and DOMINATING_STAGE, the entries that require this group.
            case ALL_FOUR_LEVEL:
                switch (researchGdx) {
                    default:
                    case ECONOMY_GDX:
                        return !(controller.getDays(BigResearchType.ECONOMY_FOUR_WOOD_PRODUCTION) < 0
                                && controller.getDays(BigResearchType.ECONOMY_FOUR_QUARRYING) < 0
                                && controller.getDays(BigResearchType.ECONOMY_FOUR_IRON_PRODUCTION) < 0
                                && controller.getDays(BigResearchType.ECONOMY_FOUR_LEAD_PRODUCTION) < 0
                                && controller.getDays(BigResearchType.ECONOMY_FOUR_COPPER_PRODUCTION) < 0
                                && controller.getDays(BigResearchType.ECONOMY_FOUR_GOLD_PRODUCTION) < 0);
                    case MILITARY_GDX:
                        return !(controller.getDays(BigResearchType.MILITARY_FOUR_REGIMENTATION) < 0
                                && controller.getDays(BigResearchType.MILITARY_FOUR_WHISTLING_SHOT) < 0
                                && controller.getDays(BigResearchType.MILITARY_FOUR_LONG_SPEARS) < 0
                                && controller.getDays(BigResearchType.MILITARY_FOUR_PEDIGREED_HORSES) < 0
                                && controller.getDays(BigResearchType.MILITARY_FOUR_FORTIFIED_CONSTRUCTION) < 0
                                && controller.getDays(BigResearchType.MILITARY_FOUR_SHIP_ARSON) < 0);
                    case DIPLOMACY_GDX:
                        return !(controller.getDays(BigResearchType.DIPLOMACY_FOUR_TRUST_BASED_RELATIONS) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_FOUR_COMMON_TRADITIONS) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_FOUR_RESPECT_AFRAID) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_FOUR_DUSTING_EYES) < 0
                                && controller.getDays(BigResearchType.DIPLOMACY_FOUR_BIG_FEAST) < 0);
                }

            // Recurses once into ALL_FOUR_LEVEL for the same branch and adds the one four-tier
            // entry that group omits. A five-tier research therefore needs all of tier four: for
            // economy, the six production entries plus FAVOURABLE_CONDITIONS. The recursion stops
            // at one level because ALL_FOUR_LEVEL does not recurse.
            case SPECIFIC_FIVE_LEVEL:
                switch (researchGdx) {
                    default:
                    case ECONOMY_GDX:
                        // The double negation reads as: blocked unless the tier-four group is met
                        // and the extra entry is below zero.
                        return !(!isRequirementsDisable(BigResearchType.ALL_FOUR_LEVEL, researchGdx)
                                && controller.getDays(BigResearchType.ECONOMY_FOUR_FAVOURABLE_CONDITIONS) < 0);
                    case MILITARY_GDX:
                        return !(!isRequirementsDisable(BigResearchType.ALL_FOUR_LEVEL, researchGdx)
                                && controller.getDays(BigResearchType.MILITARY_FOUR_ENLARGING_UNITS) < 0);
                    case DIPLOMACY_GDX:
                        return !(!isRequirementsDisable(BigResearchType.ALL_FOUR_LEVEL, researchGdx)
                                && controller.getDays(BigResearchType.DIPLOMACY_FOUR_DOMINATING_STAGE) < 0);
                }
            // Checks five military five-tier entries and leaves out MILITARY_FIVE_TO_VICTORY, the
            // only research that uses this placeholder. researchGdx is not read.
            case ALL_FIVE_LEVEL:
                return !(controller.getDays(BigResearchType.MILITARY_FIVE_DOUBLE_TIME) < 0
                        && controller.getDays(BigResearchType.MILITARY_FIVE_ESPIONAGE_COSTS) < 0
                        && controller.getDays(BigResearchType.MILITARY_FIVE_ESPIONAGE_SUCCESS) < 0
                        && controller.getDays(BigResearchType.MILITARY_FIVE_SABOTAGE_COSTS) < 0
                        && controller.getDays(BigResearchType.MILITARY_FIVE_SABOTAGE_SUCCESS) < 0);
            default:
                // A concrete research used as a requirement blocks while getDays is zero or above.
                // A prerequisite reporting 0 days still blocks; one reporting -1 does not.
                return !(controller.getDays(researchType) < 0);
        }
    }

    /**
     * Tests a research itself: it looks up the research's prerequisite and branch, then checks
     * that prerequisite. For a first-tier research the prerequisite is RESEARCH_NOTHING, so the
     * result is false. isLineInvisible uses this overload for every line.
     */
    public static boolean isRequirementsDisable(BigResearchType bigResearchType) {
        BigResearchType requirement = getRequirementsType(bigResearchType);
        BigResearchGdxType researchGdx = getResearchGdx(bigResearchType);
        return isRequirementsDisable(requirement, researchGdx);
    }

    /**
     * Returns a requirement's title as an HTML fragment, wrapped in a red font tag while the
     * requirement blocks and plain once it is met. The markup takes effect only after
     * Html.fromHtml parses it, as in getRequirementsText.
     */
    public static String getRequirementsString(BigResearchType type, BigResearchGdxType researchGdx) {
        Context context = GameEngineController.getContext();

        if (isRequirementsDisable(type, researchGdx)) {
            return String.format("<font color='red'>%s</font>", context.getString(getTitleText(type)));

        } else {
            return context.getString(getTitleText(type));
        }
    }

    /**
     * Uses the same lookup as the one-argument isRequirementsDisable but produces the styled
     * requirement label. For a first-tier research it shows the RESEARCH_NOTHING title, never
     * coloured, because that placeholder never blocks.
     */
    public static Spanned getRequirementsText(BigResearchType bigResearchType) {
        BigResearchType requirement = getRequirementsType(bigResearchType);
        BigResearchGdxType researchGdx = getResearchGdx(bigResearchType);
        return Html.fromHtml(getRequirementsString(requirement, researchGdx));
    }

    /**
     * Decides whether a connecting line in the tree is hidden: the line stays hidden while the
     * research tied to it here is still blocked. Lines tied to two neighbours use OR, so ordinal 7
     * stays hidden until both EXPERIENCED_MERCHANTS and COMBATTING_CORRUPTION are unblocked.
     * Because the switch keys on ordinal numbers, inserting or reordering LineResearchGdxType
     * constants changes which check each line gets.
     */
    public static boolean isLineInvisible(LineResearchGdxType lineResearch) {
        // cases are LineResearchGdxType ordinals
        switch (lineResearch.ordinal()) {
            case 3:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_EXPERIENCED_MERCHANTS);
            case 4:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_COMBATTING_CORRUPTION);
            case 5:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_ADVANCED_METAL);
            case 6:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_WAREHOUSING);
            case 7:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_EXPERIENCED_MERCHANTS)
                        || isRequirementsDisable(BigResearchType.ECONOMY_TWO_COMBATTING_CORRUPTION);
            case 8:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_COMBATTING_CORRUPTION)
                        || isRequirementsDisable(BigResearchType.ECONOMY_TWO_ADVANCED_METAL);
            case 9:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_ADVANCED_METAL)
                        || isRequirementsDisable(BigResearchType.ECONOMY_TWO_WAREHOUSING);
            case 10:
                return isRequirementsDisable(BigResearchType.ECONOMY_TWO_GOOD_RULER);
            case 11:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_TRADE_ROUTES);
            case 12:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_MINT);
            case 13:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_GOLD_REFINING);
            case 14:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_RENT_PAID);
            case 15:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_AVAILABLE_RESEARCHES);
            case 16:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_TRADE_ROUTES)
                        || isRequirementsDisable(BigResearchType.ECONOMY_THREE_MINT);
            case 17:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_MINT)
                        || isRequirementsDisable(BigResearchType.ECONOMY_THREE_GOLD_REFINING);
            case 18:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_GOLD_REFINING)
                        || isRequirementsDisable(BigResearchType.ECONOMY_THREE_RENT_PAID);
            case 19:
                return isRequirementsDisable(BigResearchType.ECONOMY_THREE_AVAILABLE_RESEARCHES);
            // Six ordinals share the WOOD_PRODUCTION check. All six production researches have the
            // same ANY_THREE_LEVEL prerequisite and branch, so any one of them would give the same
            // answer.
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return isRequirementsDisable(BigResearchType.ECONOMY_FOUR_WOOD_PRODUCTION);
            // Ordinals 21 and 27 follow FAVOURABLE_CONDITIONS, whose ALL_FOUR_LEVEL prerequisite
            // needs every production research.
            case 21:
            case 27:
                return isRequirementsDisable(BigResearchType.ECONOMY_FOUR_FAVOURABLE_CONDITIONS);
            case 28:
                return isRequirementsDisable(BigResearchType.ECONOMY_FIVE_TOLL_TOLERANCE);
            case 29:
                return isRequirementsDisable(BigResearchType.ECONOMY_FIVE_NATIONAL_ACADEMY);
            case 35:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_FENCING);
            case 36:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_OPEN_RANGE);
            case 37:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_ATTACKING_FORMATION);
            case 38:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_CAVALRY_ATTACK);
            case 39:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_GOOD_GUNNER);
            case 40:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_BOARDING);
            case 41:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_FENCING)
                        || isRequirementsDisable(BigResearchType.MILITARY_TWO_OPEN_RANGE);
            case 42:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_OPEN_RANGE)
                        || isRequirementsDisable(BigResearchType.MILITARY_TWO_ATTACKING_FORMATION);
            case 43:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_ATTACKING_FORMATION)
                        || isRequirementsDisable(BigResearchType.MILITARY_TWO_CAVALRY_ATTACK);
            case 44:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_CAVALRY_ATTACK)
                        || isRequirementsDisable(BigResearchType.MILITARY_TWO_GOOD_GUNNER);
            case 45:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_GOOD_GUNNER)
                        || isRequirementsDisable(BigResearchType.MILITARY_TWO_BOARDING);
            case 46:
                return isRequirementsDisable(BigResearchType.MILITARY_TWO_PROCUREMENT_MANAGER);
            case 47:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_WALL_SHIELDS);
            case 48:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_STAKES_FRONT);
            case 49:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_ROW_SPEARS);
            case 50:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_MANEUVER_TACTICS);
            case 51:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_INCREASED_FIRING);
            case 52:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_RAMMING);
            case 53:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_FORTIFICATION);
            case 54:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_WALL_SHIELDS)
                        || isRequirementsDisable(BigResearchType.MILITARY_THREE_STAKES_FRONT);
            case 55:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_STAKES_FRONT)
                        || isRequirementsDisable(BigResearchType.MILITARY_THREE_ROW_SPEARS);
            case 56:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_ROW_SPEARS)
                        || isRequirementsDisable(BigResearchType.MILITARY_THREE_MANEUVER_TACTICS);
            case 57:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_MANEUVER_TACTICS)
                        || isRequirementsDisable(BigResearchType.MILITARY_THREE_INCREASED_FIRING);
            case 58:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_INCREASED_FIRING)
                        || isRequirementsDisable(BigResearchType.MILITARY_THREE_RAMMING);
            case 59:
                return isRequirementsDisable(BigResearchType.MILITARY_THREE_FORTIFICATION);
            case 60:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_REGIMENTATION);
            case 61:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_WHISTLING_SHOT);
            case 62:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_LONG_SPEARS);
            case 63:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_PEDIGREED_HORSES);
            case 64:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_FORTIFIED_CONSTRUCTION);
            case 65:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_SHIP_ARSON);
            case 66:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_ENLARGING_UNITS);
            case 67:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_REGIMENTATION)
                        || isRequirementsDisable(BigResearchType.MILITARY_FOUR_WHISTLING_SHOT);
            case 68:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_WHISTLING_SHOT)
                        || isRequirementsDisable(BigResearchType.MILITARY_FOUR_LONG_SPEARS);
            case 69:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_LONG_SPEARS)
                        || isRequirementsDisable(BigResearchType.MILITARY_FOUR_PEDIGREED_HORSES);
            case 70:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_PEDIGREED_HORSES)
                        || isRequirementsDisable(BigResearchType.MILITARY_FOUR_FORTIFIED_CONSTRUCTION);
            case 71:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_FORTIFIED_CONSTRUCTION)
                        || isRequirementsDisable(BigResearchType.MILITARY_FOUR_SHIP_ARSON);
            case 72:
                return isRequirementsDisable(BigResearchType.MILITARY_FOUR_SHIP_ARSON)
                        || isRequirementsDisable(BigResearchType.MILITARY_FOUR_ENLARGING_UNITS);
            // The military five-tier entries other than TO_VICTORY all have the
            // SPECIFIC_FIVE_LEVEL prerequisite, so DOUBLE_TIME gives the same result for any of
            // them.
            case 73:
            case 75:
            case 76:
            case 77:
            case 78:
                return isRequirementsDisable(BigResearchType.MILITARY_FIVE_DOUBLE_TIME);
            case 74:
                return isRequirementsDisable(BigResearchType.MILITARY_FIVE_TO_VICTORY);
            case 83:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_BENEFITS_EMBASSY);
            case 84:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_COMPLIANCE_LAWS);
            case 85:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_OPEN_WELCOME);
            case 86:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_THEY_OVERESTIMATE);
            case 87:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_WORTHY_RESPECT);
            case 88:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_BENEFITS_EMBASSY)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_COMPLIANCE_LAWS);
            case 89:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_COMPLIANCE_LAWS)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_OPEN_WELCOME);
            case 90:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_OPEN_WELCOME)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_THEY_OVERESTIMATE);
            case 91:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_THEY_OVERESTIMATE)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_WORTHY_RESPECT);
            case 92:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_TWO_FORM_MAJORITY);
            case 93:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_FOREIGN_POLICY);
            case 94:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_CULTIRAL_INFLUENCE);
            case 95:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_BIG_TIME_POLITICS);
            case 96:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_LIFE_OVER_GOLD);
            case 97:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_VICTORS_JUDGED);
            case 98:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_DO_NOT_GET_WRONG);
            case 99:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_FOREIGN_POLICY)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_CULTIRAL_INFLUENCE);
            case 100:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_CULTIRAL_INFLUENCE)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_BIG_TIME_POLITICS);
            case 101:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_BIG_TIME_POLITICS)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_LIFE_OVER_GOLD);
            case 102:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_LIFE_OVER_GOLD)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_VICTORS_JUDGED);
            case 103:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_THREE_DO_NOT_GET_WRONG);
            case 104:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_TRUST_BASED_RELATIONS);
            case 105:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_COMMON_TRADITIONS);
            case 106:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_RESPECT_AFRAID);
            case 107:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_DUSTING_EYES);
            case 108:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_BIG_FEAST);
            case 109:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_DOMINATING_STAGE);
            case 110:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_TRUST_BASED_RELATIONS)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_COMMON_TRADITIONS);
            case 111:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_COMMON_TRADITIONS)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_RESPECT_AFRAID);
            case 112:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_RESPECT_AFRAID)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_DUSTING_EYES);
            case 113:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_DUSTING_EYES)
                        || isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_BIG_FEAST);
            case 114:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FOUR_DOMINATING_STAGE);
            case 115:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FIVE_HERBALISTS);
            case 116:
                return isRequirementsDisable(BigResearchType.DIPLOMACY_FIVE_TAKING_BEAST);
            case 117:
                return isRequirementsDisable(BigResearchType.COLONIZATION_TWO_MAP_MAKER);
            case 118:
                return isRequirementsDisable(BigResearchType.COLONIZATION_THREE_CONFIDENCE_SUCCESS);
            // Every unlisted ordinal is never hidden, including the low ordinals and the tiles
            // from 119 upward.
            default:
                return false;
        }
    }

    /**
     * Names the sprite used to draw a line or tile, by ordinal. Ordinal 20 alone gets the all-line
     * name. Ordinals 28, 73 and 115 get the angle name, and isLineInvisible ties them to
     * TOLL_TOLERANCE, DOUBLE_TIME and HERBALISTS, all gated by SPECIFIC_FIVE_LEVEL. Ordinals 119
     * to 136 get the rectangle background, the two listed groups the horizontal name, and
     * everything else the vertical name.
     */
    public static String getTypeLineSprite(LineResearchGdxType lineResearch) {
        // cases are LineResearchGdxType ordinals
        switch (lineResearch.ordinal()) {
            case 20:
                return "all_line";
            case 3:
            case 4:
            case 5:
            case 6:
            case 21:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return "horizontal_line";
            case 28:
            case 73:
            case 115:
                return "angle_line";
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 117:
            case 118:
                return "horizontal_line";
            // These eighteen ordinals are the tiles that getTitleBackgroundId titles;
            // isLineInvisible never hides them.
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
                return "rectangle_background";
            // The default covers every ordinal not listed above, including any beyond 136.
            default:
                return "vertical_line";
        }
    }

    /**
     * String id for the title of a background tile, one per branch tier. Ordinals 120 to 123 give
     * economy two to five, 124 to 128 military, 129 to 133 diplomacy and 134 to 136 colonization.
     * Ordinal 119, the first rectangle tile in getTypeLineSprite, has no case and gets economy one
     * through the default, as does any other ordinal.
     */
    public static int getTitleBackgroundId(LineResearchGdxType lineResearch) {
        // cases are LineResearchGdxType ordinals
        switch (lineResearch.ordinal()) {
            default:
                return R.string.research_economic_one;
            case 120:
                return R.string.research_economic_two;
            case 121:
                return R.string.research_economic_three;
            case 122:
                return R.string.research_economic_four;
            case 123:
                return R.string.research_economic_five;
            case 124:
                return R.string.research_military_one;
            case 125:
                return R.string.research_military_two;
            case 126:
                return R.string.research_military_three;
            case 127:
                return R.string.research_military_four;
            case 128:
                return R.string.research_military_five;
            case 129:
                return R.string.research_diplomacy_one;
            case 130:
                return R.string.research_diplomacy_two;
            case 131:
                return R.string.research_diplomacy_three;
            case 132:
                return R.string.research_diplomacy_four;
            case 133:
                return R.string.research_diplomacy_five;
            case 134:
                return R.string.research_colonization_one;
            case 135:
                return R.string.research_colonization_two;
            case 136:
                return R.string.research_colonization_three;
        }
    }

    /**
     * Resolves the id from getTitleBackgroundId through the game context, so the same ordinal
     * rules apply.
     */
    public static String getTitleBackground(LineResearchGdxType lineResearch) {
        Context context = GameEngineController.getContext();
        return context.getString(getTitleBackgroundId(lineResearch));
    }

    /**
     * Uses the frame list held by BigResearchController. The slicing indexes that list by row, so
     * it must hold the strips for the same branch as type, in the order getFrame builds them.
     */
    public static Bitmap getPartResearch(BigResearchType type) {
        return getPartResearch(type, BigResearchController.getInstance().getBitmapFrame());
    }

    /**
     * Cuts one 285 by 285 pixel icon out of a branch's frame strips. A research's position within
     * its branch is its ordinal minus the ordinal of the branch's first entry, which requires each
     * branch's constants to sit together in BigResearchType starting from that entry. Icons are
     * laid out row by row, with a fixed number per row and one bitmap per row in listBitmap.
     */
    public static Bitmap getPartResearch(BigResearchType type, List<Bitmap> listBitmap) {
        BigResearchGdxType researchGdx = getResearchGdx(type);

        BigResearchType researchType;
        int quantityOtherResearchType;
        // Icons per row are 4 for economy, 5 for military and diplomacy, and 3 for colonization.
        // With getCountResearch these give the strip counts that getFrame loads: 23/4 rounded up
        // is 6, 33/5 rounded up is 7, 25/5 is 5, and 3/3 is 1.
        switch (researchGdx) {
            case MILITARY_GDX:
                researchType = BigResearchType.MILITARY_ONE_SWORDSMAN;
                quantityOtherResearchType = 5;
                break;
            case DIPLOMACY_GDX:
                researchType = BigResearchType.DIPLOMACY_ONE_GETTING_BUSINESS;
                quantityOtherResearchType = 5;
                break;
            case COLONIZATION_GDX:
                researchType = BigResearchType.COLONIZATION_ONE_ADVENTURISM;
                quantityOtherResearchType = 3;
                break;
            case ECONOMY_GDX:
            // NOTHING_GDX also lands here and is sliced with the economy layout.
            default:
                researchType = BigResearchType.ECONOMY_ONE_ADDED_VALUE;
                quantityOtherResearchType = 4;
                break;
        }

        // Example: a military research 7 ordinals past MILITARY_ONE_SWORDSMAN gives index 7, row 7
        // / 5 = 1 and column 7 % 5 = 2, so the crop starts at x = 570 on the second strip.
        int index = type.ordinal() - researchType.ordinal();

        int row = index / quantityOtherResearchType;
        int column = index % quantityOtherResearchType;
        // List.get throws IndexOutOfBoundsException when row is negative or past the end, so the
        // list needs at least row + 1 strips.
        Bitmap part = listBitmap.get(row);
        int point = 285 * column;
        // createBitmap throws IllegalArgumentException unless the strip is at least point + 285
        // pixels wide and 285 high. A full four-icon economy strip must therefore be 1140 pixels
        // wide.
        return Bitmap.createBitmap(part, point, 0, 285, 285);
    }

    /**
     * Loads a branch's row strips from asset files through IconFactory.getAssetsBitmap. Files are
     * numbered from 1, so economic_frame_1 becomes list index 0, the row that getPartResearch
     * reads for the first four economy researches. A new list is built on each call.
     */
    public static List<Bitmap> getFrame(BigResearchGdxType type) {
        List<Bitmap> bitmaps = new ArrayList<>();
        switch (type) {
            case NOTHING_GDX:
            case ECONOMY_GDX:
            default:
                // Six strips cover rows 0 to 5 of the 23 economy researches at four per row; the
                // last, at index 22, falls on row 5.
                for (int i = 1; i <= 6; i++) {
                    bitmaps.add(IconFactory.getAssetsBitmap("research/line_background/economic_frame_" + i + ".png"));
                }
                return bitmaps;
            case COLONIZATION_GDX:
                // Colonization fits its three researches into one row, so it loads a single
                // unnumbered file.
                bitmaps.add(IconFactory.getAssetsBitmap("research/line_background/colony_frame.png"));
                return bitmaps;
            case MILITARY_GDX:
                // Seven strips cover rows 0 to 6; the thirty-third military research, at index 32,
                // falls on row 32 / 5 = 6.
                for (int i = 1; i <= 7; i++) {
                    bitmaps.add(IconFactory.getAssetsBitmap("research/line_background/military_frame_" + i + ".png"));
                }
                return bitmaps;
            case DIPLOMACY_GDX:
                // Five strips hold the 25 diplomacy researches at five per row; index 24 falls on
                // row 4.
                for (int i = 1; i <= 5; i++) {
                    bitmaps.add(IconFactory.getAssetsBitmap("research/line_background/diplomacy_frame_" + i + ".png"));
                }
                return bitmaps;
        }
    }
}
