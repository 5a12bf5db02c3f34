/*
 * Stores and reads WAR_END_DIALOG rows as WarEndDialogItem objects, using the query helpers
 * inherited from DatabaseRepositoryImpl. Writes compile a statement in createInsertStatement and
 * hand it to DatabaseHelper.save. Reads go through findById, and listAll first gathers every ID
 * and then calls findById once per ID. dropTable empties the table but leaves it in place.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.WarEndDialogItem;

import java.util.ArrayList;
import java.util.List;

public class WarEndDialogRepository extends DatabaseRepositoryImpl {

    private static final String SELECT_ALL_SQL = "SELECT * FROM WAR_END_DIALOG";
    private static final String SELECT_BY_ID_SQL = "SELECT * FROM WAR_END_DIALOG WHERE ID = ?";
    private static final String DELETE_BY_ID_SQL = "DELETE FROM WAR_END_DIALOG WHERE ID = ?";
    /**
     * Eight positional parameters in column order, all of which createInsertStatement binds as
     * strings.
     */
    private static final String SAVE_SQL = "INSERT INTO WAR_END_DIALOG (ID,WAR_ID,IS_CLOSE," +
            "DAYS_RETURN,GEMS_REWARD,INVASION_ID,COUNTRY_ID,MESSAGE_ID ) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8)";
    private static final String DROP_SQL = "DELETE FROM WAR_END_DIALOG";

    /**
     * A fresh item comes back even when no row matches, so callers get default field values rather
     * than null unless the cursor itself is null. If several rows share the ID, each overwrites
     * the fields and the last one wins. The item's own ID is never set here.
     */
    @Override
    public WarEndDialogItem findById(int id) {
        Cursor cursor = getCursor(SELECT_BY_ID_SQL, new String[] { String.valueOf(id) });

        if (cursor == null) {
            return null;
        }
        int warId = cursor.getColumnIndex("WAR_ID");
        int days = cursor.getColumnIndex("DAYS_RETURN");
        int countryId = cursor.getColumnIndex("COUNTRY_ID");
        int invasionId = cursor.getColumnIndex("INVASION_ID");
        int isClose = cursor.getColumnIndex("IS_CLOSE");
        int gemsCol = cursor.getColumnIndex("GEMS_REWARD");
        int messageId = cursor.getColumnIndex("MESSAGE_ID");
        WarEndDialogItem warEndDialogItem = new WarEndDialogItem();

        while (cursor.moveToNext()) {
            warEndDialogItem.setWarId(cursor.getInt(warId));
            warEndDialogItem.setDaysReturn(cursor.getInt(days));
            warEndDialogItem.setGemsReward(cursor.getInt(gemsCol));
            warEndDialogItem.setCountryId(cursor.getInt(countryId));
            warEndDialogItem.setInvasionId(cursor.getInt(invasionId));
            // A stored 1 reads as closed, and any other value reads as open.
            warEndDialogItem.setClose(cursor.getInt(isClose) == 1);
            warEndDialogItem.setMessageId(cursor.getInt(messageId));
        }
        closeCursor(cursor);
        return warEndDialogItem;
    }

    /**
     * Returns an empty list when the database is closed or the query gives no cursor.
     */
    @Override
    public List<WarEndDialogItem> listAll() {
        List<WarEndDialogItem> finalList = new ArrayList<>();

        if (!getDb().isOpen()) {
            return finalList;
        }

        List<Integer> listOfIds = new ArrayList<>();
        Cursor cursor = getCursor(SELECT_ALL_SQL, null);

        if (cursor == null) {
            return finalList;
        }
        int idCol = cursor.getColumnIndex("ID");
        while (cursor.moveToNext()) {
            listOfIds.add(cursor.getInt(idCol));
        }
        // This cursor is closed before the lookups below, each of which opens its own cursor
        // through findById.
        closeCursor(cursor);

        // Walking backwards reverses query order, so IDs read as 3, 5, 7 come back as items for 7,
        // 5, 3.
        for (int i = listOfIds.size() - 1; i >= 0; i--) {
            finalList.add(findById(listOfIds.get(i)));
        }

        return finalList;
    }

    public void save(WarEndDialogItem warEndDialogItem) {
        if (warEndDialogItem == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(warEndDialogItem));
    }

    @Override
    public void delete(int id) {
        deleteInTransactionById(DELETE_BY_ID_SQL, id);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * ID and WAR_ID are bound as the fixed strings "1" and "0". The other six values come from the
     * item, with the close flag written as "1" or "0" to match the check in findById.
     */
    public SQLiteStatement createInsertStatement(WarEndDialogItem warEndDialogItem) {
        SQLiteStatement statement = getDb().compileStatement(SAVE_SQL);
        statement.bindAllArgsAsStrings(new String[] {"1",
                "0",
                !warEndDialogItem.isClose() ? "0" : "1",
                String.valueOf(warEndDialogItem.getDaysReturn()),
                String.valueOf(warEndDialogItem.getGemsReward()),
                String.valueOf(warEndDialogItem.getInvasionId()),
                String.valueOf(warEndDialogItem.getCountryId()),
                String.valueOf(warEndDialogItem.getMessageId())});

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement(DROP_SQL);
    }
}
