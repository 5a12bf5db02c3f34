/*
 * Maps AlliedArmy objects to ALLIED_ARMY rows and back. listAll reads every row into a new object,
 * turning the 0/1 IS_TAKES_HELP flag into a boolean and the six unit columns back into BigInteger
 * per ArmyUnitType. createInsertStatement does the reverse, binding every field as text, and save
 * hands that statement to DatabaseHelper. deleteInTransaction removes one army by its id, while
 * dropTable and createDropStatement clear the whole table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.models.AlliedArmy;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one ALLIED_ARMY row per army, keyed by ALLIED_ARMY_ID. Unit amounts are decimal text.
 */
public class AlliedArmyRepository extends DatabaseRepositoryImpl {

    /**
     * The parameters are numbered ?1 to ?13 in column order. The array bound in
     * createInsertStatement must list its thirteen values in this same order, or values land in
     * the wrong columns.
     */
    private static final String INSERT_SQL = "INSERT INTO ALLIED_ARMY" +
            " (ALLIED_ARMY_ID,ALLY_COUNTRY_ID,TARGET_COUNTRY_ID,DAYS_LEFT,TOTAL_DAYS,MOVEMENT_STAGE,IS_TAKES_HELP," +
            "SWORDSMEN,SPEARMEN,ARCHERS,HORSEMEN,WARSHIPS,SIEGE_WEAPON)" +
            " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)";

    /**
     * Returns null when the table is empty.
     */
    @Override
    public List<AlliedArmy> listAll() {
        Cursor cursor = getCursor("SELECT * FROM ALLIED_ARMY", null);
        if (cursor == null) {
            return null;
        }
        // Column indexes are looked up once, before the loop, instead of once per row.
        int alliedArmyId = cursor.getColumnIndex("ALLIED_ARMY_ID");
        int allyCountryId = cursor.getColumnIndex("ALLY_COUNTRY_ID");
        int targetCountryId = cursor.getColumnIndex("TARGET_COUNTRY_ID");
        int daysLeft = cursor.getColumnIndex("DAYS_LEFT");
        int totalDays = cursor.getColumnIndex("TOTAL_DAYS");
        int movementStage = cursor.getColumnIndex("MOVEMENT_STAGE");
        int takesHelp = cursor.getColumnIndex("IS_TAKES_HELP");
        int swordsmen = cursor.getColumnIndex("SWORDSMEN");
        int spearmen = cursor.getColumnIndex("SPEARMEN");
        int archers = cursor.getColumnIndex("ARCHERS");
        int horsemen = cursor.getColumnIndex("HORSEMEN");
        int warships = cursor.getColumnIndex("WARSHIPS");
        int siegeWeapon = cursor.getColumnIndex("SIEGE_WEAPON");

        List<AlliedArmy> alliedArmies = new ArrayList<>();
        while (cursor.moveToNext()) {
            AlliedArmy alliedArmy = new AlliedArmy();
            alliedArmy.setAlliedArmyId(cursor.getInt(alliedArmyId));
            alliedArmy.setAllyCountryId(cursor.getInt(allyCountryId));
            alliedArmy.setTargetCountryId(cursor.getInt(targetCountryId));
            alliedArmy.setDaysLeft(cursor.getInt(daysLeft));
            alliedArmy.setTotalDays(cursor.getInt(totalDays));
            alliedArmy.setMovementStage(cursor.getInt(movementStage));
            // Only a stored 1 counts as true; any other value reads as false.
            alliedArmy.setPlayerTakesHelp(cursor.getInt(takesHelp) == 1);
            // new BigInteger rejects text that is not a decimal integer and rejects null, so each
            // unit column must hold digits. A row that breaks this ends the read with an exception
            // before closeCursor runs.
            alliedArmy.setAmountByType(ArmyUnitType.SWORDSMAN, new BigInteger(cursor.getString(swordsmen)));
            alliedArmy.setAmountByType(ArmyUnitType.SPEARMAN, new BigInteger(cursor.getString(spearmen)));
            alliedArmy.setAmountByType(ArmyUnitType.ARCHER, new BigInteger(cursor.getString(archers)));
            alliedArmy.setAmountByType(ArmyUnitType.HORSEMAN, new BigInteger(cursor.getString(horsemen)));
            alliedArmy.setAmountByType(ArmyUnitType.WARSHIP, new BigInteger(cursor.getString(warships)));
            alliedArmy.setAmountByType(ArmyUnitType.SIEGE_WEAPON, new BigInteger(cursor.getString(siegeWeapon)));
            alliedArmies.add(alliedArmy);
        }
        closeCursor(cursor);
        return alliedArmies;
    }

    public void save(AlliedArmy alliedArmy) {
        // A null army is skipped silently and nothing is written.
        if (alliedArmy == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(alliedArmy));
    }

    /**
     * The argument must be an AlliedArmy; its row is removed by ALLIED_ARMY_ID.
     */
    @Override
    public void deleteInTransaction(Object object) {
        // The argument is cast without a check, so any other type throws ClassCastException.
        deleteInTransactionById("DELETE FROM ALLIED_ARMY WHERE ALLIED_ARMY_ID = ?",
                ((AlliedArmy) object).getAlliedArmyId());
    }

    @Override
    public void dropTable() {
        // The delete runs at once on this statement rather than through DatabaseHelper.save.
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(AlliedArmy alliedArmy) {
        SQLiteStatement statement = getDb().compileStatement(INSERT_SQL);
        // Every value is bound as text, ids and days included. The 0/1 flag mirrors the decoding
        // in listAll, and the unit amounts are the String.valueOf text that listAll parses back
        // with new BigInteger.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(alliedArmy.getAlliedArmyId()),
                String.valueOf(alliedArmy.getAllyCountryId()),
                String.valueOf(alliedArmy.getTargetCountryId()),
                String.valueOf(alliedArmy.getDaysLeft()),
                String.valueOf(alliedArmy.getTotalDays()),
                String.valueOf(alliedArmy.getMovementStage()),
                String.valueOf(alliedArmy.isPlayerTakesHelp() ? 1 : 0),
                String.valueOf(alliedArmy.getSwordsmen()),
                String.valueOf(alliedArmy.getSpearmen()),
                String.valueOf(alliedArmy.getArchers()),
                String.valueOf(alliedArmy.getHorsemen()),
                String.valueOf(alliedArmy.getWarships()),
                String.valueOf(alliedArmy.getSiegeWeapon())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // The statement has no WHERE clause, so it removes every army row.
        return getDb().compileStatement("DELETE FROM ALLIED_ARMY");
    }
}
