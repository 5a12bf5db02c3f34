/*
 * Holds the game's settings in one place, with no instances: build-time switches, string keys and
 * tags, balance numbers for growth, diplomacy, costs and news ordering, request codes and
 * achievement thresholds. Nearly every member is a static final constant. The two exceptions,
 * TEST_ID_ANNEX and firstStartGame, are plain static variables that any code in the process can
 * overwrite and that all readers share. Primitive and String constants set from literals are
 * compile-time constants, so the Java compiler copies their values into each class that reads
 * them. After changing one, rebuild every dependent class or the old value stays in use.
 */
package com.garvavo.kievanrus;

/**
 * Game constants
 */

public class Constants {

    /**
     * These booleans are compile-time constants, so a branch guarded by one is resolved at compile
     * time and its dead side can be left out of the bytecode. Toggling CRASH_LOGGING, TEST_ADS,
     * TEST_ANNEX, TEST_TOASTS or GOD_MODE therefore takes effect only after recompiling the
     * classes that test them.
     */
    public static final boolean CRASH_LOGGING = true;
    public static final boolean TEST_ADS = false;
    public static final boolean TEST_ANNEX = false;
    /**
     * Unlike its neighbours this field is not final. It starts at -1 and is read at run time
     * rather than inlined, so one assignment anywhere changes it for every reader in the process.
     */
    public static int TEST_ID_ANNEX = -1;
    public static final boolean TEST_TOASTS = false;
    public static final boolean GOD_MODE = false;
    /**
     * Outward pages and the contact address are kept as plain strings that nothing here checks, so
     * whatever uses them receives the text exactly as written.
     */
    public static final String FACEBOOK_PAGE = "https://facebook.example/gamepage/";
    public static final String GAMES_PAGE = "https://store.example/developer?id=ExampleStudio";
    public static final String INSTAGRAM_PAGE = "https://instagram.example/examplestudio/";
    public static final String VK_PAGE = "https://vk.example/gamepage";
    public static final String WEB_GARVAVO = "https://studio.example";
    public static final String PLAY_MARKET_PAGE = "https://store.example/details?id=APP_PACKAGE_ID";
    public static final String GAME_EMAIL_ADDRESS = "support@studio.example";
    public static final int IMAGE_VERSION = 1;

    public static final String DEFAULT_ARMY = "default";

    ///FACTOR
    public static final double UNIT_GROWTH_COEFF_0_0 = 0.0025;
    /**
     * Two tiers of six growth factors each, indexed _0 to _5 and rising steeply. Every value in
     * the _1 row is exactly half the matching _0 value: 0.02 at _0_1 against 0.01 at _1_1, and 1
     * at _0_5 against 0.5 at _1_5. Retuning one row alone breaks that halving.
     */
    public static final double UNIT_GROWTH_COEFF_0_1 = 0.02;
    public static final double UNIT_GROWTH_COEFF_0_2 = 0.07;
    public static final double UNIT_GROWTH_COEFF_0_3 = 0.2;
    public static final double UNIT_GROWTH_COEFF_0_4 = 0.5;
    public static final double UNIT_GROWTH_COEFF_0_5 = 1;

    public static final double UNIT_GROWTH_COEFF_1_0 = 0.00125;
    public static final double UNIT_GROWTH_COEFF_1_1 = 0.01;
    public static final double UNIT_GROWTH_COEFF_1_2 = 0.035;
    public static final double UNIT_GROWTH_COEFF_1_3 = 0.1;
    public static final double UNIT_GROWTH_COEFF_1_4 = 0.25;
    public static final double UNIT_GROWTH_COEFF_1_5 = 0.5;

    public static final double UNIT_BARBARIAN_EXTRA_GROWTH_COEFF = 2.0;

    ///DIALOGS
    public static final String SUBSCRIPTION_BONUS = "GoldGemsSubBonus";
    /**
     * String keys name stored values by their text. Two constants with equal text would address
     * the same entry, so each key must stay unique among those read through the same store.
     */
    public static final String SUBSCRIPTION_BONUS_DATE = "GoldGemsSubBonusDate";

