package com.garvavo.kievanrus.repository;

import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Attitude;

/**
 * Keeps the attitude between two countries as an ATTITUDES row (COUNTRY_1, COUNTRY_2, ATTITUDE),
 * the columns Attitude.getUpdateString writes.
 */
public class AttitudeRepository extends DatabaseRepositoryImpl {

    public void save(Attitude attitude) {
        if (attitude == null) {
            return;
        }
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO ATTITUDES (COUNTRY_1,COUNTRY_2,ATTITUDE) VALUES (?1, ?2, ?3)");
        statement.bindLong(1, attitude.country1);
        statement.bindLong(2, attitude.country2);
        statement.bindDouble(3, attitude.attitude);
        DatabaseHelper.save(statement);
    }

    /**
     * Removes the row of this pair, in the order the pair was stored.
     */
    public void delete(Attitude attitude) {
        SQLiteStatement statement = getDb().compileStatement(
                "DELETE FROM ATTITUDES WHERE COUNTRY_1 = ? AND COUNTRY_2 = ?");
        statement.bindLong(1, attitude.country1);
        statement.bindLong(2, attitude.country2);
        DatabaseHelper.delete(statement);
    }
}
