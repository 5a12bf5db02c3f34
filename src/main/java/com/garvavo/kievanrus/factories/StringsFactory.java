/*
 * Turns game enum values and production codes into Android string resource ids, and builds a few
 * ready-to-show styled texts for the draft, battle, diplomacy and desertion screens. Most methods
 * are single switch lookups with a default branch, so a value without its own case still gets a
 * label instead of failing. The Spanned builders read the current game through the PlayerCountry
 * and BigResearchController singletons and resolve strings through the Context held by
 * GameEngineController, so that context must be set before they run. A recursive word-wrap helper,
 * getSmallDivideText, splits text into lines of a given width.
 */
package com.garvavo.kievanrus.factories;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.enums.PeaceTreatyType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Has only static methods and no fields; all state it uses lives in the singletons it queries, so
 * results can change between calls as the game advances.
 */
public class StringsFactory {

    /**
     * Five unit types have their own draft titles; every other type, swordsmen included, falls to
     * the swordsman title.
     */
    public static int getDraftTitle(ArmyUnitType armyUnitType) {
        switch (armyUnitType) {
            case SIEGE_WEAPON:
                return R.string.draft_title_siege;
            case WARSHIP:
                return R.string.draft_title_warship;
            case HORSEMAN:
                return R.string.draft_title_horseman;
            case ARCHER:
                return R.string.draft_title_archer;
            case SPEARMAN:
                return R.string.draft_title_spearman;
            default:
                return R.string.draft_title_swordsman;
        }
    }

    /**
     * Siege weapons, warships and horsemen have their own texts, while every other unit type
     * shares the infantry text. The returned id is a format string with two arguments, which both
     * getDraftInfoSpanned overloads fill in.
     */
    public static int getDraftInfo(ArmyUnitType armyUnitType) {
        switch (armyUnitType) {
            case SIEGE_WEAPON:
                return R.string.draft_info_siege;
            case WARSHIP:
                return R.string.draft_info_warship;
            case HORSEMAN:
                return R.string.draft_info_horseman;
            default:
                return R.string.draft_info_infantry;
        }
    }

    /**
     * Resolves a production code string in two stages: IndustryType.getInd picks the group, then
     * the same string is parsed again by that group's own getter to pick the item. Each group
     * falls back to its first item when the inner switch matches nothing, and an unknown group
     * gets the trade statistics title.
     */
    public static int getProduction(String value) {

        switch (IndustryType.getInd(value)) {
            case FOOD:

                switch (IndustryType.getFood(value)) {
                    case SALT:
                        return R.string.production_salt;
                    case FLOUR:
                        return R.string.production_flour;
                    case SHEEP:
                        return R.string.production_sheep;
                    case INCENSE:
                        return R.string.production_incense;
                    case COWS:
                        return R.string.production_cows;
                    case HORSES:
                        return R.string.production_horses;
                    case WHEAT:
                        return R.string.production_wheat;
                    case MEAT:
                        return R.string.production_meat;
                    case BREAD:
                        return R.string.production_bread;
                    case FUR:
                        return R.string.production_fur;
                    case HATS:
                        return R.string.production_hats;
                    case CLOTHES:
                        return R.string.production_clothes;
                }
                // Reached only when getFood returns a value not listed above; such food codes are
                // labelled as salt.
                return R.string.production_salt;
            case FOSSIL:
                switch (IndustryType.getFossil(value)) {
                    case IRON_MINE:
                        return R.string.production_iron_mine;
                    case QUARRY:
                        return R.string.production_quarry;
                    case SAWMILL:
                        return R.string.production_sawmill;
                    case GOLD_MINE:
                        // Gold mines reuse the plain gold label instead of a production-specific
                        // string.
                        return R.string.gold;
                    case PLUMBUM_MINE:
                        return R.string.production_plumbum_mine;
                    case COPPER_MINE:
                        return R.string.production_copper_mine;
                }
                // Fossil codes without their own case are labelled as an iron mine.
                return R.string.production_iron_mine;
            case ARMY_UNIT:
                // Only warships get a unit title here; the switch has no return for other units,
                // so control continues into the MILITARY case and the same string is parsed with
                // getMilitary.
                switch (ArmyUnitType.fromString(value)) {
                    case WARSHIP:
                        return R.string.draft_title_warship;
                }
                // other army units fall through to the military equipment titles
            case MILITARY:
                switch (IndustryType.getMilitary(value)) {
                    case SHIELD:
                        return R.string.production_shield;
                    case SWORD:
                        return R.string.production_sword;
                    case SPEAR:
                        return R.string.production_spear;
                    case BOW:
                        return R.string.production_bow;
                    case SHIP:
                        return R.string.production_ship;
                    case HELMET:
                        return R.string.production_helmet;
                }
                // Military codes not listed, including army units that fell through from the case
                // above, end up with the shield label.
                return R.string.production_shield;
            case GOLD:
                // GOLD codes are parsed with getOther; gold-per-day and population codes get their
                // own texts and everything else in this group gets the gold label.
                switch (IndustryType.getOther(value)) {
                    case GOLD_PER_DAY:
                        return R.string.gold_per_day_message;
                    case POPULATION:
                        return R.string.main_menu_title_population;
                }
                return R.string.gold;
            // Population and military-action codes have a single title each and never look at the
            // rest of the string.
            case POPULATION:
                return R.string.population_title_military;
            case MILITARY_ACTION:
                return R.string.bandits_title_increasing_reward;
        }
        // Reached only when getInd returns a group none of the cases above handle.
        return R.string.statistics_trade_title_main;
    }

