/*
 * Keeps the SETTINGS table's row in step with a Settings object: load reads the first row's three
 * columns by name into a Settings, save inserts it through a statement built by
 * createInsertStatement, and updateSettings passes the object to the inherited update.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Settings;

/**
 * The single SETTINGS row.
 */
public class SettingsRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null while no row is stored.
     */
    public Settings load() {
        Cursor cursor = getCursor("SELECT * FROM SETTINGS", null);
        if (cursor == null) {
            return null;
        }

        // Indexes are looked up by column name, so the order of the SELECT * columns does not
        // matter.
        int idxShowRate = cursor.getColumnIndex("SHOW_RATE");
        int idxLastRateTime = cursor.getColumnIndex("LAST_RATE_TIME");
        int idxShowKickstarter = cursor.getColumnIndex("SHOW_KICKSTARTER");

        cursor.moveToNext();
        Settings settings = new Settings(cursor.getInt(idxShowRate), cursor.getString(idxLastRateTime),
                cursor.getInt(idxShowKickstarter));
        closeCursor(cursor);
        return settings;
    }

    public void save(Settings settings) {
        // A null settings writes nothing.
        if (settings == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(settings));
    }

    public void updateSettings(Settings settings) {
        update(settings);
    }

    public SQLiteStatement createInsertStatement(Settings settings) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO SETTINGS " +
                "(SHOW_RATE,LAST_RATE_TIME,SHOW_KICKSTARTER ) VALUES (?1, ?2, ?3)");

        // Each value is bound as text through String.valueOf, e.g. a show rate of 1 becomes "1";
        // the placeholders ?1 to ?3 follow the order of the column list.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(settings.getShowRate()),
                String.valueOf(settings.getLastRateTime()),
                String.valueOf(settings.getShowKickstarter())
        });
        return statement;
    }
}
