/*
 * Keeps named screen measurements as tag and integer pairs in DISPLAY_METRICS. load returns them
 * as a map, and the two save methods insert one row per value, six for a Metrics object.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.utils.DisplayMetricsHelper;

import java.util.HashMap;

public class DisplayMetricsRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when the table is empty. If a tag occurs in more than one row, HashMap.put
     * keeps whichever row the cursor returns last.
     */
    public HashMap<String, Integer> load() {
        Cursor cursor;
        cursor = getCursor("SELECT * FROM DISPLAY_METRICS", null);
        if (cursor == null) {
            return null;
        }

        int tagIdIndex = cursor.getColumnIndex("TAG");
        int valueIdIndex = cursor.getColumnIndex("VALUE");
        HashMap<String,Integer> displayMetrics = new HashMap<>();

        while (cursor.moveToNext()) {
            displayMetrics.put(cursor.getString(tagIdIndex), cursor.getInt(valueIdIndex));
        }
        closeCursor(cursor);
        return displayMetrics;
    }

    /**
     * Suffixes the tag for each field, so tag "map" writes map-left, map-right, map-top,
     * map-bottom, map-width and map-height.
     */
    public void save(String tag, DisplayMetricsHelper.Metrics m) {
        save(tag + "-left", m.left);
        save(tag + "-right", m.right);
        save(tag + "-top", m.top);
        save(tag + "-bottom", m.bottom);
        save(tag + "-width", m.width);
        save(tag + "-height", m.height);
    }

    /**
     * Each call compiles and saves its own insert; a null tag becomes the text null through
     * String.valueOf.
     */
    public void save(String tag, int value) {
        String INSERT_STRING =
                "INSERT INTO DISPLAY_METRICS "
                        + "(TAG"
                        + ",VALUE"
                        + " ) "
                        + "VALUES (?1, ?2)";

        SQLiteStatement stmt = getDb().compileStatement(INSERT_STRING);
        String[] strings = {String.valueOf(tag), String.valueOf(value)};
        stmt.bindAllArgsAsStrings(strings);
        DatabaseHelper.save(stmt);
    }

    /**
     * Empties the table at once, outside startTransaction.
     */
    @Override
    public void dropTable() {
        // delete self table
        SQLiteStatement stmt = createDropStatement();
        stmt.execute();
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM DISPLAY_METRICS");
    }
}