    /**
     * Returns the "build" text for a production code. FOOD codes are matched item by item; every
     * other group, not only FOSSIL, is parsed as a fossil code.
     */
    public static int getProductionBuild(String value) {

        switch (IndustryType.getInd(value)) {
            case FOOD:

                switch (IndustryType.getFood(value)) {
                    case SALT:
                        return R.string.production_build_salt;
                    case FLOUR:
                        return R.string.production_build_flour;
                    case SHEEP:
                        return R.string.production_build_sheep;
                    case INCENSE:
                        return R.string.production_build_incense;
                    case COWS:
                        return R.string.production_build_cows;
                    case HORSES:
                        return R.string.production_build_horses;
                    case WHEAT:
                        return R.string.production_build_wheat;
                    case MEAT:
                        return R.string.production_build_meat;
                    case BREAD:
                        return R.string.production_build_bread;
                    case FUR:
                        return R.string.production_build_fur;
                    case HATS:
                        return R.string.production_build_hats;
                    case CLOTHES:
                        return R.string.production_build_clothes;
                }
                // Food codes without their own case get the salt build text.
                return R.string.production_build_salt;
            default:
                // A military or gold code that reaches here has no matching fossil case and falls
                // out to the iron-mine text below.
                switch (IndustryType.getFossil(value)) {
                    case IRON_MINE:
                        return R.string.production_build_iron_mine;
                    case QUARRY:
                        return R.string.production_build_quarry;
                    case SAWMILL:
                        return R.string.production_build_sawmill;
                    case GOLD_MINE:
                        return R.string.production_build_gold_mine;
                    case PLUMBUM_MINE:
                        return R.string.production_build_plumbum_mine;
                    case COPPER_MINE:
                        return R.string.production_build_copper_mine;
                }
        }
        return R.string.production_build_iron_mine;
    }

