/*
 * Maps in-app purchase types to and from store product id strings, and supplies the display data
 * (old and new price, image, amount text) for discounted shop offers. getProductIdForType and
 * getTypeForProductId are inverse tables, and isConsumable is built on the reverse table plus the
 * enum's ordinal order. The four offer methods share one case set: ONE_TIME_100M, GEMS_45000,
 * DAILY_500K, DAILY_1M and GEMS_93750 get their own values, and every other type falls to a common
 * default. All members are static and hold no state, so calls can come in any order.
 */
package com.garvavo.kievanrus.factories;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.NumberHelp;

public class InAppShopFactory {

    /**
     * Looks up the product id string that a purchase type is sold under, one fixed literal per
     * case; the result is what getTypeForProductId accepts to map back to the same type.
     */
    public static String getProductIdForType(InAppPurchaseType type) {
        String id = null;
        // A switch on a null enum throws NullPointerException, so callers must pass a non-null
        // type.
        switch (type) {
            case ONE_TIME_500K:
                id = "500000";
                break;
            case ONE_TIME_1M:
                id = "1000000";
                break;
            case ONE_TIME_5M:
                id = "5000000";
                break;
            case ONE_TIME_10M:
                id = "10000000";
                break;
            case ONE_TIME_50M:
                id = "50000000";
                break;
            case ONE_TIME_100M:
                id = "100000000";
                break;
            case DAILY_5K:
                id = "5000_per_day";
                break;
            case DAILY_10K:
                id = "100000_per_day";
                break;
            case DAILY_50K:
                id = "50000_per_day";
                break;
            case DAILY_100K:
                id = "1000000_per_day";
                break;
            case DAILY_500K:
                id = "500000_per_day";
                break;
            case DAILY_1M:
                id = "10000000_per_day";
                break;
            case EPIDEMIES:
                id = "disabling_epidemics";
                break;
            case ATTACKS:
                id = "nomadic_raids";
                break;
            case RIOTS:
                id = "disabling_uprising";
                break;
            case PACK_EVENTS:
                id = "pack_1";
                break;
            case PREMIUM:
                id = "premium";
                break;
            case ACCELERATION:
                id = "button_boost";
                break;
            case ADS:
                id = "disabling_ads";
                break;
            case PACK_PREMIUM:
                id = "pack_2";
                break;
            case NAVY_OFFICER:
                id = "commander_fleet";
                break;
            case MILITARY_OFFICER:
                id = "commander_ground_forces";
                break;
            case GENERAL_OFFICER:
                id = "warlord";
                break;
            case TRIBUTE_OFFICER:
                id = "chief_taxes";
                break;
            case TRADE_OFFICER:
                id = "chief_trade";
                break;
            case BUILDING_OFFICER:
                id = "chief_construction";
                break;
            case GEMS_600:
                id = "600_crystals";
                break;
            case GEMS_3940:
                id = "3940_crystals";
                break;
            case GEMS_8250:
                id = "8250_crystals";
                break;
            case GEMS_17250:
                id = "17250_crystals";
                break;
            case GEMS_45000:
                id = "45000_crystals";
                break;
            case GEMS_93750:
                id = "93750_crystals";
                break;
            case EASY_START:
                id = "easy_start";
                break;
            case GEMS_MADNESS:
                id = "crystal_folly";
                break;
            case TOP_3_SALES:
                id = "top3_sales";
                break;
            case TOP_3_SINGLE_SALES:
                id = "top3_sales_2";
                break;
            case ROYAL_SET:
                id = "royal_pack";
                break;
            case GOLD_GEMS_SUBSCRIPTION:
                id = "gold_gems";
                break;
        }

        // A type with no case here leaves id at null, so callers must handle a null id.
        return id;
    }

