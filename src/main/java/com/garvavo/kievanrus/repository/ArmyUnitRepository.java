/*
 * Persists army units in ARMY_UNIT_COUNTRY and rebuilds them through ArmyUnitFactory. listAll
 * returns the units of one country, while loadAll reads the whole table and groups units into one
 * list per country index from CountryConstants.names. The amount stays a string throughout: it is
 * read with getString, passed to the factory, and written back unchanged by createInsertStatement.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.models.ArmyUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArmyUnitRepository extends DatabaseRepositoryImpl {

    /**
     * Units are collected in a map keyed by type, so when several rows share a type the last one
     * read replaces the earlier ones. The returned list follows HashMap order, not table order.
     * columnName is concatenated into the query and only countryId is bound.
     */
    public List<ArmyUnit> listAll(String columnName, final int countryId) {
        Map<ArmyUnitType, ArmyUnit> armyUnitMap = new HashMap<>();

        Cursor cursor = getCursor("SELECT * FROM ARMY_UNIT_COUNTRY WHERE " + columnName +
                " = ?", new String[]{String.valueOf(countryId)});
        if (cursor == null) {
            return null;
        }
        int amount = cursor.getColumnIndex("AMOUNT");
        int level = cursor.getColumnIndex("LEVEL");
        int type = cursor.getColumnIndex("TYPE");
        int researchLevel = cursor.getColumnIndex("RESEARCH_LEVEL");

        while (cursor.moveToNext()) {
            ArmyUnit armyUnit = ArmyUnitFactory.buildUnit(ArmyUnitType.valueOf(cursor.getString(type)),
                    cursor.getString(amount),
                    countryId);
            armyUnit.setLevel(cursor.getInt(level));
            if (researchLevel == -1) {         // column missing: default research level 0
                armyUnit.setResearchLevel(0);
            } else {
                armyUnit.setResearchLevel(cursor.getInt(researchLevel));
            }
            armyUnitMap.put(armyUnit.getType(), armyUnit);
        }
        closeCursor(cursor);
        return new ArrayList<>(armyUnitMap.values());
    }

    /**
     * Returns null when getCursor does; otherwise it returns a map holding a list, possibly empty,
     * for each index from 0 to names.length - 1.
     */
    public Map<Integer, List<ArmyUnit>> loadAll() {
        Map<Integer, List<ArmyUnit>> countryArmyUnitList = new HashMap<>();
        Map<String, ArmyUnit> armyUnitsList = new HashMap<>();

        Cursor cursor = getCursor("SELECT * FROM ARMY_UNIT_COUNTRY", null);
        if (cursor == null) {
            return null;
        }

        int countryId = cursor.getColumnIndex("COUNTRY_ID");
        int amount = cursor.getColumnIndex("AMOUNT");
        int level = cursor.getColumnIndex("LEVEL");
        int type = cursor.getColumnIndex("TYPE");
        int researchLevel = cursor.getColumnIndex("RESEARCH_LEVEL");

        while (cursor.moveToNext()) {
            ArmyUnit armyUnit = ArmyUnitFactory.buildUnit(ArmyUnitType.valueOf(cursor.getString(type)),
                    cursor.getString(amount),
                    cursor.getInt(countryId));
            armyUnit.setLevel(cursor.getInt(level));
            if (researchLevel == -1) {         // column missing: default research level 0
                armyUnit.setResearchLevel(0);
            } else {
                armyUnit.setResearchLevel(cursor.getInt(researchLevel));
            }
            // The key joins the type name and the country id, so ARCHER for country 3 gives
            // ARCHER3, and a second row for the same pair replaces the first.
            armyUnitsList.put(armyUnit.getType().toString() + armyUnit.getCountryId(), armyUnit);
        }
        closeCursor(cursor);

        // Give every country a list, even if it has no units
        for (int i = 0; i < CountryConstants.names.length; i++) {
            countryArmyUnitList.put(i, new ArrayList<>());
        }

        // Each unit is compared with every country index and added to the list whose index equals
        // its id. A unit whose country id is negative, or not below names.length, matches none and
        // is left out of the result.
        for (Map.Entry<String, ArmyUnit> unit : armyUnitsList.entrySet()) {
            for (int i = 0; i < CountryConstants.names.length; i++) {
                if (unit.getValue().getCountryId() == i) {
                    countryArmyUnitList.get(i).add(unit.getValue());
                }
            }
        }

        return countryArmyUnitList;
    }

    /**
     * A null list is ignored; each unit is inserted with its own statement.
     */
    public void saveAll(List<ArmyUnit> armyUnitList) {
        if (armyUnitList == null) {
            return;
        }
        for (ArmyUnit armyUnit : armyUnitList) {
            SQLiteStatement statement = createInsertStatement(armyUnit);
            DatabaseHelper.save(statement);
        }
    }

    /**
     * Removes all unit rows of one country through deleteInTransactionById.
     */
    public void delete(int countryId) {
        String sql = "DELETE FROM ARMY_UNIT_COUNTRY WHERE COUNTRY_ID = ?";
        deleteInTransactionById(sql, countryId);
    }

    /**
     * Empties ARMY_UNIT_COUNTRY with DELETE while keeping the table.
     */
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * getAmount already returns a string, so it is bound without conversion. The array order
     * AMOUNT, COUNTRY_ID, LEVEL, RESEARCH_LEVEL, TYPE must match the column list.
     */
    public SQLiteStatement createInsertStatement(ArmyUnit armyUnit) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO ARMY_UNIT_COUNTRY (" +
                        "AMOUNT," +
                        "COUNTRY_ID," +
                        "LEVEL," +
                        "RESEARCH_LEVEL," +
                        "TYPE " +
                        ") VALUES (" +
                        "?1, ?2, ?3, ?4," +
                        "?5)");
        statement.bindAllArgsAsStrings(new String[]{
                armyUnit.getAmount(),
                String.valueOf(armyUnit.getCountryId()),
                String.valueOf(armyUnit.getLevel()),
                String.valueOf(armyUnit.getResearchLevel()),
                String.valueOf(armyUnit.getType())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM ARMY_UNIT_COUNTRY");
    }
}
