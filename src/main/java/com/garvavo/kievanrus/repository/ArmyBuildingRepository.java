/*
 * Stores and loads a country's army buildings in COUNTRY_BUILDING, a table whose rows are tagged
 * with an INDUSTRY_TYPE. Inserts write the tag from IndustryType.ARMY_BUILDING and listAll filters
 * on the literal 'ARMY_BUILDING', so only those rows come back as ArmyBuilding objects.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.models.ArmyBuilding;

import java.util.ArrayList;
import java.util.List;

public class ArmyBuildingRepository  extends DatabaseRepositoryImpl {

    /**
     * columnName is joined into the SQL as given, so it must name a real column; only countryId is
     * bound. The countryId argument, not a value read from the row, becomes the country of every
     * returned building. Returns null when getCursor does, and an empty list when no row matches.
     */
    public List<ArmyBuilding> listAll(String columnName, final int countryId) {
        List<ArmyBuilding> armyBuildings = new ArrayList<>();

        Cursor cursor = getCursor("SELECT * FROM COUNTRY_BUILDING WHERE " + columnName +
                " = ? AND INDUSTRY_TYPE = 'ARMY_BUILDING'", new String[]{String.valueOf(countryId)});
        if (cursor == null) {
            return null;
        }
        int amount = cursor.getColumnIndex("AMOUNT");
        int type = cursor.getColumnIndex("TYPE");

        while (cursor.moveToNext()) {
            // ArmyBuildType.valueOf throws IllegalArgumentException when TYPE does not hold a
            // constant name.
            ArmyBuilding armyBuilding = new ArmyBuilding(countryId, ArmyBuildType.valueOf(cursor.getString(type)),
                    cursor.getLong(amount));
            armyBuildings.add(armyBuilding);
        }
        closeCursor(cursor);
        return armyBuildings;
    }

    /**
     * A null list is ignored; each building gets its own compiled statement and its own save call.
     */
    public void saveAll(List<ArmyBuilding> armyBuildingList) {
        if (armyBuildingList == null) {
            return;
        }
        for (ArmyBuilding armyBuilding : armyBuildingList) {
            SQLiteStatement statement = createInsertStatement(armyBuilding);
            DatabaseHelper.save(statement);
        }
    }

    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(ArmyBuilding armyBuilding) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO COUNTRY_BUILDING (" +
                        "AMOUNT," +
                        "COUNTRY_ID," +
                        "TYPE," +
                        "INDUSTRY_TYPE " +
                        ") VALUES (" +
                        "?1, ?2, ?3, ?4)");
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(armyBuilding.getAmount()),
                String.valueOf(armyBuilding.getCountryId()),
                String.valueOf(armyBuilding.getType()),
                String.valueOf(IndustryType.ARMY_BUILDING)
        });
        return statement;
    }

    /**
     * Deletes all of COUNTRY_BUILDING, including rows of other industry types, not only army
     * buildings.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM COUNTRY_BUILDING");
    }
}
