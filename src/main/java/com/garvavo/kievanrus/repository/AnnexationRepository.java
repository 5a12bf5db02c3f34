/*
 * Moves annexed-country records between the ANNEXED_COUNTRIES table and AnnexedCountry objects.
 * load reads every row. For each one it first rebuilds the five fossil and twelve domestic
 * building counts as enum-keyed maps, then sets the scalar fields. createInsertStatement flattens
 * one object back into a 31-column INSERT whose bind order mirrors the column list. save, delete
 * and dropTable are thin wrappers that pass compiled statements or SQL to DatabaseHelper and the
 * inherited helpers. Flags are stored as 1 or 0 and read back by comparing to 1, so the read and
 * write sides must change together.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.models.AnnexedCountry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits getCursor, closeCursor, getDb and deleteInTransactionById from DatabaseRepositoryImpl
 * and keeps no state of its own, so each call works directly against the database.
 */
public class AnnexationRepository extends DatabaseRepositoryImpl {

    /**
     * Returns a synchronized list, so threads can add or read through the list's own methods,
     * though iterating it still needs a lock on the list. When getCursor yields null the method
     * returns null rather than an empty list, so callers must handle both.
     */
    public List<AnnexedCountry> load() {
        List<AnnexedCountry> annexedCountries = Collections.synchronizedList(new ArrayList<>());

        Cursor cursor = getCursor("SELECT * FROM ANNEXED_COUNTRIES", null);
        if (cursor == null) {
            return null;
        }
        // Column positions are looked up by name once, before the loop, so each row read below
        // reuses them; these names must match the columns written by createInsertStatement.
        int countryId = cursor.getColumnIndex("COUNTRY_ID");
        int annexedById = cursor.getColumnIndex("ANNEXED_BY_ID");
        int countryName = cursor.getColumnIndex("COUNTRY_NAME");
        int annexedAfterPopUpdate = cursor.getColumnIndex("IS_ANNEXED_AFTER_POPULATION_UPDATE");
        int religion = cursor.getColumnIndex("RELIGION");
        int tensity = cursor.getColumnIndex("TENSITY");
        int riotsPerYear = cursor.getColumnIndex("RIOTS_PER_YEAR");
        int riotsTotal = cursor.getColumnIndex("RIOTS_TOTAL");
        int promises = cursor.getColumnIndex("PROMISES");
        int robberiesPerYear = cursor.getColumnIndex("ROBBERIES_PER_YEAR");
        int intimidatePerYear = cursor.getColumnIndex("INTIMIDATE_PER_YEAR");
        int isTribute = cursor.getColumnIndex("IS_TRIBUTE");
        int customName = cursor.getColumnIndex("CUSTOM_NAME");
        int daysToHelp = cursor.getColumnIndex("DAYS_TO_HELP");
        int ironMine = cursor.getColumnIndex("IRON_MINE");
        int copperMine = cursor.getColumnIndex("COPPER_MINE");
        int plumbumMine = cursor.getColumnIndex("PLUMBUM_MINE");
        int sawmill = cursor.getColumnIndex("SAWMILL");
        int quarry = cursor.getColumnIndex("QUARRY");
        int bread = cursor.getColumnIndex("BREAD");
        int clothes = cursor.getColumnIndex("CLOTHES");
        int cows = cursor.getColumnIndex("COWS");
        int flour = cursor.getColumnIndex("FLOUR");
        int fur = cursor.getColumnIndex("FUR");
        int hats = cursor.getColumnIndex("HATS");
        int horses = cursor.getColumnIndex("HORSES");
        int incense = cursor.getColumnIndex("INCENSE");
        int meat = cursor.getColumnIndex("MEAT");
        int salt = cursor.getColumnIndex("SALT");
        int sheeps = cursor.getColumnIndex("SHEEPS");
        int wheat = cursor.getColumnIndex("WHEAT");

        // Each pass builds one AnnexedCountry; an empty table ends the loop at once and an empty
        // list is returned.
        while (cursor.moveToNext()) {

            // Every fossil type gets an entry here, and createInsertStatement looks each type up
            // again when saving.
            Map<FossilBuildingType, Integer> fossilBuildings = new HashMap<>();
            fossilBuildings.put(FossilBuildingType.IRON_MINE, cursor.getInt(ironMine));
            fossilBuildings.put(FossilBuildingType.COPPER_MINE, cursor.getInt(copperMine));
            fossilBuildings.put(FossilBuildingType.PLUMBUM_MINE, cursor.getInt(plumbumMine));
            fossilBuildings.put(FossilBuildingType.SAWMILL, cursor.getInt(sawmill));
            fossilBuildings.put(FossilBuildingType.QUARRY, cursor.getInt(quarry));

            Map<DomesticBuildingType, Integer> domesticBuildings = new HashMap<>();
            domesticBuildings.put(DomesticBuildingType.BREAD, cursor.getInt(bread));
            domesticBuildings.put(DomesticBuildingType.CLOTHES, cursor.getInt(clothes));
            domesticBuildings.put(DomesticBuildingType.COWS, cursor.getInt(cows));
            domesticBuildings.put(DomesticBuildingType.FLOUR, cursor.getInt(flour));
            domesticBuildings.put(DomesticBuildingType.FUR, cursor.getInt(fur));
            domesticBuildings.put(DomesticBuildingType.HATS, cursor.getInt(hats));
            domesticBuildings.put(DomesticBuildingType.HORSES, cursor.getInt(horses));
            domesticBuildings.put(DomesticBuildingType.INCENSE, cursor.getInt(incense));
            domesticBuildings.put(DomesticBuildingType.MEAT, cursor.getInt(meat));
            domesticBuildings.put(DomesticBuildingType.SALT, cursor.getInt(salt));
            // The SHEEP constant is stored in the SHEEPS column, so the enum name and the column
            // name differ here.
            domesticBuildings.put(DomesticBuildingType.SHEEP, cursor.getInt(sheeps));
            domesticBuildings.put(DomesticBuildingType.WHEAT, cursor.getInt(wheat));

            AnnexedCountry annexedCountry = new AnnexedCountry(
                    cursor.getInt(countryId),
                    cursor.getInt(annexedById),
                    cursor.getString(countryName),
                    fossilBuildings,
                    domesticBuildings);
            // Any stored value other than 1, including 0, reads as false; createInsertStatement
            // writes exactly 1 or 0.
            annexedCountry.setAnnexedAfterPopulationUpdate(cursor.getInt(annexedAfterPopUpdate) == 1 ? true : false);
            // The religion text written by createInsertStatement through String.valueOf is parsed
            // back here with ReligionType.fromString.
            annexedCountry.setReligionType(ReligionType.fromString(cursor.getString(religion)));
            // The stored figure comes from getRoundedTensityLevel, so a reload yields the rounded
            // tensity rather than the full-precision value.
            annexedCountry.setTensityLevel(cursor.getDouble(tensity));
            annexedCountry.setRiotsPerYear(cursor.getInt(riotsPerYear));
            annexedCountry.setRiotsTotal(cursor.getInt(riotsTotal));
            annexedCountry.setPromisesPerYear(cursor.getInt(promises));
            annexedCountry.setRobberiesPerYear(cursor.getInt(robberiesPerYear));
            annexedCountry.setIntimidatePerYear(cursor.getInt(intimidatePerYear));
            annexedCountry.setPayingTribute(cursor.getInt(isTribute) == 1);
            // Each asterisk in the stored name becomes an apostrophe, so a stored Kiev*s comes
            // back as Kiev's. createInsertStatement writes an empty string for a null name, so
            // rows saved through it hold a non-null value here.
            annexedCountry.setCustomName(cursor.getString(customName).replace("*", "'"));
            annexedCountry.setDaysToHelp(cursor.getInt(daysToHelp));

            annexedCountries.add(annexedCountry);
        }
        closeCursor(cursor);
        return annexedCountries;
    }

