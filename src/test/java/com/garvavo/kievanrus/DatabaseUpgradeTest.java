/*
 * Builds a new install's database, records its tables and columns, strips everything listed in
 * ADDED and marks the file as version 50. A normal start must then run the upgrades and end with
 * the recorded schema and the helper's current version. The helper is closed between the two
 * halves so the start opens the file afresh and sees the lowered version.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * An app update: the save database is still at version 50, without the tables and columns the
 * later versions added. The next start upgrades it through every step to the manifest's version,
 * to the schema a new install gets, and the game starts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /** What the upgrade steps from version 50 on add, as table → columns (none: the whole table). */
    private static final String[][] ADDED = {
            {"PLAYER_COUNTRY", "CURRENT_BIG_RESEARCH", "EXPERIENCE"}, {"ARMY_UNIT_COUNTRY", "RESEARCH_LEVEL"},
            {"BIG_RESEARCH"}, {"MISSIONS"}, {"MERCENARIES"}, {"ALLIED_ARMY"}, {"WARS_HISTORY"}, {"HIGH_SCORE"},
            {"INSTANCED_INFO"}, {"DATA"},
            {"INVASION", "IS_QUERIED"}, {"CARAVAN", "BIND_TO_MESSAGE"}, {"WAR_END_DIALOG", "MESSAGE_ID"},
            {"EVENT", "RELATION_ATTACKS", "RELATION_ATTACKS_COOLDOWN", "NO_ANNEXED_ATTACKS",
                    "NO_ANNEXED_ATTACKS_COOLDOWN", "SEPARATISM_COOLDOWN", "RELATION_MESSAGE_COOLDOWN",
                    "FINANCIAL_REQUESTS", "RESOURCES_REQUESTS", "HELP_FROM_BOT"},
            {"MESSAGE_WAR_REWARD", "IS_ANNEXATION", "POPULATION_AMOUNT", "POPULATION_AMOUNT_TEXT"},
            {"RELIGION", "COUNTRY_ID", "IS_COLONY"},
            {"ANNEXED_COUNTRIES", "TENSITY", "RIOTS_PER_YEAR", "RIOTS_TOTAL", "PROMISES", "ROBBERIES_PER_YEAR",
                    "IS_TRIBUTE", "RELIGION", "CUSTOM_NAME", "INTIMIDATE_PER_YEAR", "DAYS_TO_HELP"},
            {"COLONY", "RELIGION_TYPE", "NAME", "COLONIZATION_DATE"},
            {"COUNTRY", "RELATIONSHIP_COOLDOWN", "SURRENDER_DEMANDS", "ROBBERIES", "UPHOLD_AMOUNT", "SEND_ATTACK"},
            {"DIPLOMACY", "HAS_DEFENSIVE_ALLIANCE", "DEFENSIVE_ALLIANCE_REQUEST_DAYS", "DEFENSIVE_ALLIANCE_TOTAL_DAYS",
                    "HAS_RESEARCH_CONTRACT", "DATE_ASK_HELP_FROM_BOT"},
            {"MESSAGES", "ALLY_COUNTRY_ID"},
            {"PURCHASES", "GOLD_GEMS_SUB", "GOLD_GEMS_START_TIME", "GOLD_GEMS_FINISH_TIME"},
            {"DIVISION", "DIVISION_ID"},
            {"SOCIAL_VISITED", "FACEBOOK_INVITED", "VKONTAKTE_INVITED", "TWITTER_INVITED"},
    };

    @Test
    public void aVersion50SaveIsUpgradedAndTheGameStartsOnIt() throws Exception {
        // A new install's schema, then taken back to what version 50 had.
        GameEngineController.bindContext(RuntimeEnvironment.getApplication());
        // The helper is only asked for after the context is bound; the first writable open creates
        // the new install's schema captured next.
        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        Map<String, Set<String>> newInstall = schema(db);
        for (String[] added : ADDED) {
            // A one-name entry drops the whole table and its column loop runs zero times; longer
            // entries keep the table and drop each listed column.
            if (added.length == 1) {
                db.execSQL("DROP TABLE " + added[0]);
            }
            for (int i = 1; i < added.length; i++) {
                db.execSQL("ALTER TABLE " + added[0] + " DROP COLUMN " + added[i]);
            }
        }
        // A stored version below the helper's makes SQLiteOpenHelper call onUpgrade on the next
        // open, from 50 on.
        db.setVersion(50);
        // Closed so the start below reopens the file and reads version 50.
        helper.close();

        Activity main = Launcher.startWithoutTutorial();

        assertEquals(MainActivity.class, main.getClass());
        db = DatabaseHelper.getInstance().getWritableDatabase();
        // Every upgrade step has run up to the version the helper reports.
        assertEquals(DatabaseHelper.getDataBaseVersion(main), db.getVersion());
        // Compares table names and column name sets only; column types, order and defaults are not
        // checked.
        assertEquals(newInstall, schema(db));
        assertNotNull(PlayerCountry.getInstance().getMainResources());
    }

    /**
     * Sorted maps and sets give a readable diff when the two snapshots differ; equality itself
     * does not depend on order.
     */
    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        Map<String, Set<String>> schema = new TreeMap<>();
        // sqlite_master also lists tables Android and SQLite keep for themselves, which appear in
        // both snapshots and so match.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (tables.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                    while (info.moveToNext()) {
                        columns.add(info.getString(info.getColumnIndex("name")));
                    }
                }
                schema.put(tables.getString(0), columns);
            }
        }
        return schema;
    }
}
