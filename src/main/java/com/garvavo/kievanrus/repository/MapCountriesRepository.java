/*
 * Saves countries to MAP_COUNTRY and rebuilds them as CountryOnGdx objects. saveAll compiles one
 * insert per country and hands it to DatabaseHelper.save rather than executing it.
 * createDropStatement only compiles the DELETE for the caller to run. loadAll restores just the
 * country id and the annexing country's id.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each country of the map as a MAP_COUNTRY row: its id, whether and by whom it is annexed.
 */
public class MapCountriesRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when the table is empty.
     */
    public List<CountryOnGdx> loadAll() {
        Cursor cursor = getCursor("SELECT * FROM MAP_COUNTRY", null);
        if (cursor == null) {
            return null;
        }
        int countryId = cursor.getColumnIndex("COUNTRY_ID");
        int annexedById = cursor.getColumnIndex("ANNEXED_BY_ID");

        List<CountryOnGdx> countries = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The ANNEXED column is not read here. Each row yields a country built with false as
            // its second argument, with only its annexor id set.
            CountryOnGdx country = new CountryOnGdx(cursor.getInt(countryId), false);
            country.setAnnexedById(cursor.getInt(annexedById));
            countries.add(country);
        }
        closeCursor(cursor);
        return countries;
    }

    /**
     * A null list is ignored. Each country is inserted as its own row.
     */
    public void saveAll(List<CountryOnGdx> countries) {
        if (countries == null) {
            return;
        }
        for (CountryOnGdx country : countries) {
            DatabaseHelper.save(createInsertStatement(country));
        }
    }

    public SQLiteStatement createInsertStatement(CountryOnGdx country) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO MAP_COUNTRY (COUNTRY_ID,ANNEXED,ANNEXED_BY_ID,ANNEXOR_NAME_VISIBLE,UPDATED) VALUES (?1, ?2, ?3, ?4, ?5)");
        // ANNEXOR_NAME_VISIBLE and UPDATED are always written as 0, and ANNEXED comes from
        // isAnnexed() as 1 or 0. An annexed country 12 held by country 4 binds
        // "12","1","4","0","0".
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(country.getCountryId()),
                String.valueOf(country.isAnnexed() ? 1 : 0),
                String.valueOf(country.getAnnexedById()),
                "0",
                "0"
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MAP_COUNTRY");
    }
}
