package com.garvavo.kievanrus.utils;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.repository.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects statements and runs them together in one transaction: the plain statements (drops and
 * deletes) first, then the inserts.
 */
public class DatabaseQueryHelper {

    private final List<SQLiteStatement> statementList = new ArrayList<>();
    private final List<SQLiteStatement> insertStatementList = new ArrayList<>();

    public synchronized void addToStatementList(SQLiteStatement statement) {
        statementList.add(statement);
    }

    public synchronized void addToInsertStatementList(SQLiteStatement statement) {
        insertStatementList.add(statement);
    }

    /**
     * Runs the queued plain statements; queued inserts wait for loadGameStateInTransaction.
     */
    public synchronized void executeInTransaction() {
        runInTransaction(false);
    }

    /**
     * Replaces the saved game: the queued drops, then the queued inserts, committed together.
     */
    public synchronized void loadGameStateInTransaction() {
        runInTransaction(true);
    }

    private void runInTransaction(boolean withInserts) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (SQLiteStatement statement : statementList) {
                statement.execute();
            }
            if (withInserts) {
                for (SQLiteStatement insert : insertStatementList) {
                    insert.executeInsert();
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            KievanLog.error("SQL: DatabaseQueryHelper -> runInTransaction(): " + e.getMessage());
        } finally {
            db.endTransaction();
            statementList.clear();
            if (withInserts) {
                insertStatementList.clear();
            }
        }
    }
}
