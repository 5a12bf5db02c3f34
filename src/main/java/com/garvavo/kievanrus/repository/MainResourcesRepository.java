/*
 * Stores budget, population and rating figures per country in the MAIN_RESOURCES table, keyed by
 * COUNTRY_ID. findById reads one country's row, and listAll reads every row with the same column
 * mapping. save inserts a row built by createInsertStatement. delete and deleteInTransaction both
 * remove by COUNTRY_ID through the inherited deleteInTransactionById, and dropTable empties the
 * table. Population travels as BigInteger decimal text, and the other figures as doubles or longs.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.MainResources;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class MainResourcesRepository extends DatabaseRepositoryImpl {

    @Override
    public MainResources findById(int countryId) {
        String sql = "SELECT * FROM MAIN_RESOURCES WHERE COUNTRY_ID = ?";
        // The country id is bound as a string parameter instead of being pasted into the SQL.
        Cursor cursor = getCursor(sql, new String[]{String.valueOf(countryId)});

        if (cursor == null) {
            return null;
        }

        int columnBudget = cursor.getColumnIndex("BUDGET");
        int columnBudgetGrowth = cursor.getColumnIndex("BUDGET_GROWTH");
        int columnBudgetGoldMine = cursor.getColumnIndex("BUDGET_GOLD_MINE");
        int columnBudgetMinus = cursor.getColumnIndex("BUDGET_MINUS");
        int columnBudgetBonus = cursor.getColumnIndex("BUDGET_BONUS");
        int columnPopulation = cursor.getColumnIndex("POPULATION");
        int columnRating = cursor.getColumnIndex("RATING");

        // Precondition: a row with this COUNTRY_ID exists, since moveToNext is not checked. If
        // several rows share the id, only the one the cursor reaches first is read.
        cursor.moveToNext();

        MainResources resource = new MainResources();
        // The id is taken from the argument, not from the COUNTRY_ID column, which this method
        // never looks up.
        resource.setCountryId(countryId);
        resource.setBudget(cursor.getDouble(columnBudget));
        resource.setBudgetGrowth(cursor.getDouble(columnBudgetGrowth));
        resource.setBudgetGoldMine(cursor.getDouble(columnBudgetGoldMine));
        resource.setBudgetMinus(cursor.getLong(columnBudgetMinus));
        resource.setBudgetBonus(cursor.getLong(columnBudgetBonus));
        // POPULATION holds the text String.valueOf wrote for a BigInteger, so sizes beyond long
        // range parse back unchanged.
        resource.setPopulation(new BigInteger(cursor.getString(columnPopulation)));
        resource.setRating(cursor.getDouble(columnRating));

        closeCursor(cursor);
        return resource;
    }

    @Override
    public List<MainResources> listAll() {
        // Returns null when getCursor gives no cursor, and an empty list when the table has no
        // rows.
        List<MainResources> mainResources = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM MAIN_RESOURCES", null);
        if (cursor == null) {
            return null;
        }

        int columnCountry = cursor.getColumnIndex("COUNTRY_ID");
        int columnBudget = cursor.getColumnIndex("BUDGET");
        int columnBudgetGrowth = cursor.getColumnIndex("BUDGET_GROWTH");
        int columnBudgetGoldMine = cursor.getColumnIndex("BUDGET_GOLD_MINE");
        int columnBudgetMinus = cursor.getColumnIndex("BUDGET_MINUS");
        int columnBudgetBonus = cursor.getColumnIndex("BUDGET_BONUS");
        int columnPopulation = cursor.getColumnIndex("POPULATION");
        int columnRating = cursor.getColumnIndex("RATING");

        while (cursor.moveToNext()) {
            MainResources resource = new MainResources();
            resource.setCountryId(cursor.getInt(columnCountry));
            resource.setBudget(cursor.getDouble(columnBudget));
            resource.setBudgetGrowth(cursor.getDouble(columnBudgetGrowth));
            resource.setBudgetGoldMine(cursor.getDouble(columnBudgetGoldMine));
            resource.setBudgetMinus(cursor.getLong(columnBudgetMinus));
            resource.setBudgetBonus(cursor.getLong(columnBudgetBonus));
            resource.setPopulation(new BigInteger(cursor.getString(columnPopulation)));
            resource.setRating(cursor.getDouble(columnRating));
            mainResources.add(resource);
        }

        closeCursor(cursor);
        return mainResources;
    }

    public void save(MainResources mainResources) {
        if (mainResources == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(mainResources));
    }

    @Override
    public void deleteInTransaction(Object obj) {
        // The argument must be a MainResources, or the cast throws ClassCastException. Only its
        // country id is used.
        MainResources resource = (MainResources) obj;
        deleteInTransactionById("DELETE FROM MAIN_RESOURCES WHERE COUNTRY_ID = ?", resource.getCountryId());
    }

    @Override
    public void delete(int countryId) {
        // Takes the same delete-by-id path as deleteInTransaction, but is given the id directly.
        deleteInTransactionById("DELETE FROM MAIN_RESOURCES WHERE COUNTRY_ID = ?", countryId);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(MainResources mainResources) {
        String sql = "INSERT INTO MAIN_RESOURCES" +
                " (COUNTRY_ID,BUDGET,BUDGET_GROWTH,BUDGET_GOLD_MINE,BUDGET_MINUS,BUDGET_BONUS,POPULATION,RATING )" +
                " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8)";

        SQLiteStatement statement = getDb().compileStatement(sql);

        // BUDGET_GROWTH is written from getOnlyBudgetGrowth and loaded back through
        // setBudgetGrowth, so the round trip depends on those two agreeing. The eight values bind
        // to ?1 through ?8 by array position.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(mainResources.getCountryId()),
                String.valueOf(mainResources.getBudget()),
                String.valueOf(mainResources.getOnlyBudgetGrowth()),
                String.valueOf(mainResources.getBudgetGoldMine()),
                String.valueOf(mainResources.getBudgetMinus()),
                String.valueOf(mainResources.getBudgetBonus()),
                String.valueOf(mainResources.getPopulation()),
                String.valueOf(mainResources.getRating())
        });

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // The DELETE has no WHERE clause, so every country's row is removed. dropTable runs it.
        String sql = "DELETE FROM MAIN_RESOURCES";
        SQLiteStatement statement = getDb().compileStatement(sql);

        return statement;
    }

}
