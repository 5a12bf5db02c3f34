/*
 * Saves and reloads religion state for each country in RELIGION. Colony entries share the table
 * with ordinary countries: 300 is added to COUNTRY_ID on insert and delete, and load subtracts it
 * again for ids of 300 or more, so the offset must match in all three places.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.models.Religion;

import java.util.ArrayList;
import java.util.List;

public class ReligionRepository extends DatabaseRepositoryImpl {

  public List<Religion> load() {
    List<Religion> result = new ArrayList<>();

    // There is no filter, so the rows for all countries and colonies come back in one list.
    Cursor cursor = getCursor("SELECT * FROM RELIGION ", null);
    if (cursor == null) {
      return null;
    }

    int CURRENT_RELIGION = cursor.getColumnIndex("CURRENT_RELIGION");
    int CHANGE_DAYS_LEFT = cursor.getColumnIndex("CHANGE_DAYS_LEFT");
    int COUNTRY_ID = cursor.getColumnIndex("COUNTRY_ID");
    int IS_COLONY = cursor.getColumnIndex("IS_COLONY");

    Religion temp;
    while (cursor.moveToNext()) {
      temp = new Religion();

      String currentRel = cursor.getString(CURRENT_RELIGION);
      // String.valueOf writes a null current religion as the text "null", so that text leaves the
      // field unset instead of being passed to fromString.
      if (!currentRel.equals("null")) {
        temp.setCurrentReligion(ReligionType.fromString(currentRel));
      }
      temp.setDaysToReligionChange(cursor.getInt(CHANGE_DAYS_LEFT));
      temp.setColony(cursor.getInt(IS_COLONY) == 1);
      // colony rows are stored with COUNTRY_ID offset by 300
      if (cursor.getInt(COUNTRY_ID) < 300) {
        temp.setCountryId(cursor.getInt(COUNTRY_ID));
      } else {
        // Example: a colony of country 12 is stored as 312 and read back here as 12.
        temp.setCountryId(cursor.getInt(COUNTRY_ID) - 300);
      }
      result.add(temp);

    }

    closeCursor(cursor);

    return result;
  }

  public void save(Religion religion) {
    if (religion == null) {
      return;
    }

    DatabaseHelper.save(createInsertStatement(religion));
  }

  @Override
  public void deleteInTransaction(Object obj) {
    Religion religion = (Religion) obj;
    // The id is offset the same way as in createInsertStatement, so the delete hits the row that
    // was inserted.
    deleteInTransactionById("DELETE FROM RELIGION WHERE COUNTRY_ID = ?", religion.getCountryId() + (religion.isColony() ? 300 : 0));
  }

  @Override
  public void dropTable() {
    createDropStatement().execute();
  }

  public SQLiteStatement createInsertStatement(Religion object) {
    SQLiteStatement insertStatement = getDb()
        .compileStatement("INSERT INTO RELIGION (CURRENT_RELIGION,CHANGE_DAYS_LEFT,COUNTRY_ID,IS_COLONY ) VALUES (?1, ?2, ?3, ?4)");

    insertStatement.bindAllArgsAsStrings(new String[]{String.valueOf(object.getCurrentReligion()),
        String.valueOf(object.getDaysToReligionChange()),
        String.valueOf(object.getCountryId() + (object.isColony() ? 300 : 0)),
        String.valueOf(object.isColony() ? 1 : 0)
    });

    return insertStatement;
  }

  public SQLiteStatement createDropStatement() {
    return getDb().compileStatement("DELETE FROM RELIGION");
  }
}
