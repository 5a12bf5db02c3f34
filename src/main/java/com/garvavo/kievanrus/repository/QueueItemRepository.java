/*
 * Persists several kinds of production and research queues in the one QUEUE_ITEM table. Each row
 * holds TYPE, the outer QueueItemType the caller passes, and INNER_TYPE, the item's own getType()
 * text. listAll filters by TYPE and country, then parses INNER_TYPE with the enum that belongs to
 * that outer type, so a row saved under the wrong TYPE fails on read. save and
 * createInsertStatement write one row, deleteInTransaction removes rows by country and INNER_TYPE,
 * and dropTable deletes all rows.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.models.ArmyBuildingQueueItem;
import com.garvavo.kievanrus.models.ArmyUnitQueueItem;
import com.garvavo.kievanrus.models.CountryMilitaryQueueItem;
import com.garvavo.kievanrus.models.DomesticBuildingQueueItem;
import com.garvavo.kievanrus.models.DrillLevelQueueItem;
import com.garvavo.kievanrus.models.FossilBuildingQueueItem;
import com.garvavo.kievanrus.models.MilitaryQueueItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.QueueItem;
import com.garvavo.kievanrus.models.ResearchQueueItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class QueueItemRepository extends DatabaseRepositoryImpl {

  /**
   * The element class of the result depends on queueItemType: eight typed lists are prepared, but
   * only the one that matches the type is filled and returned, so callers read the items as
   * QueueItem or cast them.
   */
  @Override
  public List<? extends QueueItem> listAll(String countryColumn, int countryId, QueueItemType queueItemType) {
    List<ArmyBuildingQueueItem> armyBuildingList = new ArrayList<>();
    List<ArmyUnitQueueItem> armyUnitList = new ArrayList<>();
    List<CountryMilitaryQueueItem> countryMilitaryList = new ArrayList<>();
    List<DomesticBuildingQueueItem> domesticBuildingList = new ArrayList<>();
    List<DrillLevelQueueItem> drillLevelList = new ArrayList<>();
    List<FossilBuildingQueueItem> fossilBuildingList = new ArrayList<>();
    List<MilitaryQueueItem> militaryList = new ArrayList<>();
    List<ResearchQueueItem> researchList = new ArrayList<>();

    // countryColumn is joined into the SQL, while TYPE and the country id are bound. TYPE is
    // matched against the enum's String.valueOf text, the same form that save writes.
    Cursor cursor = getCursor("SELECT * FROM QUEUE_ITEM WHERE TYPE = ? AND " + countryColumn + " = ?",
            new String[]{String.valueOf(queueItemType), String.valueOf(countryId)});
    // A null or empty cursor skips parsing, so each listed type then gets an empty list of its own
    // kind, not null.
    if (cursor != null && cursor.getCount() > 0) {

      int AMOUNT = cursor.getColumnIndex("AMOUNT");
      int COUNTRY_ID = cursor.getColumnIndex("COUNTRY_ID");
      int DAYS_LEFT = cursor.getColumnIndex("DAYS_LEFT");
      int INNER_TYPE = cursor.getColumnIndex("INNER_TYPE");

      while (cursor.moveToNext()) {
        // queueItemType is the same for every row, so each pass takes the same branch. AMOUNT and
        // DAYS_LEFT are parsed from text with new BigInteger, e.g. "3" becomes 3.
        switch (queueItemType) {
          case ARMY_BUILDING:
              ArmyBuildingQueueItem tempAB = new ArmyBuildingQueueItem(ArmyBuildType.valueOf(cursor.getString(INNER_TYPE)),
                      new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId());
              // The constructor gets the player's id, which is then replaced by the row's
              // COUNTRY_ID, so the stored country wins.
              tempAB.setCountryId(cursor.getInt(COUNTRY_ID));
              armyBuildingList.add(tempAB);
            break;
          case ARMY_UNIT:
            ArmyUnitQueueItem tempAU = new ArmyUnitQueueItem(ArmyUnitType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId());
            tempAU.setCountryId(cursor.getInt(COUNTRY_ID));
            armyUnitList.add(tempAU);
            break;
          case COUNTRY_MILITARY:
            // Here the row's COUNTRY_ID goes straight into the constructor, so no setter follows.
            countryMilitaryList.add(new CountryMilitaryQueueItem(MilitaryBuildingType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), cursor.getInt(COUNTRY_ID)));
            break;
          case DOMESTIC_BUILDING:
            DomesticBuildingQueueItem tempDB = new DomesticBuildingQueueItem(DomesticBuildingType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId());
            tempDB.setCountryId(cursor.getInt(COUNTRY_ID));
            domesticBuildingList.add(tempDB);
            break;
          case DRILL_LEVEL:
            DrillLevelQueueItem tempDL = new DrillLevelQueueItem(ArmyUnitType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId());
            tempDL.setCountryId(cursor.getInt(COUNTRY_ID));
            drillLevelList.add(tempDL);
            break;
          case FOSSIL_BUILDING:
            FossilBuildingQueueItem tempFB = new FossilBuildingQueueItem(FossilBuildingType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId());
            tempFB.setCountryId(cursor.getInt(COUNTRY_ID));
            fossilBuildingList.add(tempFB);
            break;
          case MILITARY:
            MilitaryQueueItem tempM = new MilitaryQueueItem(MilitaryBuildingType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId());
            tempM.setCountryId(cursor.getInt(COUNTRY_ID));
            militaryList.add(tempM);
            break;
          case RESEARCH:
            // Research items keep the player's id from PlayerCountry.getInstance(), and the row's
            // COUNTRY_ID is not applied.
            researchList.add(new ResearchQueueItem(IndustryType.valueOf(cursor.getString(INNER_TYPE)),
                    new BigInteger(cursor.getString(AMOUNT)), new BigInteger(cursor.getString(DAYS_LEFT)), PlayerCountry.getInstance().getId()));
            break;
        }
      }
    }

    // The cursor is closed only when non-null, since the null case skipped reading above.
    if (cursor != null) {
      closeCursor(cursor);
    }

    switch (queueItemType) {
      case ARMY_BUILDING:
        return armyBuildingList;
      case ARMY_UNIT:
        return armyUnitList;
      case COUNTRY_MILITARY:
        return countryMilitaryList;
      case DOMESTIC_BUILDING:
        return domesticBuildingList;
      case DRILL_LEVEL:
        return drillLevelList;
      case FOSSIL_BUILDING:
        return fossilBuildingList;
      case MILITARY:
        return militaryList;
      case RESEARCH:
        return researchList;
      // Reached only for QueueItemType constants not listed above, in which case the caller gets
      // null.
      default:
        return null;
    }

  }

  public void save(QueueItem queueItem, QueueItemType type) {
    // A null item or type writes nothing and reports no error.
    if(queueItem == null || type == null){
      return;
    }

    DatabaseHelper.save(createInsertStatement(queueItem, type));
  }

  /**
   * Removes every row of the item's country whose INNER_TYPE equals the item's getType(), not a single
   * queued item. The argument must be a QueueItem or the cast throws.
   */
  @Override
  public void deleteInTransaction(Object object) {
    QueueItem queueItem = (QueueItem) object;
    SQLiteStatement deleteStatement = getDb()
            .compileStatement("DELETE FROM QUEUE_ITEM WHERE COUNTRY_ID = ? AND INNER_TYPE = ?"); //? = INNER_TYPE
    deleteStatement.bindLong(1, queueItem.getCountryId()); //? = COUNTRY_ID
    // String.valueOf gives the same text that createInsertStatement stored, so the comparison
    // matches those rows. The TYPE column is not checked, so rows of other outer types that share
    // that text are removed too.
    deleteStatement.bindString(2, String.valueOf(queueItem.getType()));
    DatabaseHelper.delete(deleteStatement);
  }

  @Override
  public void dropTable() {
    createDropStatement().execute();
  }

  public SQLiteStatement createInsertStatement(QueueItem queueItem, QueueItemType type) {
    SQLiteStatement insertStatement = getDb()
            .compileStatement("INSERT INTO QUEUE_ITEM (AMOUNT,COUNTRY_ID,DAYS_LEFT,TYPE,INNER_TYPE ) VALUES (?1, ?2, ?3, ?4, ?5)");

    // The binding order follows the column list: amount, country, days left, outer type, inner
    // type, and every value is bound as text.
    insertStatement.bindAllArgsAsStrings(new String[]{String.valueOf(queueItem.getAmount()), String.valueOf(queueItem.getCountryId()),
            String.valueOf(queueItem.getDaysLeft()), String.valueOf(type), String.valueOf(queueItem.getType())});

    return insertStatement;
  }

  /**
   * Removes the rows of every queue type but keeps the table.
   */
  public SQLiteStatement createDropStatement() {
    return getDb().compileStatement("DELETE FROM QUEUE_ITEM");
  }
}
