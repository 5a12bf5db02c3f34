/*
 * Persists a day count per research type in the BIG_RESEARCH table. listAllHashMap reads every row
 * into a map keyed by research type, save inserts one row through a compiled statement, and
 * dropTable clears all rows. Statements are compiled anew on each call from the database handle
 * the base class provides.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.BigResearchType;

import java.util.HashMap;

public class BigResearchRepository extends DatabaseRepositoryImpl {

    public HashMap<BigResearchType, Integer> listAllHashMap() {
        Cursor cursor = getCursor("SELECT * FROM BIG_RESEARCH", null);

        // A null cursor yields null rather than an empty map, so callers must handle both results.
        if (cursor == null) {
            return null;
        }

        HashMap<BigResearchType, Integer> bigResearchHashMap = new HashMap<>();
        int indexBigResearchType = cursor.getColumnIndex("BIG_RESEARCH_TYPE");
        int indexDaysResearch = cursor.getColumnIndex("DAYS_RESEARCH");
        // Rows sharing a type collapse into one entry: HashMap.put keeps the value from the last
        // row read.
        while (cursor.moveToNext()) {
            bigResearchHashMap.put(
                    BigResearchType.fromString(cursor.getString(indexBigResearchType)),
                    cursor.getInt(indexDaysResearch)
            );
        }
        closeCursor(cursor);
        return bigResearchHashMap;
    }

    public void save(BigResearchType bigResearchType, Integer length) {
        // Null arguments are dropped silently and nothing is written.
        if (bigResearchType == null || length == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(bigResearchType, length));
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(BigResearchType bigResearchType, Integer length) {
        SQLiteStatement sQLiteStatement = getDb().compileStatement("INSERT INTO BIG_RESEARCH (BIG_RESEARCH_TYPE,DAYS_RESEARCH ) VALUES (?1, ?2)");
        sQLiteStatement.bindAllArgsAsStrings(new String[]{String.valueOf(bigResearchType), String.valueOf(length)});
        return sQLiteStatement;
    }

    public SQLiteStatement createDropStatement() {
        // DELETE removes every row but leaves the table itself in place.
        return getDb().compileStatement("DELETE FROM BIG_RESEARCH");
    }
}
