/*
 * Reads and writes MESSAGES_SPIES_SUCCEED rows, each tying a message id to one SpyReportItem's
 * type, power and amount. loadFor, save and delete each fetch the database from the DatabaseHelper
 * singleton and store it in the inherited sqLiteDatabase field. The createXxxStatement helpers
 * fetch a writable handle only if that field is still null, so they reuse whatever the previous
 * call left there. save builds one insert per item through createInsertStatement, loadFor rebuilds
 * the items, and delete and dropTable remove rows.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.SpyReportItem;
import com.garvavo.kievanrus.utils.KievanLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MessageSpiesSucceedRepository extends DatabaseRepositoryImpl {

    public MessageSpiesSucceedRepository() {
    }

    public MessageSpiesSucceedRepository(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    /**
     * Returns null, not an empty list, when the message has no rows, so callers must check for
     * null.
     */
    public List<SpyReportItem> loadFor(int messageId) {
        sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM MESSAGES_SPIES_SUCCEED " +
                "WHERE MESSAGE_ID = " + String.valueOf(messageId), null);
        if(c.getCount() == 0) {
            c.close();
            return null;
        }

        List<SpyReportItem> report = new ArrayList<>();
        final int TYPE_INDEX = c.getColumnIndex("TYPE");
        final int POWER_INDEX = c.getColumnIndex("POWER");
        final int AMOUNT_INDEX = c.getColumnIndex("AMOUNT");
        // Every matching row becomes one SpyReportItem; the list follows the cursor's row order.
        while(c.moveToNext()) {
            SpyReportItem reportItem = new SpyReportItem();
            reportItem.type = c.getString(TYPE_INDEX);
            reportItem.power = c.getInt(POWER_INDEX);
            // AMOUNT is parsed from the text that save wrote with String.valueOf. For example
            // "12.50" becomes a BigDecimal of 12.50 with its scale of two kept.
            reportItem.amount = new BigDecimal(c.getString(AMOUNT_INDEX));
            report.add(reportItem);
        }
        c.close();
        return report;
    }

    /**
     * No transaction covers the loop. A failed insert is logged and the remaining items are still
     * written. An empty list writes nothing.
     */
    public void save(int messageId, List<SpyReportItem> spyReport) {
        sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();

        // Each item is compiled and inserted on its own. Saving the same message twice adds
        // duplicate rows; nothing here removes old ones first.
        for(SpyReportItem spyReportItem : spyReport) {
            SQLiteStatement insertSQLLite = createInsertStatement(messageId, spyReportItem);
            try {
                insertSQLLite.executeInsert();
            } catch (SQLException ex) {
                KievanLog.main("SQL: MessageSpiesSucceedRepository -> " + ex.getMessage());
                KievanLog.error(ex.getMessage());
            }
        }
    }

    /**
     * Removes every row for the message. An SQLException is logged, not rethrown, so the caller
     * cannot tell whether the delete failed.
     */
    @Override
    public void delete(int messageId) {
        sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();

        try {
            SQLiteStatement deleteSQLite = sqLiteDatabase.compileStatement("DELETE FROM MESSAGES_SPIES_SUCCEED WHERE MESSAGE_ID = ?");
            deleteSQLite.bindLong(1, messageId);
            deleteSQLite.execute();

        } catch (SQLException ex) {
            KievanLog.main("SQL: MessageSpiesSucceedRepository -> " + ex.getMessage());
            KievanLog.error(ex.getMessage());
        }
    }

    /**
     * Empties the table with the DELETE built by createDropStatement, and the table itself
     * remains. Nothing catches SQL errors here, so they reach the caller.
     */
    @Override
    public void dropTable() {
        SQLiteStatement deleteSQLLite = createDropStatement();
        deleteSQLLite.execute();
    }

    public SQLiteStatement createInsertStatement(int messageId, SpyReportItem spyReportItem) {
        if(sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        SQLiteStatement insertSQLLite;
        insertSQLLite = sqLiteDatabase.compileStatement(
                "INSERT INTO MESSAGES_SPIES_SUCCEED (MESSAGE_ID," +
                        "TYPE," +
                        "POWER," +
                        "AMOUNT " +
                        ") VALUES (?1, ?2, ?3, ?4)"
        );

        // All four values are bound as text. BigDecimal's toString may use exponent form, for
        // example 1E+3, and new BigDecimal in loadFor parses that back to the same value.
        insertSQLLite.bindAllArgsAsStrings(new String[]{
                String.valueOf(messageId), spyReportItem.type, String.valueOf(spyReportItem.power), String.valueOf(spyReportItem.amount)
        });

        return insertSQLLite;
    }

    public SQLiteStatement createDropStatement() {
        if(sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        SQLiteStatement dorpSQLLite;
        dorpSQLLite = sqLiteDatabase.compileStatement("DELETE FROM MESSAGES_SPIES_SUCCEED");
        return dorpSQLLite;
    }

}
