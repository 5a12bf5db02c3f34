/*
 * Keeps the current military and economic laws and their day counters in the LAWS table. load
 * reads the first row and turns the stored law text back into enum constants. save inserts a row
 * built by createInsertStatement, and dropTable deletes every row. Law values are written with
 * String.valueOf, so load must handle the text "null" for an unset law.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.models.Laws;

public class LawsRepository extends DatabaseRepositoryImpl {

    public Laws load() {
        Cursor cursor = getCursor("SELECT * FROM LAWS ", null);
        if (cursor == null) {
            return null;
        }

        int columnMilitaryLaw = cursor.getColumnIndex("MILITARY_LAW");
        int columnEconomicLaw = cursor.getColumnIndex("ECONOMIC_LAW");
        int columnMilitaryDaysLeft = cursor.getColumnIndex("MILITARY_DAYS_LEFT");
        int columnEconomicDaysLeft = cursor.getColumnIndex("ECONOMIC_DAYS_LEFT");

        // Precondition: a row exists, because the result of moveToNext is not checked before
        // reading.
        cursor.moveToNext();

        Laws laws = new Laws();
        String military = cursor.getString(columnMilitaryLaw);
        String economic = cursor.getString(columnEconomicLaw);

        // laws are stored via String.valueOf, so an unset law reads back as "null"
        if (!military.equals("null")) {
            // Enum valueOf throws IllegalArgumentException for any text that is not a constant
            // name. This step relies on the stored text equalling the constant's name.
            laws.setCurrentMilitaryLaw(LawMilitaryType.valueOf(military));
        }
        if (!economic.equals("null")) {
            laws.setCurrentEconomicLaw(LawEconomicType.valueOf(economic));
        }

        // The day counters are plain integers and are restored whether or not a law is set.
        laws.setDaysMilitaryDisabled(cursor.getInt(columnMilitaryDaysLeft));
        laws.setDaysEconomicDisabled(cursor.getInt(columnEconomicDaysLeft));

        closeCursor(cursor);
        return laws;
    }

    public void save(Laws laws) {
        // A null Laws object is ignored and no row is inserted.
        if (laws == null) {
            return;
        }

        DatabaseHelper.save(createInsertStatement(laws));
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(Laws laws) {
        // An unset law binds as the text "null", which is exactly the value load checks for. The
        // four values bind to ?1 through ?4 in array order.
        String sql = "INSERT INTO LAWS" +
                " (MILITARY_LAW,ECONOMIC_LAW,MILITARY_DAYS_LEFT, ECONOMIC_DAYS_LEFT )" +
                " VALUES (?1, ?2, ?3, ?4)";

        SQLiteStatement statement = getDb().compileStatement(sql);

        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(laws.getCurrentMilitaryLaw()),
                String.valueOf(laws.getCurrentEconomicLaw()),
                String.valueOf(laws.getDaysMilitaryDisabled()),
                String.valueOf(laws.getDaysEconomicDisabled())
        });

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // The DELETE has no WHERE clause, so every row is cleared. The statement is executed by
        // dropTable.
        String sql = "DELETE FROM LAWS";
        SQLiteStatement statement = getDb().compileStatement(sql);

        return statement;
    }

}