    /**
     * FORGE returns its text without format arguments. Every other building's text is formatted
     * with an amount, 100 by default and 150 once the unit-enlarging research is finished.
     */
    public static String getConstructionInfoMessage(ArmyBuildType armyBuildType) {
        int amount = 100;
        Context context = GameEngineController.getContext();
        // Checked before the research query because the forge string takes no amount, and the
        // research state is irrelevant for it.
        if (armyBuildType == ArmyBuildType.FORGE) {
            return context.getString(getConstructionInfoId(armyBuildType));
        }
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FOUR_ENLARGING_UNITS)){
            amount = 150;
        }
        // For example a barracks after that research yields the barracks info message with 150
        // substituted for its format argument.
        return context.getString(getConstructionInfoId(armyBuildType), amount);
    }

    /**
     * Stable is the default, so any building type not listed here (stable or otherwise) is
     * described as a stable.
     */
    public static int getConstructionInfoId(ArmyBuildType armyBuildType) {
        switch (armyBuildType) {
            case WORKSHOP:
                return R.string.army_construction_info_message_workshop;
            case FORGE:
                return R.string.title_reduces_recruitment_time;
            case SHIPYARD:
                return R.string.army_construction_info_message_shipyard;
            case BARRACKS:
                return R.string.army_construction_info_message_barracks;
            default:
                return R.string.army_construction_info_message_stable;
        }
    }

    /**
     * Returns the same mapping as getArmyConstruction, with stable as the fallback title.
     */
    public static int getConstructionInfoTitle(ArmyBuildType armyBuildType) {
        switch (armyBuildType) {
            case WORKSHOP:
                return R.string.army_construction_info_title_workshop;
            case FORGE:
                return R.string.army_construction_info_title_forge;
            case SHIPYARD:
                return R.string.army_construction_info_title_shipyard;
            case BARRACKS:
                return R.string.army_construction_info_title_barracks;
            default:
                return R.string.army_construction_info_title_stable;
        }
    }

    /**
     * Paganism is the fallback, so any religion without its own case is shown as paganism.
     */
    public static int getReligionTitle(ReligionType religionType) {
        switch (religionType) {
            case BUDDHISM:
                return R.string.religion_title_buddhism;
            case ISLAM:
                return R.string.religion_title_islam;
            case CHRISTIANITY:
                return R.string.religion_title_christianity;
            default:
                return R.string.religion_title_paganism;
        }
    }

    /**
     * Buddhism, Islam and Christianity have their own bonus texts; every other religion gets the
     * string returned by the default branch.
     */
    public static int getReligionBonus(ReligionType religionType) {
        switch (religionType) {
            case BUDDHISM:
                return R.string.religion_bonus_buddhism;
            case ISLAM:
                return R.string.religion_bonus_islam;
            case CHRISTIANITY:
                return R.string.religion_bonus_christianity;
            default:
                return R.string.law_dialog_economic_diplomacy_disadvantage;
        }
    }

    /**
     * Peasants are the fallback segment; warriors use the title id named for the military.
     */
    public static int getPopulationTitle(PopulationSegmentType populationSegmentType) {
        switch (populationSegmentType) {
            case SABOTEURS:
                return R.string.population_title_saboteurs;
            case SPIES:
                return R.string.population_title_spies;
            case MERCHANTS:
                return R.string.population_title_merchants;
            case WARRIORS:
                return R.string.population_title_military;
            case ARTISANS:
                return R.string.population_title_artisans;
            default:
                return R.string.population_title_peasants;
        }
    }

    /**
     * Follows the same case order and fallback as getPopulationTitle, so the title and info
     * message for a segment stay paired.
     */
    public static int getPopulationInfoMessage(PopulationSegmentType populationSegmentType) {
        switch (populationSegmentType) {
            case SABOTEURS:
                return R.string.population_info_message_saboteurs;
            case SPIES:
                return R.string.population_info_message_spies;
            case MERCHANTS:
                return R.string.population_info_message_merchants;
            case WARRIORS:
                return R.string.population_info_message_military;
            case ARTISANS:
                return R.string.population_info_message_artisans;
            default:
                return R.string.population_info_message_peasants;
        }
    }

    /**
     * Domestic storage reuses the food research title, and any storage type not listed gets the
     * gold label.
     */
    public static int getStorage(StorageType storageType) {
        switch (storageType) {
            case FOSSIL:
                return R.string.production_type_fossil;
            case MILITARY:
                return R.string.storage_military_equipment;
            case DOMESTIC:
                return R.string.research_title_food;
            default:
                return R.string.gold;
        }
    }

    /**
     * Only FOSSIL and MILITARY have their own research titles; every other industry type, food or
     * not, gets the food title.
     */
    public static int getResearch(IndustryType industryType) {
        switch (industryType) {
            case FOSSIL:
                return R.string.production_type_fossil;
            case MILITARY:
                return R.string.research_title_military;
            default:
                return R.string.research_title_food;
        }
    }

    /**
     * Export is the fallback, so any economic law without its own case gets the export title.
     */
    public static int getTitleEconomic(LawEconomicType lawEconomicType) {
        switch (lawEconomicType) {
            case IMPROVED_IMPORT:
                return R.string.law_title_economic_import;
            case IMPROVED_DIPLOMACY:
                return R.string.law_title_economic_diplomacy;
            case IMPROVED_PRODUCTION:
                return R.string.law_title_military_improved_production_one;
            case IMPROVED_BUILDING:
                return R.string.law_title_economic_building;
            case IMPROVED_GOODS_PRODUCTION:
                return R.string.law_title_economic_goods_production;
            default:
                return R.string.law_title_economic_export;
        }
    }

    /**
     * Covers the military production laws two to six; any other military law type, including a
     * first level, gets the title returned by the default branch.
     */
    public static int getTitleMilitaryImproved(LawMilitaryType lawMilitaryType) {
        switch (lawMilitaryType) {
            case IMPROVED_MILITARY_PRODUCTION_TWO:
                return R.string.law_title_military_improved_production_two;
            case IMPROVED_MILITARY_PRODUCTION_THREE:
                return R.string.law_title_military_improved_production_three;
            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                return R.string.law_title_military_improved_production_four;
            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                return R.string.law_title_military_improved_production_five;
            case IMPROVED_MILITARY_PRODUCTION_SIX:
                return R.string.law_title_economic_building;
            default:
                return R.string.research_economy_one_focus_product_title;
        }

    }

    /**
     * Pairs with getDialogEconomicDisadvantage: both use the same cases and the same export
     * fallback, so a dialog shows advantage and disadvantage of one law.
     */
    public static int getDialogEconomicAdvantage(LawEconomicType lawEconomicType) {
        switch (lawEconomicType) {
            case IMPROVED_IMPORT:
                return R.string.law_dialog_economic_import_advantage;
            case IMPROVED_DIPLOMACY:
                return R.string.law_dialog_economic_diplomacy_advantage;
            case IMPROVED_PRODUCTION:
                return R.string.law_dialog_economic_production_advantage;
            case IMPROVED_BUILDING:
                return R.string.law_dialog_economic_building_advantage;
            case IMPROVED_GOODS_PRODUCTION:
                return R.string.law_dialog_military_disadvantage;
            default:
                return R.string.law_dialog_economic_export_advantage;
        }
    }

    /**
     * Same cases as getDialogEconomicAdvantage, each returning the matching disadvantage text.
     */
    public static int getDialogEconomicDisadvantage(LawEconomicType lawEconomicType) {
        switch (lawEconomicType) {
            case IMPROVED_IMPORT:
                return R.string.law_dialog_economic_import_disadvantage;
            case IMPROVED_DIPLOMACY:
                return R.string.law_dialog_economic_diplomacy_disadvantage;
            case IMPROVED_PRODUCTION:
                return R.string.law_dialog_economic_production_disadvantage;
            case IMPROVED_BUILDING:
                return R.string.law_dialog_economic_building_disadvantage;
            case IMPROVED_GOODS_PRODUCTION:
                return R.string.law_dialog_economic_goods_production_disadvantage;
            default:
                return R.string.law_dialog_economic_export_disadvantage;
        }
    }

    /**
     * Labels a gold income or expense source for the statistics screens; any source not listed,
     * such as mined gold, gets the gold-mine build text.
     */
    public static int getIncomeGold(IncomeGoldType incomeGoldType) {
        switch (incomeGoldType) {
            case RESEARCH:
                return R.string.production_dialog_options_btn_title_research;
            case OFFICER:
                return R.string.main_menu_title_officers;
            case BANDITS:
                return R.string.bandits_title_robbers;
            case PIRATE:
                return R.string.bandits_title_pirates;
            case DIPLOMACY:
                return R.string.statistics_money_expenses_embassies;
            case ARMY:
                return R.string.statistics_money_expenses_drill;
            case BONUS:
                return R.string.in_app_shop_tab_title_rewarded_video;
            case TRIBUTE:
                return R.string.main_menu_title_tribute;
            case SHOP:
                return R.string.income_shop;
            case ADS:
                return R.string.income_gold_ads;
            default:
                return R.string.build_gold_mine;
        }
    }

    /**
     * Gives the label for an action button on a running campaign. Allied arrivals get the
     * return-troops text, the listed outgoing actions get cancel, and every other type gets 0,
     * which Android never assigns as a resource id, so callers must check for it before looking
     * the string up.
     */
    public static int getMilitaryCampaigns(MilitaryActionType militaryActionType) {
        switch (militaryActionType) {
            case DEFENCE:
                return R.string.military_action_espionage;
            case ALLIED_ARMY_CAME:
            case ALLIED_ARMY_CAME_BOT:
                return R.string.title_return_troops;
            case ESPIONAGE:
            case SABOTEUR:
            case INVASION:
            case DIPLOMACY_ASSET:
            case TRADE_ASSET:
            case DEFENSIVE_ALLIANCE:
            case ALLIED_ARMY:
            case ALLIED_ARMY_BOT:
                return R.string.cancel;
            default:
                return 0;
        }
    }

    /**
     * The three event purchases and the two premium options have their own titles; every other
     * purchase type gets the premium tab title.
     */
    public static int getPremiumTitle(InAppPurchaseType inAppPurchaseType) {
        switch (inAppPurchaseType) {
            case ACCELERATION:
                return R.string.in_app_shop_premium_title_time;
            case ADS:
                return R.string.in_app_shop_premium_title_ads;
            case EPIDEMIES:
                return R.string.in_app_shop_events_title_epidemic;
            case ATTACKS:
                return R.string.in_app_shop_events_title_wars;
            case RIOTS:
                return R.string.in_app_shop_events_title_uprising;
            default:
                return R.string.in_app_shop_tab_title_premium;
        }
    }

    /**
     * Follows the same cases as getPremiumTitle; the fallback is the playable-countries text.
     */
    public static int getPremiumInfo(InAppPurchaseType inAppPurchaseType) {
        switch (inAppPurchaseType) {
            case ACCELERATION:
                return R.string.in_app_shop_premium_info_time;
            case ADS:
                return R.string.description_disabling_ad_but_can_view_for_award;
            case EPIDEMIES:
                return R.string.in_app_shop_events_info_epidemic;
            case ATTACKS:
                return R.string.in_app_shop_events_info_wars;
            case RIOTS:
                return R.string.in_app_shop_events_info_uprising;
            default:
                return R.string.countries_playable;
        }
    }

    /**
     * Fixed display prices in dollars, not read from any store. Together with getBuyPrice and
     * getSellProcent it describes one discounted offer per purchase type; the two TOP_3 types
     * always share values.
     */
    public static String getOldPrice(InAppPurchaseType inAppPurchaseType) {
        switch (inAppPurchaseType) {
            case TOP_3_SALES:
            case TOP_3_SINGLE_SALES:
                return "18.99$";
            case GEMS_MADNESS:
                return "29.99$";
            case ROYAL_SET:
                return "49.99$";
            default:
                return "15.99$";
        }
    }

    /**
     * All four bundle types share one price here, while getOldPrice gives them different original
     * prices.
     */
    public static String getBuyPrice(InAppPurchaseType inAppPurchaseType) {
        switch (inAppPurchaseType) {
            case TOP_3_SALES:
            case TOP_3_SINGLE_SALES:
            case GEMS_MADNESS:
            case ROYAL_SET:
                return "9.99$";
            default:
                return "4.99$";
        }
    }

    /**
     * Returns a whole percentage shown with the offer, using the same case groups as getOldPrice:
     * 50 for the TOP_3 types, 60, 80, and 70 for everything else.
     */
    public static int getSellProcent(InAppPurchaseType inAppPurchaseType) {
        switch (inAppPurchaseType) {
            case TOP_3_SALES:
            case TOP_3_SINGLE_SALES:
                return 50;
            case GEMS_MADNESS:
                return 60;
            case ROYAL_SET:
                return 80;
            default:
                return 70;
        }
    }

    /**
     * Navy is the fallback, so any officer type not listed is titled as a navy officer.
     */
    public static int getTitleOfficer(OfficerType officerType) {
        switch (officerType) {
            case MILITARY_OFFICER:
                return R.string.officer_military;
            case TRIBUTE_OFFICER:
                return R.string.officer_tribute;
            case GENERAL_OFFICER:
                return R.string.officer_general;
            case TRADE_OFFICER:
                return R.string.officer_trade;
            case BUILDING_OFFICER:
                return R.string.officer_building;
            default:
                return R.string.officer_navy;
        }
    }

    /**
     * Builds the draft dialog text for a unit type as three HTML lines: the draft info with the
     * building's capacity and the units still allowed, the current strength, and the movement
     * speed. Requires the building and unit records for the type to exist in PlayerCountry.
     */
    public static Spanned getDraftInfoSpanned(final ArmyUnitType armyUnitType) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // The draft building for the unit type (for example a shipyard for warships) supplies the
        // capacity shown as the first format argument.
        ArmyBuildType buildingType = ArmyBuildingFactory.getDraftBuildings(armyUnitType);
        int draftInfo = StringsFactory.getDraftInfo(armyUnitType);
        // Both counts are turned into display strings by NumberHelp.get before formatting, so the
        // red highlight below compares text, not numbers.
        String maxUsing = NumberHelp.get(playerCountry.getArmyBuildingByType(buildingType).getMaxPeopleForBuild());
        String maxAllowed = NumberHelp.get(playerCountry.getArmyUnitMaxAllowedByType(armyUnitType, false));
        // Strength including level and officers is rounded half-up to one decimal before
        // formatting, for example 12.35 becomes 12.4.
        String actualStrength = GameEngineController.getContext().getString(R.string.drill_level_current_strength) + " "
                + NumberHelp.get(PlayerCountry.getInstance().getArmyUnitByType(armyUnitType).getStrengthWithLevelAndOfficers().setScale(1, BigDecimal.ROUND_HALF_UP));
        // Speed is 8 divided by the unit speed from ArmyUnitFactory, rounded half-up to one
        // decimal; a unit speed of 4 gives 2.0 and a speed of 3 gives 2.7.
        BigDecimal speed = new BigDecimal(8).divide(new BigDecimal(ArmyUnitFactory.getArmyUnitSpeed(armyUnitType)), 1, BigDecimal.ROUND_HALF_UP);
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_DOUBLE_TIME)){
            // The double-time research divides by 0.75 at one decimal, so 2.0 becomes 2.7. The
            // division uses the already rounded value.
            speed = speed.divide(new BigDecimal(0.75), 1, BigDecimal.ROUND_HALF_UP);
        }
        String actualSpeed = GameEngineController.getContext().getString(R.string.title_movement_speed, speed.toString());

        // When the formatted allowed count is exactly "0" it is wrapped in a red font tag, marking
        // that no more units of this type can be drafted.
        if (maxAllowed != null && maxAllowed.equals("0"))
            return Html.fromHtml(GameEngineController.getContext().getString(draftInfo, maxUsing, "<font color='red'>" + maxAllowed + "</font>")
                    .concat("<br>").concat(actualStrength).concat("<br>").concat(actualSpeed));
        else return Html.fromHtml(GameEngineController.getContext().getString(draftInfo, maxUsing, maxAllowed).concat("<br>")
                .concat(actualStrength).concat("<br>").concat(actualSpeed));
    }

    /**
     * Variant of the draft text for a count the player is entering. The second argument shown is
     * capacity minus the allowed count (computed with the true flag) plus the input; when the
     * input exceeds the allowed count the whole text is red. Strength and speed lines are not
     * added here.
     */
    public static Spanned getDraftInfoSpanned(final ArmyUnitType armyUnitType, BigDecimal invertedInputCount) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        ArmyBuildType buildingType = ArmyBuildingFactory.getDraftBuildings(armyUnitType);
        int draftInfo = StringsFactory.getDraftInfo(armyUnitType);
        BigDecimal maxUsing = playerCountry.getArmyBuildingByType(buildingType).getMaxPeopleForBuild();
        BigDecimal maxAllowed = new BigDecimal(playerCountry.getArmyUnitMaxAllowedByType(armyUnitType, true));
        // For example capacity 500, allowed 200 and input 50 give 350; an input of 250 gives 550.
        BigDecimal invertedMaxAllowed = maxUsing.subtract(maxAllowed).add(invertedInputCount);

        // compareTo ignores scale, so 200 and 200.0 count as equal and an input equal to the
        // allowed count stays uncoloured.
        if (invertedInputCount.compareTo(maxAllowed) > 0)
            return Html.fromHtml("<font color='red'>" + GameEngineController.getContext().getString(draftInfo,
                    NumberHelp.get(maxUsing), NumberHelp.get(invertedMaxAllowed)) + "</font>");
        else
            return Html.fromHtml(GameEngineController.getContext().getString(draftInfo,
                    NumberHelp.get(maxUsing), NumberHelp.get(invertedMaxAllowed)));
    }

    /**
     * Formats one unit row of a battle result from two amounts held as strings. The casualty count
     * is printed in red with a minus sign, followed in brackets by the larger of the two amounts
     * formatted by NumberHelp.
     */
    public static Spanned getResultBattle(ArmyUnit armyUnitCasualties, ArmyUnit army) {
        // Rows where both amounts are the text "0", or both the text "null", show a single dash. A
        // mixed pair, such as "0" with "30", goes on to the branches below.
        if ((army.getAmount().equals("0") && armyUnitCasualties.getAmount().equals("0")) || (army.getAmount().equals("null") && armyUnitCasualties.getAmount().equals("null")))
            return Html.fromHtml("-");
        else {
            // Both amounts must be present and not the literal "null" before they are parsed as
            // BigDecimal; otherwise the red dash with empty brackets is shown.
            if (armyUnitCasualties.getAmount() != null && army.getAmount() != null && !army.getAmount().equals("null") && !armyUnitCasualties.getAmount().equals("null")) {
                // Picks the larger amount for the brackets: army "120" with casualties "30" gives
                // "-30 (120)", and army "10" with casualties "30" gives "-30 (30)". The red part
                // is the raw casualty string, unformatted.
                if (new BigDecimal(army.getAmount()).compareTo(new BigDecimal(armyUnitCasualties.getAmount())) < 0)
                    return Html.fromHtml("<font color='red'>" + "-" + armyUnitCasualties.getAmount() + "</font>" + " (" + NumberHelp.get(new BigDecimal(armyUnitCasualties.getAmount())) + ")");
                else return Html.fromHtml("<font color='red'>" + "-" + armyUnitCasualties.getAmount() + "</font>" + " (" + NumberHelp.get(new BigDecimal(army.getAmount())) + ")");
            } else return Html.fromHtml("<font color='red'>" + "-" + "</font>" + " ()");
        }
    }

    /**
     * Shows the relation level name in its band colour followed by the number in brackets. The
     * number is cut to an int and capped at 100, so 45.7 shows neutral with "(45)", 150 shows
     * "(100)", and a negative value such as -5 shows "(-5)" under the hate band.
     */
    public static Spanned getRelationColorText(double relation) {
        Context context = GameEngineController.getContext();
        // The colour is the int returned by getColorByRelationLevel, concatenated as decimal text
        // into the font attribute.
        return Html.fromHtml("<font color='" + getColorByRelationLevel(relation) + "'>" + context.getString(getResStringByRelationLevel(relation)) + "</font>"
                + String.format(Locale.US, " (%d)", (relation > 99) ? 100 : (int) relation));
    }

    /**
     * Bands use the same upper bounds as getResStringByRelationLevel: up to 19, 29, 39, 59, 69,
     * 79, and anything higher. A fractional value falls in the next band, so 19.5 gets the
     * hostility colour, not hate.
     */
    public static int getColorByRelationLevel(double relation) {
        Context context = GameEngineController.getContext();
        if (relation <= 19) {
            return context.getResources().getColor(R.color.diplomacy_relation_hate);
        } else if (relation <= 29) {
            return context.getResources().getColor(R.color.diplomacy_relation_hostility);
        } else if (relation <= 39) {
            return context.getResources().getColor(R.color.diplomacy_relation_dislike);
        } else if (relation <= 59) {
            return context.getResources().getColor(R.color.diplomacy_relation_neutral);
        } else if (relation <= 69) {
            return context.getResources().getColor(R.color.diplomacy_relation_affection);
        } else if (relation <= 79) {
            return context.getResources().getColor(R.color.diplomacy_relation_friendship);
        } else if (relation <= 100) {
            return context.getResources().getColor(R.color.diplomacy_relation_harmony);
        } else return context.getResources().getColor(R.color.diplomacy_relation_harmony);
    }

    /**
     * Any meeting type without its own case gets the army-build embargo description.
     */
    public static int getMeetingDescriptionByType(MeetingsType meetingsType) {
        switch (meetingsType) {
            case NO_WARS:
                return R.string.meetings_description_no_wars;
            case PRODUCTION_RESTRICTED:
                return R.string.meetings_description_production_prohibition;
            case NO_ANNEXATIONS:
                return R.string.meetings_description_no_annexations;
            case EMBARGO_MUNITION_TRADE:
                return R.string.meetings_description_military_trades_embargo;
            default:
                return R.string.meetings_description_army_build_embargo;
        }
    }

    /**
     * Returns the level name for a relation value; the text for 20 to 29 is tensity while its
     * colour resource is named hostility. Values above 79 all map to harmony, and values below 0
     * to hate.
     */
    public static int getResStringByRelationLevel(double relation) {
        if (relation <= 19) {
            return R.string.diplomacy_relation_hate;
        } else if (relation <= 29) {
            return R.string.diplomacy_relation_tensity;
        } else if (relation <= 39) {
            return R.string.diplomacy_relation_dislike;
        } else if (relation <= 59) {
            return R.string.diplomacy_relation_neutral;
        } else if (relation <= 69) {
            return R.string.diplomacy_relation_affection;
        } else if (relation <= 79) {
            return R.string.diplomacy_relation_friendship;
        } else return R.string.diplomacy_relation_harmony;
    }

    /**
     * Returns the same mapping as getMeetingsType, with the army-build embargo as the fallback.
     */
    public static int getMeetingType(MeetingsType meetingsType) {
        switch (meetingsType) {
            case NO_WARS:
                return R.string.meetings_type_no_wars;
            case PRODUCTION_RESTRICTED:
                return R.string.meetings_type_production_restricted;
            case NO_ANNEXATIONS:
                return R.string.meetings_type_no_annexations;
            case EMBARGO_MUNITION_TRADE:
                return R.string.meetings_type_embargo_munition_trade;
            default:
                return R.string.meetings_type_embargo_army_build;
        }
    }

    /**
     * Labels an active military action. The four allied-army types share one title, both
     * allied-return types share another, and any type without a case, invasion included, gets the
     * invasion text.
     */
    public static int getMilitaryAction(MilitaryActionType militaryActionType) {
        switch (militaryActionType) {
            case DEFENCE:
                return R.string.military_action_defence;
            case ESPIONAGE:
                return R.string.military_action_espionage;
            case ESPIONAGE_RETURN:
                return R.string.military_action_espionage_return;
            case SABOTEUR:
                return R.string.military_action_sabotage;
            case SABOTEUR_RETURN:
                return R.string.military_action_sabotage_return;
            case DIPLOMACY_ASSET:
                return R.string.diplomacy_options_dialog_btn_treaty;
            case TRADE_ASSET:
                return R.string.diplomacy_options_dialog_btn_trade;
            case DEFENSIVE_ALLIANCE:
                return R.string.title_defensive_alliance;
            case ALLIED_ARMY:
            case ALLIED_ARMY_BOT:
            case ALLIED_ARMY_CAME:
            case ALLIED_ARMY_CAME_BOT:
                return R.string.title_expeditionary_army;
            case RETURN:
                return R.string.military_action_return;
            case CARAVAN:
                return R.string.main_menu_title_trade;
            case PARLEY_CARAVAN:
                return R.string.parley_cancel_cancel_crusade;
            case COLONIZATION_PREPARATION:
                return R.string.colonization_preparation;
            case COLONIZATION_ON_WAY:
                return R.string.colonization_on_way;
            case COLONIZATION_EXPLORATION:
                return R.string.colonization_exploration;
            case MERCENARIES:
                return R.string.title_subjection_of_rebels;
            case MISSIONARY_WORK:
                return R.string.title_missionary_work;
            case INSURRECTION:
                return R.string.title_insurrection;
            case ALLIED_ARMY_RETURN_BOT:
            case ALLIED_ARMY_RETURN:
                return R.string.title_return_of_expeditionary_army;
            case ROBBERY_CARAVAN:
                return R.string.title_resource_transportation;
            case HELP_CARAVAN:
                return R.string.tabhost_tab_title_help_diplomacy;
            default:
                return R.string.military_action_invasion;
        }
    }

    /**
     * Same cases and fallback as getMeetingType.
     */
    public static int getMeetingsType(MeetingsType meetingsType) {
        switch (meetingsType) {
            case NO_WARS:
                return R.string.meetings_type_no_wars;
            case PRODUCTION_RESTRICTED:
                return R.string.meetings_type_production_restricted;
            case NO_ANNEXATIONS:
                return R.string.meetings_type_no_annexations;
            case EMBARGO_MUNITION_TRADE:
                return R.string.meetings_type_embargo_munition_trade;
            default:
                return R.string.meetings_type_embargo_army_build;
        }
    }

    /**
     * One month is the fallback, so any treaty length not listed is shown as one month.
     */
    public static int getDiplomacyTreaty(PeaceTreatyType peaceTreatyType) {
        switch (peaceTreatyType) {
            case TWO_MONTH:
                return R.string.diplomacy_treaty_two_month;
            case SIX_MONTH:
                return R.string.diplomacy_treaty_six_month;
            case NINE_MONTH:
                return R.string.diplomacy_treaty_nine_month;
            case ONE_YEAR:
                return R.string.diplomacy_treaty_one_year;
            case TWO_YEARS:
                return R.string.diplomacy_treaty_two_years;
            case THREE_YEARS:
                return R.string.diplomacy_treaty_three_years;
            default:
                return R.string.diplomacy_treaty_one_month;
        }
    }

    /**
     * Same mapping and stable fallback as getConstructionInfoTitle.
     */
    public static int getArmyConstruction(ArmyBuildType armyBuildType) {
        switch (armyBuildType) {
            case WORKSHOP:
                return R.string.army_construction_info_title_workshop;
            case FORGE:
                return R.string.army_construction_info_title_forge;
            case SHIPYARD:
                return R.string.army_construction_info_title_shipyard;
            case BARRACKS:
                return R.string.army_construction_info_title_barracks;
            default:
                return R.string.army_construction_info_title_stable;
        }
    }

    /**
     * Wraps text into lines no longer than maxWidth, appending them to divideText (a new list is
     * created when it is null) and returning that list. It breaks at the last space before
     * maxWidth and drops that space, or cuts the text exactly at maxWidth when no such space
     * exists. Expects a non-null text and a maxWidth of at least one.
     */
    public static ArrayList<String> getSmallDivideText(int maxWidth, String smallText, ArrayList<String> divideText) {
        if (divideText == null) {
            divideText = new ArrayList<>();
        }
        // Base case of the recursion: the remaining text fits, so it becomes the last line.
        if (smallText.length() <= maxWidth) {
            divideText.add(smallText);
            return divideText;
        } else {
            ArrayList<Integer> spaces = new ArrayList<>();
            // Collects the position of every space in ascending order; the pre-increment makes
            // each search start just past the space already found.
            for (int index = smallText.indexOf(" "); index >= 0; index = smallText.indexOf(" ", ++index)) {
                spaces.add(index);
            }
            // A space exactly at maxWidth does not count, so "abcde fg" with width 5 is cut into
            // "abcde" and then " fg", keeping that leading space.
            if (spaces.size() == 0 || spaces.get(0) >= maxWidth) {
                divideText.add(smallText.substring(0, maxWidth));
                return getSmallDivideText(maxWidth, smallText.substring(maxWidth), divideText);
            } else {
                // Scans from the last space backwards to find the right-most break before
                // maxWidth. For width 5, "ab cd efgh" has spaces at 2 and 5; 5 is skipped, 2 gives
                // "ab", and the rest "cd efgh" then splits into "cd" and "efgh".
                for (int i = spaces.size() - 1; i >= 0; i--) {
                    if (spaces.get(i) < maxWidth) {
                        divideText.add(smallText.substring(0, spaces.get(i)));
                        return getSmallDivideText(maxWidth, smallText.substring(spaces.get(i) + 1), divideText);
                    }
                }
            }
        }
        // Reached only if no space below maxWidth is found in the loop, which the check above
        // already excludes.
        return divideText;
    }

    /**
     * Shows the deserted amount in red with a minus sign, for example 25 becomes "-25".
     */
    public static Spanned getDesertionArmyCount(BigInteger desertionArmyAmount) {
        return Html.fromHtml("<font color = 'red'>" + "-" + desertionArmyAmount + "</font>");
    }

    /**
     * Numbers 2 to 6 select their own 3D help text; 1 and any other value, including 0 or
     * negatives, select the first text.
     */
    public static int get3DTip(int number) {
        switch (number) {
            case 2:
                return R.string.help_3d_text_Two;
            case 3:
                return R.string.help_3d_text_Three;
            case 4:
                return R.string.help_3d_text_Four;
            case 5:
                return R.string.help_3d_text_Five;
            case 6:
                return R.string.help_3d_text_Six;
            default:
                return R.string.help_3d_text_One;
        }
    }

    /**
     * Numbers 2 to 19 select their own startup tip; any other value, such as 1, 0 or 20, falls
     * back to the first tip.
     */
    public static int getTip(int number) {
        switch (number) {
            case 2:
                return R.string.startup_tip_2;
            case 3:
                return R.string.startup_tip_3;
            case 4:
                return R.string.startup_tip_4;
            case 5:
                return R.string.startup_tip_5;
            case 6:
                return R.string.startup_tip_6;
            case 7:
                return R.string.startup_tip_7;
            case 8:
                return R.string.startup_tip_8;
            case 9:
                return R.string.startup_tip_9;
            case 10:
                return R.string.startup_tip_10;
            case 11:
                return R.string.startup_tip_11;
            case 12:
                return R.string.startup_tip_12;
            case 13:
                return R.string.startup_tip_13;
            case 14:
                return R.string.startup_tip_14;
            case 15:
                return R.string.startup_tip_15;
            case 16:
                return R.string.startup_tip_16;
            case 17:
                return R.string.startup_tip_17;
            case 18:
                return R.string.startup_tip_18;
            case 19:
                return R.string.startup_tip_19;
            default:
                return R.string.startup_tip_1;
        }
    }
}