    public static final String SELL_OUT_TYPE = "SellOutDateType";
    public static final String SELL_OUT_DATE_START = "SellOutDateStart";
    public static final String SELL_OUT_DATE_START_FIRST = "SellOutDateStartFirst";
    public static final String SELL_OUT_GEMS = "SellOutGems";
    public static final String SELL_OUT_SEA_ADS = "SellOutDateSeaAds";
    public static final String SELL_OUT_ROYAL = "SellOutRoyal";
    public static final String SELL_OUT_SUBSCRIPTION = "SellOutSubscription";
    public static final String SELL_OUT_DATE_NO_INTERNET = "SellOutDateNoInternet";
    public static final int REWARDING_ADS_CONSTANT_PAYMENT = 40;
    public static final int REWARDING_ADS_SINGLE_PAYMENT = 1000;
    public static final int REWARDING_SOCIAL_CONSTANT = 3000;

    public static final int REWARDING_ADS_GEMS = 30;
    public static final int REWARDING_INVITE_FRIENDS_GEMS = 15;
    public static final String FIRST_SIGN_IN = "FirstSignIn";
    public static final String FIRST_PLAY_PRESS = "FirstPlayPress";
    // Google Services
    public static final String CLOUD_SAVE = "CloudLoad";

    /**
     * These lowercase army identifiers match the form of DEFAULT_ARMY. String.equals is case
     * sensitive, so text matched against them must use the same lowercase spelling.
     */
    public static final String PIRATES_ARMY = "pirates";
    public static final String ROBBERS_ARMY = "robbers";

    /**
     * Integer request codes. When one starts an Android activity for a result, the same code comes
     * back with the result so a handler can branch on it. All of these fit in 16 bits, which
     * Android requires for codes started from a FragmentActivity.
     */
    public static final int RC_LEADERBOARD_UI = 9004;
    public static final int RC_ACHIEVEMENT_UI = 9003;
    public static final int RC_SIGN_IN = 9001;
    public static final int RC_SAVE_SNAPSHOT = 9004;
    public static final int RC_LOAD_SNAPSHOT = 9005;
    public static final int RC_SAVED_GAMES = 9009;

    public static final String SAVE_GAME_NAME = "KievanRusSave";
    /**
     * Android XML namespace URIs. Passing one to AttributeSet.getAttributeValue selects framework
     * attributes or app-defined custom attributes respectively, and the text must match the
     * namespace declared in the layout character for character.
     */
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
    public static final String RES_AUTO_SCHEMA = "http://schemas.android.com/apk/res-auto";
    public static final String NOTIFICATION_UPDATE = "NotificationUpdate";
    /**
     * A relative folder prefix that already ends in a slash, so a file name is appended directly:
     * adding "a.png" gives "sprites/a.png" with no extra separator.
     */
    public static final String PATH_TO_EMBLEM = "sprites/";
    public static final int ALLY_EMBLEM_ID = 76;
    public static final String CHANGE_LOCALE = "ChangeLocale";
    public static final String SHARED_PREFS = "SharedPrefs";
    public static final String CURRENT_TIME_ANDROID = "CurrentTimeAndroid";
    public static final String BEFORE_TIME_ANDROID = "BeforeTimeAndroid";
    public static final String AFTER_CHANGE_LOCALE = "AfterLocale";
    public static final String LOCALE = "Locale";

    /**
     * Fourteen lowercase two-letter language codes, from LOCALE_EN to LOCALE_ZH, in the form
     * java.util.Locale accepts as a language.
     */
    public static final String LOCALE_EN = "en";
    public static final String LOCALE_PT = "pt";
    public static final String LOCALE_RU = "ru";
    public static final String LOCALE_UK = "uk";
    public static final String LOCALE_TR = "tr";
    public static final String LOCALE_AR = "ar";
    public static final String LOCALE_DE = "de";
    public static final String LOCALE_ES = "es";
    public static final String LOCALE_FR = "fr";
    public static final String LOCALE_IN = "in";
    public static final String LOCALE_IT = "it";
    public static final String LOCALE_JA = "ja";
    public static final String LOCALE_PL = "pl";
    public static final String LOCALE_ZH = "zh";


