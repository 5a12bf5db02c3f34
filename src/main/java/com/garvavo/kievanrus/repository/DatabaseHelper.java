/*
 * Opens and migrates the game's single SQLite database, and passes save, update and delete
 * requests on to GameEngineController. getInstance lazily builds one shared helper from the
 * application context and the name and version read from manifest meta-data. Opening it for
 * writing makes SQLiteOpenHelper run onCreate on a fresh file, which builds every table at its
 * newest layout, or onUpgrade on an older file. onUpgrade falls through a chain of upgradeFromNN
 * steps that add columns through alterTable and create tables added later, so fresh and upgraded
 * databases end up with the same columns.
 */
package com.garvavo.kievanrus.repository;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.List;

/**
 * Used as a process-wide singleton: the constructor is private and the only way to get an instance
 * is getInstance, so every caller shares one SQLiteOpenHelper and its one open connection.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Guarded by the synchronized getInstance; it stays null until a caller arrives while
	 * GameEngineController already has a context.
	 */
	private static DatabaseHelper instance;

	// обязательно личный конструктор
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	 }

	/**
	 * Synchronized so two threads can't both see null and build two helpers. If no context is
	 * available yet, null is returned and a later call tries again. Every call also opens, or
	 * reuses, the writable database, so the first successful call is where onCreate or onUpgrade
	 * runs, on the calling thread.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if(instance == null) // первый, кто обратился - тот создал базу
		{
			// The context comes from the engine controller rather than from the caller, so this
			// method must not be called before the engine has stored its context.
			Context context = GameEngineController.getContext();
			// With no context the instance stays null, and the null check below skips the lock
			// probe, so callers must handle a null return.
			if(context != null)
			instance = new DatabaseHelper(context, getDataBaseName(context), null, getDataBaseVersion(context));
		}
		// сообщаем, если база занята текущим потоком
		if (instance != null) {
			// getWritableDatabase also triggers creation or upgrade on first open, so this probe
			// is not free the first time.
			SQLiteDatabase db = instance.getWritableDatabase();
			// Only reports, never waits or fails: a thread that already holds the database lock,
			// for example inside its own transaction, gets the helper anyway, and the log records
			// which method reached here.
			if (db.isDbLockedByCurrentThread()) {
				KievanLog.log("Database locked... " + KievanLog.getJumpMethod());
			}
		}
		return instance;
	}

	/**
	 * Runs only if the garbage collector finalizes this object; it closes the shared helper before
	 * handing on to the superclass finalizer.
	 */
	@Override
	public void finalize() throws Throwable
	{
		// Closing the helper closes the connection it holds; the static field still points at it
		// afterwards.
		if(instance != null)
				instance.close();

		// getWritableDatabase here asks the helper for a connection again after close, and
		// whatever it returns is closed a second time.
		if (instance != null && instance.getWritableDatabase() != null)
				instance.getWritableDatabase().close();

		super.finalize();
	}


	/**
	 * Reads the file name from the "DATABASE" meta-data key of the application entry in the
	 * manifest, falling back to the local default when the lookup throws.
	 */
	private static String getDataBaseName(Context context) {
		// Returned only when an exception is caught below; a missing meta-data bundle makes
		// ai.metaData null, and the NullPointerException from getString lands in the second catch.
		String name = "kievan.db";
		try {
			ApplicationInfo ai = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is the Bundle of meta-data entries declared on the application; it is null
			// when the manifest declares none.
			Bundle aBundle = ai.metaData;
			// Returns whatever the bundle holds for the key, so a bundle that exists but lacks
			// "DATABASE" returns null rather than the default.
			return aBundle.getString("DATABASE");
		} catch (PackageManager.NameNotFoundException e) {
			KievanLog.error("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			KievanLog.error("Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		// Both failure paths log and then reach this line, so the caller always gets a non-null
		// name from the catch paths.
		return name;
	}

	/**
	 * Same lookup as getDataBaseName but for the integer "VERSION" key; the value becomes the
	 * schema version SQLiteOpenHelper compares with the one stored in the file to decide between
	 * onCreate, onUpgrade or neither.
	 */
	public static int getDataBaseVersion(Context context) {
		// Used only when the package lookup fails or metaData is null.
		int version = 5;
		try {
			ApplicationInfo ai = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// Bundle.getInt returns 0 when the key is absent, so a bundle without "VERSION" yields
			// 0 rather than this default.
			return aBundle.getInt("VERSION");
		} catch (PackageManager.NameNotFoundException e) {
			KievanLog.error("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			KievanLog.error("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		return version;
	}

	/**
	 * Called once by SQLiteOpenHelper on an empty file; every CREATE TABLE below already contains
	 * the columns that the upgrade steps add, so a fresh install skips onUpgrade entirely and
	 * matches a fully upgraded schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		KievanLog.main("DatabaseHelper -> onCreate()");
		// None of the statements use IF NOT EXISTS, so running any of them against a file that
		// already has the table throws; that is why the upgrade paths wrap their own table
		// creation in try blocks.
		createGameTimeTable(db);
		createPlayerCountryTable(db);
		createMainResourcesTable(db);
		createMilitaryResourcesTable(db);
		createFossilResourcesTable(db);
		createDomesticResourcesTable(db);
		createCountryBuildingTable(db);
		createPopulationSegmentTable(db);
		createArmyUnitCountryTable(db);
		// Tables are independent here: id columns such as COUNTRY_ID carry no foreign-key
		// constraints, so order only matters for DATA and INSTANCED_INFO at the end.
		createCountryTable(db);
		createQueueItemTable(db);
		createDivisionTable(db);
		createInvasionTable(db);
		createCaravanTable(db);
		createTradeRatesTable(db);
		createTradeDealsTable(db);
		createAnnexedCountriesTable(db);
		createResearchTable(db);
		createEventTable(db);
		createLawsTable(db);
		createReligionTable(db);
		createDiplomacyTable(db);
		createPurchasesTable(db);
		createMeetingsTable(db);
		createMeetingHistoryTable(db);
		createNewsTable(db);
		createOfficersTable(db);
		createWarEndDialogTable(db);
		createDisplayMetricsTable(db);
		createSettingsTable(db);
		createPartyTable(db);
		createStoragesTable(db);
		createNewspaperTable(db);
		createAchievementsTable(db);
		createMessagesTable(db);
		createMessagesWithLossesTable(db);
		createSpiesSucceedMessagesTable(db);
		createMapCountryTable(db);
		createMapBorderTable(db);
		createMapColonyTable(db);
		createSocialVisited(db);
		createColonyTable(db);
		createColonizationTable(db);
		createMapNameGroups(db);
		createBanditsTable(db);
		createMessageWarRewardTable(db);
		createBigResearchTable(db);
		createMissionsTable(db);
		createMercenariesTable(db);
		createAlliedArmyTable(db);
		createWarsHistoryTable(db);
		createHighscoreTable(db);
		// DATA is created before INSTANCED_INFO, whose DATA_ID column references DATA(ID); the
		// same order is kept in upgradeFrom56.
		createDataTable(db);
		createInstancedInfoTable(db);
	}

	/**
	 * Called when the stored schema version is lower than the one passed to the constructor. The
	 * old version is clamped and recorded, then the switch enters at the step for that version
	 * and, with no breaks, runs every later step up to upgradeFrom57.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		KievanLog.main("DatabaseHelper -> onUpgrade() from " + oldVersion + " to " + newVersion);
		// Any file older than 50 is treated as 50, so it receives every step from upgradeFrom50
		// on; for example oldVersion 12 runs all seven steps.
		if (oldVersion < 50) {
			oldVersion = 50;
		}
        // Stores the effective starting version, after clamping, in the engine's shared
        // preferences under "LastUpdateDBVersion" before any step runs; apply writes it
        // asynchronously.
        GameEngineController.getShared().edit().putInt("LastUpdateDBVersion", oldVersion).apply();

		// ветки без break: применяются все последующие обновления
		switch (oldVersion) {
			case 50:
				upgradeFrom50(db);
			// Version 51 has no step of its own and shares the entry point of 52.
			case 51:
			case 52:
				upgradeFrom52(db);
			case 53:
				upgradeFrom53(db);
			case 54:
				upgradeFrom54(db);
			case 55:
				upgradeFrom55(db);
			case 56:
				upgradeFrom56(db);
			case 57:
				upgradeFrom57(db);
				// The only break in the chain; all earlier cases fall through to here.
				break;
			// Reached for versions past 57, which have no upgrade steps.
			default:
				break;
		}
	}

	// version 50
	private void upgradeFrom50(SQLiteDatabase db) {
		// Adds the column with a default, so rows already in PLAYER_COUNTRY get RESEARCH_NOTHING,
		// 0 and 0 without any UPDATE; each alterTable call swallows its own error, so one failing
		// column does not stop the rest.
		alterTable("PLAYER_COUNTRY", "CURRENT_BIG_RESEARCH", "TEXT", "RESEARCH_NOTHING", db, 50);
		alterTable("ARMY_UNIT_COUNTRY", "RESEARCH_LEVEL", "INTEGER", "0", db, 50);
		alterTable("PLAYER_COUNTRY", "EXPERIENCE", "INTEGER", "0", db, 50);
		// Both creates share one try: if BIG_RESEARCH already exists the exception is logged and
		// MISSIONS is not created by this step.
		try {
			createBigResearchTable(db);
			createMissionsTable(db);
		} catch (Exception e) {
			KievanLog.main("SQL: DatabaseHelper -> upgradeFrom50(): " + e.getMessage());
		}
	}

	/**
	 * Entered for both 51 and 52; every change is a single added column with default 0, so
	 * existing rows read as 0 afterwards.
	 */
	private void upgradeFrom52(SQLiteDatabase db) {
		alterTable("INVASION", "IS_QUERIED", "INTEGER", "0", db, 52);
		alterTable("EVENT", "RELATION_ATTACKS", "INTEGER", "0", db, 52);
		alterTable("EVENT", "RELATION_ATTACKS_COOLDOWN", "INTEGER", "0", db, 52);
		alterTable("EVENT", "NO_ANNEXED_ATTACKS", "INTEGER", "0", db, 52);
		alterTable("EVENT", "NO_ANNEXED_ATTACKS_COOLDOWN", "INTEGER", "0", db, 52);
		alterTable("CARAVAN", "BIND_TO_MESSAGE", "INTEGER", "0", db, 52);
		alterTable("MESSAGE_WAR_REWARD", "IS_ANNEXATION", "INTEGER", "0", db, 52);
		alterTable("MESSAGE_WAR_REWARD", "POPULATION_AMOUNT", "INTEGER", "0", db, 52);
		// Like every alterTable call, a table missing from the file makes ALTER TABLE fail, and
		// the error is only logged.
		alterTable("SELL_OUT", "ACCELERATION_COUNT", "INTEGER", "0", db, 52);
		alterTable("WAR_END_DIALOG", "MESSAGE_ID", "INTEGER", "0", db, 52);
	}

	/**
	 * Adds columns to eight tables, then creates four new tables and drops TRADE_COEFFICIENTS
	 * inside one try block.
	 */
	private void upgradeFrom53(SQLiteDatabase db) {
		// -1 as default for id columns, as for MESSAGES.ALLY_COUNTRY_ID below, while flag and
		// counter columns default to 0.
		alterTable("RELIGION", "COUNTRY_ID", "INTEGER", "-1", db, 53);
		alterTable("RELIGION", "IS_COLONY", "INTEGER", "0", db, 53);
		alterTable("ANNEXED_COUNTRIES", "TENSITY", "FLOAT", "0", db, 53);
		alterTable("ANNEXED_COUNTRIES", "RIOTS_PER_YEAR", "INTEGER", "0", db, 53);
		alterTable("ANNEXED_COUNTRIES", "RIOTS_TOTAL", "INTEGER", "0", db, 53);
		alterTable("ANNEXED_COUNTRIES", "PROMISES", "INTEGER", "0", db, 53);
		alterTable("ANNEXED_COUNTRIES", "ROBBERIES_PER_YEAR", "INTEGER", "0", db, 53);
		// The only flag here that defaults to 1, so annexed countries already in the file are
		// marked as paying tribute.
		alterTable("ANNEXED_COUNTRIES", "IS_TRIBUTE", "INTEGER", "1", db, 53);
		// The default is spliced into the SQL as written, so a text default needs its own quotes:
		// "''" produces DEFAULT '', an empty string.
		alterTable("ANNEXED_COUNTRIES", "RELIGION", "TEXT", "''", db, 53);
		alterTable("ANNEXED_COUNTRIES", "CUSTOM_NAME", "TEXT", "''", db, 53);
		alterTable("ANNEXED_COUNTRIES", "INTIMIDATE_PER_YEAR", "INTEGER", "0", db, 53);
		alterTable("COLONY", "RELIGION_TYPE", "TEXT", "''", db, 53);
		alterTable("COLONY", "NAME", "TEXT", "''", db, 53);
		alterTable("COLONY", "COLONIZATION_DATE", "TEXT", "''", db, 53);
		alterTable("COUNTRY", "RELATIONSHIP_COOLDOWN", "INTEGER", "0", db, 53);
		alterTable("COUNTRY", "SURRENDER_DEMANDS", "INTEGER", "0", db, 53);
		alterTable("COUNTRY", "ROBBERIES", "INTEGER", "0", db, 53);
		alterTable("COUNTRY", "UPHOLD_AMOUNT", "INTEGER", "0", db, 53);
		alterTable("COUNTRY", "SEND_ATTACK", "INTEGER", "0", db, 53);
		alterTable("DIPLOMACY", "HAS_DEFENSIVE_ALLIANCE", "INTEGER", "0", db, 53);
		alterTable("DIPLOMACY", "DEFENSIVE_ALLIANCE_REQUEST_DAYS", "INTEGER", "0", db, 53);
		alterTable("DIPLOMACY", "DEFENSIVE_ALLIANCE_TOTAL_DAYS", "INTEGER", "0", db, 53);
		alterTable("DIPLOMACY", "HAS_RESEARCH_CONTRACT", "INTEGER", "0", db, 53);
		alterTable("MESSAGES", "ALLY_COUNTRY_ID", "INTEGER", "-1", db, 53);
		alterTable("EVENT", "SEPARATISM_COOLDOWN", "INTEGER", "0", db, 53);
		try {
			createMercenariesTable(db);
			createAlliedArmyTable(db);
			createWarsHistoryTable(db);
			createHighscoreTable(db);
			// IF EXISTS keeps the drop from throwing when the table is absent; if any create above
			// throws first, the drop is skipped, since they share the try.
			db.execSQL("DROP TABLE IF EXISTS TRADE_COEFFICIENTS");
		} catch (Exception e) {
			KievanLog.main("SQL: DatabaseHelper -> upgradeFrom53(): " + e.getMessage());
		}
	}

	/**
	 * Adds DAYS_TO_HELP with default 0; the number passed on only changes the method name printed
	 * in the error log.
	 */
	private void upgradeFrom54(SQLiteDatabase db) {
		alterTable("ANNEXED_COUNTRIES", "DAYS_TO_HELP", "INTEGER", "0", db, 55);
	}

	private void upgradeFrom55(SQLiteDatabase db) {
		alterTable("MISSIONS", "IS_TUTORIAL", "INTEGER", "0", db, 55);
	}

	/**
	 * Not wrapped in try, so an error from either CREATE TABLE, such as a table that already
	 * exists, leaves onUpgrade with an exception instead of being logged. DATA goes first because
	 * INSTANCED_INFO references it.
	 */
	private void upgradeFrom56(SQLiteDatabase db) {
		createDataTable(db);
		createInstancedInfoTable(db);
	}

	/**
	 * Last step of the chain; it runs for every old version from 50 to 57, because each earlier
	 * case falls through to it.
	 */
	private void upgradeFrom57(SQLiteDatabase db) {
		alterTable("EVENT", "RELATION_MESSAGE_COOLDOWN", "INTEGER", "0", db, 57);
		alterTable("MESSAGE_WAR_REWARD", "POPULATION_AMOUNT_TEXT", "TEXT", "0", db, 57);
		alterTable("EVENT", "FINANCIAL_REQUESTS", "INTEGER", "0", db, 57);
		alterTable("EVENT", "RESOURCES_REQUESTS", "INTEGER", "0", db, 57);
		alterTable("EVENT", "HELP_FROM_BOT", "INTEGER", "0", db, 57);
		alterTable("PURCHASES", "GOLD_GEMS_SUB", "INTEGER", "0", db, 57);
		alterTable("PURCHASES", "GOLD_GEMS_START_TIME", "INTEGER", "0", db, 57);
		alterTable("PURCHASES", "GOLD_GEMS_FINISH_TIME", "INTEGER", "0", db, 57);
		alterTable("DIVISION", "DIVISION_ID", "INTEGER", "0", db, 57);
		alterTable("DIPLOMACY", "DATE_ASK_HELP_FROM_BOT", "TEXT", "''", db, 57);
		alterTable("SOCIAL_VISITED", "FACEBOOK_INVITED", "INTEGER", "0", db, 57);
		alterTable("SOCIAL_VISITED", "VKONTAKTE_INVITED", "INTEGER", "0", db, 57);
		alterTable("SOCIAL_VISITED", "TWITTER_INVITED", "INTEGER", "0", db, 57);
		alterTable("INSTANCED_INFO", "EFFECT", "TEXT", "NONE", db, 57);
	}

	/**
	 * Runs a single ALTER TABLE ... ADD COLUMN built by string concatenation; nothing is escaped,
	 * so table, column, type and default must be literal SQL fragments supplied by the upgrade
	 * steps. Any exception, including a duplicate column on a file already upgraded, is logged and
	 * swallowed, which keeps the upgrade steps safe to rerun.
	 */
	public void alterTable(String table, String column, String type, String defaultValue, SQLiteDatabase db, int v) {
		try {
			// Example: alterTable("EVENT", "HELP_FROM_BOT", "INTEGER", "0", db, 57) executes
			// "ALTER TABLE EVENT ADD COLUMN HELP_FROM_BOT INTEGER DEFAULT 0".
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + " DEFAULT " + defaultValue);
		} catch (Exception e) {
			// The log line names the step by v, giving for example "upgradeFrom57(): " followed by
			// the SQLite error message.
			KievanLog.main("SQL: DatabaseHelper -> upgradeFrom".concat(String.valueOf(v)).concat("(): ")
				.concat(e.getMessage()));
		}
	}

	/**
	 * Each createXxxTable method runs one CREATE TABLE with no IF NOT EXISTS, so it throws if the
	 * table is already present; callers outside onCreate must expect that.
	 */
	private void createGameTimeTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE GAME_TIME ( ID INTEGER PRIMARY KEY AUTOINCREMENT , CHECKED_BUTTON INTEGER, DAY INTEGER, MONTH INTEGER, YEAR INTEGER, IS_DEFEATED INTEGER );");
	}

	/**
	 * ID is INTEGER PRIMARY KEY without AUTOINCREMENT, unlike the other tables, so SQLite may
	 * reuse the largest rowid after it is deleted. The four *_RESOURCES_ID columns point at rows
	 * of the resource tables by value only; no constraint links them.
	 */
	private void createPlayerCountryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PLAYER_COUNTRY ( ID INTEGER PRIMARY KEY, COUNTRY_ID INTEGER, DOMESTIC_RESOURCES_ID INTEGER, FOSSIL_RESOURCES_ID INTEGER, MAIN_RESOURCES_ID INTEGER, MILITARY_RESOURCES_ID INTEGER, COUNTRY_NAME TEXT, CAPITAL_NAME TEXT, POPULATION_GROWTH FLOAT, VOTES INTEGER, SEA INTEGER, AREA TEXT, WARNED_FOOD INTEGER, WARNED_TAXES INTEGER, WARNED_RATING INTEGER, MEETINGS_COOLDOWN INTEGER, MAINTENANCE_DAYS_LEFT_ARMY INTEGER, MAINTENANCE_GOLD_COST TEXT,LAST_RESTART_TYPE TEXT,GEMS INTEGER,CURRENT_BIG_RESEARCH TEXT,EXPERIENCE INTEGER);");
	}

	/**
	 * BUDGET and RATING are FLOAT while POPULATION is TEXT, so under SQLite type affinity the
	 * population is stored as a string.
	 */
	private void createMainResourcesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MAIN_RESOURCES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, BUDGET FLOAT, BUDGET_GROWTH FLOAT, BUDGET_GOLD_MINE FLOAT, POPULATION TEXT, BUDGET_MINUS INTEGER, BUDGET_BONUS INTEGER, RATING FLOAT );");
	}

	/**
	 * Stock amounts are TEXT columns while each *_GROWTH and IS_PRODUCE_* column is INTEGER; the
	 * IS_PRODUCE_* columns hold 0 or 1 flags.
	 */
	private void createMilitaryResourcesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MILITARY_RESOURCES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, BOWS TEXT, BOWS_GROWTH INTEGER, HELMETS TEXT, HELMETS_GROWTH INTEGER, IS_PRODUCE_BOWS INTEGER, IS_PRODUCE_HELMETS INTEGER, IS_PRODUCE_SHIELDS INTEGER, IS_PRODUCE_SHIPS INTEGER, IS_PRODUCE_SPEARS INTEGER, IS_PRODUCE_SWORDS INTEGER, SHIELDS TEXT, SHIELDS_GROWTH INTEGER, SHIPS TEXT, SHIPS_GROWTH INTEGER, SPEARS TEXT, SPEARS_GROWTH INTEGER, SWORDS TEXT, SWORDS_GROWTH INTEGER );");
	}

	private void createFossilResourcesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE FOSSIL_RESOURCES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, COPPER TEXT, IRON TEXT, PLUMBUM TEXT, STONE TEXT, WOOD TEXT );");
	}

	private void createDomesticResourcesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE DOMESTIC_RESOURCES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, BREAD TEXT, CLOTHES TEXT, COWS TEXT, FLOUR TEXT, FUR TEXT, HATS TEXT, HORSES TEXT, INCENSE TEXT, MEAT TEXT, SALT TEXT, SHEEPS TEXT, WHEAT TEXT );");
	}

	private void createCountryBuildingTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE COUNTRY_BUILDING ( ID INTEGER PRIMARY KEY AUTOINCREMENT , AMOUNT INTEGER, COUNTRY_ID INTEGER, TYPE TEXT, INDUSTRY_TYPE TEXT )");
	}

	private void createPopulationSegmentTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE POPULATION_SEGMENT ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNT TEXT, COUNTRY_ID INTEGER, CURRENT_TRIBUTE_AMOUNT INTEGER, GOLD_COST FLOAT, GROWTH FLOAT, MAX_TRIBUTE_AMOUNT FLOAT, TYPE TEXT)");
	}

	private void createArmyUnitCountryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ARMY_UNIT_COUNTRY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , AMOUNT TEXT, COUNTRY_ID INTEGER, LEVEL INTEGER, RESEARCH_LEVEL INTEGER, TYPE TEXT )");
	}

	/**
	 * Refers to its resource and trade-rate rows by id columns only; the last five columns are the
	 * ones upgradeFrom53 adds to older files.
	 */
	private void createCountryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE COUNTRY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , DOMESTIC_RESOURCES_ID INTEGER, FOSSIL_RESOURCES_ID INTEGER, MAIN_RESOURCES_ID INTEGER, MILITARY_RESOURCES_ID INTEGER, NAME TEXT, RELIGION TEXT, CAPITAL TEXT, AREA INTEGER, POPULATION_GROWTH INTEGER, RELATIONSHIP FLOAT, SEA_ACCESS INTEGER, TRAVELLING_DAYS INTEGER, VOTES INTEGER,IS_BARBARIAN INTEGER, TRADE_RATES_ID INTEGER, LAST_UPDATE_DATE_RESOURCES TEXT, LAST_UPDATE_DATE_ARMY TEXT, LAST_REWARD_GEMS_DATE TEXT, RELATIONSHIP_COOLDOWN INTEGER, SURRENDER_DEMANDS INTEGER, ROBBERIES INTEGER, UPHOLD_AMOUNT INTEGER, SEND_ATTACK INTEGER)");
	}

	private void createQueueItemTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE QUEUE_ITEM ( ID INTEGER PRIMARY KEY AUTOINCREMENT , AMOUNT TEXT, COUNTRY_ID INTEGER, DAYS_LEFT TEXT,TYPE TEXT,INNER_TYPE TEXT )");
	}

	private void createDivisionTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE DIVISION ( ID INTEGER PRIMARY KEY AUTOINCREMENT , DIVISION_ID INTEGER, AMOUNT TEXT, IS_ACTIVE INTEGER, DAYS_LEFT INTEGER, DAYS_COOLDOWN INTEGER, DAYS_LEFT_TO_CHECK INTEGER, DAYS_TOTAL INTEGER, TARGET_COUNTRY_ID INTEGER, TARGET_INVASION_ID INTEGER, TYPE TEXT, ARMY_UNIT_TYPE TEXT)");
	}

	/**
	 * Army sizes per unit kind are TEXT, as in ALLIED_ARMY; IS_QUERIED is the column upgradeFrom52
	 * adds to older files.
	 */
	private void createInvasionTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE INVASION ( ID INTEGER PRIMARY KEY AUTOINCREMENT , INVASION_ID INTEGER, DAYS_LEFT INTEGER, TOTAL_DAYS INTEGER, TARGET_COUNTRY_ID INTEGER, SWORDSMEN TEXT, SPEARMEN TEXT, ARCHERS TEXT, HORSEMEN TEXT, WARSHIPS TEXT, SIEGE_WEAPON TEXT, INVADER_COUNTRY_ID INTEGER, IS_ATTACK INTEGER, SEE_INVASION INTEGER, IS_QUERIED INTEGER, PARLEY_WAR TEXT )");
	}

	/**
	 * Holds the same resource columns as TRADE_RATES plus GOLD and GEMS, all as TEXT, alongside
	 * INTEGER day counters and flags.
	 */
	private void createCaravanTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE CARAVAN ( ID INTEGER PRIMARY KEY AUTOINCREMENT , CARAVAN_ID INTEGER, DAYS_LEFT INTEGER, DAYS_LEFT_TO_CHECK INTEGER, TOTAL_DAYS INTEGER, ATTACK_TYPE INTEGER, IS_TRADE INTEGER, COUNTRY_ID INTEGER, INVASION_ID INTEGER, PRICE_FOR_TYPE TEXT, GOLD TEXT, GEMS TEXT, BOWS TEXT, HELMETS TEXT, SHIELDS TEXT, SHIPS TEXT, SPEARS TEXT, SWORDS TEXT, COPPER TEXT, IRON TEXT, PLUMBUM TEXT, STONE TEXT, WOOD TEXT, BREAD TEXT, CLOTHES TEXT, COWS TEXT, FLOUR TEXT, FUR TEXT, HATS TEXT, HORSES TEXT, INCENSE TEXT, MEAT TEXT, SALT TEXT, SHEEPS TEXT, WHEAT TEXT, WARSHIP INTEGER, LUCK INTEGER, BIND_TO_MESSAGE INTEGER );");
	}

	private void createWarEndDialogTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE WAR_END_DIALOG ( ID INTEGER PRIMARY KEY AUTOINCREMENT , DAYS_RETURN INTEGER, GEMS_REWARD INTEGER, COUNTRY_ID INTEGER, INVASION_ID INTEGER, WAR_ID INTEGER, IS_CLOSE INTEGER, MESSAGE_ID INTEGER );");
	}

	private void createSettingsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE SETTINGS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , SHOW_RATE INTEGER, LAST_RATE_TIME TEXT, SHOW_KICKSTARTER INTEGER, TUTORIAL_STEP INTEGER );");
	}

	/**
	 * One row of per-resource rates; COUNTRY.TRADE_RATES_ID holds the ID of such a row.
	 */
	private void createTradeRatesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TRADE_RATES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, BOWS TEXT, HELMETS TEXT, SHIELDS TEXT, SHIPS TEXT, SPEARS TEXT, SWORDS TEXT, COPPER TEXT, IRON TEXT, PLUMBUM TEXT, STONE TEXT, WOOD TEXT, BREAD TEXT, CLOTHES TEXT, COWS TEXT, FLOUR TEXT, FUR TEXT, HATS TEXT, HORSES TEXT, INCENSE TEXT, MEAT TEXT, SALT TEXT, SHEEPS TEXT, WHEAT TEXT );");
	}

	private void createTradeDealsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TRADE_DEALS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , DEAL_ID INTEGER, BUY_SELL INTEGER, COUNTRY_ID INTEGER, RES_TYPE TEXT, AMOUNT TEXT, PRICE TEXT, DAYS_LEFT INTEGER, DATE_OF_RECEIPT TEXT, CARAVAN_ID INTEGER );");
	}

	/**
	 * Tracks annexed countries; the mine and goods columns at the end are INTEGER, unlike the TEXT
	 * resource columns elsewhere.
	 */
	private void createAnnexedCountriesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ANNEXED_COUNTRIES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, ANNEXED_BY_ID INTEGER, COUNTRY_NAME TEXT, IS_ANNEXED_AFTER_POPULATION_UPDATE INTEGER, RELIGION TEXT, TENSITY FLOAT, RIOTS_PER_YEAR INTEGER, RIOTS_TOTAL INTEGER, PROMISES INTEGER, ROBBERIES_PER_YEAR INTEGER, INTIMIDATE_PER_YEAR INTEGER, IS_TRIBUTE INTEGER, CUSTOM_NAME TEXT, DAYS_TO_HELP INTEGER, IRON_MINE INTEGER, COPPER_MINE INTEGER, PLUMBUM_MINE INTEGER, SAWMILL INTEGER, QUARRY INTEGER, BREAD INTEGER, CLOTHES INTEGER, COWS INTEGER, FLOUR INTEGER, FUR INTEGER, HATS INTEGER, HORSES INTEGER, INCENSE INTEGER, MEAT INTEGER, SALT INTEGER, SHEEPS INTEGER, WHEAT INTEGER );");
	}

	private void createResearchTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE RESEARCH ( ID INTEGER PRIMARY KEY AUTOINCREMENT , FOOD INTEGER, FOSSIL INTEGER, MILITARY INTEGER);");
	}

	private void createEventTable(SQLiteDatabase db) {
		// Most counters come in pairs with a *_COOLDOWN column; the columns added by
		// upgradeFrom52, 53 and 57 are already in this list.
		db.execSQL("CREATE TABLE EVENT ( ID INTEGER PRIMARY KEY AUTOINCREMENT , TRADE_OFFERS INTEGER, TRADE_OFFERS_COOLDOWN INTEGER, FOREIGN_WARS INTEGER, FOREIGN_WARS_COOLDOWN INTEGER, ATTACKS INTEGER, ATTACKS_COOLDOWN INTEGER, RELATION_ATTACKS INTEGER, RELATION_ATTACKS_COOLDOWN INTEGER, NO_ANNEXED_ATTACKS INTEGER, NO_ANNEXED_ATTACKS_COOLDOWN INTEGER, ATTACKS_BARBARIAN INTEGER, ATTACKS_BARBARIAN_COOLDOWN INTEGER, HELP_OFFERS INTEGER, HELP_OFFERS_COOLDOWN INTEGER, FINANCIAL_REQUESTS INTEGER, RESOURCES_REQUESTS INTEGER, HELP_FROM_BOT INTEGER, EVENT_OFFERS INTEGER, EVENT_OFFERS_COOLDOWN INTEGER, MEETING_OFFERS INTEGER, MEETING_OFFERS_COOLDOWN INTEGER, PEACE_TREATY_OFFERS INTEGER, PEACE_TREATY_OFFERS_COOLDOWN INTEGER, EPIDEMIES_UNKNOWN INTEGER, EPIDEMIES_UNKNOWN_COOLDOWN INTEGER, EPIDEMIES_CAMP_FEVER INTEGER, EPIDEMIES_CAMP_FEVER_COOLDOWN INTEGER, EPIDEMIES_PLAGUE INTEGER, EPIDEMIES_PLAGUE_COOLDOWN INTEGER, EPIDEMIES_TUBERCULOSIS INTEGER, EPIDEMIES_TUBERCULOSIS_COOLDOWN INTEGER, EPIDEMIES_MALARIA INTEGER, EPIDEMIES_MALARIA_COOLDOWN INTEGER, RULER_DAYS INTEGER, RULER_DAYS_COOLDOWN INTEGER, FOREIGN_QUERIES INTEGER, FOREIGN_QUERIES_COOLDOWN INTEGER, TRADE_AGREEMENT_OFFERS INTEGER, TRADE_AGREEMENT_OFFERS_COOLDOWN INTEGER, NEWSPAPER_UPDATE_COOLDOWN INTEGER, PARLEY_SUCCESS INTEGER, PIRATES_NEAR_COOLDOWN INTEGER, PIRATES_FAR_COOLDOWN INTEGER, PIRATE_FRATERNITY_COOLDOWN INTEGER, ROBBERS_COOLDOWN INTEGER, SEPARATISM_COOLDOWN INTEGER, RELATION_MESSAGE_COOLDOWN INTEGER);");
	}

	private void createLawsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE LAWS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MILITARY_LAW TEXT, ECONOMIC_LAW TEXT, MILITARY_DAYS_LEFT INTEGER, ECONOMIC_DAYS_LEFT INTEGER);");
	}

	private void createReligionTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE RELIGION ( ID INTEGER PRIMARY KEY AUTOINCREMENT , CURRENT_RELIGION TEXT, CHANGE_DAYS_LEFT INTEGER, IS_COLONY INTEGER, COUNTRY_ID INTEGER);");
	}

	private void createDiplomacyTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE DIPLOMACY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, HAS_EMBASSY INTEGER, EMBASSY_BUILD_DAYS INTEGER, PEACE_TREATY_TERM INTEGER, PEACE_TREATY_REQUEST_DAYS INTEGER, HAS_TRADE_AGREEMENT INTEGER, TRADE_AGREEMENT_REQUEST_DAYS INTEGER, PEACE_TREATY_TOTAL_DAYS INTEGER, TRADE_AGREEMENT_TOTAL_DAYS INTEGER, REQUESTED_PRODUCT_TYPE INTEGER, REQUESTED_PRODUCT_AMOUNT INTEGER, REQUIRED_MILITARY_PRODUCT TEXT, REQUIRED_FOSSIL_PRODUCT TEXT, REQUIRED_DOMESTIC_PRODUCT TEXT, ANGRY_COUNTRY INTEGER, END_DAY_PARLEY TEXT, HAS_DEFENSIVE_ALLIANCE INTEGER, DEFENSIVE_ALLIANCE_REQUEST_DAYS INTEGER, DEFENSIVE_ALLIANCE_TOTAL_DAYS INTEGER, HAS_RESEARCH_CONTRACT INTEGER, DATE_ASK_HELP_FROM_BOT TEXT);");
	}

	private void createPurchasesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PURCHASES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , DAILY_INCOME TEXT, EPIDEMIES_DISABLED INTEGER, ATTACKS_DISABLED INTEGER, RIOTS_DISABLED INTEGER, PREMIUM_ENABLED INTEGER, ACCELERATION_ENABLED INTEGER, ADS_DISABLED INTEGER, NAVY_OFFICER INTEGER, MILITARY_OFFICER INTEGER, GENERAL_OFFICER INTEGER, TRIBUTE_OFFICER INTEGER, TRADE_OFFICER INTEGER, BUILDING_OFFICER INTEGER, IS_FIRST_PURCHASE_DONE INTEGER, IS_FIRST_PURCHASE_GEMS_DONE INTEGER, ADS_VIEWS_FROM_SHOP INTEGER, ADS_VIEWS_FROM_ANY_SCREEN INTEGER, GOLD_GEMS_SUB INTEGER, GOLD_GEMS_START_TIME FLOAT, GOLD_GEMS_FINISH_TIME FLOAT);");
	}

	private void createMeetingsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MEETINGS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MEETING_ID INTEGER, COUNTRY_ID INTEGER, TYPE TEXT, DAYS_TO_VOTE INTEGER, ACCEPTED INTEGER, PLAYER_AGREED INTEGER, DAYS_FOR_HISTORY INTEGER, TOTAL_DAYS INTEGER, DAYS_TO_EXPIRE INTEGER, STATE TEXT, TARGET_COUNTRY_ID INTEGER, RESOURCE_TYPE TEXT);");
	}

	private void createMeetingHistoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MEETINGS_HISTORY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MEETING_ID INTEGER, COUNTRY_ID INTEGER, COUNTRY TEXT, AGREED INTEGER, ATTITUDE INTEGER, VOTES INTEGER);");
	}

	private void createNewsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE NEWS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , TOP_MESSAGE TEXT, LOCALE TEXT);");
	}

	private void createOfficersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE OFFICERS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , OFFICER_TYPE TEXT, OFFICER_RANK INTEGER);");
	}

	private void createDisplayMetricsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE DISPLAY_METRICS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , TAG TEXT, VALUE INTEGER);");
	}

	private void createPartyTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PARTY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , TYPE TEXT, DAYS_LEFT INTEGER);");
	}

	private void createStoragesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE STORAGES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , STORAGE_TYPE TEXT, STORAGE_LEVEL INTEGER, DAYS_TO_UPGRADE INTEGER);");
	}

	private void createNewspaperTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE NEWSPAPER ( ID INTEGER PRIMARY KEY AUTOINCREMENT , NEWS_ID INTEGER, ACTIVE INTEGER, CATEGORY INTEGER, TYPE TEXT, DAYS INTEGER, COUNTRY_ONE_ID TEXT, COUNTRY_TWO_ID INTEGER, MILITARY_GOODS_TYPE TEXT, FOSSIL_GOODS_TYPE TEXT, DOMESTIC_GOODS_TYPE TEXT, PEACE_TREATY_DATE TEXT, GOODS_AMOUNT INTEGER, MILITARY_LAW_TYPE TEXT, ECONOMIC_LAW_TYPE TEXT);");
	}

	private void createAchievementsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ACHIEVEMENTS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MILITARY_FIRST_WIN INTEGER, MILITARY_ANNEX_1 INTEGER, MILITARY_ANNEX_2 INTEGER, MILITARY_ANNEX_3 INTEGER, MILITARY_INDEPENDENCE INTEGER, GOLD_INCOME_1 INTEGER, GOLD_INCOME_2 INTEGER, GOLD_INCOME_3 INTEGER, GOLD_AMOUNT_1 INTEGER, GOLD_AMOUNT_2 INTEGER, GOLD_AMOUNT_3 INTEGER, MERCHANT INTEGER, NONAGRESSION INTEGER, AMBASSADOR INTEGER, RELIGION INTEGER, LAWMAKER INTEGER, DIPLOMAT INTEGER, MILITARY_BARBARIANS_1 INTEGER, MILITARY_BARBARIANS_2 INTEGER, MILITARY_RANK_1 INTEGER, MILITARY_RANK_2 INTEGER, MILITARY_RANK_3 INTEGER, MILITARY_RANK_4 INTEGER, MILITARY_WINS_1 INTEGER, MILITARY_WINS_2 INTEGER, MILITARY_WINS_3 INTEGER, MILITARY_WINS_4 INTEGER, HELP INTEGER, TOTAL_BATTLES INTEGER, TOTAL_VICTORIES INTEGER, PUSHED_BATTLES INTEGER, PUSHED_VICTORIES INTEGER);");
	}

	private void createMessagesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MESSAGES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MESSAGE_ID INTEGER, CATEGORY TEXT, TYPE TEXT, DAY INTEGER, MONTH INTEGER, YEAR INTEGER, COUNTRY_ID INTEGER, COUNTRY_NAME TEXT, DECISION TEXT, OBSOLETE INTEGER, READ INTEGER, TARGET_COUNTRY_ID INTEGER, TARGET_COUNTRY_NAME TEXT, AMOUNT TEXT, COST TEXT, EPIDEMY_TYPE TEXT, EPIDEMY_MEASURE_TYPE TEXT, RES_TYPE TEXT, ARMY_UNIT_TYPE TEXT, MEETING_ID INTEGER, MEETING_TYPE TEXT, SAVED TEXT, DEAD TEXT, CARAVAN_ID INTEGER, PRICE_FOR_TYPE TEXT, INVASION_ID INTEGER, ALLY_COUNTRY_ID INTEGER, BANDITS_TYPE TEXT);");
	}

	private void createMessagesWithLossesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MESSAGES_WITH_LOSSES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MESSAGE_ID INTEGER, TYPE TEXT, PLAYER INTEGER, AMOUNT TEXT);");
	}

	private void createSpiesSucceedMessagesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MESSAGES_SPIES_SUCCEED ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MESSAGE_ID INTEGER, TYPE TEXT, POWER INTEGER, AMOUNT TEXT);");
	}

	private void createMapCountryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MAP_COUNTRY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COUNTRY_ID INTEGER, ANNEXED INTEGER, ANNEXED_BY_ID INTEGER, ANNEXOR_NAME_VISIBLE INTEGER, UPDATED INTEGER);");
	}

	private void createMapBorderTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MAP_BORDER ( ID INTEGER PRIMARY KEY AUTOINCREMENT , NAME TEXT, TYPE INTEGER, VISIBLE INTEGER, UPDATED INTEGER);");
	}

	private void createMapColonyTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MAP_COLONY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , COLONY_ID INTEGER, COLONY_MAP_ID INTEGER, COLONIZED_BY_ID INTEGER, COLONIZER_NAME_VISIBLE INTEGER, STUB_UPDATED INTEGER, COLONIZER_NAME_UPDATED INTEGER);");
	}

	/**
	 * The three *_INVITED columns are the ones upgradeFrom57 adds to older files.
	 */
	private void createSocialVisited(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE SOCIAL_VISITED ( ID INTEGER PRIMARY KEY AUTOINCREMENT , FACEBOOK_VISITED INTEGER, VKONTAKTE_VISITED INTEGER, INSTAGRAM_VISITED INTEGER, TWITTER_VISITED INTEGER, FACEBOOK_INVITED INTEGER, VKONTAKTE_INVITED INTEGER, TWITTER_INVITED INTEGER);");
	}

	private void createColonyTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE COLONY (ID INTEGER PRIMARY KEY AUTOINCREMENT , COLONY_ID INTEGER, AREA INTEGER, POPULATION INTEGER, COLONIZED_BY_ID INTEGER, RELIGION_TYPE TEXT, NAME TEXT, COLONIZATION_DATE TEXT);");
	}

	private void createColonizationTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE COLONIZATION (ID INTEGER PRIMARY KEY AUTOINCREMENT , COLONIZATION_ID INTEGER, MERCENARIES_QUANTITY INTEGER, DAYS_LEFT INTEGER, TOTAL_DAYS INTEGER, STAGE TEXT, TARGET_COLONY_ID INTEGER);");
	}

	private void createMapNameGroups(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MAP_NAME_GROUPS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , GROUP_NAME TEXT, GROUP_LINE TEXT);");
	}

	private void createBanditsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BANDITS (ID INTEGER PRIMARY KEY AUTOINCREMENT , BANDITS_ID INTEGER, TYPE TEXT, ACTIVE INTEGER, DAYS_LEFT INTEGER, TRAVELLING_DAYS INTEGER, TOTAL_COSTS FLOAT, POINT_X INTEGER, POINT_Y INTEGER, POINT_ID TEXT, SWORDSMAN_LOST INTEGER, SPEARMAN_LOST INTEGER, ARCHER_LOST INTEGER, HORSEMAN_LOST INTEGER, WARSHIP_LOST INTEGER, SIEGE_WEAPON_LOST INTEGER);");
	}

	private void createMessageWarRewardTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MESSAGE_WAR_REWARD ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MESSAGE_ID INTEGER, BATTLE_WITH_BANDITS INTEGER, IS_ANNEXATION INTEGER, POPULATION_AMOUNT_TEXT TEXT, POPULATION_AMOUNT INTEGER );");
	}

	private void createBigResearchTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BIG_RESEARCH ( ID INTEGER PRIMARY KEY AUTOINCREMENT , BIG_RESEARCH_TYPE TEXT, DAYS_RESEARCH INTEGER);");
	}

	private void createMissionsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MISSIONS ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MISSION_ID INTEGER, TYPE TEXT, OBJECT_TYPE TEXT, STATUS INTEGER, ACTIVE INTEGER, COOLDOWN INTEGER, TASK_AMOUNT INTEGER, OBJECTS FLOAT, ORDER_NUMBER INTEGER, GOLD_REWARD INTEGER, GEMS_REWARD INTEGER, IS_TUTORIAL INTEGER);");
	}

	private void createMercenariesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MERCENARIES ( ID INTEGER PRIMARY KEY AUTOINCREMENT , MERCENARIES_ID INTEGER, DAYS_LEFT INTEGER, TOTAL_DAYS INTEGER, TARGET_COUNTRY_ID INTEGER, TYPE INTEGER)");
	}

	private void createAlliedArmyTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ALLIED_ARMY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , ALLIED_ARMY_ID INTEGER, ALLY_COUNTRY_ID INTEGER, TARGET_COUNTRY_ID INTEGER, DAYS_LEFT INTEGER, TOTAL_DAYS INTEGER, MOVEMENT_STAGE INTEGER, IS_TAKES_HELP INTEGER, SWORDSMEN TEXT, SPEARMEN TEXT, ARCHERS TEXT, HORSEMEN TEXT, WARSHIPS TEXT, SIEGE_WEAPON TEXT)");
	}

	private void createWarsHistoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE WARS_HISTORY ( ID INTEGER PRIMARY KEY AUTOINCREMENT , INVADER_ID INTEGER, TARGET_ID INTEGER, DATE TEXT)");
	}

	private void createHighscoreTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE HIGH_SCORE ( ID INTEGER PRIMARY KEY AUTOINCREMENT , TYPE TEXT, VALUE INTEGER)");
	}

	/**
	 * DATA_ID is NOT NULL, so each row must point at a DATA row. ON DELETE CASCADE removes these
	 * rows when their DATA row is deleted, but SQLite only enforces foreign keys on a connection
	 * where enforcement has been switched on, since it is off by default.
	 */
	private void createInstancedInfoTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE INSTANCED_INFO ( ID INTEGER PRIMARY KEY AUTOINCREMENT , DETACHMENT_ID INTEGER,TYPE TEXT, ROWS INTEGER,SIDE TEXT,COLUMNS INTEGER,IS_VISIBLE INTEGER,DATA_ID INTEGER NOT NULL,NUMBER_INDEX_OF_DETACHMENT INTEGER,NUMBER_UNITS_OF_DETACHMENT INTEGER,POSITION TEXT,STEPS INTEGER,PART_DETACHMENT_POTENTIAL DOUBLE,PART_START_ARMY_POTENTIAL DOUBLE,ACT TEXT,EFFECT TEXT,FOREIGN KEY (DATA_ID) REFERENCES DATA(ID) ON DELETE CASCADE)");
	}

	/**
	 * Position and rotation values on three axes, as FLOAT columns; rows of INSTANCED_INFO refer
	 * to these rows through DATA_ID.
	 */
	private void createDataTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE DATA ( ID INTEGER PRIMARY KEY AUTOINCREMENT , X FLOAT, Y FLOAT,Z FLOAT,ROTATE_X FLOAT,ROTATE_Y FLOAT,ROTATE_Z FLOAT)");
	}

	/**
	 * The static save, update and delete methods do not touch this helper's connection; each one
	 * only passes its statement, model or SQL text on to GameEngineController.
	 */
	public static void save (final SQLiteStatement statement) {
		GameEngineController.addSaveToDB(statement);
	}

	/**
	 * Overloaded with the String and List versions below, so which GameEngineController entry
	 * point receives the request depends on the argument's static type.
	 */
	public static void update (final Savable model) {
		GameEngineController.addUpdateToDB(model);
	}

	public static void update (final String sqlQuery) {
		GameEngineController.addUpdateToDB(sqlQuery);
	}

	/**
	 * The whole list is handed over in one call rather than one call per query.
	 */
	public static void update (final List<String> sqlQueries) {
		GameEngineController.addUpdateToDB(sqlQueries);
	}

	/**
	 * Takes a prepared statement, as save does, and passes it on to
	 * GameEngineController.addDeleteToDB.
	 */
	public static void delete (final SQLiteStatement statement) {
		GameEngineController.addDeleteToDB(statement);
	}

}
