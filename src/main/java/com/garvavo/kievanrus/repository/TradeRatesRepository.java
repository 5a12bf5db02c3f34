/*
 * Keeps per-country trade prices in TRADE_RATES: one row per country with a price for each of 23
 * goods, split into military, fossil and domestic groups. listAll reads rows filtered on one
 * column and loadAll reads every row; both build TradeRates objects whose three groups receive
 * BigDecimal prices parsed from stored text. save inserts one object via createInsertStatement and
 * DatabaseHelper.save. delete removes a country's rows by COUNTRY_ID, and dropTable clears the
 * table. Both readers and the insert share one column set, so a new good must be added to all
 * three.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.TradeRates;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TradeRatesRepository extends DatabaseRepositoryImpl {

    // Methods

    @Override
    public List<TradeRates> listAll(String where, int idObject) {
        List<TradeRates> list = new ArrayList<>();
        // The where argument is placed into the SQL as a column name, while idObject is bound as
        // the parameter. For example, where "COUNTRY_ID" and idObject 4 run SELECT * FROM
        // TRADE_RATES WHERE COUNTRY_ID = ? with "4" bound.
        Cursor c = getCursor("SELECT * FROM TRADE_RATES WHERE " + where + " = ?", new String[]{String.valueOf(idObject)});
        // A null cursor is returned as null, while a query with no matching rows gives an empty
        // list.
        if (c == null) {
            return null;
        }

        // Column positions are looked up by name once before the loop and reused for every row, so
        // the column order of SELECT * does not matter.
        int column_COUNTRY_ID = c.getColumnIndex("COUNTRY_ID");
        int column_BOWS = c.getColumnIndex("BOWS");
        int column_HELMETS = c.getColumnIndex("HELMETS");
        int column_SHIELDS = c.getColumnIndex("SHIELDS");
        int column_SHIPS = c.getColumnIndex("SHIPS");
        int column_SPEARS = c.getColumnIndex("SPEARS");
        int column_SWORDS = c.getColumnIndex("SWORDS");
        int column_COPPER = c.getColumnIndex("COPPER");
        int column_IRON = c.getColumnIndex("IRON");
        int column_PLUMBUM = c.getColumnIndex("PLUMBUM");
        int column_STONE = c.getColumnIndex("STONE");
        int column_WOOD = c.getColumnIndex("WOOD");
        int column_BREAD = c.getColumnIndex("BREAD");
        int column_CLOTHES = c.getColumnIndex("CLOTHES");
        int column_COWS = c.getColumnIndex("COWS");
        int column_FLOUR = c.getColumnIndex("FLOUR");
        int column_FUR = c.getColumnIndex("FUR");
        int column_HATS = c.getColumnIndex("HATS");
        int column_HORSES = c.getColumnIndex("HORSES");
        int column_INCENSE = c.getColumnIndex("INCENSE");
        int column_MEAT = c.getColumnIndex("MEAT");
        int column_SALT = c.getColumnIndex("SALT");
        int column_SHEEPS = c.getColumnIndex("SHEEPS");
        int column_WHEAT = c.getColumnIndex("WHEAT");
        // The cursor starts before the first row, so the loop visits each row once and stops when
        // moveToNext returns false.
        while (c.moveToNext()) {

            // Each row gets a fresh TradeRates. The setters below write into the objects returned
            // by getMilitary, getFossil and getDomestic, so the constructor must supply all three.
            TradeRates tradeRates = new TradeRates();


            // COUNTRY_ID is the key that delete matches against.
            tradeRates.setCountryId(c.getInt(column_COUNTRY_ID));
            // Prices are stored as text and parsed with new BigDecimal, which keeps the written
            // scale: "0.75" loads as 0.75 with scale 2. Text that is not a decimal number makes
            // the constructor throw NumberFormatException.
            tradeRates.getMilitary().setBows(new BigDecimal(c.getString(column_BOWS)));
            tradeRates.getMilitary().setHelmets(new BigDecimal(c.getString(column_HELMETS)));
            tradeRates.getMilitary().setShields(new BigDecimal(c.getString(column_SHIELDS)));
            tradeRates.getMilitary().setShips(new BigDecimal(c.getString(column_SHIPS)));
            tradeRates.getMilitary().setSpears(new BigDecimal(c.getString(column_SPEARS)));
            tradeRates.getMilitary().setSwords(new BigDecimal(c.getString(column_SWORDS)));
            // The fossil group takes five columns, COPPER to WOOD, in the same order as the insert
            // list.
            tradeRates.getFossil().setCopper(new BigDecimal(c.getString(column_COPPER)));
            tradeRates.getFossil().setIron(new BigDecimal(c.getString(column_IRON)));
            tradeRates.getFossil().setPlumbum(new BigDecimal(c.getString(column_PLUMBUM)));
            tradeRates.getFossil().setStone(new BigDecimal(c.getString(column_STONE)));
            tradeRates.getFossil().setWood(new BigDecimal(c.getString(column_WOOD)));
            // The domestic group takes the remaining twelve columns, BREAD to WHEAT.
            tradeRates.getDomestic().setBread(new BigDecimal(c.getString(column_BREAD)));
            tradeRates.getDomestic().setClothes(new BigDecimal(c.getString(column_CLOTHES)));
            tradeRates.getDomestic().setCows(new BigDecimal(c.getString(column_COWS)));
            tradeRates.getDomestic().setFlour(new BigDecimal(c.getString(column_FLOUR)));
            tradeRates.getDomestic().setFur(new BigDecimal(c.getString(column_FUR)));
            tradeRates.getDomestic().setHats(new BigDecimal(c.getString(column_HATS)));
            tradeRates.getDomestic().setHorses(new BigDecimal(c.getString(column_HORSES)));
            tradeRates.getDomestic().setIncense(new BigDecimal((c.getString(column_INCENSE))));
            tradeRates.getDomestic().setMeat((new BigDecimal((c.getString(column_MEAT)))));
            tradeRates.getDomestic().setSalt(new BigDecimal((c.getString(column_SALT))));
            tradeRates.getDomestic().setSheeps(new BigDecimal((c.getString(column_SHEEPS))));
            tradeRates.getDomestic().setWheat(new BigDecimal((c.getString(column_WHEAT))));
            list.add(tradeRates);
        }

        closeCursor(c);
        return list;
    }

    public List<TradeRates> loadAll() {
        // Same mapping as listAll but over every row with no filter. Any change to the column
        // mapping must be made in both methods.
        List<TradeRates> list = new ArrayList<>();
        Cursor c = getCursor("SELECT * FROM TRADE_RATES", null);
        if (c == null) {
            return null;
        }

        int column_COUNTRY_ID = c.getColumnIndex("COUNTRY_ID");
        int column_BOWS = c.getColumnIndex("BOWS");
        int column_HELMETS = c.getColumnIndex("HELMETS");
        int column_SHIELDS = c.getColumnIndex("SHIELDS");
        int column_SHIPS = c.getColumnIndex("SHIPS");
        int column_SPEARS = c.getColumnIndex("SPEARS");
        int column_SWORDS = c.getColumnIndex("SWORDS");
        int column_COPPER = c.getColumnIndex("COPPER");
        int column_IRON = c.getColumnIndex("IRON");
        int column_PLUMBUM = c.getColumnIndex("PLUMBUM");
        int column_STONE = c.getColumnIndex("STONE");
        int column_WOOD = c.getColumnIndex("WOOD");
        int column_BREAD = c.getColumnIndex("BREAD");
        int column_CLOTHES = c.getColumnIndex("CLOTHES");
        int column_COWS = c.getColumnIndex("COWS");
        int column_FLOUR = c.getColumnIndex("FLOUR");
        int column_FUR = c.getColumnIndex("FUR");
        int column_HATS = c.getColumnIndex("HATS");
        int column_HORSES = c.getColumnIndex("HORSES");
        int column_INCENSE = c.getColumnIndex("INCENSE");
        int column_MEAT = c.getColumnIndex("MEAT");
        int column_SALT = c.getColumnIndex("SALT");
        int column_SHEEPS = c.getColumnIndex("SHEEPS");
        int column_WHEAT = c.getColumnIndex("WHEAT");
        while (c.moveToNext()) {

            TradeRates tradeRates = new TradeRates();


            tradeRates.setCountryId(c.getInt(column_COUNTRY_ID));
            tradeRates.getMilitary().setBows(new BigDecimal(c.getString(column_BOWS)));
            tradeRates.getMilitary().setHelmets(new BigDecimal(c.getString(column_HELMETS)));
            tradeRates.getMilitary().setShields(new BigDecimal(c.getString(column_SHIELDS)));
            tradeRates.getMilitary().setShips(new BigDecimal(c.getString(column_SHIPS)));
            tradeRates.getMilitary().setSpears(new BigDecimal(c.getString(column_SPEARS)));
            tradeRates.getMilitary().setSwords(new BigDecimal(c.getString(column_SWORDS)));
            tradeRates.getFossil().setCopper(new BigDecimal(c.getString(column_COPPER)));
            tradeRates.getFossil().setIron(new BigDecimal(c.getString(column_IRON)));
            tradeRates.getFossil().setPlumbum(new BigDecimal(c.getString(column_PLUMBUM)));
            tradeRates.getFossil().setStone(new BigDecimal(c.getString(column_STONE)));
            tradeRates.getFossil().setWood(new BigDecimal(c.getString(column_WOOD)));
            tradeRates.getDomestic().setBread(new BigDecimal(c.getString(column_BREAD)));
            tradeRates.getDomestic().setClothes(new BigDecimal(c.getString(column_CLOTHES)));
            tradeRates.getDomestic().setCows(new BigDecimal(c.getString(column_COWS)));
            tradeRates.getDomestic().setFlour(new BigDecimal(c.getString(column_FLOUR)));
            tradeRates.getDomestic().setFur(new BigDecimal(c.getString(column_FUR)));
            tradeRates.getDomestic().setHats(new BigDecimal(c.getString(column_HATS)));
            tradeRates.getDomestic().setHorses(new BigDecimal(c.getString(column_HORSES)));
            tradeRates.getDomestic().setIncense(new BigDecimal((c.getString(column_INCENSE))));
            tradeRates.getDomestic().setMeat((new BigDecimal((c.getString(column_MEAT)))));
            tradeRates.getDomestic().setSalt(new BigDecimal((c.getString(column_SALT))));
            tradeRates.getDomestic().setSheeps(new BigDecimal((c.getString(column_SHEEPS))));
            tradeRates.getDomestic().setWheat(new BigDecimal((c.getString(column_WHEAT))));
            list.add(tradeRates);
        }

        closeCursor(c);
        return list;
    }

    /**
     * A null argument is ignored; otherwise the compiled insert is handed to DatabaseHelper.save.
     */
    public void save(TradeRates tradeRates) {
        if (tradeRates == null) {
            return;
        }

        SQLiteStatement st = createInsertStatement(tradeRates);
        DatabaseHelper.save(st);
    }

    /**
     * Removes every row for one country. The id is bound as a parameter, and execution is
     * delegated to deleteInTransactionById.
     */
    @Override
    public void delete(int countryId) {
        String sql = "DELETE FROM TRADE_RATES WHERE COUNTRY_ID = ?";
        deleteInTransactionById(sql, countryId);
    }

    /**
     * Empties TRADE_RATES through createDropStatement; the table itself stays.
     */
    @Override
    public void dropTable() {
        SQLiteStatement st = createDropStatement();
        st.execute();
    }

    public SQLiteStatement createInsertStatement(TradeRates tradeRates) {
        // Binds 24 text values: the country id, then each price through BigDecimal.toString, in
        // the exact order of the column list, so ?1 is COUNTRY_ID and ?24 is WHEAT. toString can
        // produce exponent form such as "1E+3", which the loaders parse back to the same value.
        SQLiteStatement st = getDb().compileStatement("INSERT INTO TRADE_RATES (COUNTRY_ID,BOWS,HELMETS,SHIELDS,SHIPS,SPEARS,SWORDS,COPPER,IRON,PLUMBUM,STONE,WOOD,BREAD,CLOTHES,COWS,FLOUR,FUR,HATS,HORSES,INCENSE,MEAT,SALT,SHEEPS,WHEAT ) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20, ?21, ?22, ?23, ?24)");
        st.bindAllArgsAsStrings(new String[]{
                String.valueOf(tradeRates.getCountryId()),
                tradeRates.getMilitary().getBows().toString(),
                tradeRates.getMilitary().getHelmets().toString(),
                tradeRates.getMilitary().getShields().toString(),
                tradeRates.getMilitary().getShips().toString(),
                tradeRates.getMilitary().getSpears().toString(),
                tradeRates.getMilitary().getSwords().toString(),
                tradeRates.getFossil().getCopper().toString(),
                tradeRates.getFossil().getIron().toString(),
                tradeRates.getFossil().getPlumbum().toString(),
                tradeRates.getFossil().getStone().toString(),
                tradeRates.getFossil().getWood().toString(),
                tradeRates.getDomestic().getBread().toString(),
                tradeRates.getDomestic().getClothes().toString(),
                tradeRates.getDomestic().getCows().toString(),
                tradeRates.getDomestic().getFlour().toString(),
                tradeRates.getDomestic().getFur().toString(),
                tradeRates.getDomestic().getHats().toString(),
                tradeRates.getDomestic().getHorses().toString(),
                tradeRates.getDomestic().getIncense().toString(),
                tradeRates.getDomestic().getMeat().toString(),
                tradeRates.getDomestic().getSalt().toString(),
                tradeRates.getDomestic().getSheeps().toString(),
                tradeRates.getDomestic().getWheat().toString()
        });
        return st;
    }

    public SQLiteStatement createDropStatement() {
        // A DELETE without WHERE removes every row but keeps the table and its schema.
        SQLiteStatement st = getDb().compileStatement("DELETE FROM TRADE_RATES");
        return st;
    }

}