    //game constants
    public static final String IS_FIRST_PURCHASE_GEMS = "IS_FIRST_PURCHASE_GEMS";
    public static final String IS_FIRST_PURCHASE_GOLD = "IS_FIRST_PURCHASE_GOLD";
    public static final double PLAYER_COUNTRY_START_BUDGET = 5000;
    public static final long PLAYER_COUNTRY_DEBUG_POPULATION = 5_000_000;
    public static final long PLAYER_COUNTRY_DEBUG_GEMS = 1_000_000;
    public static final long PLAYER_COUNTRY_DEBUG_FOSSIL_RESOURCES = 1000;
    public static final long PLAYER_COUNTRY_DEBUG_MILITARY_RESOURCES = 1000;
    public static final long PLAYER_COUNTRY_DEBUG_DOMESTIC_RESOURCES = 1000;
    /**
     * At 10_000_000_000 this is more than four times the int maximum of 2,147,483,647, so it must
     * stay a double (or long). Casting it to int would not keep the value.
     */
    public static final double PLAYER_COUNTRY_DEBUG_BUDGET = 10_000_000_000.0;
    public static final int PLAYER_COUNTRY_DEBUG_BUDGET_MINUS = -0;
    public static final int PLAYER_COUNTRY_DEBUG_VOTES = 10_000;
    public static final int PLAYER_COUNTRY_DEBUG_RULER_RATING = 50;
    public static final int PLAYER_COUNTRY_BASE_GEMS = 600;
    /**
     * The start gem amount is half the base amount: 300 against 600.
     */
    public static final int PLAYER_COUNTRY_START_GEMS = 300;
    /**
     * Both are longs, and the accelerated value, 1500, is exactly half of 3000. If each is the
     * length of one game day, twice as many days pass in the same real time.
     */
    public static final long GAME_DAY_NORMAL = 3000L;
    public static final long GAME_DAY_ACCELERATED = 1500L;
    public static final String NOT_RESOURCES_DIALOG = "NOT_RESOURCE_DIALOG";
    public static final String LAST_HOUR = "LastHour";
    public static final String LAST_MINUTE = "LastMinute";
    // const
    public static final double MINIMUM_RATING = 1.0;
    public static final int TIPS_MAX = 19;
    /**
     * This is the text "10", not a number. Arithmetic needs Integer.parseInt first, and
     * concatenation yields the two digits as written.
     */
    public static final String MERCHANTS_PER_DEAL = "10";
    public static final String FIRST_START_ANIMATION_BUTTON = "FirstStartAnimationButton";
    public static final String NEWSPAPER_ANIMATION = "NewspaperAnimation";
    public static final String DISPLAY_SCREEN_WIDTH = "DisplayScreenWidth";
    public static final String DISPLAY_SCREEN_HEIGHT = "DisplayScreenHeight";
    public static final String DISPLAY_VERSION = "DisplayVersion";
    public static final String LAST_PLAYED_COUNTRY_ID = "LastPlayedCountryId";
    public static final String TUTORIAL_COUNTRY_ID = "TutorialCountryId";
    public static final String TUTORIAL_STEP = "TutorialStep";
    public static final String ADDITIONAL_TUTORIAL_STEP = "AdditionalTutorialStep";
    public static final int CALC_COLONIZATION_COST1 = 50;
    public static final double CALC_COLONIZATION_COST2 = 0.75;
    public static final String ANNEXED_TUTORIAL_IN_PROCESS = "AnnexedTutorialInProcess";
    public static final String ANNEXED_TUTORIAL_FINISHED = "AnnexedTutorialFinished";
    public static final String DIPLOMACY_TUTORIAL_IN_PROCESS = "DiplomacyTutorialInProcess";
    public static final String DIPLOMACY_TUTORIAL_FINISHED = "DiplomacyTutorialFinished";
    public static final String MEETINGS_TUTORIAL_IN_PROCESS = "MeetingsTutorialInProcess";
    public static final String MEETINGS_TUTORIAL_FINISHED = "MeetingsTutorialFinished";
    public static final String ATTACK_TUTORIAL_IN_PROCESS = "AttackTutorialInProcess";
    public static final String ATTACK_TUTORIAL_FINISHED = "AttackTutorialFinished";
    public static final String RATING_GAME_STATUS = "RatingGameStatus";
    /**
     * Officer ranks are consecutive ints from 0 to 4. A rank can therefore index a five-element
     * array or be compared with < and >.
     */
    public static final int OFFICER_RANK_NONE = 0;
    public static final int OFFICER_RANK_ONE = 1;
    public static final int OFFICER_RANK_TWO = 2;
    public static final int OFFICER_RANK_THREE = 3;
    public static final int OFFICER_RANK_FOUR = 4;
    public static final int EMBASSY_BUILD_WOOD_COST = 100;
    public static final int EMBASSY_BUILD_STONE_COST = 300;
    public static final int CHANGE_PLAYER_COUNTRY_NAME_COST = 600;
    public static final int CHANGE_PLAYER_CAPITAL_NAME_COST = 100;
    public static final int CHANGE_PLAYER_MAX_SYMBOLS = 40;
    /**
     * This divisor is an int, as is RELIGION_COST_DIVIDER further down, so int division by it
     * truncates: 100 / 15 gives 6, not 6.67, and 12 / 5 gives 2.
     */
    public static final int MERCENARIES_COST_DIVIDER = 15;
    public static final int MERCENARY_COST = 30;
    /**
     * Several diplomacy amounts come in MIN/MAX pairs: 0.1 to 3 here, 1 to 5 for trade breaks, 3
     * to 8 for plunder and 10 to 1000 for help. Each MIN is below its MAX, and retuning should
     * keep that order so each pair still spans a non-empty range.
     */
    public static final double DIPLOMACY_RETREAT_TARGET_DECREASE_RELATION_MIN = 0.1;
    public static final double DIPLOMACY_RETREAT_TARGET_DECREASE_RELATION_MAX = 3;
    public static final double DIPLOMACY_WAR_DECREASE_RELATION = 1;
    public static final double DIPLOMACY_EVENT_OFFER_MILITARY_INCREASE_RELATION = 1.5;
    public static final double DIPLOMACY_EVENT_OFFER_MILITARY_DECREASE_RELATION = 3;
    public static final double DIPLOMACY_EVENT_OFFER_RESOURCE_DECREASE_RELATION = 1;
    public static final double DIPLOMACY_TRADE_BREAK_RELATION_DECREASE_MIN = 1;
    public static final double DIPLOMACY_TRADE_BREAK_RELATION_DECREASE_MAX = 5;
    public static final int DIPLOMACY_PLUNDER_TARGET_DECREASE_RELATION_MIN = 3;
    public static final int DIPLOMACY_PLUNDER_TARGET_DECREASE_RELATION_MAX = 8;
    public static final int DIPLOMACY_HELP_MIN_USER_RESOURCE = 10;
    public static final int DIPLOMACY_HELP_MAX_USER_RESOURCE = 1000;
    public static final int DIPLOMACY_EVENT_OFFERS_MAX = 2;
    public static final int FOREIGN_QUERIES_MAXIMUM = 1;
    public static final int FOREIGN_WARS_COOLDOWN = 20;
    public static final int FOREIGN_WARS_MAXIMUM = 3;
    public static final int RELATION_NEUTRAL = 59;
    /**
     * TENSITY_MEDIUM, 21, sits below TENSITY_HIGH, 51, and MAX_START_TENSITY further down is 10,
     * under both.
     */
    public static final int TENSITY_HIGH = 51;
    public static final int TENSITY_MEDIUM = 21;
    /**
     * The relation scale runs from 0 to 100, and the named levels sit inside it in ascending
     * order: HATE 19, TENSITY 29, DISLIKE 39, DISLIKE_TWO 50, NEUTRAL 59, AFFECTION 69, FRIENDSHIP
     * 79, FRIENDSHIP_TWO 90 and HARMONY 100, which equals RELATIONS_MAX. RELATION_NEUTRAL alone is
     * an int, and comparing it with a double widens it, so 59 behaves as 59.0.
     */
    public static final double RELATIONS_MIN = 0;
    public static final double RELATIONS_MAX = 100;
    public static final double RELATION_HARMONY = 100;
    public static final double RELATION_FRIENDSHIP = 79;
    public static final double RELATION_FRIENDSHIP_TWO = 90;
    public static final double RELATION_AFFECTION = 69;
    public static final double RELATION_DISLIKE = 39;
    public static final double RELATION_DISLIKE_TWO = 50;
    public static final double RELATION_HATE = 19;
    public static final double RELATION_TENSITY = 29;
    public static final int TRADE_OFFERS_MAXIMUM = 3;
    public static final int TRADE_AGREEMENT_OFFERS_MAXIMUM = 2;
    /**
     * Durations use a 30-unit month: 60 is two months, 180 six and 270 nine. 360 is a year of
     * twelve such months, and 720 and 1080 are two and three years. PARLEY_ONE_MONTH uses the same
     * 30.
     */
    public static final int PEACE_ONE_MONTH = 30;
    public static final int PEACE_TWO_MONTH = 60;
    public static final int PEACE_SIX_MONTH = 180;
    public static final int PEACE_NINE_MONTH = 270;
    public static final int PEACE_ONE_YEAR = 360;
    public static final int PEACE_TWO_YEARS = 720;
    public static final int PEACE_THREE_YEARS = 1080;
    public static final int PARLEY_ONE_MONTH = 30;
    public static final int PARLEY_MIN = 100;
    public static final int PARLEY_SUCCESS_MAXIMUM = 3;
    public static final int ROB_RESOURCES_CONSTANT = 25;
    public static final int COLONIZATION_BY_BOT = 30;
    public static final String MILITARY_VICTORY = "MilitaryVictory";
    public static final String RELIGION_VICTORY = "ReligionVictory";
    public static final int ESPIONAGE_MINIMUM_ENEMY_ARMY_DAYS_LEFT = 10;
    public static final int BARBARIAN_AMOUNT = 7;
    public static final int EMBASSY_IS_BUILT = 1;
    public static final String RECEIVING_GIFTS = "ReceivingGifts";
    public static final String SELECT_COUNTRY_TIMER = "SelectCountryTimer";
    public static final String OPENED_TOOLBAR_ON_MAP = "OpenedToolbarOnMap";
    public static final int DRILL_LEVEL_COST = 50;
    /**
     * A lowercase, hyphenated tag. If used as a fragment tag, findFragmentByTag matches only this
     * exact text.
     */
    public static final String LOADING_DIALOG_TAG = "loading-dialog";
    public static final int MEETINGS_MAXIMUM = 5;
    public static final int MEETINGS_DAYS_TO_VOTE = 30;
    public static final int MEETINGS_PLAYER_COOLDOWN = 30;
    public static final int MEETINGS_DAYS_FOR_HISTORY = 365;
    public static final int DIPLOMACY_PEACE_TREATY_OFFERS_MAX = 2;
    public static final int RULER_DAY_MAXIMUM = 2;
    public static final int STATISTICS_TRIBUTE_ATTITUDE_POSITIVE = 10;
    public static final int STATISTICS_TRIBUTE_ATTITUDE_NEUTRAL = 20;
    public static final int SABOTEUR_DAYS_COOLDOWN = 30;
    public static final int MAX_START_TENSITY = 10;
    /**
     * These factors sit just above 1. As multipliers, 1.05 lifts 100 to 105, while 1.00005 lifts
     * 100 only to 100.005. That much smaller step grows large only if applied many times.
     */
    public static final double BUDDHISM_GOODS_PRODUCTION_SPEED_COEFF = 1.05;
    public static final double ISLAM_POPULATION_GROWTH_COEFF = 1.00005;
    public static final double CHRISTIANITY_BASE_SELL_PRICE_COEFF = 1.05;
    public static final String LAST_UPDATE_DB_VERSION = "LastUpdateDBVersion";
    public static final String CLOUD_RESTART_LOADING_STATUS = "CloudRestartLoadingStatus";
    public static final String PLAYER_RESTART_LOADING_STATUS = "PlayerRestartLoadingStatus";
    public static final String NEW_GAME_LOADING_STATUS = "NewGameLoadingStatus";
    public static final String NEW_GAME_DIPLOMACY_INITIALISED = "NewGameDiplomacyInitialised";
    public static final String RESTART_LOADING_STATUS = "RestartLoadingStatus";
    public static final String LOADING_STATUS = "LoadingStatus";
    public static final String RESTORE_LOADING_STATUS = "RestoreLoadingStatus";
    public static final String NEW_GAME_START_ERROR = "RestartError";
    public static final String GOOGLE_SIGN_IN_TRIED = "GoogleSignInTried";
    public static final String FIRST_START_STATUS = "FirstStartStatus";
    public static final String EPIDEMICS_DISABLED_FINISH_TIME = "EpidemicsDisabledFinishTime";
    public static final String RIOTS_DISABLED_FINISH_TIME = "RiotsDisabledFinishTime";
    public static final String ATTACK_DISABLED_FINISH_TIME = "AttacksDisabledFinishTime";
    public static final String FIRST_LOSS_WAR = "FirstLossWar";
    public static final String RESTART = "Restart";
    public static final String DEFEAT_CAUSE = "DefeatCause";
    public static final String COUNTRIES_ON_MAP_UPDATE = "CountriesOnMapUpdate";
    public static final String INVASION_HASH_SET = "InvasionHashSetArray";
    /**
     * All five research bonuses equal 0.1, but they are separate constants, so changing one leaves
     * the others as they are.
     */
    public static final double RESEARCH_FOSSIL_BONUS = 0.1;
    public static final double RESEARCH_FOSSIL_BUILDING_BONUS = 0.1;
    public static final double RESEARCH_MILITARY_BONUS = 0.1;
    public static final double RESEARCH_FOOD_BONUS = 0.1;
    public static final double RESEARCH_FOOD_BUILDING_BONUS = 0.1;
    public static final String RES_CELL_FIRST = "ResCellFirst";
    public static final String RES_CELL_SECOND = "ResCellSecond";
    public static final String RES_CELL_THREE = "ResCellThree";
    /**
     * Both are ints, so dividing them by another int truncates: 5 / 2 gives 2 and 50 / 3 gives 16.
     */
    public static final int RESEARCH_BASE_TIME = 5;
    public static final int RESEARCH_BASE_COST = 50;
    public static final double DRILL_SMITHY_SPEED_COEFF = 0.01;
    public static final int LAW_CHANGE_COST_MILITARY = 100000;
    public static final int LAW_CHANGE_COST_ECONOMIC = 500000;
    public static final int RELIGION_CHANGE_COST = 100000;
    public static final int RELIGION_COST_DIVIDER = 5;
    public static final int LAW_CHANGE_DISABLED_TIME = 180;
    public static final String RESCALE_FAILED = "ForceRescale";


