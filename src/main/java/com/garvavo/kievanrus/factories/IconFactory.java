/*
 * Maps game enum values and resource-name strings to Android drawable resource ids, and builds
 * shop item data for in-app purchase tiers, so screens can pick an icon without knowing drawable
 * names. Every mapper is a static switch with no shared state: a listed constant returns its own
 * drawable, and a default branch catches every other value. As a result, a newly added enum
 * constant quietly gets that default icon until a case is added for it. getResourceTrade first
 * classifies a string through IndustryType and then dispatches to the matching per-category
 * mapping. The two bitmap helpers load images at runtime through the context exposed by
 * GameEngineController and return null instead of throwing when loading fails.
 */
package com.garvavo.kievanrus.factories;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.models.InAppShopMoneyItemData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds only static lookups and caches nothing, so each call re-evaluates its switch. Results
 * depend only on the arguments and, for the bitmap helpers, on the current context.
 */
public class IconFactory {

    /**
     * Picks the attack icon for an army unit. Switching on an enum dereferences it, so a null unit
     * throws NullPointerException rather than reaching the default.
     */
    public static int getResourceAttack(ArmyUnitType armyUnit) {
        switch (armyUnit) {
            case SPEARMAN:
                return R.drawable.ic_attack_sperarman;

            case ARCHER:
                return R.drawable.ic_attack_archer;

            case HORSEMAN:
                return R.drawable.ic_attack_rider;

            case SIEGE_WEAPON:
                return R.drawable.ic_attack_catapult;

            case WARSHIP:
                return R.drawable.ic_attack_warship;

            // Any unit without a case above falls back to the infantry attack icon, including any
            // constant added to ArmyUnitType later.
            default:
                return R.drawable.ic_attack_infantry;
        }
    }

    /**
     * Follows the same unit-to-icon pattern as getResourceAttack but draws from the sl_ drawable
     * set, with the swordsman image as fallback. A new unit type needs a case in both methods, or
     * each will show its own default.
     */
    public static int getResourceSl(ArmyUnitType armyUnit) {
        switch (armyUnit) {
            case SPEARMAN:
                return R.drawable.sl_spearman;

            case ARCHER:
                return R.drawable.sl_archer;

            case HORSEMAN:
                return R.drawable.sl_horseman;

            case SIEGE_WEAPON:
                return R.drawable.sl_siege_weapon;

            case WARSHIP:
                return R.drawable.sl_warship;

            default:
                return R.drawable.sl_swordsman;
        }
    }

    /**
     * Report icon for a military good, with the shield icon as the fallback for every type without
     * its own case. The MILITARY branch of getResourceTrade repeats this mapping, so the two must
     * be changed together.
     */
    public static int getResourceReport(MilitaryBuildingType military) {
        switch (military) {
            case SHIP:
                return R.drawable.ic_resources_warship;

            case SPEAR:
                return R.drawable.ic_resources_spear;

            case SWORD:
                return R.drawable.ic_resources_sword;

            case HELMET:
                return R.drawable.ic_resources_helmet;

            case BOW:
                return R.drawable.ic_resources_bow;

            default:
                return R.drawable.ic_resources_shield;
        }
    }

    /**
     * Report icon for a fossil building. The FOSSIL branch of getResourceTrade repeats this
     * mapping, so a change here should be mirrored there.
     */
    public static int getResourceReport(FossilBuildingType fossil) {
        // Unlike the other overloads, this one accepts null and shows it with the gold-mine icon,
        // the same one GOLD_MINE gets, instead of failing in the switch below.
        if (fossil == null) {
            return R.drawable.ic_income_gold_mine;
        }
        switch (fossil) {
            case COPPER_MINE:
                return R.drawable.ic_resources_copper;

            case PLUMBUM_MINE:
                return R.drawable.ic_resources_lead;

            case GOLD_MINE:
                return R.drawable.ic_income_gold_mine;

            case SAWMILL:
                return R.drawable.ic_resources_wood;

            case QUARRY:
                return R.drawable.ic_resources_rock;

            default:
                return R.drawable.ic_resources_iron;
        }
    }

