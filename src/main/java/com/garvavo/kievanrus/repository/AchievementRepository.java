package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.models.Achievements;

/**
 * Keeps the global and the local achievements as two ACHIEVEMENTS rows whose ID is the record's
 * id. Each flag column is named after its AchievementType.
 */
public class AchievementRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when no row has this id.
     */
    public Achievements load(int id) {
        Cursor c = getCursor("SELECT * FROM ACHIEVEMENTS WHERE ID = ?", new String[]{String.valueOf(id)});
        if (c == null) {
            return null;
        }
        c.moveToNext();
        Achievements achievements = new Achievements(id);
        for (AchievementType type : AchievementType.values()) {
            achievements.setAchievementByType(type, c.getInt(c.getColumnIndex(type.name())));
        }
        achievements.setTotalBattles(c.getInt(c.getColumnIndex("TOTAL_BATTLES")));
        achievements.setTotalVictories(c.getInt(c.getColumnIndex("TOTAL_VICTORIES")));
        achievements.setPushedBattles(c.getInt(c.getColumnIndex("PUSHED_BATTLES")));
        achievements.setPushedVictories(c.getInt(c.getColumnIndex("PUSHED_VICTORIES")));
        closeCursor(c);
        return achievements;
    }

    public void save(Achievements achievements) {
        if (achievements == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(achievements));
    }

    /**
     * The ID is written explicitly, so load finds the record by its id.
     */
    public SQLiteStatement createInsertStatement(Achievements achievements) {
        StringBuilder columns = new StringBuilder("ID");
        StringBuilder values = new StringBuilder("?");
        for (AchievementType type : AchievementType.values()) {
            columns.append(",").append(type.name());
            values.append(", ?");
        }
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO ACHIEVEMENTS (" + columns +
                ",TOTAL_BATTLES,TOTAL_VICTORIES,PUSHED_BATTLES,PUSHED_VICTORIES) VALUES (" + values + ", ?, ?, ?, ?)");
        int index = 1;
        statement.bindLong(index++, achievements.getId());
        for (AchievementType type : AchievementType.values()) {
            statement.bindLong(index++, achievements.getAchievementByType(type));
        }
        statement.bindLong(index++, achievements.getTotalBattles());
        statement.bindLong(index++, achievements.getTotalVictories());
        statement.bindLong(index++, achievements.getPushedBattles());
        statement.bindLong(index, achievements.getPushedVictories());
        return statement;
    }

    /**
     * Clears only the local record, the one a game and its cloud save own. The global record
     * belongs to the games account and outlives restarts and cloud loads.
     */
    public SQLiteStatement createDropStatement() {
        SQLiteStatement statement = getDb().compileStatement("DELETE FROM ACHIEVEMENTS WHERE ID = ?");
        statement.bindLong(1, AchievementController.LOCAL_ACHIEVEMENTS_ID);
        return statement;
    }
}
