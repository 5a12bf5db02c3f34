/*
 * Loads and stores Mission objects in the MISSIONS table. loadAll maps every row, turning the
 * ACTIVE and IS_TUTORIAL integers into booleans. It also turns the GOLD_REWARD and GEMS_REWARD
 * columns into reward-map entries keyed by the GOLD and GEMS enum names. createInsertStatement
 * reads those same keys back out, so the two must stay in step. saveAll and save insert through
 * DatabaseHelper.save, delete removes one mission id, and dropTable empties the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.Mission;

import java.util.ArrayList;
import java.util.List;

public class MissionsRepository extends DatabaseRepositoryImpl {

    public List<Mission> loadAll() {
        List<Mission> missions = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM MISSIONS", null);
        if (cursor == null) {
            // A null cursor yields null, while an empty table yields an empty list.
            return null;
        }
        int idxMissionId = cursor.getColumnIndex("MISSION_ID");
        int idxType = cursor.getColumnIndex("TYPE");
        int idxObjectType = cursor.getColumnIndex("OBJECT_TYPE");
        int idxStatus = cursor.getColumnIndex("STATUS");
        int idxActive = cursor.getColumnIndex("ACTIVE");
        int idxCooldown = cursor.getColumnIndex("COOLDOWN");
        int idxTaskAmount = cursor.getColumnIndex("TASK_AMOUNT");
        int idxObjects = cursor.getColumnIndex("OBJECTS");
        int idxOrderNumber = cursor.getColumnIndex("ORDER_NUMBER");
        int idxGoldReward = cursor.getColumnIndex("GOLD_REWARD");
        int idxGemsReward = cursor.getColumnIndex("GEMS_REWARD");
        int idxTutorial = cursor.getColumnIndex("IS_TUTORIAL");

        while (cursor.moveToNext()) {
            Mission mission = new Mission();
            mission.setMissionId(cursor.getInt(idxMissionId));
            // The stored type text is turned back into a MissionType through fromString;
            // createInsertStatement writes it with String.valueOf.
            mission.setMissionType(MissionType.fromString(cursor.getString(idxType)));
            mission.setObjectType(cursor.getString(idxObjectType));
            mission.setStatus(cursor.getInt(idxStatus));
            // Only the value 1 counts as true; createInsertStatement writes 1 or 0, so any other
            // stored number would read as false.
            mission.setActive(cursor.getInt(idxActive) == 1);
            mission.setCooldown(cursor.getInt(idxCooldown));
            mission.setTaskAmount(cursor.getLong(idxTaskAmount));
            mission.setObjectsAmount(cursor.getFloat(idxObjects));
            mission.setOrderNumber(cursor.getInt(idxOrderNumber));
            mission.setTutorial(cursor.getInt(idxTutorial) == 1);
            // Rewards live in two fixed columns but are held in a map; the keys here are the
            // toString of GOLD and GEMS, the same keys createInsertStatement looks up.
            mission.addReward(OtherResourceType.GOLD.toString(), cursor.getInt(idxGoldReward));
            mission.addReward(IndustryType.GEMS.toString(), cursor.getInt(idxGemsReward));
            missions.add(mission);
        }
        closeCursor(cursor);
        return missions;
    }

    public void saveAll(List<Mission> list) {
        // Inserts one mission at a time in list order, each through save, which skips null
        // elements.
        for (int i = 0; i < list.size(); i += 1) {
            save(list.get(i));
        }
    }

    public void save(Mission entity) {
        if (entity == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(entity);
        DatabaseHelper.save(statement);
    }

    @Override
    public void delete(final int missionId) {
        final String sql = "DELETE FROM MISSIONS WHERE MISSION_ID = ?";
        // Removes the row with this mission id through the base class helper.
        deleteInTransactionById(sql, missionId);
    }

    @Override
    public void dropTable() {
        SQLiteStatement statement = createDropStatement();
        // Clears all rows; the table itself stays.
        statement.execute();
    }

    // from here only low level db routines
    public SQLiteStatement createInsertStatement(Mission entity) {
        final String SQL = "INSERT INTO MISSIONS " +
                "(MISSION_ID,TYPE,OBJECT_TYPE,STATUS,ACTIVE,COOLDOWN,TASK_AMOUNT," +
                "OBJECTS,ORDER_NUMBER,GOLD_REWARD,GEMS_REWARD,IS_TUTORIAL) " +
                "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12)";

        SQLiteStatement statement = getDb().compileStatement(SQL);

        // Booleans are written as 1 or 0, so loadAll's == 1 test restores them, and the reward
        // values are taken from the map by the same two keys loadAll uses. The comma after the
        // last element is legal in a Java array initializer and adds no element.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(entity.getMissionId()),
                String.valueOf(entity.getMissionType()),
                String.valueOf(entity.getObjectType()),
                String.valueOf(entity.getStatus()),
                String.valueOf(entity.isActive() ? 1 : 0),
                String.valueOf(entity.getCooldown()),
                String.valueOf(entity.getTaskAmount()),
                String.valueOf(entity.getObjectsAmount()),
                String.valueOf(entity.getOrderNumber()),
                String.valueOf(entity.getRewards().get(OtherResourceType.GOLD.toString())),
                String.valueOf(entity.getRewards().get(IndustryType.GEMS.toString())),
                String.valueOf(entity.isTutorial() ? 1 : 0),
        });

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        final String SQL = "DELETE FROM MISSIONS";

        return getDb().compileStatement(SQL);
    }
}