    /**
     * Report icon for a domestic building, where every type without a case gets the salt icon. The
     * FOOD branch of getResourceTrade repeats this mapping.
     */
    public static int getResourceReport(DomesticBuildingType food) {
        switch (food) {
            case CLOTHES:
                return R.drawable.ic_resources_cloth;

            case HATS:
                return R.drawable.ic_resources_hat;

            case FUR:
                return R.drawable.ic_resources_fur;

            case BREAD:
                return R.drawable.ic_resources_bread;

            case MEAT:
                return R.drawable.ic_resources_meat;

            case WHEAT:
                return R.drawable.ic_resources_wheat;

            case HORSES:
                return R.drawable.ic_resources_horse;

            case COWS:
                return R.drawable.ic_resources_cow;

            case INCENSE:
                return R.drawable.ic_resources_incense;

            case SHEEP:
                return R.drawable.ic_resources_sheep;

            case FLOUR:
                return R.drawable.ic_resources_flour;

            default:
                return R.drawable.ic_resources_salt;
        }
    }

    /**
     * Chooses an officer portrait in two steps: the type picks a family of four drawables and the
     * level picks one within it. Levels 1, 2 and 3 map to the second, third and fourth images, and
     * any other level, such as 0, 4 or a negative value, maps to the first. For example, (2,
     * NAVY_OFFICER) returns ic_officer_navy_three, while (5, NAVY_OFFICER) returns
     * ic_officer_navy_one.
     */
    public static int getResourceOficer(int level, OfficerType type) {
        switch (type) {
            case MILITARY_OFFICER:
                switch (level) {
                    case 1:
                        return R.drawable.ic_officer_military_two;

                    case 2:
                        return R.drawable.ic_officer_military_three;

                    case 3:
                        return R.drawable.ic_officer_military_four;

                    default:
                        return R.drawable.ic_officer_military_one;
                }

            case TRIBUTE_OFFICER:
                switch (level) {
                    case 1:
                        return R.drawable.ic_officer_tribute_two;

                    case 2:
                        return R.drawable.ic_officer_tribute_three;

                    case 3:
                        return R.drawable.ic_officer_tribute_four;

                    default:
                        return R.drawable.ic_officer_tribute_one;
                }

            case BUILDING_OFFICER:
                switch (level) {
                    case 1:
                        return R.drawable.ic_officer_building_two;

                    case 2:
                        return R.drawable.ic_officer_building_three;

                    case 3:
                        return R.drawable.ic_officer_building_four;

                    default:
                        return R.drawable.ic_officer_building_one;
                }

            case NAVY_OFFICER:
                switch (level) {
                    case 1:
                        return R.drawable.ic_officer_navy_two;

                    case 2:
                        return R.drawable.ic_officer_navy_three;

                    case 3:
                        return R.drawable.ic_officer_navy_four;

                    default:
                        return R.drawable.ic_officer_navy_one;
                }

            case TRADE_OFFICER:
                switch (level) {
                    case 1:
                        return R.drawable.ic_officer_trade_two;

                    case 2:
                        return R.drawable.ic_officer_trade_three;

                    case 3:
                        return R.drawable.ic_officer_trade_four;

                    default:
                        return R.drawable.ic_officer_trade_one;
                }

            // Any officer type without its own case, including a new one, uses the general-officer
            // family with the same level rule.
            default:
                switch (level) {
                    case 1:
                        return R.drawable.ic_officer_general_two;

                    case 2:
                        return R.drawable.ic_officer_general_three;

                    case 3:
                        return R.drawable.ic_officer_general_four;

                    default:
                        return R.drawable.ic_officer_general_one;
                }
        }
    }

