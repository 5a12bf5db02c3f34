/*
 * Keeps the player's three research levels, food, fossil and military, as a row in RESEARCH. load
 * reads the first row into a Research object, save inserts one row through createInsertStatement,
 * and dropTable deletes all rows.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Research;

public class ResearchRepository extends DatabaseRepositoryImpl {

  public Research load() {
    Cursor cursor = getCursor("SELECT * FROM RESEARCH", null);
    if (cursor == null) {
      return null;
    }

    int FOOD = cursor.getColumnIndex("FOOD");
    int FOSSIL = cursor.getColumnIndex("FOSSIL");
    int MILITARY = cursor.getColumnIndex("MILITARY");

    // Only the first row is read, and any further rows are ignored.
    cursor.moveToNext();

    Research temp = new Research();

    temp.setFoodLevel(cursor.getInt(FOOD));
    temp.setFossilLevel(cursor.getInt(FOSSIL));
    temp.setMilitaryLevel(cursor.getInt(MILITARY));

    closeCursor(cursor);

    return temp;
  }

  public void save(Research research) {
    if (research == null) {
      return;
    }

    DatabaseHelper.save(createInsertStatement(research));
  }

  @Override
  public void dropTable() {
    createDropStatement().execute();
  }

  public SQLiteStatement createInsertStatement(Research object) {
    SQLiteStatement insertStatement = getDb()
        .compileStatement("INSERT INTO RESEARCH (FOOD,FOSSIL,MILITARY ) VALUES (?1, ?2, ?3)");

    // The values are bound as text in FOOD, FOSSIL, MILITARY order, matching the column list.
    insertStatement.bindAllArgsAsStrings(new String[]{String.valueOf(object.getFoodLevel()),
        String.valueOf(object.getFossilLevel()),
        String.valueOf(object.getMilitaryLevel())
    });

    return insertStatement;
  }

  public SQLiteStatement createDropStatement() {
    return getDb().compileStatement("DELETE FROM RESEARCH");
  }
}
