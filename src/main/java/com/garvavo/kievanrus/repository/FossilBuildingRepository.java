/*
 * Reads and writes the FOSSIL-industry rows of the shared COUNTRY_BUILDING table as FossilBuilding
 * objects. Inserts always tag rows with IndustryType.FOSSIL and listAll filters on 'FOSSIL', so
 * reads keep these rows apart from other industry types. delete and dropTable apply no industry
 * filter and so reach every row they match.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.models.FossilBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FossilBuildingRepository extends DatabaseRepositoryImpl {

    @Override
    public List<FossilBuilding> listAll(String argName, int countryId) {
        HashMap<FossilBuildingType, FossilBuilding> buildingMap = new HashMap<>();
        // argName is concatenated as a column name because placeholders can bind only values; the
        // country id is the bound value.
        Cursor c = getCursor(
                "SELECT * FROM COUNTRY_BUILDING " +
                        "WHERE " + argName + " = ? " +
                        "AND INDUSTRY_TYPE = 'FOSSIL'",
                new String[]{String.valueOf(countryId)}
        );

        if (c == null) {
            return null;
        }
        int index_AMOUNT = c.getColumnIndex("AMOUNT");
        int index_TYPE = c.getColumnIndex("TYPE");

        while (c.moveToNext()) {
            FossilBuilding building = new FossilBuilding(
                    countryId,
                    FossilBuildingType.valueOf(c.getString(index_TYPE)),
                    c.getLong(index_AMOUNT)
            );
            // One entry per building type: a later row of the same TYPE overwrites an earlier one,
            // and the list comes back in HashMap order rather than row order.
            buildingMap.put(building.getType(), building);
        }
        closeCursor(c);

        return new ArrayList<>(buildingMap.values());
    }

    /**
     * Null is ignored; otherwise one row is inserted.
     */
    public void save(FossilBuilding building) {
        if (building == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(building));
    }

    /**
     * A null list is ignored; each element is inserted through its own statement.
     */
    public void saveAll(List<FossilBuilding> buildingList) {
        if (buildingList == null) {
            return;
        }
        for (FossilBuilding res : buildingList) {
            DatabaseHelper.save(createInsertStatement(res));
        }
    }

    @Override
    public void delete(int id) {
        // Removes every building row of the country, whatever its industry type.
        deleteInTransactionById(
                "DELETE FROM COUNTRY_BUILDING WHERE COUNTRY_ID = ?", id);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(FossilBuilding building) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO COUNTRY_BUILDING (" +
                  "AMOUNT," +
                  "COUNTRY_ID," +
                  "TYPE," +
                  "INDUSTRY_TYPE " +
                ") VALUES " +
                "(?1, ?2, ?3, ?4)");
        // The industry type is fixed to FOSSIL rather than taken from the building, matching the
        // filter in listAll.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(building.getAmount()),
                String.valueOf(building.getCountryId()),
                String.valueOf(building.getType()),
                String.valueOf(IndustryType.FOSSIL)
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // Clears all of COUNTRY_BUILDING, FOOD rows included.
        return getDb().compileStatement("DELETE FROM COUNTRY_BUILDING");
    }
}