    /**
     * Resolves a trade resource named by a string. IndustryType.getInd classifies the name into a
     * category, then the category-specific getter turns the same string into a concrete enum that
     * is switched on. The result therefore depends entirely on how those IndustryType helpers read
     * the string.
     */
    public static int getResourceTrade(String resource) {
        IndustryType industryType = IndustryType.getInd(resource);

        switch (industryType) {
            case MILITARY:
                MilitaryBuildingType resType = IndustryType.getMilitary(resource);

                switch (resType) {
                    case SPEAR:
                        return R.drawable.ic_resources_spear;

                    case SWORD:
                        return R.drawable.ic_resources_sword;

                    case HELMET:
                        return R.drawable.ic_resources_helmet;

                    case BOW:
                        return R.drawable.ic_resources_bow;

                    case SHIP:
                        return R.drawable.ic_resources_warship;

                    default:
                        return R.drawable.ic_resources_shield;
                }

            case FOSSIL:
                FossilBuildingType minerals = IndustryType.getFossil(resource);

                switch (minerals) {
                    case COPPER_MINE:
                        return R.drawable.ic_resources_copper;

                    case PLUMBUM_MINE:
                        return R.drawable.ic_resources_lead;

                    case GOLD_MINE:
                        return R.drawable.ic_income_gold_mine;

                    case SAWMILL:
                        return R.drawable.ic_resources_wood;

                    case QUARRY:
                        return R.drawable.ic_resources_rock;

                    default:
                        return R.drawable.ic_resources_iron;
                }

            // Within the GOLD category, a POPULATION value from OtherResourceType shows the
            // warrior icon, the same one the POPULATION category below returns. Any other value
            // shows the gold icon.
            case GOLD:
                OtherResourceType gold = IndustryType.getOther(resource);

                switch (gold) {
                    case POPULATION:
                        return R.drawable.ic_resources_warrior;

                    default:
                        return R.drawable.ic_resources_gold;
                }

            case FOOD:
                DomesticBuildingType food = IndustryType.getFood(resource);

                switch (food) {
                    case CLOTHES:
                        return R.drawable.ic_resources_cloth;

                    case HATS:
                        return R.drawable.ic_resources_hat;

                    case FUR:
                        return R.drawable.ic_resources_fur;

                    case BREAD:
                        return R.drawable.ic_resources_bread;

                    case MEAT:
                        return R.drawable.ic_resources_meat;

                    case WHEAT:
                        return R.drawable.ic_resources_wheat;

                    case HORSES:
                        return R.drawable.ic_resources_horse;

                    case COWS:
                        return R.drawable.ic_resources_cow;

                    case INCENSE:
                        return R.drawable.ic_resources_incense;

                    case SHEEP:
                        return R.drawable.ic_resources_sheep;

                    case FLOUR:
                        return R.drawable.ic_resources_flour;

                    default:
                        return R.drawable.ic_resources_salt;
                }

            case POPULATION:
                return R.drawable.ic_resources_warrior;

            case ARMY_UNIT:
                ArmyUnitType armyUnit = IndustryType.getArmyUnit(resource);

                // every army unit currently shares the warship icon
                switch (armyUnit) {
                    case SPEARMAN:
                        break;

                    case ARCHER:
                        break;

                    case HORSEMAN:
                        break;

                    case SIEGE_WEAPON:
                        break;

                    case WARSHIP:
                        break;
                }
                return R.drawable.ic_attack_warship;

            // The MILITARY_ACTION and GEMS categories need no second lookup; their icons are
            // fixed.
            case MILITARY_ACTION:
                return R.drawable.ic_resources_cubes;

            case GEMS:
                return R.drawable.ic_resources_gems;

            // Any category without a case gets the shield icon, the same one the MILITARY branch
            // uses as its own fallback.
            default:
                return R.drawable.ic_resources_shield;
        }
    }

    /**
     * Ring-style build icon for an army building. Every type without a case, including any new
     * one, gets the stable ring.
     */
    public static int getBuild(ArmyBuildType build) {
        switch (build) {
            case BARRACKS:
                return R.drawable.ic_build_ring_barracks;

            case FORGE:
                return R.drawable.ic_build_ring_forge;

            case WORKSHOP:
                return R.drawable.ic_build_ring_workshop;

            case SHIPYARD:
                return R.drawable.ic_build_ring_shipyard;

            default:
                return R.drawable.ic_build_ring_stable;
        }
    }

    /**
     * Build icons for domestic buildings come from the ic_build_ set, which is separate from the
     * report icons getResourceReport returns for the same type. Salt is the fallback.
     */
    public static int getBuild(DomesticBuildingType build) {
        switch (build) {
            case WHEAT:
                return R.drawable.ic_build_wheat;

            case SHEEP:
                return R.drawable.ic_build_sheep;

            case FUR:
                return R.drawable.ic_build_fur;

            case COWS:
                return R.drawable.ic_build_cow;

            case HORSES:
                return R.drawable.ic_build_horse;

            case INCENSE:
                return R.drawable.ic_build_incense;

            case FLOUR:
                return R.drawable.ic_build_flour;

            case BREAD:
                return R.drawable.ic_build_bread;

            case HATS:
                return R.drawable.ic_build_hat;

            case CLOTHES:
                return R.drawable.ic_build_cloth;

            case MEAT:
                return R.drawable.ic_build_meat;

            default:
                return R.drawable.ic_build_salt;
        }
    }

