/*
 * Stores one record of buy and sell coefficients for 23 goods in the TRADE_COEFFICIENTS table and
 * rebuilds it as a TradeCoefficients object. Values travel as decimal text: createInsertStatement
 * turns each BigDecimal into a string bound to one of 46 numbered parameters, and load parses each
 * column string back with the BigDecimal constructor, so precision survives the round trip.
 * dropTable and createDropStatement clear every row but keep the table. Because load reads only
 * the first row the query returns, clearing before save keeps the stored data to one record.
 * Database access goes through the inherited getDb, getCursor, closeCursor and save helpers.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.TradeCoefficients;

import java.math.BigDecimal;

public class TradeCoefficientsRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when getCursor yields no cursor; otherwise it builds the object from the first
     * row of the result. Each column is read by name rather than by position, so the column order
     * that SELECT * returns does not matter.
     */
    public TradeCoefficients load(){
        TradeCoefficients tradeCoefficients;
        // The query has no WHERE, ORDER BY or LIMIT, so it returns every row; the method uses only
        // the first one.
        Cursor cursor = getCursor ( "SELECT * FROM TRADE_COEFFICIENTS ", null );

        // A null cursor is passed on to the caller as a null TradeCoefficients, so callers must
        // check for null before using the coefficients.
        if (cursor == null) {
            return null;
        }

        // Column positions are looked up once, by name, before any value is read. getColumnIndex
        // gives -1 for a name absent from the result, so each name here must match the table
        // schema exactly, including the spellings PLUMBUM and SHEEPS.
        int bowsBuyCoeff = cursor.getColumnIndex("BOWS_BUY_COEFF");
        int helmetsBuyCoeff = cursor.getColumnIndex("HELMETS_BUY_COEFF");
        int shieldsBuyCoeff = cursor.getColumnIndex("SHIELDS_BUY_COEFF");
        int shipsBuyCoeff = cursor.getColumnIndex("SHIPS_BUY_COEFF");
        int spearsBuyCoeff = cursor.getColumnIndex("SPEARS_BUY_COEFF");
        int swordsBuyCoeff = cursor.getColumnIndex("SWORDS_BUY_COEFF");
        int copperBuyCoeff = cursor.getColumnIndex("COPPER_BUY_COEFF");
        int ironBuyCoeff = cursor.getColumnIndex("IRON_BUY_COEFF");
        int plumbumBuyCoeff = cursor.getColumnIndex("PLUMBUM_BUY_COEFF");
        int stoneBuyCoeff = cursor.getColumnIndex("STONE_BUY_COEFF");
        int woodBuyCoeff = cursor.getColumnIndex("WOOD_BUY_COEFF");
        int breadBuyCoeff = cursor.getColumnIndex("BREAD_BUY_COEFF");
        int clothesBuyCoeff = cursor.getColumnIndex("CLOTHES_BUY_COEFF");
        int cowsBuyCoeff = cursor.getColumnIndex("COWS_BUY_COEFF");
        int flourBuyCoeff = cursor.getColumnIndex("FLOUR_BUY_COEFF");
        int furBuyCoeff = cursor.getColumnIndex("FUR_BUY_COEFF");
        int hatsBuyCoeff = cursor.getColumnIndex("HATS_BUY_COEFF");
        int horsesBuyCoeff = cursor.getColumnIndex("HORSES_BUY_COEFF");
        int incenseBuyCoeff = cursor.getColumnIndex("INCENSE_BUY_COEFF");
        int meatBuyCoeff = cursor.getColumnIndex("MEAT_BUY_COEFF");
        int saltBuyCoeff = cursor.getColumnIndex("SALT_BUY_COEFF");
        int sheepsBuyCoeff = cursor.getColumnIndex("SHEEPS_BUY_COEFF");
        int wheatBuyCoeff = cursor.getColumnIndex("WHEAT_BUY_COEFF");

        // The sell block mirrors the buy block good for good, in the same order of 23 goods. A new
        // good therefore needs one entry in each block here, in both setter blocks below, and in
        // both halves of the insert statement and its bound array.
        int bowsSellCoeff = cursor.getColumnIndex("BOWS_SELL_COEFF");
        int helmetsSellCoeff = cursor.getColumnIndex("HELMETS_SELL_COEFF");
        int shieldsSellCoeff = cursor.getColumnIndex("SHIELDS_SELL_COEFF");
        int shipsSellCoeff = cursor.getColumnIndex("SHIPS_SELL_COEFF");
        int spearsSellCoeff = cursor.getColumnIndex("SPEARS_SELL_COEFF");
        int swordsSellCoeff = cursor.getColumnIndex("SWORDS_SELL_COEFF");
        int copperSellCoeff = cursor.getColumnIndex("COPPER_SELL_COEFF");
        int ironSellCoeff = cursor.getColumnIndex("IRON_SELL_COEFF");
        int plumbumSellCoeff = cursor.getColumnIndex("PLUMBUM_SELL_COEFF");
        int stoneSellCoeff = cursor.getColumnIndex("STONE_SELL_COEFF");
        int woodSellCoeff = cursor.getColumnIndex("WOOD_SELL_COEFF");
        int breadSellCoeff = cursor.getColumnIndex("BREAD_SELL_COEFF");
        int clothesSellCoeff = cursor.getColumnIndex("CLOTHES_SELL_COEFF");
        int cowsSellCoeff = cursor.getColumnIndex("COWS_SELL_COEFF");
        int flourSellCoeff = cursor.getColumnIndex("FLOUR_SELL_COEFF");
        int furSellCoeff = cursor.getColumnIndex("FUR_SELL_COEFF");
        int hatsSellCoeff = cursor.getColumnIndex("HATS_SELL_COEFF");
        int horsesSellCoeff = cursor.getColumnIndex("HORSES_SELL_COEFF");
        int incenseSellCoeff = cursor.getColumnIndex("INCENSE_SELL_COEFF");
        int meatSellCoeff = cursor.getColumnIndex("MEAT_SELL_COEFF");
        int saltSellCoeff = cursor.getColumnIndex("SALT_SELL_COEFF");
        int sheepsSellCoeff = cursor.getColumnIndex("SHEEPS_SELL_COEFF");
        int wheatSellCoeff = cursor.getColumnIndex("WHEAT_SELL_COEFF");

        // Moves the cursor from its starting position before the first row onto the first row;
        // only that row is read, and any later rows are ignored.
        cursor.moveToNext();

        tradeCoefficients = new TradeCoefficients();

        // Each value is stored as text and parsed with new BigDecimal(String), which keeps the
        // written scale. For example, a stored "1.50" becomes 1.50 with scale 2, not 1.5, and a
        // stored "1E+3" becomes 1000 with scale -3.
        tradeCoefficients.setBowsBuyCoeff(new BigDecimal(cursor.getString(bowsBuyCoeff)));
        tradeCoefficients.setHelmetsBuyCoeff(new BigDecimal(cursor.getString(helmetsBuyCoeff)));
        tradeCoefficients.setShieldsBuyCoeff(new BigDecimal(cursor.getString(shieldsBuyCoeff)));
        tradeCoefficients.setShipsBuyCoeff(new BigDecimal(cursor.getString(shipsBuyCoeff)));
        tradeCoefficients.setSpearsBuyCoeff(new BigDecimal(cursor.getString(spearsBuyCoeff)));
        tradeCoefficients.setSwordsBuyCoeff(new BigDecimal(cursor.getString(swordsBuyCoeff)));
        tradeCoefficients.setCopperBuyCoeff(new BigDecimal(cursor.getString(copperBuyCoeff)));
        tradeCoefficients.setIronBuyCoeff(new BigDecimal(cursor.getString(ironBuyCoeff)));
        tradeCoefficients.setPlumbumBuyCoeff(new BigDecimal(cursor.getString(plumbumBuyCoeff)));
        tradeCoefficients.setStoneBuyCoeff(new BigDecimal(cursor.getString(stoneBuyCoeff)));
        tradeCoefficients.setWoodBuyCoeff(new BigDecimal(cursor.getString(woodBuyCoeff)));
        tradeCoefficients.setBreadBuyCoeff(new BigDecimal(cursor.getString(breadBuyCoeff)));
        tradeCoefficients.setClothesBuyCoeff(new BigDecimal(cursor.getString(clothesBuyCoeff)));
        tradeCoefficients.setCowsBuyCoeff(new BigDecimal(cursor.getString(cowsBuyCoeff)));
        tradeCoefficients.setFlourBuyCoeff(new BigDecimal(cursor.getString(flourBuyCoeff)));
        tradeCoefficients.setFurBuyCoeff(new BigDecimal(cursor.getString(furBuyCoeff)));
        tradeCoefficients.setHatsBuyCoeff(new BigDecimal(cursor.getString(hatsBuyCoeff)));
        tradeCoefficients.setHorsesBuyCoeff(new BigDecimal(cursor.getString(horsesBuyCoeff)));
        tradeCoefficients.setIncenseBuyCoeff(new BigDecimal(cursor.getString(incenseBuyCoeff)));
        tradeCoefficients.setMeatBuyCoeff(new BigDecimal(cursor.getString(meatBuyCoeff)));
        tradeCoefficients.setSaltBuyCoeff(new BigDecimal(cursor.getString(saltBuyCoeff)));
        tradeCoefficients.setSheepsBuyCoeff(new BigDecimal(cursor.getString(sheepsBuyCoeff)));
        tradeCoefficients.setWheatBuyCoeff(new BigDecimal(cursor.getString(wheatBuyCoeff)));

        tradeCoefficients.setBowsSellCoeff(new BigDecimal(cursor.getString(bowsSellCoeff)));
        tradeCoefficients.setHelmetsSellCoeff(new BigDecimal(cursor.getString(helmetsSellCoeff)));
        tradeCoefficients.setShieldsSellCoeff(new BigDecimal(cursor.getString(shieldsSellCoeff)));
        tradeCoefficients.setShipsSellCoeff(new BigDecimal(cursor.getString(shipsSellCoeff)));
        tradeCoefficients.setSpearsSellCoeff(new BigDecimal(cursor.getString(spearsSellCoeff)));
        tradeCoefficients.setSwordsSellCoeff(new BigDecimal(cursor.getString(swordsSellCoeff)));
        tradeCoefficients.setCopperSellCoeff(new BigDecimal(cursor.getString(copperSellCoeff)));
        tradeCoefficients.setIronSellCoeff(new BigDecimal(cursor.getString(ironSellCoeff)));
        tradeCoefficients.setPlumbumSellCoeff(new BigDecimal(cursor.getString(plumbumSellCoeff)));
        tradeCoefficients.setStoneSellCoeff(new BigDecimal(cursor.getString(stoneSellCoeff)));
        tradeCoefficients.setWoodSellCoeff(new BigDecimal(cursor.getString(woodSellCoeff)));
        tradeCoefficients.setBreadSellCoeff(new BigDecimal(cursor.getString(breadSellCoeff)));
        tradeCoefficients.setClothesSellCoeff(new BigDecimal(cursor.getString(clothesSellCoeff)));
        tradeCoefficients.setCowsSellCoeff(new BigDecimal(cursor.getString(cowsSellCoeff)));
        tradeCoefficients.setFlourSellCoeff(new BigDecimal(cursor.getString(flourSellCoeff)));
        tradeCoefficients.setFurSellCoeff(new BigDecimal(cursor.getString(furSellCoeff)));
        tradeCoefficients.setHatsSellCoeff(new BigDecimal(cursor.getString(hatsSellCoeff)));
        tradeCoefficients.setHorsesSellCoeff(new BigDecimal(cursor.getString(horsesSellCoeff)));
        tradeCoefficients.setIncenseSellCoeff(new BigDecimal(cursor.getString(incenseSellCoeff)));
        tradeCoefficients.setMeatSellCoeff(new BigDecimal(cursor.getString(meatSellCoeff)));
        tradeCoefficients.setSaltSellCoeff(new BigDecimal(cursor.getString(saltSellCoeff)));
        tradeCoefficients.setSheepsSellCoeff(new BigDecimal(cursor.getString(sheepsSellCoeff)));
        tradeCoefficients.setWheatSellCoeff(new BigDecimal(cursor.getString(wheatSellCoeff)));

        // The cursor is closed only after all 46 values have been parsed into the object.
        closeCursor(cursor);

        return tradeCoefficients;
    }

    /**
     * A null argument is ignored without notice and the table is left untouched; otherwise the
     * prepared insert is handed to the inherited save(SQLiteStatement).
     */
    public void save(TradeCoefficients tradeCoefficients) {
        if(tradeCoefficients == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(tradeCoefficients);
        save(statement);
    }

    /**
     * Overrides the base implementation with a delete of all rows, so the TRADE_COEFFICIENTS table
     * and its columns remain in place for the next save.
     */
    @Override
    public void dropTable(){
        SQLiteStatement statement = createDropStatement();
        statement.execute();
    }

    /**
     * Compiles an insert covering all 46 columns and binds the object's values to it. The
     * statement is returned without being executed, so the caller decides when it runs.
     */
    public SQLiteStatement createInsertStatement(TradeCoefficients tradeCoefficients){
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO TRADE_COEFFICIENTS " +
                "(BOWS_BUY_COEFF," +
                "HELMETS_BUY_COEFF," +
                "SHIELDS_BUY_COEFF," +
                "SHIPS_BUY_COEFF," +
                "SPEARS_BUY_COEFF," +
                "SWORDS_BUY_COEFF," +
                "COPPER_BUY_COEFF," +
                "IRON_BUY_COEFF," +
                "PLUMBUM_BUY_COEFF," +
                "STONE_BUY_COEFF," +
                "WOOD_BUY_COEFF," +
                "BREAD_BUY_COEFF," +
                "CLOTHES_BUY_COEFF," +
                "COWS_BUY_COEFF," +
                "FLOUR_BUY_COEFF," +
                "FUR_BUY_COEFF," +
                "HATS_BUY_COEFF," +
                "HORSES_BUY_COEFF," +
                "INCENSE_BUY_COEFF," +
                "MEAT_BUY_COEFF," +
                "SALT_BUY_COEFF," +
                "SHEEPS_BUY_COEFF," +
                "WHEAT_BUY_COEFF," +

                "BOWS_SELL_COEFF," +
                "HELMETS_SELL_COEFF," +
                "SHIELDS_SELL_COEFF," +
                "SHIPS_SELL_COEFF," +
                "SPEARS_SELL_COEFF," +
                "SWORDS_SELL_COEFF," +
                "COPPER_SELL_COEFF," +
                "IRON_SELL_COEFF," +
                "PLUMBUM_SELL_COEFF," +
                "STONE_SELL_COEFF," +
                "WOOD_SELL_COEFF," +
                "BREAD_SELL_COEFF," +
                "CLOTHES_SELL_COEFF," +
                "COWS_SELL_COEFF," +
                "FLOUR_SELL_COEFF," +
                "FUR_SELL_COEFF," +
                "HATS_SELL_COEFF," +
                "HORSES_SELL_COEFF," +
                "INCENSE_SELL_COEFF," +
                "MEAT_SELL_COEFF," +
                "SALT_SELL_COEFF," +
                "SHEEPS_SELL_COEFF," +
                "WHEAT_SELL_COEFF" +
                " ) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20, ?21, ?22, ?23, ?24, ?25, ?26, ?27, ?28, ?29, ?30, ?31, ?32, ?33, ?34, ?35, ?36, ?37, ?38, ?39, ?40, ?41, ?42, ?43, ?44, ?45, ?46)" );

        // bindAllArgsAsStrings binds array element i to parameter ?(i+1), so the array must list
        // the 23 buy getters and then the 23 sell getters in exactly the column order above. For
        // example, the first sell value, element 23, lands in ?24, which is BOWS_SELL_COEFF.
        // String.valueOf on a BigDecimal yields its toString text, which the BigDecimal
        // constructor in load reads back to an equal value. The trailing comma after the last
        // element adds no entry, so the array holds 46 strings.
        statement.bindAllArgsAsStrings(new String[] {
                String.valueOf(tradeCoefficients.getBowsBuyCoeff()),
                String.valueOf(tradeCoefficients.getHelmetsBuyCoeff()),
                String.valueOf(tradeCoefficients.getShieldsBuyCoeff()),
                String.valueOf(tradeCoefficients.getShipsBuyCoeff()),
                String.valueOf(tradeCoefficients.getSpearsBuyCoeff()),
                String.valueOf(tradeCoefficients.getSwordsBuyCoeff()),
                String.valueOf(tradeCoefficients.getCopperBuyCoeff()),
                String.valueOf(tradeCoefficients.getIronBuyCoeff()),
                String.valueOf(tradeCoefficients.getPlumbumBuyCoeff()),
                String.valueOf(tradeCoefficients.getStoneBuyCoeff()),
                String.valueOf(tradeCoefficients.getWoodBuyCoeff()),
                String.valueOf(tradeCoefficients.getBreadBuyCoeff()),
                String.valueOf(tradeCoefficients.getClothesBuyCoeff()),
                String.valueOf(tradeCoefficients.getCowsBuyCoeff()),
                String.valueOf(tradeCoefficients.getFlourBuyCoeff()),
                String.valueOf(tradeCoefficients.getFurBuyCoeff()),
                String.valueOf(tradeCoefficients.getHatsBuyCoeff()),
                String.valueOf(tradeCoefficients.getHorsesBuyCoeff()),
                String.valueOf(tradeCoefficients.getIncenseBuyCoeff()),
                String.valueOf(tradeCoefficients.getMeatBuyCoeff()),
                String.valueOf(tradeCoefficients.getSaltBuyCoeff()),
                String.valueOf(tradeCoefficients.getSheepsBuyCoeff()),
                String.valueOf(tradeCoefficients.getWheatBuyCoeff()),

                String.valueOf(tradeCoefficients.getBowsSellCoeff()),
                String.valueOf(tradeCoefficients.getHelmetsSellCoeff()),
                String.valueOf(tradeCoefficients.getShieldsSellCoeff()),
                String.valueOf(tradeCoefficients.getShipsSellCoeff()),
                String.valueOf(tradeCoefficients.getSpearsSellCoeff()),
                String.valueOf(tradeCoefficients.getSwordsSellCoeff()),
                String.valueOf(tradeCoefficients.getCopperSellCoeff()),
                String.valueOf(tradeCoefficients.getIronSellCoeff()),
                String.valueOf(tradeCoefficients.getPlumbumSellCoeff()),
                String.valueOf(tradeCoefficients.getStoneSellCoeff()),
                String.valueOf(tradeCoefficients.getWoodSellCoeff()),
                String.valueOf(tradeCoefficients.getBreadSellCoeff()),
                String.valueOf(tradeCoefficients.getClothesSellCoeff()),
                String.valueOf(tradeCoefficients.getCowsSellCoeff()),
                String.valueOf(tradeCoefficients.getFlourSellCoeff()),
                String.valueOf(tradeCoefficients.getFurSellCoeff()),
                String.valueOf(tradeCoefficients.getHatsSellCoeff()),
                String.valueOf(tradeCoefficients.getHorsesSellCoeff()),
                String.valueOf(tradeCoefficients.getIncenseSellCoeff()),
                String.valueOf(tradeCoefficients.getMeatSellCoeff()),
                String.valueOf(tradeCoefficients.getSaltSellCoeff()),
                String.valueOf(tradeCoefficients.getSheepsSellCoeff()),
                String.valueOf(tradeCoefficients.getWheatSellCoeff()),
        });

        return statement;
    }

    /**
     * Issues a DELETE with no WHERE clause, so every row is removed while the table itself stays.
     * The statement is compiled here and executed by dropTable.
     */
    public SQLiteStatement createDropStatement(){
        SQLiteStatement statement = getDb().compileStatement("DELETE FROM TRADE_COEFFICIENTS");
        return statement;
    }
}
