/*
 * Persists each country's stock of domestic goods in DOMESTIC_RESOURCES, one row per COUNTRY_ID
 * with twelve goods columns. Each quantity is written as the decimal text of a BigDecimal and
 * parsed back with new BigDecimal(String), so a value such as 12.50 returns with the same digits
 * and scale instead of passing through floating point. findById reads one country, listAll reads
 * every row, save inserts through DatabaseHelper.save, and both delete paths remove rows by
 * COUNTRY_ID.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.DomesticResources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DomesticResourcesRepository extends DatabaseRepositoryImpl {

    @Override
    public DomesticResources findById(int countryId) {
        Cursor c = getCursor(
                "SELECT * FROM DOMESTIC_RESOURCES WHERE COUNTRY_ID = ?",
                new String[]{String.valueOf(countryId)}
        );

        if (c == null) {
            return null;
        }
        int index_SALT = c.getColumnIndex("SALT");
        int index_CLOTHES = c.getColumnIndex("CLOTHES");
        int index_HATS = c.getColumnIndex("HATS");
        int index_FUR = c.getColumnIndex("FUR");
        int index_BREAD = c.getColumnIndex("BREAD");
        int index_MEAT = c.getColumnIndex("MEAT");
        int index_WHEAT = c.getColumnIndex("WHEAT");
        int index_HORSES = c.getColumnIndex("HORSES");
        int index_COWS = c.getColumnIndex("COWS");
        int index_INCENSE = c.getColumnIndex("INCENSE");
        int index_SHEEPS = c.getColumnIndex("SHEEPS");
        int index_FLOUR = c.getColumnIndex("FLOUR");

        // Steps from the position before the first row onto the first row; the reads below rely on
        // a matching row being there.
        c.moveToNext();
        DomesticResources resources = new DomesticResources();

        // The country id comes from the argument rather than the cursor, which is why no
        // COUNTRY_ID index is looked up in this method.
        resources.setCountryId(countryId);
        // new BigDecimal(String) parses text such as "3.75" exactly and throws
        // NumberFormatException for text that is not a decimal number.
        resources.setSalt(new BigDecimal(c.getString(index_SALT)));
        resources.setClothes(new BigDecimal(c.getString(index_CLOTHES)));
        resources.setHats(new BigDecimal(c.getString(index_HATS)));
        resources.setFur(new BigDecimal(c.getString(index_FUR)));
        resources.setBread(new BigDecimal(c.getString(index_BREAD)));
        resources.setMeat(new BigDecimal(c.getString(index_MEAT)));
        resources.setWheat(new BigDecimal(c.getString(index_WHEAT)));
        resources.setHorses(new BigDecimal(c.getString(index_HORSES)));
        resources.setCows(new BigDecimal(c.getString(index_COWS)));
        resources.setIncense(new BigDecimal(c.getString(index_INCENSE)));
        resources.setSheeps(new BigDecimal(c.getString(index_SHEEPS)));
        resources.setFlour(new BigDecimal(c.getString(index_FLOUR)));

        closeCursor(c);

        return resources;
    }

    @Override
    public List<DomesticResources> listAll() {
        List<DomesticResources> resourcesList = new ArrayList<>();
        Cursor c = getCursor(
                "SELECT * FROM DOMESTIC_RESOURCES",
                null
        );
        if (c == null) {
            return null;
        }
        int index_COUNTRY_ID = c.getColumnIndex("COUNTRY_ID");
        int index_SALT = c.getColumnIndex("SALT");
        int index_CLOTHES = c.getColumnIndex("CLOTHES");
        int index_HATS = c.getColumnIndex("HATS");
        int index_FUR = c.getColumnIndex("FUR");
        int index_BREAD = c.getColumnIndex("BREAD");
        int index_MEAT = c.getColumnIndex("MEAT");
        int index_WHEAT = c.getColumnIndex("WHEAT");
        int index_HORSES = c.getColumnIndex("HORSES");
        int index_COWS = c.getColumnIndex("COWS");
        int index_INCENSE = c.getColumnIndex("INCENSE");
        int index_SHEEPS = c.getColumnIndex("SHEEPS");
        int index_FLOUR = c.getColumnIndex("FLOUR");

        // An empty table never enters the loop and yields an empty list, not null.
        while (c.moveToNext()) {
            DomesticResources resources = new DomesticResources();

            resources.setCountryId(c.getInt(index_COUNTRY_ID));
            resources.setSalt(new BigDecimal(c.getString(index_SALT)));
            resources.setClothes(new BigDecimal(c.getString(index_CLOTHES)));
            resources.setHats(new BigDecimal(c.getString(index_HATS)));
            resources.setFur(new BigDecimal(c.getString(index_FUR)));
            resources.setBread(new BigDecimal(c.getString(index_BREAD)));
            resources.setMeat(new BigDecimal(c.getString(index_MEAT)));
            resources.setWheat(new BigDecimal(c.getString(index_WHEAT)));
            resources.setHorses(new BigDecimal(c.getString(index_HORSES)));
            resources.setCows(new BigDecimal(c.getString(index_COWS)));
            resources.setIncense(new BigDecimal(c.getString(index_INCENSE)));
            resources.setSheeps(new BigDecimal(c.getString(index_SHEEPS)));
            resources.setFlour(new BigDecimal(c.getString(index_FLOUR)));

            resourcesList.add(resources);
        }
        closeCursor(c);

        return resourcesList;
    }

    /**
     * Null input is ignored; otherwise a new row is inserted, never an existing one updated.
     */
    public void save(DomesticResources domesticResources) {
        if (domesticResources == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(domesticResources));
    }

    @Override
    public void deleteInTransaction(Object entity) {
        deleteInTransactionById("DELETE FROM DOMESTIC_RESOURCES WHERE COUNTRY_ID = ?",
                ((DomesticResources)entity).getCountryId());
    }

    @Override
    public void delete(int id) {
        deleteInTransactionById(
                "DELETE FROM DOMESTIC_RESOURCES WHERE COUNTRY_ID = ?", id);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * Binding order must follow the column list: ?1 is COUNTRY_ID and ?2 to ?13 are the twelve
     * goods in the listed order. BigDecimal.toString may produce exponent text such as 1E+3 for
     * some scales, which new BigDecimal(String) reads back to the same value.
     */
    public SQLiteStatement createInsertStatement(DomesticResources domesticResources) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO DOMESTIC_RESOURCES (" +
                        "COUNTRY_ID," +
                        "SALT," +
                        "CLOTHES," +
                        "HATS," +
                        "FUR," +
                        "BREAD," +
                        "MEAT," +
                        "WHEAT," +
                        "HORSES," +
                        "COWS," +
                        "INCENSE," +
                        "SHEEPS," +
                        "FLOUR" +
                        " ) VALUES " +
                        "(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)");

        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(domesticResources.getCountryId()),
                String.valueOf(domesticResources.getSalt()),
                String.valueOf(domesticResources.getClothes()),
                String.valueOf(domesticResources.getHats()),
                String.valueOf(domesticResources.getFur()),
                String.valueOf(domesticResources.getBread()),
                String.valueOf(domesticResources.getMeat()),
                String.valueOf(domesticResources.getWheat()),
                String.valueOf(domesticResources.getHorses()),
                String.valueOf(domesticResources.getCows()),
                String.valueOf(domesticResources.getIncense()),
                String.valueOf(domesticResources.getSheeps()),
                String.valueOf(domesticResources.getFlour())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // Deletes every country's row while keeping the table.
        return getDb().compileStatement("DELETE FROM DOMESTIC_RESOURCES");
    }
}
