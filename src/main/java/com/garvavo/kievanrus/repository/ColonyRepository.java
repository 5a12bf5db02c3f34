/*
 * Saves and loads Colony records in the COLONY table, translating two sentinel encodings along the
 * way. A COLONIZED_BY_ID of -1 means not colonized, and an empty COLONIZATION_DATE means no date.
 * listAll reads rows by column name, and save binds seven values into an INSERT.
 * deleteInTransaction removes a row by COLONY_ID, and dropTable clears the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColonyRepository extends DatabaseRepositoryImpl {

    @Override
    public List<Colony> listAll() {
        List<Colony> colonyList = new ArrayList<>();

        Cursor cursor = getCursor("SELECT * FROM COLONY", null);

        // A missing cursor gives null; an empty table gives an empty list.
        if (cursor == null) {
            return null;
        }
        int indexColonyId = cursor.getColumnIndex("COLONY_ID");
        int indexArea = cursor.getColumnIndex("AREA");
        int indexPopulation = cursor.getColumnIndex("POPULATION");
        int indexIsColonized = cursor.getColumnIndex("COLONIZED_BY_ID");
        int indexReligionType = cursor.getColumnIndex("RELIGION_TYPE");
        int indexName = cursor.getColumnIndex("NAME");
        int indexColonizationDate = cursor.getColumnIndex("COLONIZATION_DATE");
        while (cursor.moveToNext()) {
            Colony colony = new Colony();
            colony.setId(cursor.getInt(indexColonyId));
            colony.setArea(cursor.getInt(indexArea));
            colony.setPopulation(cursor.getInt(indexPopulation));

            // The stored id doubles as the colonized flag: -1 gives false, and any other value,
            // such as 4, gives true with colonizedBy set to 4.
            int colonizedById = cursor.getInt(indexIsColonized);
            colony.setColonized(colonizedById != -1);
            colony.setColonizedBy(colonizedById);
            colony.setReligionType(ReligionType.fromString(cursor.getString(indexReligionType)));
            String date = cursor.getString(indexColonizationDate);
            // An empty string stands for no date. The column must not be NULL, because equals
            // would then be called on a null reference and throw.
            if (date.equals("")) {
                colony.setDateColonized(null);
            } else {
                colony.setDateColonized(DateFormatHelper.parseDateCountryUpdate(date));
            }
            // Every asterisk in the stored name becomes an apostrophe, so a*b reads back as a'b.
            colony.setNameLocal(cursor.getString(indexName).replace("*", "'"));
            colonyList.add(colony);
        }
        closeCursor(cursor);
        return colonyList;
    }

    @Override
    public void deleteInTransaction(Object entity) {
        // Any entity that is not a Colony throws ClassCastException here.
        Colony colony = (Colony) entity;
        String queryString = "DELETE FROM COLONY WHERE COLONY_ID = ?";
        deleteInTransactionById(queryString, colony.getId());
    }

    public void save(Colony colony) {
        if (colony == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(colony));
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(Colony colony) {
        // A missing date is written as the empty string, the same value listAll turns back into
        // null. The name is bound unchanged, so it must be non-null for string binding.
        Date date = colony.getDateColonized();
        SQLiteStatement sQLiteStatement = getDb().compileStatement("INSERT INTO COLONY (COLONY_ID,AREA,POPULATION,COLONIZED_BY_ID,RELIGION_TYPE,NAME,COLONIZATION_DATE ) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)");
        sQLiteStatement.bindAllArgsAsStrings(new String[]{
                String.valueOf(colony.getId()),
                String.valueOf(colony.getArea()),
                String.valueOf(colony.getPopulation()),
                String.valueOf(colony.getColonizedById()),
                String.valueOf(colony.getReligionType()),
                colony.getNameLocal(),
                date == null ? "" : DateFormatHelper.formatDateCountryUpdate(colony.getDateColonized())});
        return sQLiteStatement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM COLONY");
    }
}