    ///BARBARIANS
    public static final int ATTACKS_MAXIMUM_0 = 0;
    /**
     * Each ATTACKS_BARBARIAN_MAXIMUM_n is one more than ATTACKS_MAXIMUM_n for n from 0 to 2: 1
     * against 0 at tier 0 and 3 against 2 at tier 2. Tiers 3 and 4 have no barbarian counterpart.
     */
    public static final int ATTACKS_MAXIMUM_1 = 1;
    public static final int ATTACKS_MAXIMUM_2 = 2;
    public static final int ATTACKS_MAXIMUM_3 = 3;
    public static final int ATTACKS_MAXIMUM_4 = 4;
    public static final int ATTACKS_BARBARIAN_MAXIMUM_0 = 1;
    public static final int ATTACKS_BARBARIAN_MAXIMUM_1 = 2;
    public static final int ATTACKS_BARBARIAN_MAXIMUM_2 = 3;

    ///NEWS PRIORITY

    public static final int NEWS_PRIORITY_DOMESTIC_RESOURCE_DEFICIT = 20;
    /**
     * The news priorities range from 20 to 160 and are all distinct, so sorting by them never ties
     * two of these kinds. Their declaration order does not follow their numeric order.
     */
    public static final int NEWS_PRIORITY_EMBASSY_BUILT = 107;
    public static final int NEWS_PRIORITY_ANNEXATION = 120;
    public static final int NEWS_PRIORITY_BANDITS = 150;
    public static final int NEWS_PRIORITY_SPIES_RETURNED = 114;
    public static final int NEWS_PRIORITY_ENEMY_ATTACKS_ALLY = 105;
    public static final int NEWS_PRIORITY_ALIED_COMES = 149;
    public static final int NEWS_PRIORITY_RETURN_COMPLETE = 115;
    public static final int NEWS_PRIORITY_BUILDING_COMLETE = 100;
    public static final int NEWS_PRIORITY_PARTY_COMPLETE = 95;
    public static final int NEWS_PRIORITY_COUNTRIES_PEACE = 40;
    public static final int NEWS_PRIORITY_STORAGE_COMPLETE = 106;
    public static final int NEWS_PRIORITY_TRADE_COMPLETE = 116;
    public static final int NEWS_PRIORITY_COUNTRIES_WAR = 80;
    public static final int NEWS_PRIORITY_BIG_RESEARCH = 160;
    public static final int NEWS_PRIORITY_SABOTAGE_COMPLETE = 112;
    public static final int NEWS_PRIORITY_MILITARY_PRODUCTION_STOPPED = 108;
    public static final int NEWS_PRIORITY_MISSIONARIES_RETURNED = 104;
    public static final int NEWS_PRIORITY_COLONIZATION_NOT_COMPLETE = 109;
    public static final int NEWS_PRIORITY_COLONIZATION_COMPLETE = 110;
    public static final int NEWS_PRIORITY_ESPIONAGE_COMPLETE = 113;
    public static final int NEWS_PRIORITY_SABOTEURS_RETURNED = 111;

