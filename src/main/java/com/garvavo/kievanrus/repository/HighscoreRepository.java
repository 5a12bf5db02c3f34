/*
 * Reads and writes the HIGH_SCORE table, which holds a TYPE text and an integer VALUE per high
 * score. loadAll turns every row into a map entry. save and saveAll insert rows through statements
 * compiled by createInsertStatement and passed to DatabaseHelper.save. update instead rewrites
 * VALUE on rows already stored for a TYPE.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.HighscoreType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HighscoreRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null, not an empty map, when getCursor gives no cursor. Rows whose TYPE text
     * HighscoreType.fromString turns into null are skipped. If two rows map to the same type, the
     * later row overwrites the earlier entry.
     */
    public Map<HighscoreType, Integer> loadAll() {
        Map<HighscoreType, Integer> highscores = new HashMap<>();
        Cursor cursor = getCursor("SELECT * FROM HIGH_SCORE", null);
        if (cursor == null) {
            return null;
        }

        int columnType = cursor.getColumnIndex("TYPE");
        int columnValue = cursor.getColumnIndex("VALUE");

        while (cursor.moveToNext()) {
            HighscoreType type = HighscoreType.fromString(cursor.getString(columnType));
            if (type != null) {
                highscores.put(type, cursor.getInt(columnValue));
            }
        }

        closeCursor(cursor);
        return highscores;
    }

    public void saveAll(Map<HighscoreType, Integer> highscores) {
        for (Map.Entry<HighscoreType, Integer> entry: highscores.entrySet()) {
            save(entry.getKey(), entry.getValue());
        }
    }

    public void save(HighscoreType type, int value) {
        DatabaseHelper.save(createInsertStatement(type, value));
    }

    public SQLiteStatement createInsertStatement(HighscoreType type, int value) {
        String sql = "INSERT INTO HIGH_SCORE (TYPE,VALUE) VALUES (?1, ?2)";
        SQLiteStatement statement = getDb().compileStatement(sql);

        // TYPE is written as String.valueOf(type), so a null type is stored as the text "null".
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(type),
                String.valueOf(value)
        });

        return statement;
    }

    public void update(HighscoreType type, int value) {
        // Locale.US keeps the %d digits in ASCII whatever the device locale is.
        String sql = String.format(Locale.US, "UPDATE HIGH_SCORE SET VALUE = %d WHERE TYPE = '%s'", value, String.valueOf(type));
        DatabaseHelper.update(sql);
    }

}
