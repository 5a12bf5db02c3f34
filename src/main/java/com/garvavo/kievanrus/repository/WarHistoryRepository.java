/*
 * Records wars as invader, target and date rows in WARS_HISTORY, reads them all back as WarHistory
 * objects, and deletes them by their date string. Inserts are built by createInsertStatement and
 * passed to DatabaseHelper.save. dropTable deletes every row but keeps the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.WarHistory;

import java.util.ArrayList;
import java.util.List;

public class WarHistoryRepository extends DatabaseRepositoryImpl {

    private static final String SAVE_SQL = "INSERT INTO WARS_HISTORY" +
            " (INVADER_ID,TARGET_ID,DATE) VALUES (?1, ?2, ?3)";
    private static final String SELECT_ALL_SQL = "SELECT * FROM WARS_HISTORY";
    private static final String DROP_SQL = "DELETE FROM WARS_HISTORY";

    /**
     * An empty table gives an empty list, but a null cursor makes this return null, so callers
     * must handle both cases.
     */
    @Override
    public List<WarHistory> listAll() {
        List<WarHistory> finalList = new ArrayList<>();

        Cursor cursor = getCursor(SELECT_ALL_SQL, null);

        if (cursor == null) {
            return null;
        }
        int invaderId = cursor.getColumnIndex("INVADER_ID");
        int targetId = cursor.getColumnIndex("TARGET_ID");
        int date = cursor.getColumnIndex("DATE");

        while (cursor.moveToNext()) {
            WarHistory warHistory = new WarHistory();
            warHistory.setInvaderId(cursor.getInt(invaderId));
            warHistory.setTargetId(cursor.getInt(targetId));
            warHistory.setDate(cursor.getString(date));
            finalList.add(warHistory);
        }
        closeCursor(cursor);

        return finalList;
    }

    /**
     * A null entry is ignored and no row is inserted.
     */
    public void save(WarHistory warHistory) {
        if (warHistory == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(warHistory));
    }

    public SQLiteStatement createInsertStatement(WarHistory warHistory) {
        SQLiteStatement statement = getDb().compileStatement(SAVE_SQL);
        // The order matches ?1 to ?3 in SAVE_SQL: invader, then target, then date.
        statement.bindAllArgsAsStrings(new String[] {String.valueOf(warHistory.getInvaderId()),
                String.valueOf(warHistory.getTargetId()),
                String.valueOf(warHistory.getDate())});

        return statement;
    }

    /**
     * Every row whose DATE equals the given string exactly is removed, so several wars logged
     * under the same date are deleted together.
     */
    public void delete(String date) {
        String DELETE_BY_ID_SQL = "DELETE FROM WARS_HISTORY WHERE DATE = ?";
        SQLiteStatement statement = getDb().compileStatement(DELETE_BY_ID_SQL);
        statement.bindString(1, date);
        DatabaseHelper.delete(statement);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement(DROP_SQL);
    }

}
