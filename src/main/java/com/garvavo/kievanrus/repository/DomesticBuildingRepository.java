/*
 * Reads and writes the FOOD-industry rows of the COUNTRY_BUILDING table as DomesticBuilding
 * objects. Every insert tags its row with IndustryType.FOOD and every query filters on 'FOOD', so
 * this table can hold buildings of other industry types alongside. delete and dropTable, however,
 * filter on no industry type at all.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.models.DomesticBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DomesticBuildingRepository extends DatabaseRepositoryImpl {

    @Override
    public List<DomesticBuilding> listAll(String argName, int countryId) {
        HashMap<DomesticBuildingType, DomesticBuilding> buildingMap = new HashMap<>();
        // argName is joined into the SQL as a column name because placeholders bind only values;
        // countryId is the bound value.
        Cursor c = getCursor(
                "SELECT * FROM COUNTRY_BUILDING " +
                "WHERE " + argName + " = ? " +
                "AND INDUSTRY_TYPE = 'FOOD'",
                new String[]{String.valueOf(countryId)}
        );

        if (c == null) {
            return null;
        }
        int index_AMOUNT = c.getColumnIndex("AMOUNT");
        int index_TYPE = c.getColumnIndex("TYPE");

        while (c.moveToNext()) {
            DomesticBuilding building = new DomesticBuilding(
                    countryId,
                    DomesticBuildingType.valueOf(c.getString(index_TYPE)),
                    c.getLong(index_AMOUNT)
            );
            // Keying by building type keeps one entry per type: if two rows share a TYPE, the
            // later row replaces the earlier. The returned list follows HashMap order, not row
            // order.
            buildingMap.put(building.getType(), building);
        }
        closeCursor(c);

        return new ArrayList<>(buildingMap.values());
    }

    /**
     * A null list is ignored; otherwise each building is inserted through its own statement.
     */
    public void saveAll(List<DomesticBuilding> buildingList) {
        if (buildingList == null) {
            return;
        }
        for (DomesticBuilding res : buildingList) {
            DatabaseHelper.save(createInsertStatement(res));
        }
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    @Override
    public void delete(int id) {
        // Removes all of the country's building rows, FOOD and non-FOOD alike.
        deleteInTransactionById(
                "DELETE FROM COUNTRY_BUILDING WHERE COUNTRY_ID = ?", id);
    }

    public SQLiteStatement createInsertStatement(DomesticBuilding building) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO COUNTRY_BUILDING (" +
                "AMOUNT," +
                "COUNTRY_ID," +
                "TYPE," +
                "INDUSTRY_TYPE " +
                ") VALUES " +
                "(?1, ?2, ?3, ?4)");
        // The industry type is fixed to FOOD rather than read from the building, matching the
        // filter in listAll.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(building.getAmount()),
                String.valueOf(building.getCountryId()),
                String.valueOf(building.getType()),
                String.valueOf(IndustryType.FOOD)
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // Clears the whole shared table, including rows of other industry types.
        return getDb().compileStatement("DELETE FROM COUNTRY_BUILDING");
    }
}
