/*
 * Stores and reloads a country's population segments in POPULATION_SEGMENT. listAll selects the
 * rows whose caller-named column equals countryId and maps COUNT, CURRENT_TRIBUTE_AMOUNT and TYPE
 * into new PopulationSegment objects. saveAll inserts one row per segment through
 * createInsertStatement, and dropTable deletes every row.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.models.PopulationSegment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PopulationSegmentRepository extends DatabaseRepositoryImpl {

  @Override
  public List<PopulationSegment> listAll(String countryColumn, int countryId) {
    List<PopulationSegment> result = new ArrayList<>();
    // countryColumn is pasted into the SQL text, so it must be a real column name; only countryId
    // is bound as a parameter.
    Cursor cursor = getCursor("SELECT * FROM POPULATION_SEGMENT WHERE " + countryColumn + " = ?",
            new String[]{String.valueOf(countryId)});
    if (cursor == null) {
      // Null means no cursor was returned, while no matching rows gives an empty list.
      return null;
    }

    int COUNT = cursor.getColumnIndex("COUNT");
    int CURRENT_TRIBUTE_AMOUNT = cursor.getColumnIndex("CURRENT_TRIBUTE_AMOUNT");
    int TYPE = cursor.getColumnIndex("TYPE");

    PopulationSegment temp;
    while (cursor.moveToNext()) {
      temp = new PopulationSegment();
      // COUNT is written with String.valueOf and parsed back with new BigDecimal, e.g. 1250.5
      // becomes "1250.5" and then 1250.5 again; non-numeric text throws NumberFormatException.
      temp.setCount(new BigDecimal(cursor.getString(COUNT)));
      // The country id is taken from the argument, not read from the row.
      temp.setCountryId(countryId);
      temp.setCurrentTributeAmount(cursor.getInt(CURRENT_TRIBUTE_AMOUNT));
      temp.setType(PopulationSegmentType.valueOf(cursor.getString(TYPE)));
      result.add(temp);
    }

    closeCursor(cursor);

    return result;
  }

  public void saveAll(List<PopulationSegment> segments) {
    if (segments == null) {
      return;
    }

    for (PopulationSegment segment : segments) {
      DatabaseHelper.save(createInsertStatement(segment));
    }
  }

  @Override
  public void dropTable() {
    createDropStatement().execute();
  }

  public SQLiteStatement createInsertStatement(PopulationSegment object) {
    SQLiteStatement insertStatement = getDb()
        .compileStatement("INSERT INTO POPULATION_SEGMENT (COUNT,COUNTRY_ID,CURRENT_TRIBUTE_AMOUNT,TYPE ) " +
            "VALUES (?1, ?2, ?3, ?4)");

    insertStatement.bindAllArgsAsStrings(new String[]{
        String.valueOf(object.getCount()),
        String.valueOf(object.getCountryId()),
        String.valueOf(object.getCurrentTributeAmount()),
        String.valueOf(object.getType())
    });

    return insertStatement;
  }

  public SQLiteStatement createDropStatement() {
    return getDb().compileStatement("DELETE FROM POPULATION_SEGMENT");
  }

}