    /**
     * Build icons for fossil buildings, with iron as the fallback for unlisted types. A null type
     * throws from this switch, unlike in getResourceReport(FossilBuildingType), which accepts
     * null.
     */
    public static int getBuild(FossilBuildingType build) {
        switch (build) {
            case COPPER_MINE:
                return R.drawable.ic_build_copper;

            case QUARRY:
                return R.drawable.ic_build_rock;

            case SAWMILL:
                return R.drawable.ic_build_wood;

            case GOLD_MINE:
                return R.drawable.ic_build_golde;

            case PLUMBUM_MINE:
                return R.drawable.ic_build_plumbum;

            default:
                return R.drawable.ic_build_iron;
        }
    }

    /**
     * Every religion without a case, including any added later, shows the paganism icon.
     */
    public static int getReligion(ReligionType religion) {
        switch (religion) {
            case CHRISTIANITY:
                return R.drawable.ic_religion_christianity;

            case ISLAM:
                return R.drawable.ic_religion_islam;

            case BUDDHISM:
                return R.drawable.ic_religion_buddhism;

            default:
                return R.drawable.ic_religion_paganism;
        }
    }

    /**
     * Statistics icon for a population segment. Every segment without a case gets the military
     * icon.
     */
    public static int getStatisticPopulation(PopulationSegmentType segmentType) {
        switch (segmentType) {
            case PEASANTS:
                return R.drawable.ic_statistics_population_peasants;

            case ARTISANS:
                return R.drawable.ic_statistics_population_artisans;

            case MERCHANTS:
                return R.drawable.ic_statistics_population_merchants;

            case SPIES:
                return R.drawable.ic_statistics_population_spy;

            case SABOTEURS:
                return R.drawable.ic_statistics_population_saboteurs;

            default:
                return R.drawable.ic_statistics_population_military;
        }
    }

    /**
     * Storage icon by category. Every category other than the three listed gets the food storage
     * icon.
     */
    public static int getStorage(StorageType storageType) {
        switch (storageType) {
            case FOSSIL:
                return R.drawable.ic_storage_resources;

            case MILITARY:
                return R.drawable.ic_storage_equipment;

            case GOLD:
                return R.drawable.ic_storage_money;

            default:
                return R.drawable.ic_storage_food;
        }
    }

    /**
     * Economic law icon. Any law without a case shows the export icon.
     */
    public static int getLaw(LawEconomicType law) {
        switch (law) {
            case IMPROVED_PRODUCTION:
                return R.drawable.ic_law_peace;

            case IMPROVED_IMPORT:
                return R.drawable.ic_law_import;

            case IMPROVED_DIPLOMACY:
                return R.drawable.ic_law_relations;

            case IMPROVED_BUILDING:
                return R.drawable.ic_law_building;

            case IMPROVED_GOODS_PRODUCTION:
                return R.drawable.ic_law_civil;

            default:
                return R.drawable.ic_law_export;
        }
    }

    /**
     * Military law icon, with the production icon as the fallback for every law not listed. Levels
     * THREE to FIVE take the mobilization drawables in reverse suffix order: THREE gets
     * mobilization3 and FIVE gets the unsuffixed one.
     */
    public static int getLaw(LawMilitaryType law) {
        switch (law) {
            case IMPROVED_MILITARY_PRODUCTION_TWO:
                return R.drawable.ic_law_militaryprod;

            case IMPROVED_MILITARY_PRODUCTION_THREE:
                return R.drawable.ic_law_mobilization3;

            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                return R.drawable.ic_law_mobilization2;

            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                return R.drawable.ic_law_mobilization;

            case IMPROVED_MILITARY_PRODUCTION_SIX:
                return R.drawable.ic_law_building;

            default:
                return R.drawable.ic_law_production;
        }
    }

