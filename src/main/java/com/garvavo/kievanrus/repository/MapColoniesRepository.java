/*
 * Saves colonies to MAP_COLONY and rebuilds them as CountryOnGdx objects. saveAll compiles one
 * insert per colony and passes it to DatabaseHelper.save instead of executing it.
 * createDropStatement likewise only compiles the DELETE and leaves running it to the caller.
 * loadAll reads back only the id, the colonizer and the stub flag, so the two colonizer-name
 * columns, written as 0, are not restored.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each colony of the map as a MAP_COLONY row: its id, its colonizer and whether its stub
 * on the map was updated.
 */
public class MapColoniesRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when the table is empty.
     */
    public List<CountryOnGdx> loadAll() {
        Cursor cursor = getCursor("SELECT * FROM MAP_COLONY", null);
        if (cursor == null) {
            return null;
        }
        int colonyId = cursor.getColumnIndex("COLONY_ID");
        int colonizedById = cursor.getColumnIndex("COLONIZED_BY_ID");
        int stubUpdated = cursor.getColumnIndex("STUB_UPDATED");

        List<CountryOnGdx> colonies = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Colonies are built with true as the second constructor argument, where
            // MapCountriesRepository passes false for countries.
            CountryOnGdx colony = new CountryOnGdx(cursor.getInt(colonyId), true);
            colony.setAnnexedById(cursor.getInt(colonizedById));
            colony.setStubUpdated(cursor.getInt(stubUpdated) == 1);
            colonies.add(colony);
        }
        closeCursor(cursor);
        return colonies;
    }

    /**
     * A null list is ignored. Each colony is inserted as its own row.
     */
    public void saveAll(List<CountryOnGdx> colonies) {
        if (colonies == null) {
            return;
        }
        for (CountryOnGdx colony : colonies) {
            DatabaseHelper.save(createInsertStatement(colony));
        }
    }

    public SQLiteStatement createInsertStatement(CountryOnGdx colony) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO MAP_COLONY (COLONY_ID,COLONY_MAP_ID,COLONIZED_BY_ID,COLONIZER_NAME_VISIBLE,STUB_UPDATED,COLONIZER_NAME_UPDATED) VALUES (?1, ?2, ?3, ?4, ?5, ?6)");
        // COLONY_ID and COLONY_MAP_ID both take the colony's country id, and both colonizer-name
        // flags are fixed at 0. A colony with id 7, colonized by 3, with its stub updated, binds
        // "7","7","3","0","1","0".
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(colony.getCountryId()),
                String.valueOf(colony.getCountryId()),
                String.valueOf(colony.getAnnexedById()),
                "0",
                String.valueOf(colony.isStubUpdated() ? 1 : 0),
                "0"
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MAP_COLONY");
    }
}
