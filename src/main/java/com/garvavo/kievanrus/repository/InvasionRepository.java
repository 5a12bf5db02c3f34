/*
 * Maps rows of the INVASION table to Invasion objects and back. listAll builds one Invasion per
 * row, and save inserts one row built by createInsertStatement. deleteInTransaction removes a row
 * by INVASION_ID through the inherited deleteInTransactionById, and dropTable deletes every row.
 * Troop counts travel as BigInteger decimal text, two flags as 1 or 0, and the parley-war state as
 * the text of its enum.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.models.Invasion;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class InvasionRepository extends DatabaseRepositoryImpl {

    @Override
    public List<Invasion> listAll() {
        List<Invasion> invasions = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM INVASION", null);
        if (cursor == null) {
            return null;
        }

        int columnInvasionId = cursor.getColumnIndex("INVASION_ID");
        int columnDaysLeft = cursor.getColumnIndex("DAYS_LEFT");
        int columnTotalDays = cursor.getColumnIndex("TOTAL_DAYS");
        int columnTargetCountry = cursor.getColumnIndex("TARGET_COUNTRY_ID");
        int columnSwordsmen = cursor.getColumnIndex("SWORDSMEN");
        int columnSpearmen = cursor.getColumnIndex("SPEARMEN");
        int columnArchers = cursor.getColumnIndex("ARCHERS");
        int columnHorsemen = cursor.getColumnIndex("HORSEMEN");
        int columnWarships = cursor.getColumnIndex("WARSHIPS");
        int columnSiegeWeapon = cursor.getColumnIndex("SIEGE_WEAPON");
        int columnInvaderCountry = cursor.getColumnIndex("INVADER_COUNTRY_ID");
        int columnIsAttack = cursor.getColumnIndex("IS_ATTACK");
        int columnSeeInvasion = cursor.getColumnIndex("SEE_INVASION");
        int columnIsQueried = cursor.getColumnIndex("IS_QUERIED");
        int columnParleyWar = cursor.getColumnIndex("PARLEY_WAR");

        while (cursor.moveToNext()) {
            Invasion invasion = new Invasion();
            invasion.setInvasionId(cursor.getInt(columnInvasionId));
            invasion.setDaysLeft(cursor.getInt(columnDaysLeft));
            invasion.setTotalDays(cursor.getInt(columnTotalDays));
            invasion.setTargetCountryId(cursor.getInt(columnTargetCountry));
            invasion.setInvaderCountryId(cursor.getInt(columnInvaderCountry));
            // IS_ATTACK is kept as the raw integer. SEE_INVASION and IS_QUERIED, by contrast, are
            // turned into booleans by an == 1 test.
            invasion.setIsAttack(cursor.getInt(columnIsAttack));

            // Troop columns hold the text String.valueOf wrote for each BigInteger, so counts
            // beyond long range survive a save and load.
            invasion.setSwordsmen(new BigInteger(cursor.getString(columnSwordsmen)));
            invasion.setSpearmen(new BigInteger(cursor.getString(columnSpearmen)));
            invasion.setArchers(new BigInteger(cursor.getString(columnArchers)));
            invasion.setHorsemen(new BigInteger(cursor.getString(columnHorsemen)));
            invasion.setWarships(new BigInteger(cursor.getString(columnWarships)));
            invasion.setSiegeWeapon(new BigInteger(cursor.getString(columnSiegeWeapon)));

            invasion.setSeeInvasion(cursor.getInt(columnSeeInvasion) == 1);
            invasion.setQueried(cursor.getInt(columnIsQueried) == 1);

            // PARLEY_WAR was stored as String.valueOf of the enum and is turned back through
            // ParleyWarType.fromString.
            invasion.setParleyWar(ParleyWarType.fromString(cursor.getString(columnParleyWar)));

            invasions.add(invasion);
        }

        closeCursor(cursor);
        return invasions;
    }

    public void save(Invasion invasion) {
        // A null invasion is ignored without error.
        if (invasion == null) return;
        DatabaseHelper.save(createInsertStatement(invasion));
    }

    @Override
    public void deleteInTransaction(Object obj) {
        // The argument must be an Invasion, or the cast throws ClassCastException. Only its id is
        // used to pick the row.
        Invasion invasion = (Invasion) obj;
        deleteInTransactionById("DELETE FROM INVASION WHERE INVASION_ID = ?", invasion.getInvasionId());
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(Invasion invasion) {
        // INVASION_ID is written from the model, so ids are chosen by the caller and not by the
        // database. The 15 values bind to ?1 through ?15 by array position, so the column list and
        // the array must stay in the same order.
        String sql = "INSERT INTO INVASION" +
                " (INVASION_ID,DAYS_LEFT,TOTAL_DAYS,TARGET_COUNTRY_ID,INVADER_COUNTRY_ID,IS_ATTACK,SWORDSMEN,SPEARMEN," +
                "ARCHERS,HORSEMEN,WARSHIPS,SIEGE_WEAPON,SEE_INVASION,IS_QUERIED,PARLEY_WAR )" +
                " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12,?13, ?14, ?15)";

        SQLiteStatement statement = getDb().compileStatement(sql);

        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(invasion.getInvasionId()),
                String.valueOf(invasion.getDaysLeft()),
                String.valueOf(invasion.getTotalDays()),
                String.valueOf(invasion.getTargetCountryId()),
                String.valueOf(invasion.getInvaderCountryId()),
                String.valueOf(invasion.getIsAttack()),
                String.valueOf(invasion.getSwordsmen()),
                String.valueOf(invasion.getSpearmen()),
                String.valueOf(invasion.getArchers()),
                String.valueOf(invasion.getHorsemen()),
                String.valueOf(invasion.getWarships()),
                String.valueOf(invasion.getSiegeWeapon()),
                String.valueOf(invasion.isSeeInvasion() ? 1 : 0),
                String.valueOf(invasion.isQueried() ? 1 : 0),
                String.valueOf(invasion.getParleyWar())
        });

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        // The DELETE has no WHERE clause, so all invasions are removed. dropTable executes it.
        String sql = "DELETE FROM INVASION";
        SQLiteStatement statement = getDb().compileStatement(sql);

        return statement;
    }

}
