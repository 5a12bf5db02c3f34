/*
 * Maps rows of the DIVISION table to Division objects and back through SQLite. Reads use getCursor
 * and closeCursor from DatabaseRepositoryImpl, while writes compile a statement on getDb() and
 * hand it to DatabaseHelper.save. delete removes one division by DIVISION_ID and dropTable removes
 * every row. Enum columns are stored as text, so reading back depends on the stored text matching
 * enum constant names.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.models.Division;

import java.util.ArrayList;
import java.util.List;

public class DivisionRepository extends DatabaseRepositoryImpl {

    @Override
    public List<Division> listAll(DivisionType type) {
        List<Division> divisionList = new ArrayList<>();
        Cursor c = getCursor(
                "SELECT * FROM DIVISION WHERE TYPE = ?",
                new String[]{String.valueOf(type)}
        );

        if (c == null) {
            return null;
        }
        // Column positions are looked up once before the loop rather than for each row;
        // getColumnIndex gives -1 for a column the query does not return.
        int index_AMOUNT = c.getColumnIndex("AMOUNT");
        int index_IS_ACTIVE = c.getColumnIndex("IS_ACTIVE");
        int index_DAYS_LEFT = c.getColumnIndex("DAYS_LEFT");
        int index_DAYS_COOLDOWN = c.getColumnIndex("DAYS_COOLDOWN");
        int index_DAYS_LEFT_TO_CHECK = c.getColumnIndex("DAYS_LEFT_TO_CHECK");
        int index_TOTAL_DAYS = c.getColumnIndex("DAYS_TOTAL");
        int index_TARGET_COUNTRY_ID = c.getColumnIndex("TARGET_COUNTRY_ID");
        int index_TARGET_INVASION_ID = c.getColumnIndex("TARGET_INVASION_ID");
        int index__ID = c.getColumnIndex("DIVISION_ID");
        int index_TYPE = c.getColumnIndex("TYPE");
        int index_ARMY_UNIT_TYPE = c.getColumnIndex("ARMY_UNIT_TYPE");
        while (c.moveToNext()) {
            Division division = new Division();
            division.setId(c.getInt(index__ID));
            division.setAmount(c.getString(index_AMOUNT));
            division.setIsActive(c.getInt(index_IS_ACTIVE));
            division.setDaysLeft(c.getInt(index_DAYS_LEFT));
            division.setDaysCooldown(c.getInt(index_DAYS_COOLDOWN));
            division.setDaysLeftToCheck(c.getInt(index_DAYS_LEFT_TO_CHECK));
            division.setTotalDays(c.getInt(index_TOTAL_DAYS));
            division.setTargetCountryId(c.getInt(index_TARGET_COUNTRY_ID));
            division.setTargetInvasionId(c.getInt(index_TARGET_INVASION_ID));

            // DivisionType.valueOf throws IllegalArgumentException when the stored text is not
            // exactly the name of a constant.
            division.setType(DivisionType.valueOf(c.getString(index_TYPE)));
            // The army unit type is read only when the requested type is SABOTEUR; for any other
            // type the Division keeps whatever value its constructor set.
            if (type.equals(DivisionType.SABOTEUR)) {
                String text = c.getString(index_ARMY_UNIT_TYPE);
                division.setArmyUnitType(ArmyUnitType.fromString(text));
            }

            divisionList.add(division);
        }
        closeCursor(c);

        return divisionList;
    }

    public void save(Division division) {
        if (division == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(division));
    }

    @Override
    public void delete(int id) {
        deleteInTransactionById(
                "DELETE FROM DIVISION WHERE DIVISION_ID = ?", id);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * Every value, numbers included, is bound as text in the order of the column list, so ?1 is
     * AMOUNT and ?11 is DIVISION_ID; adding a column means changing both lists together.
     * String.valueOf turns a null army unit type into the four-letter text null.
     */
    public SQLiteStatement createInsertStatement(Division division) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO DIVISION (" +
                "AMOUNT," +
                "IS_ACTIVE," +
                "DAYS_LEFT," +
                "DAYS_COOLDOWN," +
                "DAYS_LEFT_TO_CHECK," +
                "DAYS_TOTAL," +
                "TARGET_COUNTRY_ID," +
                "TARGET_INVASION_ID," +
                "TYPE," +
                "ARMY_UNIT_TYPE," +
                "DIVISION_ID " +
                ") VALUES " +
                "(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11)");
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(division.getAmount()),
                String.valueOf(division.getIsActive()),
                String.valueOf(division.getDaysLeft()),
                String.valueOf(division.getDaysCooldown()),
                String.valueOf(division.getDaysLeftToCheck()),
                String.valueOf(division.getTotalDays()),
                String.valueOf(division.getTargetCountryId()),
                String.valueOf(division.getTargetInvasionId()),
                String.valueOf(division.getType()),
                String.valueOf(division.getArmyUnitType()),
                String.valueOf(division.getId())
        });
        return statement;
    }

    /**
     * Removes every row of DIVISION with DELETE, leaving the table and its schema in place.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM DIVISION");
    }
}
