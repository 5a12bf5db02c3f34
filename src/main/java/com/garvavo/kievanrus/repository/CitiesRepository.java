/*
 * Reads, inserts and deletes rows of the CITIES table through a handle from DatabaseHelper's
 * singleton, kept in the inherited sqLiteDatabase field. The lookup and the insert reassign that
 * field before use, while the delete reuses whatever handle an earlier call left there. The lookup
 * and the insert each run inside a transaction that is ended on every path.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.City;
import com.garvavo.kievanrus.utils.KievanLog;

public class CitiesRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when CITIES has no row with the given id; otherwise maps that row.
     */
    @Override
    public City findById(int id) {
        City city = null;
        sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();
        sqLiteDatabase.beginTransaction();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM CITIES WHERE ID = ?",
                new String[]{String.valueOf(id)});
        if (c.getCount() == 0) {
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
        } else {
            final int idIndex = c.getColumnIndex("ID");
            final int estYearIndex = c.getColumnIndex("EST_YEAR");
            final int estMonthIndex = c.getColumnIndex("EST_MONTH");
            final int nameIndex = c.getColumnIndex("NAME");
            final int numberIndex = c.getColumnIndex("NUMBER");
            city = new City();
            // The cursor starts before the first row, so one move is needed before reading; if
            // several rows matched, only the first is mapped.
            c.moveToNext();
            city.setId(c.getInt(idIndex));
            city.setEstYear(c.getInt(estYearIndex));
            city.setEstMonth(c.getInt(estMonthIndex));
            city.setName(c.getString(nameIndex));
            city.setNumber(c.getInt(numberIndex));
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            c.close();
        }
        return city;
    }

    @Override
    public int save(Object object) {
        sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        City city = (City) object;
        SQLiteStatement insert = sqLiteDatabase.compileStatement(
                "INSERT INTO CITIES (EST_YEAR,EST_MONTH,NAME,NUMBER ) VALUES (?1, ?2, ?3, ?4)");
        // Stays -1 when the insert throws SQLException; otherwise it holds the new row id from
        // executeInsert, narrowed from long to int.
        int id = -1;
        sqLiteDatabase.beginTransaction();
        try {
            insert.bindAllArgsAsStrings(new String[]{
                    String.valueOf(city.getEstYear()),
                    String.valueOf(city.getEstMonth()),
                    String.valueOf(city.getName()),
                    String.valueOf(city.getNumber())
            });
            id = (int) insert.executeInsert();

            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            KievanLog.main("SQL: CitiesRepository -> " + e.getMessage());
            KievanLog.error(e.getMessage());
        } finally {
            // Runs on success and failure alike, and without setTransactionSuccessful the insert
            // is rolled back here.
            sqLiteDatabase.endTransaction();
        }
        return id;
    }

    @Override
    public void dropTable() {
        // Opens a writable handle only when no earlier call set one; the DELETE removes every row
        // but keeps the table.
        if (sqLiteDatabase == null) {
            sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        }
        final SQLiteStatement delete = sqLiteDatabase.compileStatement("DELETE FROM CITIES");
        delete.execute();
    }
}
