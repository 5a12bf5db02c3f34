/*
 * Saves and loads the game clock in GAME_TIME: the date, a checked-button value and a defeat flag.
 * load reads only the first row while save always inserts a new one, so keeping a single row in
 * the table depends on calling dropTable before save.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.GameTime;

public class GameTimeRepository extends DatabaseRepositoryImpl {

    public GameTime load() throws SQLException {
        Cursor c = getCursor("SELECT * FROM GAME_TIME", null);

        if (c == null) {
            return null;
        }
        int CHECKED_BUTTON = c.getColumnIndex("CHECKED_BUTTON");
        int DAY = c.getColumnIndex("DAY");
        int MONTH = c.getColumnIndex("MONTH");
        int YEAR = c.getColumnIndex("YEAR");
        int IS_DEFEATED = c.getColumnIndex("IS_DEFEATED");

        // The row is reached with moveToFirst. The GameTime constructor takes year, month and day
        // first, the reverse of the column order, then the button and defeat values.
        c.moveToFirst();
        GameTime gameTime = new GameTime(
                c.getInt(YEAR),
                c.getInt(MONTH),
                c.getInt(DAY),
                c.getInt(CHECKED_BUTTON),
                c.getInt(IS_DEFEATED));

        closeCursor(c);

        return gameTime;
    }

    public void save(GameTime gameTime) {
        if (gameTime == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(gameTime));
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(GameTime gameTime) {
        // Values are bound as integers with bindLong rather than as text, positions 1 to 5
        // following the column list.
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO GAME_TIME (" +
                "CHECKED_BUTTON," +
                "DAY," +
                "MONTH," +
                "YEAR," +
                "IS_DEFEATED" +
                " ) VALUES " +
                "(?1, ?2, ?3, ?4, ?5)");
        statement.bindLong(1, gameTime.getCheckedButton());
        statement.bindLong(2, gameTime.getDay());
        statement.bindLong(3, gameTime.getMonth());
        statement.bindLong(4, gameTime.getYear());
        statement.bindLong(5, gameTime.getIsDefeated());
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM GAME_TIME");
    }
}
