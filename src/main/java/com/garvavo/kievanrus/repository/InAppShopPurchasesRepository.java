/*
 * Keeps one set of in-app purchase state in the PURCHASES table. load reads the first cursor row
 * into an InAppShopPurchases. Flags are stored as 1 or 0, DAILY_INCOME as BigInteger decimal text,
 * and the two subscription times as long text. save inserts a row built by createInsertStatement.
 * dropTable deletes every row. Because load reads only the row the cursor reaches first, calling
 * dropTable before save keeps what load returns in line with the latest save.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.InAppShopPurchases;

import java.math.BigInteger;

public class InAppShopPurchasesRepository extends DatabaseRepositoryImpl {

    public InAppShopPurchases load() {
        Cursor cursor = getCursor("SELECT * FROM PURCHASES", null);
        if (cursor == null) {
            return null;
        }

        // Columns are looked up by name once, before the row is read, so the code does not depend
        // on column order in the table.
        int columnDailyIncome = cursor.getColumnIndex("DAILY_INCOME");
        int columnEpidemiesDisabled = cursor.getColumnIndex("EPIDEMIES_DISABLED");
        int columnAttacksDisabled = cursor.getColumnIndex("ATTACKS_DISABLED");
        int columnRiotsDisabled = cursor.getColumnIndex("RIOTS_DISABLED");
        int columnPremiumEnabled = cursor.getColumnIndex("PREMIUM_ENABLED");
        int columnAccelerationEnabled = cursor.getColumnIndex("ACCELERATION_ENABLED");
        int columnAdsDisabled = cursor.getColumnIndex("ADS_DISABLED");
        int columnNavyOfficer = cursor.getColumnIndex("NAVY_OFFICER");
        int columnMilitaryOfficer = cursor.getColumnIndex("MILITARY_OFFICER");
        int columnGeneralOfficer = cursor.getColumnIndex("GENERAL_OFFICER");
        int columnTributeOfficer = cursor.getColumnIndex("TRIBUTE_OFFICER");
        int columnTradeOfficer = cursor.getColumnIndex("TRADE_OFFICER");
        int columnBuildingOfficer = cursor.getColumnIndex("BUILDING_OFFICER");
        int columnIsFirstPurchaseDone = cursor.getColumnIndex("IS_FIRST_PURCHASE_DONE");
        int columnIsFirstPurchaseGemsDone = cursor.getColumnIndex("IS_FIRST_PURCHASE_GEMS_DONE");
        int columnGoldGemsSub = cursor.getColumnIndex("GOLD_GEMS_SUB");
        int columnGoldGemsSubStartTime = cursor.getColumnIndex("GOLD_GEMS_START_TIME");
        int columnGoldGemsSubFinishTime = cursor.getColumnIndex("GOLD_GEMS_FINISH_TIME");

        // Precondition: the table holds at least one row, because the boolean from moveToNext is
        // not checked before the getters run.
        cursor.moveToNext();

        InAppShopPurchases purchases = new InAppShopPurchases();
        // createInsertStatement writes this column with String.valueOf on a BigInteger, so values
        // beyond long range round-trip as text. For example, "12345678901234567890" parses back to
        // the same number.
        purchases.setDailyIncome(new BigInteger(cursor.getString(columnDailyIncome)));
        // Each flag is true only when the stored integer is exactly 1, the value
        // createInsertStatement writes for true. Any other number reads as false.
        purchases.setEpidemiesDisabled(cursor.getInt(columnEpidemiesDisabled) == 1);
        purchases.setAttacksDisabled(cursor.getInt(columnAttacksDisabled) == 1);
        purchases.setRiotsDisabled(cursor.getInt(columnRiotsDisabled) == 1);
        purchases.setPremiumEnabled(cursor.getInt(columnPremiumEnabled) == 1);
        purchases.setAccelerationEnabled(cursor.getInt(columnAccelerationEnabled) == 1);
        purchases.setAdsDisabled(cursor.getInt(columnAdsDisabled) == 1);
        purchases.setNavyOfficer(cursor.getInt(columnNavyOfficer) == 1);
        purchases.setMilitaryOfficer(cursor.getInt(columnMilitaryOfficer) == 1);
        purchases.setGeneralOfficer(cursor.getInt(columnGeneralOfficer) == 1);
        purchases.setTributeOfficer(cursor.getInt(columnTributeOfficer) == 1);
        purchases.setTradeOfficer(cursor.getInt(columnTradeOfficer) == 1);
        purchases.setBuildingOfficer(cursor.getInt(columnBuildingOfficer) == 1);

        purchases.setFirstPurchase(cursor.getInt(columnIsFirstPurchaseDone) == 1);
        purchases.setFirstPurchaseGems(cursor.getInt(columnIsFirstPurchaseGemsDone) == 1);
        purchases.setGoldGemsSubscription(cursor.getInt(columnGoldGemsSub) == 1);
        // The times are written as long decimal text. They are read back through getFloat and then
        // truncated by the cast to long.
        purchases.setGoldGemsSubStartTime((long) cursor.getFloat(columnGoldGemsSubStartTime));
        purchases.setGoldGemsSubFinishTime((long) cursor.getFloat(columnGoldGemsSubFinishTime));

        closeCursor(cursor);
        return purchases;
    }

    public void save(InAppShopPurchases purchases) {
        // A null purchases object is ignored and no row is written.
        if (purchases == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(purchases));
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(InAppShopPurchases purchases) {
        // Values bind to ?1 through ?18 by position in the array below. Adding or moving a column
        // therefore means changing the column list, the placeholders and the array at the same
        // index. Flags are written as "1" or "0" to match load's == 1 test.
        String sql = "INSERT INTO PURCHASES" +
                " (DAILY_INCOME,EPIDEMIES_DISABLED,ATTACKS_DISABLED,RIOTS_DISABLED,PREMIUM_ENABLED,ACCELERATION_ENABLED," +
                "ADS_DISABLED,NAVY_OFFICER,MILITARY_OFFICER,GENERAL_OFFICER,TRIBUTE_OFFICER,TRADE_OFFICER,BUILDING_OFFICER," +
                "IS_FIRST_PURCHASE_DONE,IS_FIRST_PURCHASE_GEMS_DONE,GOLD_GEMS_SUB,GOLD_GEMS_START_TIME,GOLD_GEMS_FINISH_TIME )" +
                " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18)";

        SQLiteStatement statement = getDb().compileStatement(sql);

        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(purchases.getDailyIncome()),
                String.valueOf(purchases.getEpidemiesDisabled() ? 1 : 0),
                String.valueOf(purchases.getAttacksDisabled() ? 1 : 0),
                String.valueOf(purchases.getRiotsDisabled() ? 1 : 0),
                String.valueOf(purchases.getPremiumEnabled() ? 1 : 0),
                String.valueOf(purchases.getAccelerationEnabled() ? 1 : 0),
                String.valueOf(purchases.getAdsDisabled() ? 1 : 0),
                String.valueOf(purchases.getNavyOfficer() ? 1 : 0),
                String.valueOf(purchases.getMilitaryOfficer() ? 1 : 0),
                String.valueOf(purchases.getGeneralOfficer() ? 1 : 0),
                String.valueOf(purchases.getTributeOfficer() ? 1 : 0),
                String.valueOf(purchases.getTradeOfficer() ? 1 : 0),
                String.valueOf(purchases.getBuildingOfficer() ? 1 : 0),
                String.valueOf(purchases.isFirstPurchase() ? 1 : 0),
                String.valueOf(purchases.isFirstPurchaseGems() ? 1 : 0),
                String.valueOf(purchases.isGoldGemsSubscription() ? 1 : 0),
                String.valueOf(purchases.getGoldGemsSubStartTime()),
                String.valueOf(purchases.getGoldGemsSubFinishTime())
        });

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // There is no WHERE clause, so every row is removed. The statement is only compiled here,
        // and dropTable runs it.
        String sql = "DELETE FROM PURCHASES";
        SQLiteStatement statement = getDb().compileStatement(sql);

        return statement;
    }

}