    /**
     * Reverse lookup from a product id to its purchase type. Some types accept a second id with a
     * "_50" suffix as well as the plain one, and both resolve to the same type.
     */
    public static InAppPurchaseType getTypeForProductId(String productId) {
        InAppPurchaseType type = null;

        // A switch on a null String throws NullPointerException, and any id not listed returns
        // null rather than failing.
        switch (productId) {
            case "500000":
                type = InAppPurchaseType.ONE_TIME_500K;
                break;
            case "1000000":
                type = InAppPurchaseType.ONE_TIME_1M;
                break;
            case "5000000":
                type = InAppPurchaseType.ONE_TIME_5M;
                break;
            case "10000000":
                type = InAppPurchaseType.ONE_TIME_10M;
                break;
            case "50000000":
            // The "_50" aliases do not survive a round trip: "50000000_50" resolves to
            // ONE_TIME_50M, and getProductIdForType then returns "50000000".
            case "50000000_50":
                type = InAppPurchaseType.ONE_TIME_50M;
                break;
            case "100000000":
            case "100000000_50":
                type = InAppPurchaseType.ONE_TIME_100M;
                break;
            case "5000_per_day":
                type = InAppPurchaseType.DAILY_5K;
                break;
            case "100000_per_day":
                type = InAppPurchaseType.DAILY_10K;
                break;
            case "50000_per_day":
                type = InAppPurchaseType.DAILY_50K;
                break;
            case "1000000_per_day":
                type = InAppPurchaseType.DAILY_100K;
                break;
            case "500000_per_day":
            case "500000_per_day_50":
                type = InAppPurchaseType.DAILY_500K;
                break;
            case "10000000_per_day":
            case "10000000_per_day_50":
                type = InAppPurchaseType.DAILY_1M;
                break;
            case "disabling_epidemics":
                type = InAppPurchaseType.EPIDEMIES;
                break;
            case "nomadic_raids":
                type = InAppPurchaseType.ATTACKS;
                break;
            case "disabling_uprising":
                type = InAppPurchaseType.RIOTS;
                break;
            case "pack_1":
                type = InAppPurchaseType.PACK_EVENTS;
                break;
            case "premium":
                type = InAppPurchaseType.PREMIUM;
                break;
            case "button_boost":
                type = InAppPurchaseType.ACCELERATION;
                break;
            case "disabling_ads":
                type = InAppPurchaseType.ADS;
                break;
            case "pack_2":
                type = InAppPurchaseType.PACK_PREMIUM;
                break;
            case "commander_fleet":
                type = InAppPurchaseType.NAVY_OFFICER;
                break;
            case "commander_ground_forces":
                type = InAppPurchaseType.MILITARY_OFFICER;
                break;
            case "warlord":
                type = InAppPurchaseType.GENERAL_OFFICER;
                break;
            case "chief_taxes":
                type = InAppPurchaseType.TRIBUTE_OFFICER;
                break;
            case "chief_trade":
                type = InAppPurchaseType.TRADE_OFFICER;
                break;
            case "chief_construction":
                type = InAppPurchaseType.BUILDING_OFFICER;
                break;
            case "600_crystals":
                type = InAppPurchaseType.GEMS_600;
                break;
            case "3940_crystals":
                type = InAppPurchaseType.GEMS_3940;
                break;
            case "8250_crystals":
                type = InAppPurchaseType.GEMS_8250;
                break;
            case "17250_crystals":
                type = InAppPurchaseType.GEMS_17250;
                break;
            case "45000_crystals":
            case "45000_crystals_50":
                type = InAppPurchaseType.GEMS_45000;
                break;
            case "93750_crystals":
            case "93750_crystals_50":
                type = InAppPurchaseType.GEMS_93750;
                break;
            case "easy_start":
                type = InAppPurchaseType.EASY_START;
                break;
            case "crystal_folly":
                type = InAppPurchaseType.GEMS_MADNESS;
                break;
            case "top3_sales":
                type = InAppPurchaseType.TOP_3_SALES;
                break;
            case "top3_sales_2":
                type = InAppPurchaseType.TOP_3_SINGLE_SALES;
                break;
            case "royal_pack":
                type = InAppPurchaseType.ROYAL_SET;
                break;
            case "gold_gems":
                type = InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION;
                break;
        }

        return type;
    }