    /**
     * Compiles a fresh INSERT for the country and lets DatabaseHelper.save run it. It only inserts
     * and never updates, so replacing a stored country means calling delete with its id first.
     */
    public void save(AnnexedCountry annexedCountry) {
        SQLiteStatement statement = createInsertStatement(annexedCountry);
        DatabaseHelper.save(statement);
    }

    /**
     * Removes every row whose COUNTRY_ID matches, handing the SQL with its single placeholder and
     * the id to deleteInTransactionById.
     */
    public void delete(int countryId) {
        String sql = "DELETE FROM ANNEXED_COUNTRIES WHERE COUNTRY_ID = ?";
        deleteInTransactionById(sql, countryId);
    }

    /**
     * Despite the name, the table is emptied with DELETE rather than dropped, so its schema stays
     * and later inserts still work.
     */
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * Builds the statement but does not run it, so callers can execute it directly or through
     * DatabaseHelper.save. The 31 column names and the 31 array entries are matched by position
     * through ?1 to ?31, so a new column must be added at the same place in both lists.
     */
    public SQLiteStatement createInsertStatement(AnnexedCountry annexedCountry) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO ANNEXED_COUNTRIES (" +
                        "COUNTRY_ID," +
                        "ANNEXED_BY_ID," +
                        "COUNTRY_NAME," +
                        "IS_ANNEXED_AFTER_POPULATION_UPDATE," +
                        "RELIGION, " +
                        "TENSITY," +
                        "RIOTS_PER_YEAR," +
                        "RIOTS_TOTAL," +
                        "PROMISES," +
                        "ROBBERIES_PER_YEAR," +
                        "INTIMIDATE_PER_YEAR," +
                        "IS_TRIBUTE," +
                        "CUSTOM_NAME," +
                        "DAYS_TO_HELP," +
                        "IRON_MINE," +
                        "COPPER_MINE," +
                        "PLUMBUM_MINE," +
                        "SAWMILL," +
                        "QUARRY," +
                        "BREAD," +
                        "CLOTHES," +
                        "COWS," +
                        "FLOUR," +
                        "FUR," +
                        "HATS," +
                        "HORSES," +
                        "INCENSE," +
                        "MEAT," +
                        "SALT," +
                        "SHEEPS," +
                        "WHEAT " +
                        ") VALUES (" +
                        "?1, ?2, ?3, ?4, ?5, ?6, ?7, " +
                        "?8, ?9, ?10, ?11, ?12, ?13, " +
                        "?14, ?15, ?16, ?17, ?18, ?19, ?20, " +
                        "?21, ?22, ?23, ?24, ?25, ?26, ?27, " +
                        "?28, ?29, ?30, ?31)");
        // All values are bound as text: numbers through String.valueOf, and the two booleans as
        // "1" or "0". For example, a tributary country yields "1" at ?12, which load turns back
        // into true. Each building lookup expects an entry for its type, and load always provides
        // one.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(annexedCountry.getCountryId()),
                String.valueOf(annexedCountry.getAnnexedById()),
                String.valueOf(annexedCountry.getCountryName()),
                String.valueOf(annexedCountry.isAnnexedAfterPopulationUpdate() ? 1 : 0),
                String.valueOf(annexedCountry.getReligionType()),
                String.valueOf(annexedCountry.getRoundedTensityLevel()),
                String.valueOf(annexedCountry.getRiotsPerYear()),
                String.valueOf(annexedCountry.getRiotsTotal()),
                String.valueOf(annexedCountry.getPromisesPerYear()),
                String.valueOf(annexedCountry.getRobberiesPerYear()),
                String.valueOf(annexedCountry.getIntimidatePerYear()),
                String.valueOf(annexedCountry.isPayingTribute() ? 1 : 0),
                annexedCountry.getCustomName() == null ? "" : annexedCountry.getCustomName(),
                String.valueOf(annexedCountry.getDaysToHelp()),

                String.valueOf(annexedCountry.getFossilBuildings().get(FossilBuildingType.IRON_MINE)),
                String.valueOf(annexedCountry.getFossilBuildings().get(FossilBuildingType.COPPER_MINE)),
                String.valueOf(annexedCountry.getFossilBuildings().get(FossilBuildingType.PLUMBUM_MINE)),
                String.valueOf(annexedCountry.getFossilBuildings().get(FossilBuildingType.SAWMILL)),
                String.valueOf(annexedCountry.getFossilBuildings().get(FossilBuildingType.QUARRY)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.BREAD)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.CLOTHES)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.COWS)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.FLOUR)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.FUR)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.HATS)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.HORSES)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.INCENSE)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.MEAT)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.SALT)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.SHEEP)),
                String.valueOf(annexedCountry.getDomesticBuildings().get(DomesticBuildingType.WHEAT)),
        });
        return statement;
    }

    /**
     * Returns a compiled statement that clears every row of ANNEXED_COUNTRIES; in this class,
     * dropTable is what executes it.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM ANNEXED_COUNTRIES");
    }
}
