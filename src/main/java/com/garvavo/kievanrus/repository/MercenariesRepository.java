/*
 * Reads and writes mercenary campaigns in MERCENARIES. listAll maps each row's id, day counters,
 * target country and numeric type onto a Mercenaries object. save passes the compiled insert to
 * DatabaseHelper.save rather than running it. Deleting by object goes through the base helper, and
 * dropTable acts at once. The insert sets MERCENARIES_ID from the object, so the caller chooses
 * ids, not the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Mercenaries;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps MERCENARIES rows, keyed by MERCENARIES_ID, to Mercenaries campaigns.
 */
public class MercenariesRepository extends DatabaseRepositoryImpl {

    @Override
    public List<Mercenaries> listAll() {
        List<Mercenaries> list = new ArrayList<>();
        // A null cursor returns null rather than the empty list created above.
        Cursor cursor = getCursor("SELECT * FROM MERCENARIES", null);
        if (cursor == null) {
            return null;
        }

        int idxMercenariesId = cursor.getColumnIndex("MERCENARIES_ID");
        int idxDaysLeft = cursor.getColumnIndex("DAYS_LEFT");
        int idxTotalDays = cursor.getColumnIndex("TOTAL_DAYS");
        int idxTargetCountryId = cursor.getColumnIndex("TARGET_COUNTRY_ID");
        int idxType = cursor.getColumnIndex("TYPE");

        while (cursor.moveToNext()) {
            Mercenaries mercenaries = new Mercenaries();
            mercenaries.setMercenariesId(cursor.getInt(idxMercenariesId));
            mercenaries.setDaysLeft(cursor.getInt(idxDaysLeft));
            mercenaries.setTotalDays(cursor.getInt(idxTotalDays));
            mercenaries.setTargetCountryId(cursor.getInt(idxTargetCountryId));
            // TYPE is stored and read as a plain int, with no enum mapping applied.
            mercenaries.setType(cursor.getInt(idxType));
            list.add(mercenaries);
        }
        closeCursor(cursor);
        return list;
    }

    public void save(Mercenaries mercenaries) {
        if (mercenaries == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(mercenaries));
    }

    /**
     * obj must be a Mercenaries, or the cast throws. Its row is removed by its id.
     */
    @Override
    public void deleteInTransaction(Object obj) {
        Mercenaries mercenaries = (Mercenaries) obj;
        // Only the id is used, so every row with this MERCENARIES_ID is deleted.
        deleteInTransactionById("DELETE FROM MERCENARIES WHERE MERCENARIES_ID = ?", mercenaries.getMercenariesId());
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(Mercenaries mercenaries) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MERCENARIES " +
                "(MERCENARIES_ID,DAYS_LEFT,TOTAL_DAYS,TARGET_COUNTRY_ID,TYPE ) VALUES (?1, ?2, ?3, ?4, ?5)");

        // Values are bound as text in column order. Campaign 5, with 3 of 10 days left, against
        // country 2, of type 1, binds "5","3","10","2","1".
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(mercenaries.getMercenariesId()),
                String.valueOf(mercenaries.getDaysLeft()),
                String.valueOf(mercenaries.getTotalDays()),
                String.valueOf(mercenaries.getTargetCountryId()),
                String.valueOf(mercenaries.getType())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MERCENARIES");
    }
}