    /**
     * Decides whether a purchased product is consumable by resolving its id to a type and testing
     * that type's ordinal against a fixed set.
     */
    public static boolean isConsumable(String productId) {
        InAppPurchaseType type = getTypeForProductId(productId);

        // Unknown product ids are reported as not consumable instead of failing.
        if (type == null) {
            return false;
        }

        boolean result = true;

        // Consumable products are selected by their ordinal position in InAppPurchaseType
        switch (type.ordinal()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                break;
            // Ordinals 0, 1, 8, 21 and 25, and anything from 31 up, are not consumable. Inserting
            // or reordering constants in InAppPurchaseType shifts the ordinals and so changes
            // which products count as consumable.
            default:
                result = false;
        }

        return result;
    }

    /**
     * Only GOLD_GEMS_SUBSCRIPTION counts as a subscription, so every other type, and null, gives
     * false.
     */
    public static boolean isSubscriptionByType(InAppPurchaseType type) {
        return type == InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION;
    }

    /**
     * Fixed display string for the crossed-out price of an offer. It pairs with getNewPrice, which
     * covers the same cases.
     */
    public static String getOldPrice(InAppPurchaseType type) {
        String oldPrice;

        switch (type) {
            case ONE_TIME_100M:
            case GEMS_45000:
                oldPrice = "49.99$";
                break;
            case DAILY_500K:
                oldPrice = "59.99$";
                break;
            case DAILY_1M:
            case GEMS_93750:
                oldPrice = "99.99$";
                break;
            default:
                // Every type without its own case, including non-offer types, shows 34.99$.
                oldPrice = "34.99$";
        }

        return oldPrice;
    }

    /**
     * Fixed display string for the discounted price. Each value is about half of getOldPrice for
     * the same type, for example 49.99$ becomes 24.99$, and the default 34.99$ becomes 17.49$.
     */
    public static String getNewPrice(InAppPurchaseType type) {
        // The empty initial value is never returned, because every branch, including default,
        // assigns a price.
        String newPrice = "";

        switch (type) {
            case ONE_TIME_100M:
            case GEMS_45000:
                newPrice = "24.99$";
                break;
            case DAILY_500K:
                newPrice = "29.99$";
                break;
            case DAILY_1M:
            case GEMS_93750:
                newPrice = "49.99$";
                break;
            default:
                newPrice = "17.49$";
        }

        return newPrice;
    }

    /**
     * Picks the drawable resource id for an offer's picture. DAILY_1M shares the 100m image with
     * ONE_TIME_100M.
     */
    public static int getImageSrc(InAppPurchaseType type) {
        int imageSrc;

        switch (type) {
            case ONE_TIME_100M:
            case DAILY_1M:
                imageSrc = R.drawable.ic_sell_money_100m;
                break;
            case GEMS_45000:
                imageSrc = R.drawable.ic_sell_gems_45k;
                break;
            case GEMS_93750:
                imageSrc = R.drawable.ic_sell_gems_93k;
                break;
            default:
                // DAILY_500K and every type without its own case use the 50m image.
                imageSrc = R.drawable.ic_sell_money_50m;
        }

        return imageSrc;
    }

    /**
     * Builds the amount label shown on an offer. One-time and gem offers use fixed strings with
     * space-separated digit groups, while daily offers are formatted through a string resource.
     */
    public static String getCountText(InAppPurchaseType type) {
        String countText;

        switch (type) {
            case ONE_TIME_100M:
                countText = "100 000 000";
                break;
            case DAILY_500K:
                // The daily amount is first formatted by NumberHelp.get and then inserted into the
                // drill_level_per_day_cost resource, so its final text depends on the current
                // locale's resources.
                countText = GameEngineController.getString(R.string.drill_level_per_day_cost, NumberHelp.get(500000));
                break;
            case DAILY_1M:
                countText = GameEngineController.getString(R.string.drill_level_per_day_cost, NumberHelp.get(1000000));
                break;
            case GEMS_45000:
                countText = "45 000";
                break;
            case GEMS_93750:
                countText = "93 750";
                break;
            default:
                // The default label matches the default 50m image and the default prices, so all
                // unlisted types present as the same offer.
                countText = "50 000 000";
        }

        return countText;
    }
}