    /**
     * Icon for a source of gold income. Types without a case share the gold-mine icon.
     */
    public static int getIncomeGold(IncomeGoldType build) {
        switch (build) {
            case TRIBUTE:
                return R.drawable.ic_income_tribute;

            case BONUS:
                return R.drawable.ic_income_gold;

            case ARMY:
                return R.drawable.ic_income_army;

            case DIPLOMACY:
                return R.drawable.ic_income_embassy;

            case PIRATE:
                return R.drawable.ic_income_pirate;

            case BANDITS:
                return R.drawable.ic_income_bandit;

            case OFFICER:
                return R.drawable.ic_income_command;

            case RESEARCH:
                return R.drawable.ic_income_branch;

            case ADS:
                return R.drawable.ic_income_ads;

            case SHOP:
                return R.drawable.ic_income_premium;

            default:
                return R.drawable.ic_income_gold_mine;
        }
    }

    /**
     * Premium shop icon. The ONE_TIME_, DAILY_ and GEMS_ tiers handled by getMoney have no case
     * here, so passing one returns the default ic_shop_premium.
     */
    public static int getPremium(InAppPurchaseType type) {
        switch (type) {
            case ACCELERATION:
                return R.drawable.ic_shop_speed_bt;

            case RIOTS:
                return R.drawable.ic_shop_insurrection;

            case ADS:
                return R.drawable.ic_shop_ads_off;

            case ATTACKS:
                return R.drawable.ic_shop_nomad;

            case EPIDEMIES:
                return R.drawable.ic_shop_epidemic;

            case PACK_PREMIUM:
                return R.drawable.ic_shop_pack_premium;

            case PACK_EVENTS:
                return R.drawable.ic_shop_pack_events;

            default:
                return R.drawable.ic_shop_premium;
        }
    }

    /**
     * Builds a new InAppShopMoneyItemData on every call from five arguments: amount text, an image
     * drawable, a background drawable, price text and a caption string. Each tier is hard-coded
     * here, so adding or repricing a tier means editing this switch.
     */
    public static InAppShopMoneyItemData getMoney(InAppPurchaseType type) {
        switch (type) {
            // The amount uses spaces as thousands separators and the price uses a decimal comma.
            // These are display strings, not numbers the code computes, so a price change means
            // editing the literal.
            case ONE_TIME_1M:
                return new InAppShopMoneyItemData(
                        "1 000 000",
                        R.drawable.ic_10k_money_image,
                        R.drawable.ic_money_1m_background,
                        "1,99$",
                        ""
                );

            // Every tier with a non-empty caption ("MOST POPULAR" or "BEST") uses the green-lines
            // background, and every tier with an empty caption uses ic_money_1m_background. Keep
            // that pairing when adding tiers.
            case ONE_TIME_5M:
                return new InAppShopMoneyItemData(
                        "5 000 000",
                        R.drawable.ic_money_1m_image,
                        R.drawable.ic_background_when_green_lines_image,
                        "4,99$",
                        "MOST POPULAR"
                );

            case ONE_TIME_10M:
                return new InAppShopMoneyItemData(
                        "10 000 000",
                        R.drawable.ic_money_bag_x2_and_three_money_image,
                        R.drawable.ic_background_when_green_lines_image,
                        "7,99$",
                        "BEST"
                );

            case ONE_TIME_50M:
                return new InAppShopMoneyItemData(
                        "50 000 000",
                        R.drawable.ic_chest_money_image,
                        R.drawable.ic_money_1m_background,
                        "34,99$",
                        ""
                );

            case ONE_TIME_100M:
                return new InAppShopMoneyItemData(
                        "100 000 000",
                        R.drawable.ic_chest_x2_money_image,
                        R.drawable.ic_money_1m_background,
                        "49,99$",
                        ""
                );

            // Daily tiers reuse the one-time tiers' images, shifted down by one step. The smallest
            // daily amount gets ic_5k_money_image, and 10K and 50K get the images used by
            // ONE_TIME_1M and ONE_TIME_5M.
            case DAILY_5K:
                return new InAppShopMoneyItemData(
                        "5 000",
                        R.drawable.ic_5k_money_image,
                        R.drawable.ic_money_1m_background,
                        "1,99$",
                        ""
                );

            case DAILY_10K:
                return new InAppShopMoneyItemData(
                        "10 000",
                        R.drawable.ic_10k_money_image,
                        R.drawable.ic_money_1m_background,
                        "2,99$",
                        ""
                );

            case DAILY_50K:
                return new InAppShopMoneyItemData(
                        "50 000",
                        R.drawable.ic_money_1m_image,
                        R.drawable.ic_background_when_green_lines_image,
                        "9,99$",
                        "MOST POPULAR"
                );

            case DAILY_100K:
                return new InAppShopMoneyItemData(
                        "100 000",
                        R.drawable.ic_money_bag_x2_and_three_money_image,
                        R.drawable.ic_background_when_green_lines_image,
                        "14,99$",
                        "BEST"
                );

            case DAILY_500K:
                return new InAppShopMoneyItemData(
                        "500 000",
                        R.drawable.ic_chest_money_image,
                        R.drawable.ic_money_1m_background,
                        "59,99$",
                        ""
                );

            case DAILY_1M:
                return new InAppShopMoneyItemData(
                        "1 000 000",
                        R.drawable.ic_chest_x2_money_image,
                        R.drawable.ic_money_1m_background,
                        "99,99$",
                        ""
                );

            // Gem tiers use their own images, which grow with the amount from a single gem up to
            // two chests.
            case GEMS_600:
                return new InAppShopMoneyItemData(
                        "600",
                        R.drawable.ic_gem_image,
                        R.drawable.ic_money_1m_background,
                        "0,99$",
                        ""
                );

            case GEMS_3940:
                return new InAppShopMoneyItemData(
                        "3 940",
                        R.drawable.ic_gems_image,
                        R.drawable.ic_money_1m_background,
                        "4,99$",
                        ""
                );

            case GEMS_8250:
                return new InAppShopMoneyItemData(
                        "8 250",
                        R.drawable.ic_gems_bag_image,
                        R.drawable.ic_background_when_green_lines_image,
                        "9,99$",
                        "MOST POPULAR"
                );

            case GEMS_17250:
                return new InAppShopMoneyItemData(
                        "17 250",
                        R.drawable.ic_chest_gems_image,
                        R.drawable.ic_background_when_green_lines_image,
                        "19,99$",
                        "BEST"
                );
            case GEMS_45000:
                return new InAppShopMoneyItemData(
                        "45 000",
                        R.drawable.ic_chest_and_bag_gems_image,
                        R.drawable.ic_money_1m_background,
                        "49,99$",
                        ""
                );

            case GEMS_93750:
                return new InAppShopMoneyItemData(
                        "93 750",
                        R.drawable.ic_chest_x2_gems,
                        R.drawable.ic_money_1m_background,
                        "99,99$",
                        ""
                );

            // Any purchase type without a case, such as ACCELERATION or ADS, gets this "500 000"
            // tier priced "0,99$" instead of an exception, so a missing case raises no error at
            // runtime.
            default:
                return new InAppShopMoneyItemData(
                        "500 000",
                        R.drawable.ic_5k_money_image,
                        R.drawable.ic_money_1m_background,
                        "0,99$",
                        ""
                );
        }
    }

