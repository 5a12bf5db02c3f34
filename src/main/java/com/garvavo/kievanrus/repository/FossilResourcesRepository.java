/*
 * Stores each country's fossil resources in FOSSIL_RESOURCES, one row per COUNTRY_ID with five
 * quantity columns. Quantities travel as BigDecimal decimal text in both directions, keeping exact
 * digits and scale. Reads go through getCursor and closeCursor, inserts through
 * DatabaseHelper.save, and deletes match on COUNTRY_ID.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.FossilResources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FossilResourcesRepository extends DatabaseRepositoryImpl {

    @Override
    public FossilResources findById(int countryId) {
        Cursor c = getCursor(
                "SELECT * FROM FOSSIL_RESOURCES WHERE COUNTRY_ID = ?",
                new String[]{String.valueOf(countryId)}
        );

        if (c == null) {
            return null;
        }
        int index_IRON = c.getColumnIndex("IRON");
        int index_COPPER = c.getColumnIndex("COPPER");
        int index_PLUMBUM = c.getColumnIndex("PLUMBUM");
        int index_WOOD = c.getColumnIndex("WOOD");
        int index_STONE = c.getColumnIndex("STONE");

        // Steps from before the first row onto it; the getString calls that follow rely on that
        // row existing.
        c.moveToNext();
        FossilResources resources = new FossilResources();

        resources.setCountryId(countryId);
        // Stored text such as "120.5" becomes the BigDecimal 120.5 exactly; text that is not a
        // decimal number throws NumberFormatException.
        resources.setIron(new BigDecimal(c.getString(index_IRON)));
        resources.setCopper(new BigDecimal(c.getString(index_COPPER)));
        resources.setPlumbum(new BigDecimal(c.getString(index_PLUMBUM)));
        resources.setWood(new BigDecimal(c.getString(index_WOOD)));
        resources.setStone(new BigDecimal(c.getString(index_STONE)));

        closeCursor(c);

        return resources;
    }

    @Override
    public List<FossilResources> listAll() {
        List<FossilResources> resourcesList = new ArrayList<>();
        Cursor c = getCursor(
                "SELECT * FROM FOSSIL_RESOURCES",
                null
        );
        if (c == null) {
            return null;
        }
        int index_COUNTRY_ID = c.getColumnIndex("COUNTRY_ID");
        int index_IRON = c.getColumnIndex("IRON");
        int index_COPPER = c.getColumnIndex("COPPER");
        int index_PLUMBUM = c.getColumnIndex("PLUMBUM");
        int index_WOOD = c.getColumnIndex("WOOD");
        int index_STONE = c.getColumnIndex("STONE");

        while (c.moveToNext()) {
            FossilResources resources = new FossilResources();

            resources.setCountryId(c.getInt(index_COUNTRY_ID));
            resources.setIron(new BigDecimal(c.getString(index_IRON)));
            resources.setCopper(new BigDecimal(c.getString(index_COPPER)));
            resources.setPlumbum(new BigDecimal(c.getString(index_PLUMBUM)));
            resources.setWood(new BigDecimal(c.getString(index_WOOD)));
            resources.setStone(new BigDecimal(c.getString(index_STONE)));

            resourcesList.add(resources);
        }
        closeCursor(c);

        return resourcesList;
    }

    public void save(FossilResources fossilResources) {
        if (fossilResources == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(fossilResources));
    }

    @Override
    public void deleteInTransaction(Object entity) {
        deleteInTransactionById("DELETE FROM FOSSIL_RESOURCES WHERE COUNTRY_ID = ?",
                ((FossilResources)entity).getCountryId());
    }

    @Override
    public void delete(int id) {
        deleteInTransactionById(
                "DELETE FROM FOSSIL_RESOURCES WHERE COUNTRY_ID = ?", id);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * The column list puts STONE before WOOD, and the bound values follow that same order (?5
     * stone, ?6 wood). Reads go by column name, so only these two lists must stay aligned with
     * each other.
     */
    public SQLiteStatement createInsertStatement(FossilResources fossilResources) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO FOSSIL_RESOURCES (" +
                        "COUNTRY_ID," +
                        "IRON," +
                        "COPPER," +
                        "PLUMBUM," +
                        "STONE," +
                        "WOOD" +
                        " ) VALUES " +
                        "(?1, ?2, ?3, ?4, ?5, ?6)");

        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(fossilResources.getCountryId()),
                String.valueOf(fossilResources.getIron()),
                String.valueOf(fossilResources.getCopper()),
                String.valueOf(fossilResources.getPlumbum()),
                String.valueOf(fossilResources.getStone()),
                String.valueOf(fossilResources.getWood())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // Deletes every row, leaving the table itself in place.
        return getDb().compileStatement("DELETE FROM FOSSIL_RESOURCES");
    }
}
