/*
 * Reads and writes RULER rows as Ruler objects. findById runs its query inside a transaction and
 * ends that transaction on both the not-found path and the found path before closing the cursor.
 * save inserts END_YEAR, NAME, NUMBER and RULER_IMAGE, leaving ID out of the insert. It returns
 * the row id from executeInsert, or -1 when an SQLException occurs. dropTable empties the table,
 * reusing the stored handle if one exists.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Ruler;
import com.garvavo.kievanrus.utils.KievanLog;

/**
 * findById reads the RULER row with the given id.
 */
public class RulerRepository extends DatabaseRepositoryImpl {

    @Override
    public Ruler findById(int id) {
        sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();

        // A transaction is begun before the query, so every return path below must call
        // endTransaction; both branches do this before closing the cursor.
        sqLiteDatabase.beginTransaction();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM RULER WHERE ID = ?",
                new String[]{String.valueOf(id)});

        if (c.getCount() == 0) {
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            c.close();
            return null;
        }

        final int ID_INDEX = c.getColumnIndex("ID");

        final int END_YEAR_INDEX = c.getColumnIndex("END_YEAR");

        final int NAME_INDEX = c.getColumnIndex("NAME");

        final int NUMBER_INDEX = c.getColumnIndex("NUMBER");

        final int RULER_IMAGE_INDEX = c.getColumnIndex("RULER_IMAGE");

        Ruler ruler = new Ruler();
        // Only the first matching row is read; moveToNext places the cursor on it.
        c.moveToNext();
        ruler.setId(c.getInt(ID_INDEX));
        ruler.setEndYear(c.getInt(END_YEAR_INDEX));
        ruler.setName(c.getString(NAME_INDEX));
        ruler.setNumber(c.getInt(NUMBER_INDEX));
        ruler.setRulerImage(c.getString(RULER_IMAGE_INDEX));

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        c.close();
        return ruler;
    }

    @Override
    public int save(Object object) {
        sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        Ruler ruler = (Ruler) object;
        SQLiteStatement insertSQLLite = sqLiteDatabase.compileStatement(
                "INSERT INTO RULER (END_YEAR," +
                        "NAME," +
                        "NUMBER," +
                        "RULER_IMAGE " +
                        " ) VALUES (?1, ?2, ?3, ?4)"
        );
        // The finally block ends the transaction on every path, including the -1 return. A failed
        // insert never reaches setTransactionSuccessful, so that transaction is rolled back.
        sqLiteDatabase.beginTransaction();
        long id;
        try {

            // String.valueOf turns a null name or image into the text "null", so that text is
            // stored rather than SQL NULL.
            insertSQLLite.bindAllArgsAsStrings(new String[]{
                    String.valueOf(ruler.getEndYear()),
                    String.valueOf(ruler.getName()),
                    String.valueOf(ruler.getNumber()),
                    String.valueOf(ruler.getRulerImage())
            });
            id = insertSQLLite.executeInsert();
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException ex) {
            KievanLog.main("SQL: RulerRepository -> " + ex.getMessage());
            KievanLog.error(ex.getMessage());
            return -1;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // The row id comes back as a long and is cast to int, which keeps only its low 32 bits for
        // ids above Integer.MAX_VALUE.
        return (int) id;
    }

    /**
     * Deletes all rows and keeps the table. It reuses the handle left by an earlier call, or opens
     * a writable one if the field is null.
     */
    @Override
    public void dropTable() {
        if (sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        SQLiteStatement deleteSQLLite = sqLiteDatabase.compileStatement("DELETE FROM RULER");
        deleteSQLLite.execute();
    }
}
