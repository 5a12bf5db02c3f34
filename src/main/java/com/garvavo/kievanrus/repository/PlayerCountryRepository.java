/*
 * Persists the player-country record in the PLAYER_COUNTRY table through the
 * DatabaseRepositoryImpl helpers. findById reads the matching row column by column into a
 * PlayerCountry, turning text back into BigInteger, BigDecimal and enum values. save compiles an
 * INSERT in createInsertStatement, with every value bound as a string, and hands it to
 * DatabaseHelper. dropTable empties the table with a DELETE but does not drop it. Apostrophes in
 * the country and capital names are stored as '*' and restored on read, so both directions must
 * keep that pairing.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.LastRestartType;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.math.BigDecimal;
import java.math.BigInteger;

public class PlayerCountryRepository extends DatabaseRepositoryImpl {

  @Override
  public PlayerCountry findById(int id) {
    Cursor cursor = getCursor("SELECT * FROM PLAYER_COUNTRY WHERE ID = ?", new String[]{String.valueOf(id)});
    // A null cursor gives null, but a cursor with no rows gives the empty PlayerCountry built
    // below.
    if (cursor == null) {
      return null;
    }

    int COUNTRY_ID = cursor.getColumnIndex("COUNTRY_ID");
    int COUNTRY_NAME = cursor.getColumnIndex("COUNTRY_NAME");
    int CAPITAL_NAME = cursor.getColumnIndex("CAPITAL_NAME");
    int VOTES = cursor.getColumnIndex("VOTES");
    int SEA = cursor.getColumnIndex("SEA");
    int AREA = cursor.getColumnIndex("AREA");
    int WARNED_FOOD = cursor.getColumnIndex("WARNED_FOOD");
    int WARNED_TAXES = cursor.getColumnIndex("WARNED_TAXES");
    int WARNED_RATING = cursor.getColumnIndex("WARNED_RATING");
    int MEETINGS_COOLDOWN = cursor.getColumnIndex("MEETINGS_COOLDOWN");
    int POPULATION_GROWTH = cursor.getColumnIndex("POPULATION_GROWTH");
    int LAST_RESTART_TYPE = cursor.getColumnIndex("LAST_RESTART_TYPE");
    int MAINTENANCE_DAYS_LEFT_ARMY = cursor.getColumnIndex("MAINTENANCE_DAYS_LEFT_ARMY");
    int MAINTENANCE_GOLD_COST = cursor.getColumnIndex("MAINTENANCE_GOLD_COST");
    int GEMS = cursor.getColumnIndex("GEMS");
    int CURRENT_BIG_RESEARCH = cursor.getColumnIndex("CURRENT_BIG_RESEARCH");
    int EXPERIENCE = cursor.getColumnIndex("EXPERIENCE");

    PlayerCountry result = new PlayerCountry();
    // Each row overwrites the same object, so if several rows match, the last one wins.
    while (cursor.moveToNext()) {
      // The model id comes from COUNTRY_ID, not ID; createInsertStatement writes the model id into
      // COUNTRY_ID and binds ID to 1.
      result.setId(cursor.getInt(COUNTRY_ID));
      result.setCountryName(cursor.getString(COUNTRY_NAME).replace("*", "'"));
      result.setCapitalName(cursor.getString(CAPITAL_NAME).replace("*", "'"));
      result.setVotes(cursor.getInt(VOTES));
      // SEA is written as 1 or 0, and any value other than 1 reads as false.
      result.setSeaAccess((cursor.getInt(SEA) == 1));
      result.setArea(new BigInteger(cursor.getString(AREA)));
      result.setWarnedFood(cursor.getInt(WARNED_FOOD));
      result.setWarnedTaxes(cursor.getInt(WARNED_TAXES));
      result.setWarnedRating(cursor.getInt(WARNED_RATING));
      result.setMeetingsCooldown(cursor.getInt(MEETINGS_COOLDOWN));
      result.setPopulationGrowth(cursor.getDouble(POPULATION_GROWTH));
      // valueOf needs the stored text to equal an enum constant name exactly, as String.valueOf
      // wrote it; any other text throws IllegalArgumentException.
      result.setLastRestart(LastRestartType.valueOf(cursor.getString(LAST_RESTART_TYPE)));
      result.setMaintenanceDaysLeftArmy(cursor.getInt(MAINTENANCE_DAYS_LEFT_ARMY));
      result.setMaintenanceGoldCost(new BigDecimal(cursor.getString(MAINTENANCE_GOLD_COST)));
      result.setGems(cursor.getLong(GEMS));
      result.setCurrentResearch(BigResearchType.fromString(cursor.getString(CURRENT_BIG_RESEARCH)));
      result.setExperience(cursor.getInt(EXPERIENCE));
    }

    closeCursor(cursor);

    return result;
  }

  public void save(PlayerCountry country) {
    if (country == null) {
      return;
    }
    DatabaseHelper.save(createInsertStatement(country));
  }

  @Override
  public void dropTable() {
    createDropStatement().execute();
  }

  public SQLiteStatement createInsertStatement(PlayerCountry object) {
    SQLiteStatement insertStatement = getDb()
        .compileStatement("INSERT INTO PLAYER_COUNTRY (ID,COUNTRY_ID,COUNTRY_NAME, CAPITAL_NAME, " +
            "POPULATION_GROWTH, VOTES, SEA, AREA, WARNED_FOOD, WARNED_TAXES, WARNED_RATING, " +
            "MEETINGS_COOLDOWN, POPULATION_GROWTH, LAST_RESTART_TYPE, MAINTENANCE_DAYS_LEFT_ARMY, " +
            "MAINTENANCE_GOLD_COST, GEMS, CURRENT_BIG_RESEARCH, EXPERIENCE ) " +
            "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19)");

    // The values are bound by position to ?1 through ?19, so they must follow the INSERT's column
    // order; reordering one list without the other shifts data into the wrong columns.
    insertStatement.bindAllArgsAsStrings(new String[]{
        String.valueOf(1),
        String.valueOf(object.getId()),
        object.getCountryName().replace("'", "*"),
        object.getCapitalName().replace("'", "*"),
        String.valueOf(object.getPopulationGrowth()),
        String.valueOf(object.getVotes()),
        object.isSeaAccess() ? "1" : "0",
        String.valueOf(object.getArea()),
        String.valueOf(object.getWarnedFood()),
        String.valueOf(object.getWarnedTaxes()),
        String.valueOf(object.getWarnedRating()),
        String.valueOf(object.getMeetingsCooldown()),
        String.valueOf(object.getPopulationGrowth()),
        String.valueOf(object.getLastRestart()),
        String.valueOf(object.getMaintenanceDaysLeftArmy()),
        String.valueOf(object.getMaintenanceGoldCost()),
        String.valueOf(object.getGems()),
        String.valueOf(object.getCurrentResearch()),
        String.valueOf(object.getExperience())
    });

    return insertStatement;
  }

  /**
   * Deletes all rows but keeps the table, so a later save inserts into the existing schema.
   */
  public SQLiteStatement createDropStatement() {
    return getDb().compileStatement("DELETE FROM PLAYER_COUNTRY");
  }

}
