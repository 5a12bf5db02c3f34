/*
 * Gives every repository a shared way to reach the database and run statements. getDb opens the
 * writable database from DatabaseHelper on first use unless one was passed to the constructor.
 * getCursor and closeCursor bracket a read inside a transaction, and startTransaction applies
 * batches of inserts, deletes, updates and drops as one unit. Most interface methods here are
 * empty or return null, so subclasses override only what their table needs.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.interfaces.DatabaseRepository;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.QueueItem;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseRepositoryImpl implements DatabaseRepository {
    /**
     * Set by the second constructor or lazily by getDb; reading it through getDb makes sure the
     * lazy open has happened first.
     */
    protected SQLiteDatabase sqLiteDatabase;

    public DatabaseRepositoryImpl() {
    }

    public DatabaseRepositoryImpl(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    @Override
    public SQLiteDatabase getDb() {
        if (sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    /**
     * Opens a transaction before the query. With no rows it closes the cursor, commits and returns
     * null, leaving nothing open; with rows the transaction stays open until the caller passes the
     * cursor to closeCursor.
     */
    public Cursor getCursor(String sql, String[] args) {
        getDb().beginTransaction();
        Cursor cursor = getDb().rawQuery(sql, args);
        if (cursor.getCount() == 0) {
            cursor.close();
            getDb().setTransactionSuccessful();
            getDb().endTransaction();
            return null;
        }
        return cursor;
    }

    public void closeCursor(Cursor cursor) {
        cursor.close();
        getDb().setTransactionSuccessful();
        getDb().endTransaction();
    }

    /**
     * Binds id to the first placeholder of sql and leaves running the statement to
     * DatabaseHelper.delete.
     */
    public void deleteInTransactionById(String sql, int id) {
        SQLiteStatement stmt = getDb().compileStatement(sql);
        stmt.bindLong(1, id);
        DatabaseHelper.delete(stmt);
    }

    @Override
    public Object findById(int id) {
        return null;
    }

    @Override
    public List<?> listAll() {
        return null;
    }

    @Override
    public void delete(int id) {

    }

    /**
     * Does not write anything itself; it hands the object to GameEngineController.addUpdateToDB.
     */
    @Override
    public void update(Savable object) {
        GameEngineController.addUpdateToDB(object);
    }

    @Override
    public void deleteInTransaction(Object object) {

    }

    /**
     * Runs all four groups in one transaction in a fixed order: inserts, then the deletion SQL
     * strings, then each Savable's getUpdateString, then drops. Only the map's values are used. If
     * any statement throws SQLException, the error is logged and endTransaction runs without
     * setTransactionSuccessful, so the whole batch is rolled back.
     */
    public void startTransaction(HashMap<String, Savable> updates, ArrayList<String> deletions, ArrayList<SQLiteStatement> inserts, ArrayList<SQLiteStatement> drops) {
        getDb().beginTransaction();
        try {
            for (SQLiteStatement insert : inserts) {
                insert.executeInsert();
            }
            for (String delete : deletions) {
                SQLiteStatement deleteStatement = getDb().compileStatement(delete);
                deleteStatement.execute();
            }

            for (Map.Entry<String, Savable> entry : updates.entrySet()) {
                SQLiteStatement updateStatement = getDb().compileStatement(entry.getValue().getUpdateString());
                updateStatement.execute();
            }

            for (SQLiteStatement drop : drops) {
                drop.execute();
            }

            getDb().setTransactionSuccessful();
        } catch (SQLException e) {
            String debugSql = "SQL: DatabaseRepositoryImpl -> startTransaction(): ";
            KievanLog.error(debugSql + e.getMessage());
        } finally {
            // These checks keep endTransaction from being called on a closed database or when no
            // transaction is open.
            if (getDb().isOpen() && getDb().inTransaction()) {
                getDb().endTransaction();
            }
        }
    }

    @Override
    public List<?> listAll(int countryId) {
        return null;
    }

    @Override
    public void dropTable() {

    }

    @Override
    public List<?> listAll(String item, int category) {
        return null;
    }

    @Override
    public List<? extends QueueItem> listAll(String buildingType, int countryId, QueueItemType itemType) {
        return null;
    }

    @Override
    public List<Division> listAll(DivisionType type) {
        return null;
    }
}
