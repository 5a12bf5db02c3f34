/*
 * Stores and loads Colonization records in the COLONIZATION table. listAll rebuilds one object per
 * row, save inserts one row from its six fields, deleteInTransaction removes a row by
 * COLONIZATION_ID, and dropTable empties the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ColonizationStage;
import com.garvavo.kievanrus.models.Colonization;

import java.util.ArrayList;
import java.util.List;

public class ColonizationRepository extends DatabaseRepositoryImpl {

    @Override
    public List<Colonization> listAll() {
        List<Colonization> colonizationList = new ArrayList<>();

        Cursor cursor = getCursor("SELECT * FROM COLONIZATION", null);

        // Without a cursor the method returns null, whereas an empty table gives an empty list.
        if (cursor == null) {
            return null;
        }
        int indexColonizationId = cursor.getColumnIndex("COLONIZATION_ID");
        int indexMercenariesQuantity = cursor.getColumnIndex("MERCENARIES_QUANTITY");
        int indexDaysLeft = cursor.getColumnIndex("DAYS_LEFT");
        int indexStage = cursor.getColumnIndex("STAGE");
        int indexTotalDays = cursor.getColumnIndex("TOTAL_DAYS");
        int indexTargetColonyId = cursor.getColumnIndex("TARGET_COLONY_ID");

        while (cursor.moveToNext()) {
            Colonization colonization = new Colonization();
            colonization.setColonizationId(cursor.getInt(indexColonizationId));
            // Mercenary counts are read as long, so values beyond the int range survive the round
            // trip.
            colonization.setMercenariesQuantity(cursor.getLong(indexMercenariesQuantity));
            colonization.setDaysLeft(cursor.getInt(indexDaysLeft));
            colonization.setTotalDays(cursor.getInt(indexTotalDays));
            // ColonizationStage.valueOf accepts only text equal to a constant's name. It throws
            // IllegalArgumentException for any other text and NullPointerException when the column
            // is NULL.
            colonization.setStage(ColonizationStage.valueOf(cursor.getString(indexStage)));
            colonization.setTargetColonyId(cursor.getInt(indexTargetColonyId));
            colonizationList.add(colonization);
        }
        closeCursor(cursor);
        return colonizationList;
    }

    @Override
    public void deleteInTransaction(Object entity) {
        // Anything other than a Colonization throws ClassCastException here; only its id selects
        // the row.
        Colonization colonization = (Colonization) entity;
        String queryString = "DELETE FROM COLONIZATION WHERE COLONIZATION_ID = ?";
        deleteInTransactionById(queryString, colonization.getColonizationId());
    }

    public void save(Colonization colonization) {
        // A null colonization is skipped without writing anything.
        if (colonization == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(colonization));
    }

    /**
     * Returns a compiled, bound INSERT without running it. The six array entries match ?1 to ?6 by
     * position, so TOTAL_DAYS is fourth and STAGE fifth, as in the column list.
     */
    public SQLiteStatement createInsertStatement(Colonization colonization) {
        SQLiteStatement sQLiteStatement = getDb().compileStatement("INSERT INTO COLONIZATION (COLONIZATION_ID,MERCENARIES_QUANTITY,DAYS_LEFT,TOTAL_DAYS,STAGE,TARGET_COLONY_ID ) VALUES (?1, ?2, ?3, ?4, ?5, ?6)");
        sQLiteStatement.bindAllArgsAsStrings(new String[]{
                String.valueOf(colonization.getColonizationId()),
                String.valueOf(colonization.getMercenariesQuantity()),
                String.valueOf(colonization.getDaysLeft()),
                String.valueOf(colonization.getTotalDays()),
                String.valueOf(colonization.getStage()),
                String.valueOf(colonization.getTargetColonyId())});
        return sQLiteStatement;
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * dropTable runs this DELETE, which removes every row while keeping the table.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM COLONIZATION");
    }
}
