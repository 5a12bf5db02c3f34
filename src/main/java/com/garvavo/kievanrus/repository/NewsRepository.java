/*
 * Keeps a message and a locale in the NEWS table. init inserts a row whose two values are empty
 * strings. loadAll reads the first row back into a map under the keys message and locale, and
 * dropTable deletes every row.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;

public class NewsRepository extends DatabaseRepositoryImpl {

    public HashMap<String, String> loadAll() {
        HashMap<String, String> hashMap = new HashMap<>();
        Cursor cursor = getCursor("SELECT * FROM NEWS", null);
        if (cursor == null) {
            return null;
        }
        // Only the first row is read; init is the method here that inserts one.
        cursor.moveToNext();

        int idxTopMessage = cursor.getColumnIndex("TOP_MESSAGE");
        int idxLocale = cursor.getColumnIndex("LOCALE");

        String message = cursor.getString(idxTopMessage);
        String locale = cursor.getString(idxLocale);

        // Each asterisk in the stored text is returned as an apostrophe, so the stored text don*t
        // comes back as don't.
        hashMap.put("message", message.replace("*", "'"));
        hashMap.put("locale", locale);
        closeCursor(cursor);
        return hashMap;
    }

    public void init() {
        final String SQL = "INSERT INTO NEWS (TOP_MESSAGE,LOCALE ) VALUES (?1, ?2)";
        SQLiteStatement statement = getDb().compileStatement(SQL);
        statement.bindAllArgsAsStrings(new String[]{"", ""});
        DatabaseHelper.save(statement);
    }

    @Override
    public void dropTable() {
        SQLiteStatement statement = createDropStatement();
        statement.execute();
    }

    // from here only low level db routines
    public SQLiteStatement createDropStatement() {
        final String SQL = "DELETE FROM NEWS";

        return getDb().compileStatement(SQL);
    }
}
