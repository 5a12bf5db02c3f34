/*
 * Stores the army losses for a message in MESSAGES_WITH_LOSSES, one row per unit type and side.
 * The PLAYER column is "1" for the first map given to save and "0" for the second. loadFor selects
 * one side and rebuilds a map from ArmyUnitType to BigInteger amount. Handles come from the
 * DatabaseHelper singleton and are kept in the inherited sqLiteDatabase field. The
 * createXxxStatement helpers fetch a writable handle only when that field is null.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.utils.KievanLog;

import java.math.BigInteger;
import java.util.HashMap;

public class MessagesWithLossesRepository extends DatabaseRepositoryImpl {

    public MessagesWithLossesRepository() {}

    public MessagesWithLossesRepository(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    /**
     * Returns null when the message has no rows for that player value. Passing 1 gives back what
     * save stored from playerLosses, and 0 gives the neighbours' losses.
     */
    public HashMap<ArmyUnitType, BigInteger> loadFor(int messageId, int player) {
        sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM MESSAGES_WITH_LOSSES " +
                "WHERE MESSAGE_ID = " +
                String.valueOf(messageId) +
                " AND PLAYER = " +
                String.valueOf(player), null);

        if(c.getCount() == 0) {
            c.close();
            return null;
        }

        HashMap<ArmyUnitType, BigInteger> losses = new HashMap<>();
        final int TYPE_INDEX = c.getColumnIndex("TYPE");
        final int AMOUNT_INDEX = c.getColumnIndex("AMOUNT");
        while(c.moveToNext()) {
            // The type text is turned back into a unit through ArmyUnitType.fromString, matching
            // the String.valueOf(unit) that save wrote. If two rows share a type, the later row
            // overwrites the earlier one in the map.
            losses.put(ArmyUnitType.fromString(c.getString(TYPE_INDEX)),
                    new BigInteger(c.getString(AMOUNT_INDEX)));
        }
        c.close();
        return losses;
    }

    /**
     * Both maps must be non-null because their key sets are iterated. Rows are inserted one at a
     * time without a transaction, so a failed insert is logged and skipped while the others are
     * kept.
     */
    public void save(int messageId,
                     HashMap<ArmyUnitType, BigInteger> playerLosses,
                     HashMap<ArmyUnitType, BigInteger> neighborsLosses) {
        sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();

        // HashMap key order is unspecified, so the order in which rows are inserted is not fixed.
        for (ArmyUnitType unit : playerLosses.keySet()) {
            SQLiteStatement insertSQLLite = createInsertStatement(String.valueOf(messageId),
                    String.valueOf(unit),
                    "1",
                    String.valueOf(playerLosses.get(unit)));
            try {
                insertSQLLite.executeInsert();
            } catch (SQLException ex) {
                KievanLog.main("SQL: MessagesWithLossesRepository -> " + ex.getMessage());
                KievanLog.error(ex.getMessage());
            }
        }
        // Neighbour rows are tagged "0" so that loadFor can tell them apart from the player's
        // rows, which are tagged "1".
        for (ArmyUnitType unit : neighborsLosses.keySet()) {
            SQLiteStatement insertSQLLite = createInsertStatement(String.valueOf(messageId),
                    String.valueOf(unit),
                    "0",
                    String.valueOf(neighborsLosses.get(unit).toString()));
            try {
                insertSQLLite.executeInsert();
            } catch (SQLException ex) {
                KievanLog.main("SQL: MessagesWithLossesRepository -> " + ex.getMessage());
                KievanLog.error(ex.getMessage());
            }
        }
    }

    /**
     * Removes the rows for both sides of the message. Errors are logged and swallowed.
     */
    @Override
    public void delete(int messageId) {
        sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            SQLiteStatement deleteSQLite = sqLiteDatabase.compileStatement("DELETE FROM MESSAGES_WITH_LOSSES WHERE MESSAGE_ID = ?");
            deleteSQLite.bindLong(1, messageId);
            deleteSQLite.execute();

        } catch (SQLException ex) {
            KievanLog.main("SQL: MessagesWithLossesRepository -> " + ex.getMessage());
            KievanLog.error(ex.getMessage());
        }
    }

    /**
     * Deletes every row but keeps the table; an SQL error from execute reaches the caller.
     */
    @Override
    public void dropTable() {
        SQLiteStatement deleteSQLLite = createDropStatement();
        deleteSQLLite.execute();
    }

    /**
     * Callers convert every value to a string beforehand, and all four are bound as text in column
     * order.
     */
    public SQLiteStatement createInsertStatement(String messageId, String unit, String player, String amount) {
        if(sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        SQLiteStatement insertSQLLite;
        insertSQLLite = sqLiteDatabase.compileStatement(
                "INSERT INTO MESSAGES_WITH_LOSSES (MESSAGE_ID," +
                        "TYPE," +
                        "PLAYER," +
                        "AMOUNT " +
                        ") VALUES (?1, ?2, ?3, ?4)"
        );

        insertSQLLite.bindAllArgsAsStrings(new String[]{
                messageId, unit, player, amount
        });

        return insertSQLLite;
    }

    public SQLiteStatement createDropStatement() {
        if(sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        SQLiteStatement dorpSQLLite;
        dorpSQLLite = sqLiteDatabase.compileStatement("DELETE FROM MESSAGES_WITH_LOSSES");
        return dorpSQLLite;
    }

}