    public static final int RIOTS_BASE_RATING = 40;
    public static final int RIOTS_MAXIMUM_RATING = 30;
    public static final int EPIDEMY_CAMP_FEVER_MAXIMUM = 2;
    public static final int EPIDEMY_MALARIA_MAXIMUM = 1;
    public static final int EPIDEMY_UNKNOWN_MAXIMUM = 2;
    public static final int EPIDEMY_PLAGUE_MAXIMUM = 1;
    public static final int EPIDEMY_TUBERCULOSIS_MAXIMUM = 1;
    public static final int EPIDEMY_PRICE_MINIMUM = 500;
    public static final int COLONY_INDEX = 300;
    /**
     * A mutable static that starts at 0 and is shared by the whole process. It is not a
     * compile-time constant, so reads see the value last assigned rather than one copied in at
     * build time.
     */
    public static long firstStartGame = 0;


    /// STATISTICS
    public static final int ACHIEVEMENT_VICTORIES_1 = 10;
    /**
     * Achievement thresholds climb within each family. Victories and battles go 10, 50, 100, 500,
     * and annexations 1 and 10. Budget income goes from 1000 to 100000, and budget size from
     * 100000 to 100000000, which is still well under the int maximum of 2,147,483,647.
     */
    public static final int ACHIEVEMENT_VICTORIES_2 = 50;
    public static final int ACHIEVEMENT_VICTORIES_3 = 100;
    public static final int ACHIEVEMENT_VICTORIES_4 = 500;
    public static final int ACHIEVEMENT_BATTLES_1 = 10;
    public static final int ACHIEVEMENT_BATTLES_2 = 50;
    public static final int ACHIEVEMENT_BATTLES_3 = 100;
    public static final int ACHIEVEMENT_BATTLES_4 = 500;
    public static final int ACHIEVEMENT_ANNEX_1 = 1;
    public static final int ACHIEVEMENT_ANNEX_2 = 10;
    public static final int ACHIEVEMENT_BUDGET_INCOME_1 = 1000;
    public static final int ACHIEVEMENT_BUDGET_INCOME_2 = 10000;
    public static final int ACHIEVEMENT_BUDGET_INCOME_3 = 100000;
    public static final int ACHIEVEMENT_BUDGET_SIZE_1 = 100000;
    public static final int ACHIEVEMENT_BUDGET_SIZE_2 = 1000000;
    public static final int ACHIEVEMENT_BUDGET_SIZE_3 = 100000000;

}
