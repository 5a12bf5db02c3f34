/*
 * Persists Officer objects in the OFFICERS table as a type name and a rank. loadAll builds one
 * Officer per row and save inserts through DatabaseHelper.save; dropTable deletes all rows.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.models.Officer;

import java.util.ArrayList;

public class OfficersRepository extends DatabaseRepositoryImpl {

    public ArrayList<Officer> loadAll() {
        ArrayList<Officer> list = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM OFFICERS ", null);
        if (cursor == null) {
            return null;
        }

        // The finally block closes the cursor even if a row fails, for example when valueOf meets
        // a name that is not an OfficerType constant and throws IllegalArgumentException.
        try {
            int idxType = cursor.getColumnIndex("OFFICER_TYPE");
            int idxRank = cursor.getColumnIndex("OFFICER_RANK");

            while (cursor.moveToNext()) {
                Officer officer = new Officer();

                String type = cursor.getString(idxType);
                int rank = cursor.getInt(idxRank);

                // Rows whose stored type is the text null are read without calling setOfficerType;
                // the rank is set either way.
                if (!type.equals("null")) {
                    officer.setOfficerType(OfficerType.valueOf(type));
                }
                officer.setOfficerRank(rank);
                list.add(officer);
            }
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public void save(Officer entity) {
        if (entity == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(entity);
        DatabaseHelper.save(statement);
    }

    @Override
    public void dropTable() {
        SQLiteStatement statement = createDropStatement();
        statement.execute();
    }

    // from here only low level db routines
    public SQLiteStatement createInsertStatement(Officer entity) {
        final String SQL = "INSERT INTO OFFICERS " +
                "(OFFICER_TYPE,OFFICER_RANK ) VALUES (?1, ?2)";
        SQLiteStatement statement = getDb().compileStatement(SQL);
        // The type is written through its toString, which for an enum without an override is the
        // constant name that OfficerType.valueOf expects on load.
        statement.bindAllArgsAsStrings(new String[]{
                entity.getOfficerType().toString(),
                String.valueOf(entity.getOfficerRank())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        final String SQL = "DELETE FROM OFFICERS";
        return getDb().compileStatement(SQL);
    }
}
