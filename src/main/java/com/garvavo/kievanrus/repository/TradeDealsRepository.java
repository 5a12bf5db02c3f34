/*
 * Stores TradeDeal rows in TRADE_DEALS and rebuilds them, one object per row. listAll maps each
 * row back through the TradeDeal constructor. save inserts one deal via createInsertStatement and
 * DatabaseHelper.save. delete removes a single deal by DEAL_ID, and dropTable clears the table.
 * Amount and price are stored as BigDecimal text, so their scale survives the round trip.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.TradeDeal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TradeDealsRepository extends DatabaseRepositoryImpl {

    // Methods

    @Override
    public List<TradeDeal> listAll() {
        List<TradeDeal> list = new ArrayList<>();
        // A null cursor is passed on as null; an empty table gives an empty list.
        Cursor c = getCursor("SELECT * FROM TRADE_DEALS", null);
        if (c == null) {
            return null;
        }

        int column_DEAL_ID = c.getColumnIndex("DEAL_ID");
        int column_BUY_SELL = c.getColumnIndex("BUY_SELL");
        int column_COUNTRY_ID = c.getColumnIndex("COUNTRY_ID");
        int column_RES_TYPE = c.getColumnIndex("RES_TYPE");
        int column_AMOUNT = c.getColumnIndex("AMOUNT");
        int column_PRICE = c.getColumnIndex("PRICE");
        int column_DAYS_LEFT = c.getColumnIndex("DAYS_LEFT");
        int column_DATE_OF_RECEIPT = c.getColumnIndex("DATE_OF_RECEIPT");
        int column_CARAVAN_ID = c.getColumnIndex("CARAVAN_ID");


        while (c.moveToNext()) {

            // The constructor takes neither the deal id nor the days left, so both are set
            // afterwards from their own columns. AMOUNT and PRICE are parsed from text: a stored
            // "12.50" becomes 12.50 with scale 2, and exponent text such as "1E+3" is also
            // accepted.
            TradeDeal tradeDeal = new TradeDeal(c.getInt(column_BUY_SELL), c.getInt(column_COUNTRY_ID), c.getString(column_RES_TYPE), new BigDecimal(c.getString(column_AMOUNT)), new BigDecimal(c.getString(column_PRICE)), c.getString(column_DATE_OF_RECEIPT), c.getInt(column_CARAVAN_ID));
            tradeDeal.setDealId(c.getInt(column_DEAL_ID));
            tradeDeal.setDaysLeft(c.getInt(column_DAYS_LEFT));
            list.add(tradeDeal);
        }

        closeCursor(c);
        return list;
    }

    public void save(TradeDeal tradeDeal) {
        if (tradeDeal == null) {
            return;
        }

        SQLiteStatement st = createInsertStatement(tradeDeal);
        DatabaseHelper.save(st);
    }

    /**
     * The deal id is bound as the statement parameter, and execution is left to
     * deleteInTransactionById.
     */
    @Override
    public void delete(int dealId) {
        String sql = "DELETE FROM TRADE_DEALS WHERE DEAL_ID = ?";
        deleteInTransactionById(sql, dealId);
    }


    /**
     * Empties TRADE_DEALS through createDropStatement; the table itself stays.
     */
    @Override
    public void dropTable() {
        SQLiteStatement st = createDropStatement();
        st.execute();
    }

    public SQLiteStatement createInsertStatement(TradeDeal tradeDeal) {
        // DEAL_ID is written explicitly from the object rather than generated. All nine values are
        // bound as text in column order, so ?1 is DEAL_ID and ?9 is CARAVAN_ID.
        SQLiteStatement st = getDb().compileStatement("INSERT INTO TRADE_DEALS (DEAL_ID,BUY_SELL,COUNTRY_ID,RES_TYPE,AMOUNT,PRICE,DAYS_LEFT,DATE_OF_RECEIPT,CARAVAN_ID ) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9)");
        st.bindAllArgsAsStrings(new String[]{
                String.valueOf(tradeDeal.getDealId()),
                String.valueOf(tradeDeal.getBuySell()),
                String.valueOf(tradeDeal.getCountryId()),
                String.valueOf(tradeDeal.getResType()),
                String.valueOf(tradeDeal.getAmount()),
                String.valueOf(tradeDeal.getPrice()),
                String.valueOf(tradeDeal.getDaysLeft()),
                String.valueOf(tradeDeal.getDateOfReceipt()),
                String.valueOf(tradeDeal.getCaravanId())
        });
        return st;
    }

    public SQLiteStatement createDropStatement() {
        SQLiteStatement st = getDb().compileStatement("DELETE FROM TRADE_DEALS");
        return st;
    }
}
