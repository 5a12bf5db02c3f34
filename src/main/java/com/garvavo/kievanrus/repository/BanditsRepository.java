/*
 * Saves and loads bandit groups in the BANDITS table. listAll turns each row into a Bandits object
 * holding its status, timers and costs. Each object also gets a Point built from POINT_X, POINT_Y
 * and POINT_ID, and a map of player casualties for six army unit types. createInsertStatement
 * flattens the same fields back into 15 numbered parameters in matching order. save, delete and
 * dropTable pass compiled statements or SQL to DatabaseHelper and the inherited helpers.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.libgdx.model.Point;
import com.garvavo.kievanrus.models.Bandits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BanditsRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when getCursor yields null and an empty list for an empty table; rows are added
     * in the order the cursor returns them.
     */
    public List<Bandits> listAll() {
        List<Bandits> banditsList = new ArrayList<>();

        Cursor cursor = getCursor("SELECT * FROM BANDITS", null);
        if (cursor == null) {
            return null;
        }
        int banditsId = cursor.getColumnIndex("BANDITS_ID");
        int type = cursor.getColumnIndex("TYPE");
        int active = cursor.getColumnIndex("ACTIVE");
        int daysLeft = cursor.getColumnIndex("DAYS_LEFT");
        int travellingDays = cursor.getColumnIndex("TRAVELLING_DAYS");
        int totalCosts = cursor.getColumnIndex("TOTAL_COSTS");
        int pointX = cursor.getColumnIndex("POINT_X");
        int pointY = cursor.getColumnIndex("POINT_Y");
        int pointId = cursor.getColumnIndex("POINT_ID");
        int swordsmanLost = cursor.getColumnIndex("SWORDSMAN_LOST");
        int spearmanLost = cursor.getColumnIndex("SPEARMAN_LOST");
        int archerLost = cursor.getColumnIndex("ARCHER_LOST");
        int horsemanLost = cursor.getColumnIndex("HORSEMAN_LOST");
        int warshipLost = cursor.getColumnIndex("WARSHIP_LOST");
        int siegeWeaponLost = cursor.getColumnIndex("SIEGE_WEAPON_LOST");

        while (cursor.moveToNext()) {
            Bandits banditsModel = new Bandits();
            banditsModel.setBanditsId(cursor.getInt(banditsId));
            // BanditType.valueOf throws IllegalArgumentException if TYPE does not hold a constant
            // name.
            banditsModel.setType(BanditType.valueOf(cursor.getString(type)));
            // The ACTIVE column holds the status as an integer; it is passed to setStatus
            // unchanged and written back from getStatus.
            banditsModel.setStatus(cursor.getInt(active));
            banditsModel.setDaysLeft(cursor.getInt(daysLeft));
            banditsModel.setTravellingDays(cursor.getInt(travellingDays));
            // Costs are read as a float from the text that createInsertStatement stored from
            // getTotalCosts, so 12.5f is stored as 12.5 and read back as 12.5f.
            banditsModel.setTotalCosts(cursor.getFloat(totalCosts));

            // A new Point is made for each row, so each Bandits object gets its own position
            // instance.
            Point point = new Point();
            point.x = cursor.getInt(pointX);
            point.y = cursor.getInt(pointY);
            point.pointId = cursor.getString(pointId);
            banditsModel.setPoint(point);

            // Only these six unit types get entries. createInsertStatement looks up the same six,
            // so any other type put in the map is not stored.
            Map<ArmyUnitType, Long> unitsLost = new HashMap<>();
            unitsLost.put(ArmyUnitType.SWORDSMAN, cursor.getLong(swordsmanLost));
            unitsLost.put(ArmyUnitType.SPEARMAN, cursor.getLong(spearmanLost));
            unitsLost.put(ArmyUnitType.ARCHER, cursor.getLong(archerLost));
            unitsLost.put(ArmyUnitType.HORSEMAN, cursor.getLong(horsemanLost));
            unitsLost.put(ArmyUnitType.WARSHIP, cursor.getLong(warshipLost));
            unitsLost.put(ArmyUnitType.SIEGE_WEAPON, cursor.getLong(siegeWeaponLost));
            banditsModel.setArmyUnitsPlayerCasualties(unitsLost);

            banditsList.add(banditsModel);
        }
        closeCursor(cursor);
        return banditsList;
    }

    /**
     * A null model is ignored; otherwise one row is inserted and no existing row is updated.
     */
    public void save(Bandits banditsModel) {
        if (banditsModel == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(banditsModel);
        DatabaseHelper.save(statement);
    }

    /**
     * Removes the rows with the given BANDITS_ID through deleteInTransactionById.
     */
    public void delete(int banditsId) {
        String sql = "DELETE FROM BANDITS WHERE BANDITS_ID = ?";
        deleteInTransactionById(sql, banditsId);
    }

    /**
     * Clears every row of BANDITS; the table itself remains.
     */
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * Builds the statement without running it. The point and the casualty map must both be set,
     * because getPoint() and getArmyUnitsPlayerCasualties() are dereferenced directly.
     */
    public SQLiteStatement createInsertStatement(Bandits banditsModel) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO BANDITS (" +
                        "BANDITS_ID," +
                        "TYPE," +
                        "ACTIVE," +
                        "DAYS_LEFT," +
                        "TRAVELLING_DAYS," +
                        "TOTAL_COSTS," +
                        "POINT_X," +
                        "POINT_Y," +
                        "POINT_ID," +
                        "SWORDSMAN_LOST," +
                        "SPEARMAN_LOST," +
                        "ARCHER_LOST," +
                        "HORSEMAN_LOST," +
                        "WARSHIP_LOST," +
                        "SIEGE_WEAPON_LOST) VALUES (" +
                        "?1, ?2, ?3, ?4, ?5, ?6, ?7, " +
                        "?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15)");
        // Values are bound as text in the same order as the column list, from ?1 for BANDITS_ID
        // through ?15 for SIEGE_WEAPON_LOST.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(banditsModel.getBanditsId()),
                String.valueOf(banditsModel.getType()),
                String.valueOf(banditsModel.getStatus()),
                String.valueOf(banditsModel.getDaysLeft()),
                String.valueOf(banditsModel.getTravellingDays()),
                String.valueOf(banditsModel.getTotalCosts()),

                String.valueOf(banditsModel.getPoint().x),
                String.valueOf(banditsModel.getPoint().y),
                String.valueOf(banditsModel.getPoint().pointId),

                String.valueOf(banditsModel.getArmyUnitsPlayerCasualties().get(ArmyUnitType.SWORDSMAN)),
                String.valueOf(banditsModel.getArmyUnitsPlayerCasualties().get(ArmyUnitType.SPEARMAN)),
                String.valueOf(banditsModel.getArmyUnitsPlayerCasualties().get(ArmyUnitType.ARCHER)),
                String.valueOf(banditsModel.getArmyUnitsPlayerCasualties().get(ArmyUnitType.HORSEMAN)),
                String.valueOf(banditsModel.getArmyUnitsPlayerCasualties().get(ArmyUnitType.WARSHIP)),
                String.valueOf(banditsModel.getArmyUnitsPlayerCasualties().get(ArmyUnitType.SIEGE_WEAPON))
        });
        return statement;
    }

    /**
     * Returns a compiled DELETE of all bandit rows, which dropTable executes.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM BANDITS");
    }
}
