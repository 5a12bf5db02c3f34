/*
 * Stores Party objects in the PARTY table as a type name and a count of days left. loadAll
 * rebuilds each row, and save inserts through DatabaseHelper.save. deleteInTransaction deletes by
 * type rather than by id, so every row with that type goes at once, and dropTable clears the
 * table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.models.Party;

import java.util.ArrayList;

public class PartyRepository extends DatabaseRepositoryImpl {

    public ArrayList<Party> loadAll() {
        ArrayList<Party> list = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM PARTY", null);
        if (cursor == null) {
            return null;
        }
        // The finally block closes the cursor even when PartyType.valueOf throws on an unknown
        // name.
        try {
            int idxType = cursor.getColumnIndex("TYPE");
            int idxDaySleft = cursor.getColumnIndex("DAYS_LEFT");

            while (cursor.moveToNext()) {
                // Starts from a party with no type and zero days, then fills both from the row; a
                // stored text of null leaves the type unset.
                Party party = new Party(null, 0);

                String type = cursor.getString(idxType);
                int daysLeft = cursor.getInt(idxDaySleft);

                if (!type.equals("null")) {
                    party.setType(PartyType.valueOf(type));
                }
                party.setDaysleft(daysLeft);
                list.add(party);
            }
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public void save(Party entity) {
        if (entity == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(entity);
        DatabaseHelper.save(statement);
    }

    @Override
    public void deleteInTransaction(Object obj) {
        Party party = (Party) obj;
        PartyType type = party.getType();

        final String sql = "DELETE FROM PARTY WHERE TYPE = ?";
        SQLiteStatement statement = getDb().compileStatement(sql);
        // The type is bound with String.valueOf, the same form createInsertStatement writes, so
        // the texts match; a null type matches rows stored as the text null.
        statement.bindString(1, String.valueOf(type));
        DatabaseHelper.delete(statement);
    }

    @Override
    public void dropTable() {
        SQLiteStatement statement = createDropStatement();
        // Deletes all rows; the table remains.
        statement.execute();
    }

    // from here only low level db routines
    public SQLiteStatement createInsertStatement(Party entity) {
        final String SQL = "INSERT INTO PARTY " +
                "(TYPE,DAYS_LEFT ) VALUES (?1, ?2)";
        SQLiteStatement statement = getDb().compileStatement(SQL);
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(entity.getType()),
                String.valueOf(entity.getDaysleft())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        final String SQL = "DELETE FROM PARTY";
        return getDb().compileStatement(SQL);
    }
}
