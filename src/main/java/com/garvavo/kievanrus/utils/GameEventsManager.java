/*
 * Keeps a single shared object that takes counts for named game events by string ID and holds one
 * saved on/off setting for events with big gold amounts. Large BigDecimal amounts are clamped to
 * the int range before being passed on as whole numbers. The setting is read from the
 * "SharedPrefs" preferences file when the object is built, and saved back there whenever it
 * changes. Events are identified by the string constants below. getEventTextById turns each of
 * them into a readable Russian label, but only for the log line written when an amount is clamped.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;

import com.garvavo.kievanrus.controllers.GameEngineController;

import java.math.BigDecimal;

public class GameEventsManager {

    /**
     * Each ID is passed as eventId to increment and also serves as a case label in
     * getEventTextById. Java needs those labels to be compile-time constants with no duplicates,
     * so two constants with the same text would stop the class compiling. A new ID with no
     * matching case logs with an empty label.
     */
    public static final String EVENT_ID_GOLD_MINES = "CgkIio--iaAXEAIQIw";
    public static final String EVENT_ID_ADV_1000_GOLD = "CgkIio--iaAXEAIQIg";
    public static final String EVENT_ID_TAXES = "CgkIio--iaAXEAIQJA";
    public static final String EVENT_ID_MILITARY_CAMPAIGN = "CgkIio--iaAXEAIQJQ";
    public static final String EVENT_ID_HIRING_SOLDIERS = "CgkIio--iaAXEAIQJg";
    public static final String EVENT_ID_ARMY_TRAINING = "CgkIio--iaAXEAIQJw";
    public static final String EVENT_ID_TRADE_SELL = "CgkIio--iaAXEAIQKQ";
    public static final String EVENT_ID_TRADE_BUY = "CgkIio--iaAXEAIQKA";
    public static final String EVENT_ID_BUILDING_FOOD_PRODUCTION = "CgkIio--iaAXEAIQKg";
    public static final String EVENT_ID_BUILDING_FOSSIL_PRODUCTION = "CgkIio--iaAXEAIQKw";
    public static final String EVENT_ID_EMBASSIES = "CgkIio--iaAXEAIQLA";
    public static final String EVENT_ID_LAW_CHANGE = "CgkIio--iaAXEAIQLQ";
    public static final String EVENT_ID_RELIGION_CHANGE = "CgkIio--iaAXEAIQLg";
    public static final String EVENT_ID_EDIT_PLAYER_COUNTRY_NAME = "CgkIio--iaAXEAIQLw";
    public static final String EVENT_ID_EDIT_PLAYER_CAPITAL_NAME = "CgkIio--iaAXEAIQMA";
    public static final String EVENT_ID_DRAFT_SPIES = "CgkIio--iaAXEAIQMQ";
    public static final String EVENT_ID_DRAFT_SABOTEURS = "CgkIio--iaAXEAIQMg";
    public static final String EVENT_ID_DRAFT_WARRIORS = "CgkIio--iaAXEAIQMw";
    public static final String EVENT_ID_GENERAL_OFFICER = "CgkIio--iaAXEAIQNg";
    public static final String EVENT_ID_MILITARY_OFFICER = "CgkIio--iaAXEAIQNQ";
    public static final String EVENT_ID_NAVY_OFFICER = "CgkIio--iaAXEAIQNA";
    public static final String EVENT_ID_TRIBUTE_OFFICER = "CgkIio--iaAXEAIQNw";
    public static final String EVENT_ID_TRADE_OFFICER = "CgkIio--iaAXEAIQOA";
    public static final String EVENT_ID_STORAGE = "CgkIio--iaAXEAIQOw";
    public static final String EVENT_ID_EVENTS = "CgkIio--iaAXEAIQOg";
    public static final String EVENT_ID_BUILDING_OFFICER = "CgkIio--iaAXEAIQOQ";
    public static final String EVENT_ID_ESPIONAGE = "CgkIio--iaAXEAIQPA";
    public static final String EVENT_ID_SABOTAGE = "CgkIio--iaAXEAIQPQ";
    public static final String EVENT_ID_COLONIZATION = "CgkIio--iaAXEAIQPg";
    public static final String EVENT_ID_ADV_50_GOLD_PER_DAY = "CgkIio--iaAXEAIQPw";
    public static final String EVENT_ID_BUY_GOLD_IN_SHOP_SINGLE = "CgkIio--iaAXEAIQQQ";
    public static final String EVENT_ID_GOLD_FOR_SUBSCRIBE = "CgkIio--iaAXEAIQQg";
    public static final String EVENT_ID_EPIDEMY = "CgkIio--iaAXEAIQQw";
    public static final String EVENT_ID_BONUS_FROM_BOT_FOR_MILITARY_CAMPAIGN = "CgkIio--iaAXEAIQRA";
    public static final String EVENT_ID_INSTANT_BUILD_ARMY_BUILDING = "CgkIio--iaAXEAIQRQ";
    public static final String EVENT_ID_INSTANT_BUILD_ARMY_UNITS = "CgkIio--iaAXEAIQRg";
    public static final String EVENT_ID_INSTANT_BUILD_FOOD_BUILDING = "CgkIio--iaAXEAIQRw";
    public static final String EVENT_ID_CANCEL_QUEUE_BUILDING_FOOD = "CgkIio--iaAXEAIQSA";
    public static final String EVENT_ID_CANCEL_QUEUE_BUILDING_FOSSIL = "CgkIio--iaAXEAIQSQ";
    public static final String EVENT_ID_RESEARCH_IN_PRODUCTION = "CgkIio--iaAXEAIQSg";
    public static final String EVENT_ID_INSTANT_BUILD_FOSSIL_BUILDING = "CgkIio--iaAXEAIQSw";
    public static final String EVENT_ID_BUY_GOLD_IN_SHOP_REGULAR = "CgkIio--iaAXEAIQTA";
    public static final String EVENT_ID_DONATION_BY_REQUEST = "CgkIio--iaAXEAIQTQ";
    public static final String EVENT_ID_RIOT = "CgkIio--iaAXEAIQTg";
    public static final String EVENT_ID_SUCCESS_INVASION_BY_BOT = "CgkIio--iaAXEAIQTw";
    public static final String EVENT_ID_PARLEY_CANCEL_WAR = "CgkIio--iaAXEAIQUw";
    public static final String EVENT_ID_COMPENSATION_FOR_UNSUCCESSFUL_SABOTEUR = "CgkIio--iaAXEAIQUQ";
    public static final String EVENT_ID_ANNEX_COUNTRY = "CgkIio--iaAXEAIQUg";
    public static final String EVENT_ID_CANCEL_OFFER = "CgkIio--iaAXEAIQUA";
    public static final String EVENT_ID_PARLEY_CARAVAN = "CgkIio--iaAXEAIQVA";


    /**
     * Filled on the first getInstance call and then reused for the life of the process.
     */
    private static GameEventsManager ourInstance;

    /**
     * Cached copy of the saved preference, so isSkipEventWithBigGold never reads from storage. It
     * is changed only through setSkipEventWithBigGold, which keeps it equal to what was last
     * saved.
     */
    private boolean skipEventWithBigGold;

    @NonNull
    public static GameEventsManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new GameEventsManager();
        }
        return ourInstance;
    }

    public GameEventsManager() {
        // Uses the same file name and key as setSkipEventWithBigGold, so a value saved in an
        // earlier run is picked up here. If nothing was ever saved, the flag defaults to false.
        SharedPreferences preferences = GameEngineController.getContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        skipEventWithBigGold = preferences.getBoolean("SKIP_EVENT_WITH_BIG_GOLD", false);
    }

    public void increment(@NonNull String eventId, int amount) {
    }

    /**
     * Brings an arbitrary BigDecimal amount into int range, then passes it to the int overload.
     * Anything above Integer.MAX_VALUE is logged and sent as Integer.MAX_VALUE. For example,
     * 3000000000 is more than 2147483647, so it becomes 2147483647.
     */
    public void increment(@NonNull String eventId, @NonNull BigDecimal amount) {
        // Integer.MAX_VALUE is exactly representable as a BigDecimal, so the comparison below is
        // exact and not rounded.
        BigDecimal maxAmount = BigDecimal.valueOf(Integer.MAX_VALUE);
        // compareTo ignores scale, so an amount like 2147483647.00 counts as equal to the maximum,
        // not greater. It takes the else branch, where intValue gives 2147483647.
        if (amount.compareTo(maxAmount) > 0) {
            // The event label is added only to make this log line readable. Any ID without a case
            // in getEventTextById logs an empty label.
            KievanLog.log("GameEventsManager -> increment() " + getEventTextById(eventId) + ", Amount = " + amount.toString() + " !!! more then max !!!");
            increment(eventId, Integer.MAX_VALUE);
        } else {
            // intValue drops any fractional part, cutting toward zero. For example, 12.7 becomes
            // 12 and -12.7 becomes -12.
            increment(eventId, amount.intValue());
        }
    }

    public boolean isSkipEventWithBigGold() {
        // Returns the value cached in memory rather than reading the preference again.
        return skipEventWithBigGold;
    }

    /**
     * Saves the new value first, then updates the cached field. Afterwards, both this instance and
     * any later-built instance see the same value.
     */
    public void setSkipEventWithBigGold(boolean skipEventWithBigGold) {
        Context context = GameEngineController.getContext();
        SharedPreferences preferences = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The call returns without waiting for that write to finish.
        preferences.edit()
                .putBoolean("SKIP_EVENT_WITH_BIG_GOLD", skipEventWithBigGold)
                .apply();
        this.skipEventWithBigGold = skipEventWithBigGold;
    }

    /**
     * Maps an event ID to a fixed label by comparing with equals, so any string with the same text
     * matches, not only these constants. Unknown IDs give an empty label and no exception.
     */
    private String getEventTextById(@NonNull String eventId) {
        switch (eventId) {
            case EVENT_ID_GOLD_MINES: return "Золотые шахты";
            case EVENT_ID_ADV_1000_GOLD: return "Реклама 1000 золота";
            case EVENT_ID_TAXES: return "Налоги";
            case EVENT_ID_MILITARY_CAMPAIGN: return "Военный поход";
            case EVENT_ID_HIRING_SOLDIERS: return "Солдаты (найм)";
            case EVENT_ID_ARMY_TRAINING: return "Тренировка армий";
            case EVENT_ID_TRADE_SELL: return "Торговля (игрок получает золото)";
            case EVENT_ID_TRADE_BUY: return "Торговля (игрок тратит)";
            case EVENT_ID_BUILDING_FOOD_PRODUCTION: return "Строительство заводов пищевой отрасли";
            case EVENT_ID_BUILDING_FOSSIL_PRODUCTION: return "Строительство шахт";
            case EVENT_ID_EMBASSIES: return "Представительства";
            case EVENT_ID_LAW_CHANGE: return "Смена закона";
            case EVENT_ID_RELIGION_CHANGE: return "Смена религии";
            case EVENT_ID_EDIT_PLAYER_COUNTRY_NAME: return "Редактирование названия государства";
            case EVENT_ID_EDIT_PLAYER_CAPITAL_NAME: return "Редактирование названия столицы";
            case EVENT_ID_DRAFT_SPIES: return "Покупка шпионов";
            case EVENT_ID_DRAFT_SABOTEURS: return "Покупка диверсантов";
            case EVENT_ID_DRAFT_WARRIORS: return "Покупка воинов";
            case EVENT_ID_GENERAL_OFFICER: return "Главнокомандующий";
            case EVENT_ID_MILITARY_OFFICER: return "Командующий сухопутными войсками";
            case EVENT_ID_NAVY_OFFICER: return "Командующий флотом";
            case EVENT_ID_TRIBUTE_OFFICER: return "Главный по дани";
            case EVENT_ID_TRADE_OFFICER: return "Главный по торговли";
            case EVENT_ID_STORAGE: return "Склады";
            case EVENT_ID_EVENTS: return "События";
            case EVENT_ID_BUILDING_OFFICER: return "Главный по строительству";
            case EVENT_ID_ESPIONAGE: return "Шпионаж";
            case EVENT_ID_SABOTAGE: return "Диверсия";
            case EVENT_ID_COLONIZATION: return "Колонизация";
            case EVENT_ID_ADV_50_GOLD_PER_DAY: return "Реклама 50 золота в день";
            case EVENT_ID_BUY_GOLD_IN_SHOP_SINGLE: return "Покупка золота в магазине (разовая выплата)";
            case EVENT_ID_GOLD_FOR_SUBSCRIBE: return "Получение золота за подписаться";
            case EVENT_ID_EPIDEMY: return "Эпидемии";
            case EVENT_ID_BONUS_FROM_BOT_FOR_MILITARY_CAMPAIGN: return "Вознаграждение от бота за военный поход";
            case EVENT_ID_INSTANT_BUILD_ARMY_BUILDING: return "Ускорение строительства сооружений армии";
            case EVENT_ID_INSTANT_BUILD_ARMY_UNITS: return "Ускорение строительства военных юнитов";
            case EVENT_ID_INSTANT_BUILD_FOOD_BUILDING: return "Ускорение строительства сооружений в производстве (пища)";
            case EVENT_ID_CANCEL_QUEUE_BUILDING_FOOD: return "Отмена очереди строительства в пищевой отрасли";
            case EVENT_ID_CANCEL_QUEUE_BUILDING_FOSSIL: return "Отмена очереди строительства в шахтах";
            case EVENT_ID_RESEARCH_IN_PRODUCTION: return "Исследования в производстве";
            case EVENT_ID_INSTANT_BUILD_FOSSIL_BUILDING: return "Ускорение строительства сооружений в производстве (ресурсы)";
            case EVENT_ID_BUY_GOLD_IN_SHOP_REGULAR: return "Покупка золота в магазине (постоянные выплаты)";
            case EVENT_ID_DONATION_BY_REQUEST: return "Просьба о пожертвовании золота другой стране";
            case EVENT_ID_RIOT: return "Восстания (Бунт)";
            case EVENT_ID_SUCCESS_INVASION_BY_BOT: return "Нападение страны на нас (если мы потерпели поражение в битве)";
            case EVENT_ID_PARLEY_CANCEL_WAR: return "Оплата золота за отмену военного похода";
            case EVENT_ID_COMPENSATION_FOR_UNSUCCESSFUL_SABOTEUR: return "Компенсация за неудачную диверсию";
            case EVENT_ID_ANNEX_COUNTRY: return "Захват страны";
            case EVENT_ID_CANCEL_OFFER: return "Отмена предложений (на экране Собрания)";
            case EVENT_ID_PARLEY_CARAVAN: return "Караван привез золото";
            default: return "";
        }
    }

}