    /**
     * Only SABOTEUR gets the saboteur unit icon; every other division type shows the spies icon.
     */
    public static int getDivisionCampaignUnit(DivisionType divisionType) {
        switch (divisionType) {
            case SABOTEUR:
                return R.drawable.ic_campaigns_unit_saboteur;

            default:
                return R.drawable.ic_campaigns_unit_spies;
        }
    }

    /**
     * Campaign icon for a military action. Several actions share an icon through stacked cases,
     * and any action not listed shows the army-attack icon.
     */
    public static int getCampaign(MilitaryActionType actionType) {
        switch (actionType) {
            case ESPIONAGE:
                return R.drawable.ic_campaign_spy;

            case ESPIONAGE_RETURN:
                return R.drawable.ic_campaign_spy_return;

            case SABOTEUR:
                return R.drawable.ic_campaign_sabotage;

            case SABOTEUR_RETURN:
                return R.drawable.ic_campaign_sabotage_return;

            case RETURN:
                return R.drawable.ic_campaign_army_return;

            // Trade, diplomacy and defensive-alliance actions all show the same meetings icon.
            case TRADE_ASSET:
            case DIPLOMACY_ASSET:
            case DEFENSIVE_ALLIANCE:
                return R.drawable.ic_campaign_meetings;

            case DEFENCE:
                return R.drawable.ic_campaign_defence;

            case CARAVAN:
                return R.drawable.ic_campaign_trade;

            // PARLEY_CARAVAN shows the same trade icon as CARAVAN.
            case PARLEY_CARAVAN:
                return R.drawable.ic_campaign_trade;

            case COLONIZATION_PREPARATION:
                return R.drawable.ic_campaign_colonizer_preparation;

            case COLONIZATION_ON_WAY:
                return R.drawable.ic_campaign_colonizer_movement;

            case COLONIZATION_EXPLORATION:
                return R.drawable.ic_campaign_colonizer;

            case MERCENARIES:
                return R.drawable.ic_campaign_mercenaries;

            case MISSIONARY_WORK:
                return R.drawable.ic_campaign_missionaries;

            case INSURRECTION:
                return R.drawable.ic_campaign_coup_detat;

            // Each allied-army phase has a plain and a _BOT variant that share one icon. The icon
            // shows which phase the army is in (going, staying or returning) but not whose army it
            // is.
            case ALLIED_ARMY:
            case ALLIED_ARMY_BOT:
                return R.drawable.ic_campaign_allies;

            case ALLIED_ARMY_CAME:
            case ALLIED_ARMY_CAME_BOT:
                return R.drawable.ic_campaign_allies_stay;

            case ALLIED_ARMY_RETURN:
            case ALLIED_ARMY_RETURN_BOT:
                return R.drawable.ic_campaign_allies_return;

            case ROBBERY_CARAVAN:
                return R.drawable.ic_campaign_resources;

            case HELP_CARAVAN:
                return R.drawable.ic_campaign_resources_help;

            default:
                return R.drawable.ic_campaign_army_attack;
        }
    }

