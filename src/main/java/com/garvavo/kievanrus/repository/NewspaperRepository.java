/*
 * Converts NewspaperNews objects to and from rows of the NEWSPAPER table. On write, every field,
 * including the six enum fields, is bound as text with String.valueOf, which turns a null enum
 * into the text "null". On read, each enum column is compared with "null" and either set to null
 * or passed to the matching enum's valueOf, so the two methods form a round trip. Single items are
 * deleted by NEWS_ID through the base class, and dropTable empties the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.models.NewspaperNews;

import java.util.ArrayList;
import java.util.List;

public class NewspaperRepository extends DatabaseRepositoryImpl {

    @Override
    public List<NewspaperNews> listAll() {
        List<NewspaperNews> listNews = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM NEWSPAPER", null);
        // Returns an empty list, never null, when there is no cursor or no rows; the count check
        // also skips the index lookups for an empty result.
        if (cursor != null && cursor.getCount() > 0) {
            int idxNewsId = cursor.getColumnIndex("NEWS_ID");
            int idxActive = cursor.getColumnIndex("ACTIVE");
            int idxCategory = cursor.getColumnIndex("CATEGORY");
            int idxType = cursor.getColumnIndex("TYPE");
            int idxDays = cursor.getColumnIndex("DAYS");
            int idxCountryOneId = cursor.getColumnIndex("COUNTRY_ONE_ID");
            int idxCountryTwoId = cursor.getColumnIndex("COUNTRY_TWO_ID");
            int idxMilitaryGoodsType = cursor.getColumnIndex("MILITARY_GOODS_TYPE");
            int idxFossilGoodsType = cursor.getColumnIndex("FOSSIL_GOODS_TYPE");
            int idxDomesticGoodsType = cursor.getColumnIndex("DOMESTIC_GOODS_TYPE");
            int idxPeaceTreatyDate = cursor.getColumnIndex("PEACE_TREATY_DATE");
            int idxGoodsAmount = cursor.getColumnIndex("GOODS_AMOUNT");
            int idxMilitaryLawType = cursor.getColumnIndex("MILITARY_LAW_TYPE");
            int idxEconomicLawType = cursor.getColumnIndex("ECONOMIC_LAW_TYPE");

            while (cursor.moveToNext()) {
                // Arguments go to the NewspaperNews constructor by position, in the same order as
                // the INSERT column list. A stored text of null becomes a null enum, and any other
                // text must be an exact constant name, or valueOf throws IllegalArgumentException.
                NewspaperNews newspaperNews = new NewspaperNews(
                        cursor.getInt(idxNewsId),
                        cursor.getInt(idxActive),
                        cursor.getInt(idxCategory),
                        cursor.getString(idxType).equals("null") ? null : NewspaperNewsType.valueOf(cursor.getString(idxType)),
                        cursor.getInt(idxDays),
                        cursor.getInt(idxCountryOneId),
                        cursor.getInt(idxCountryTwoId),
                        cursor.getString(idxMilitaryGoodsType).equals("null") ? null : MilitaryBuildingType.valueOf(cursor.getString(idxMilitaryGoodsType)),
                        cursor.getString(idxFossilGoodsType).equals("null") ? null : FossilBuildingType.valueOf(cursor.getString(idxFossilGoodsType)),
                        cursor.getString(idxDomesticGoodsType).equals("null") ? null : DomesticBuildingType.valueOf(cursor.getString(idxDomesticGoodsType)),
                        cursor.getString(idxPeaceTreatyDate),
                        cursor.getInt(idxGoodsAmount),
                        cursor.getString(idxMilitaryLawType).equals("null") ? null : LawMilitaryType.valueOf(cursor.getString(idxMilitaryLawType)),
                        cursor.getString(idxEconomicLawType).equals("null") ? null : LawEconomicType.valueOf(cursor.getString(idxEconomicLawType))
                );
                listNews.add(newspaperNews);
            }
        }
        // The cursor is closed whether or not rows were read, but only when one exists.
        if (cursor != null) {
            closeCursor(cursor);
        }
        return listNews;
    }

    public void save(NewspaperNews news) {
        // A null news item is ignored.
        if (news == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(news);
        DatabaseHelper.save(statement);
    }

    @Override
    public void deleteInTransaction(Object obj) {
        final String sql = "DELETE FROM NEWSPAPER WHERE NEWS_ID = ?";

        // The argument must be a NewspaperNews, or this cast throws ClassCastException; the row
        // with its news id is removed.
        NewspaperNews news = (NewspaperNews) obj;
        deleteInTransactionById(sql, news.getNewsId());
    }

    @Override
    public void dropTable() {
        SQLiteStatement statement = createDropStatement();
        // Clears every row, leaving the table in place.
        statement.execute();
    }


    // from here only low level db routines
    public SQLiteStatement createInsertStatement(NewspaperNews entity) {
        final String SQL = "INSERT INTO NEWSPAPER " +
                "(NEWS_ID,ACTIVE,CATEGORY,TYPE,DAYS,COUNTRY_ONE_ID," +
                "COUNTRY_TWO_ID,MILITARY_GOODS_TYPE,FOSSIL_GOODS_TYPE," +
                "DOMESTIC_GOODS_TYPE,PEACE_TREATY_DATE,GOODS_AMOUNT," +
                "MILITARY_LAW_TYPE,ECONOMIC_LAW_TYPE ) " +
                "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14)";

        SQLiteStatement statement = getDb().compileStatement(SQL);

        // The order matches the column list and the ?1 to ?14 placeholders; a null enum becomes
        // the four letters null here, which listAll maps back to null.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(entity.getNewsId()),
                String.valueOf(entity.getActive()),
                String.valueOf(entity.getCategory()),
                String.valueOf(entity.getType()),
                String.valueOf(entity.getDays()),
                String.valueOf(entity.getCountryOneId()),
                String.valueOf(entity.getCountryTwoId()),
                String.valueOf(entity.getMilitaryGoodsType()),
                String.valueOf(entity.getFossilGoodsType()),
                String.valueOf(entity.getDomesticGoodsType()),
                String.valueOf(entity.getPeaceTreatyDate()),
                String.valueOf(entity.getGoodsAmount()),
                String.valueOf(entity.getMilitaryLawType()),
                String.valueOf(entity.getEconomicLawType())
        });

        return statement;
    }

    public SQLiteStatement createDropStatement() {
        final String SQL = "DELETE FROM NEWSPAPER";

        return getDb().compileStatement(SQL);
    }
}