    /**
     * Decodes an image file from the app's assets, with fileName as a path relative to the assets
     * root. A missing file throws IOException, which becomes null, and BitmapFactory.decodeStream
     * also returns null for data it cannot decode, so callers must handle null either way.
     */
    public static Bitmap getAssetsBitmap(String fileName) {
        try {
            // Relies on GameEngineController.getContext() returning a usable context at the time
            // of the call.
            AssetManager assets = GameEngineController.getContext().getAssets();
            InputStream inputStream = assets.open(fileName);

            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Looks up a drawable by its resource name at runtime, for names not fixed at compile time.
     * Resources.getIdentifier returns 0 when no drawable has that name, and decoding id 0 produces
     * no bitmap. Any exception along the way is swallowed, so callers get null for an unknown
     * name.
     */
    public static Bitmap getDrawableBitmap(String name) {
        Bitmap img2;
        try {
            // Passes the app's own package name, so only this app's drawables are searched.
            int resource = GameEngineController.getContext().getResources().getIdentifier(
                    name,
                    "drawable",
                    GameEngineController.getContext().getPackageName()
            );

            // decodeResource decodes a new Bitmap on each call, and nothing is cached, so repeated
            // lookups of the same name decode again.
            img2 = BitmapFactory.decodeResource(GameEngineController.getContext().getResources(), resource);
            return img2;
        } catch (Exception ignore) {

        }

        // Reached only when the try block threw.
        return null;
    }

    /**
     * Tension icon on a rising scale: up to 20 is low, 21 to 50 is medium, and 51 and above is
     * high. For example, 20 gives low, 21 medium, 50 medium and 51 high; negative values count as
     * low.
     */
    public static int getTensityIcon(int tensity) {
        if (tensity < 21) {
            return R.drawable.ic_tensity_low;
        } else if (tensity < 51) {
            return R.drawable.ic_tensity_medium;
        } else {
            return R.drawable.ic_tensity_high;
        }
    }

    /**
     * The diplomacy scale runs opposite to getTensityIcon, so a low value means high tension.
     * Values up to 29 give high, 30 to 69 medium and 70 or more low; for example, 25 gives high,
     * 45 medium and 75 low.
     */
    public static int getTensityIconDiplomacy(int tensity) {
        // The steps at 19, 39, 59 and 79 return the same icon as the neighbouring step, so only
        // crossing 29 or 69 changes the result.
        if (tensity <= 19) {
            return R.drawable.ic_tensity_high;
        } else if (tensity <= 29) {
            return R.drawable.ic_tensity_high;
        } else
            if (tensity <= 39) {
            return R.drawable.ic_tensity_medium;
        } else
            if (tensity <= 59) {
            return R.drawable.ic_tensity_medium;
        } else
            if (tensity <= 69) {
            return R.drawable.ic_tensity_medium;
        } else
            if (tensity <= 79) {
            return R.drawable.ic_tensity_low;
        } else {
            return R.drawable.ic_tensity_low;
        }
    }
}
