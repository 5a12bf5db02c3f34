/*
 * Loads and stores per-country diplomacy state in the DIPLOMACY table as DiplomacyAssets objects.
 * loadAll reads every row inside the transaction opened by getCursor and releases it in a finally
 * block. save and createInsertStatement write one object as twenty-one text arguments. Three
 * optional product fields are written with String.valueOf and read back by enum name, with the
 * text "null" marking an absent product. update reaches the base class only while the additional
 * tutorial has not started, and dropTable empties the table.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.DateFormatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiplomacyRepository extends DatabaseRepositoryImpl {

    public List<DiplomacyAssets> loadAll() {
        Cursor cursor;
        // Wrapped with Collections.synchronizedList, so single add and get calls lock on the list.
        List<DiplomacyAssets> diplomacyAssets = Collections.synchronizedList(new ArrayList<DiplomacyAssets>());
        cursor = getCursor("SELECT * FROM DIPLOMACY ", null);
        // Returns null rather than an empty list for an empty table; getCursor has already closed
        // everything, so nothing needs releasing here.
        if (cursor == null) {
            return null;
        }

        // The finally block makes closeCursor end the transaction even if a row fails to parse,
        // for example when valueOf meets a name that matches no constant and throws
        // IllegalArgumentException.
        try {
            int countryIdIndex = cursor.getColumnIndex("COUNTRY_ID");
            int hasEmbassyIndex = cursor.getColumnIndex("HAS_EMBASSY");
            int embassyBuildDaysIndex = cursor.getColumnIndex("EMBASSY_BUILD_DAYS");
            int peaceTreatyTermIndex = cursor.getColumnIndex("PEACE_TREATY_TERM");
            int peaceTreatyRequestDaysIndex = cursor.getColumnIndex("PEACE_TREATY_REQUEST_DAYS");
            int hasTradeAgreementIndex= cursor.getColumnIndex("HAS_TRADE_AGREEMENT");
            int tradeAgreementRequestDaysIndex= cursor.getColumnIndex("TRADE_AGREEMENT_REQUEST_DAYS");
            int peaceTreatyTotalDaysIndex = cursor.getColumnIndex("PEACE_TREATY_TOTAL_DAYS");
            int tradeAgreementTotalDaysIndex = cursor.getColumnIndex("TRADE_AGREEMENT_TOTAL_DAYS");
            int requestedProductTypeIndex = cursor.getColumnIndex("REQUESTED_PRODUCT_TYPE");
            int requestedProductAmountIndex = cursor.getColumnIndex("REQUESTED_PRODUCT_AMOUNT");
            // The REQUIRED_* columns feed the requested product setters below.
            int requestedMilitaryProductIndex = cursor.getColumnIndex("REQUIRED_MILITARY_PRODUCT");
            int requestedFossilProductIndex = cursor.getColumnIndex("REQUIRED_FOSSIL_PRODUCT");
            int requestedDomesticProductIndex = cursor.getColumnIndex("REQUIRED_DOMESTIC_PRODUCT");
            int angryCountryIndex = cursor.getColumnIndex("ANGRY_COUNTRY");
            int endDayParleyIndex = cursor.getColumnIndex("END_DAY_PARLEY");
            int hasDefensiveAllianceIndex = cursor.getColumnIndex("HAS_DEFENSIVE_ALLIANCE");
            int defensiveAllianceRequestDaysIndex = cursor.getColumnIndex("DEFENSIVE_ALLIANCE_REQUEST_DAYS");
            int defensiveAllianceTotalDaysIndex = cursor.getColumnIndex("DEFENSIVE_ALLIANCE_TOTAL_DAYS");
            int hasResearchContractIndex = cursor.getColumnIndex("HAS_RESEARCH_CONTRACT");
            int dateAskHelpFromBotColumnIndex = cursor.getColumnIndex("DATE_ASK_HELP_FROM_BOT");

            while (cursor.moveToNext()) {
                DiplomacyAssets diplomacy = new DiplomacyAssets();

                diplomacy.setCountryId(cursor.getInt(countryIdIndex));
                diplomacy.setHasEmbassy(cursor.getInt(hasEmbassyIndex));
                diplomacy.setEmbassyBuildDays(cursor.getInt(embassyBuildDaysIndex));
                diplomacy.setPeaceTreatyTerm(cursor.getInt(peaceTreatyTermIndex));
                diplomacy.setPeaceTreatyRequestDays(cursor.getInt(peaceTreatyRequestDaysIndex));
                diplomacy.setHasTradeAgreement(cursor.getInt(hasTradeAgreementIndex));
                diplomacy.setTradeAgreementRequestDays(cursor.getInt(tradeAgreementRequestDaysIndex));
                diplomacy.setPeaceTreatyTotalDays(cursor.getInt(peaceTreatyTotalDaysIndex));
                diplomacy.setTradeAgreementTotalDays(cursor.getInt(tradeAgreementTotalDaysIndex));
                diplomacy.setRequestedProductType(cursor.getInt(requestedProductTypeIndex));
                // The amount is read as a long, so values beyond int range survive the round trip
                // with createInsertStatement.
                diplomacy.setRequestedProductAmount(cursor.getLong(requestedProductAmountIndex));
                // createInsertStatement writes a null product through String.valueOf, which stores
                // the text null; that text is skipped here so the field keeps its default and
                // never reaches valueOf. Any other text must be an exact constant name.
                String temp = cursor.getString(requestedMilitaryProductIndex);
                if (!temp.equals("null")) {
                    diplomacy.setRequestedMilitaryProduct(MilitaryBuildingType.valueOf(temp));
                }
                temp = cursor.getString(requestedFossilProductIndex);
                if (!temp.equals("null")) {
                    diplomacy.setRequestedFossilProduct(FossilBuildingType.valueOf(temp));
                }
                temp = cursor.getString(requestedDomesticProductIndex);
                if (!temp.equals("null")) {
                    diplomacy.setRequestedDomesticProduct(DomesticBuildingType.valueOf(temp));
                }
                // Stored as 1 or 0; only 1 reads as true.
                diplomacy.setAngryCountry(cursor.getInt(angryCountryIndex) == 1);
                // Read with parseDateCountryUpdate and written with formatDateCountryUpdate in
                // createInsertStatement; a change to one format has to be matched in the other.
                diplomacy.setEndDayParley(DateFormatHelper.parseDateCountryUpdate(cursor.getString(endDayParleyIndex)));
                diplomacy.setHasDefensiveAlliance(cursor.getInt(hasDefensiveAllianceIndex));
                diplomacy.setDefensiveAllianceRequestDays(cursor.getInt(defensiveAllianceRequestDaysIndex));
                diplomacy.setDefensiveAllianceTotalDays(cursor.getInt(defensiveAllianceTotalDaysIndex));
                diplomacy.setHasResearchContract(cursor.getInt(hasResearchContractIndex));
                diplomacy.setDateAskHelpFromBot(cursor.getString(dateAskHelpFromBotColumnIndex));

                diplomacyAssets.add(diplomacy);
            }
        } finally {
            closeCursor(cursor);
        }
        return diplomacyAssets;
    }

    /**
     * A null argument is ignored; otherwise the compiled insert goes to DatabaseHelper.save.
     */
    public void save(DiplomacyAssets diplomacy) {
        if (diplomacy == null) {
            return;
        }
        SQLiteStatement stmt = createInsertStatement(diplomacy);
        DatabaseHelper.save(stmt);
    }

    /**
     * While InteractiveController reports the additional tutorial as started, updates are dropped
     * instead of being passed to the base class, so changes made in that state are not handed on.
     */
    @Override
    public void update(Savable object) {
        if (!InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            super.update(object);
        }
    }

    /**
     * Deletes by COUNTRY_ID, so the argument is the country's id.
     */
    @Override
    public void delete(int countryId) {
        deleteInTransactionById("DELETE FROM DIPLOMACY WHERE COUNTRY_ID = ?", countryId);
    }

    /**
     * Runs the DELETE at once, outside startTransaction, emptying the table.
     */
    @Override
    public void dropTable() {
        // delete self table
        SQLiteStatement stmt = createDropStatement();
        stmt.execute();
    }

    /**
     * Each array element binds to the placeholder in the same position, from ?1 COUNTRY_ID through
     * ?21 DATE_ASK_HELP_FROM_BOT, so both lists must change together. Integer flags go in as their
     * numbers, ANGRY_COUNTRY as 1 or 0, enums as their String.valueOf text, and END_DAY_PARLEY
     * through formatDateCountryUpdate.
     */
    public SQLiteStatement createInsertStatement(DiplomacyAssets diplomacy) {
        String INSERT_STRING =
            "INSERT INTO DIPLOMACY "
                    + "(COUNTRY_ID"
                    + ",HAS_EMBASSY"
                    + ",EMBASSY_BUILD_DAYS"
                    + ",PEACE_TREATY_TERM"
                    + ", PEACE_TREATY_REQUEST_DAYS"
                    + ", HAS_TRADE_AGREEMENT"
                    + ", TRADE_AGREEMENT_REQUEST_DAYS"
                    + ", PEACE_TREATY_TOTAL_DAYS"
                    + ", TRADE_AGREEMENT_TOTAL_DAYS"
                    + ", REQUESTED_PRODUCT_TYPE"
                    + ", REQUESTED_PRODUCT_AMOUNT"
                    + ", REQUIRED_MILITARY_PRODUCT"
                    + ", REQUIRED_FOSSIL_PRODUCT"
                    + ", REQUIRED_DOMESTIC_PRODUCT"
                    + ", ANGRY_COUNTRY"
                    + ", END_DAY_PARLEY"
                    + ",HAS_DEFENSIVE_ALLIANCE"
                    + ",DEFENSIVE_ALLIANCE_REQUEST_DAYS"
                    + ",DEFENSIVE_ALLIANCE_TOTAL_DAYS"
                    + ",HAS_RESEARCH_CONTRACT"
                    + ", DATE_ASK_HELP_FROM_BOT"
                    + " ) "
                    + "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20, ?21)";
        SQLiteStatement stmt = getDb().compileStatement(INSERT_STRING);
        String[] strings = {
                String.valueOf(diplomacy.getCountryId()),
                String.valueOf(diplomacy.getHasEmbassy()),
                String.valueOf(diplomacy.getEmbassyBuildDays()),
                String.valueOf(diplomacy.getPeaceTreatyTerm()),
                String.valueOf(diplomacy.getPeaceTreatyRequestDays()),
                String.valueOf(diplomacy.getHasTradeAgreement()),
                String.valueOf(diplomacy.getTradeAgreementRequestDays()),
                String.valueOf(diplomacy.getPeaceTreatyTotalDays()),
                String.valueOf(diplomacy.getTradeAgreementTotalDays()),
                String.valueOf(diplomacy.getRequestedProductType()),
                String.valueOf(diplomacy.getRequestedProductAmount()),
                String.valueOf(diplomacy.getRequestedMilitaryProduct()),
                String.valueOf(diplomacy.getRequestedFossilProduct()),
                String.valueOf(diplomacy.getRequestedDomesticProduct()),
                String.valueOf(diplomacy.isAngryCountry() ? 1 : 0),
                DateFormatHelper.formatDateCountryUpdate(diplomacy.getEndDayParley()),
                String.valueOf(diplomacy.getHasDefensiveAlliance()),
                String.valueOf(diplomacy.getDefensiveAllianceRequestDays()),
                String.valueOf(diplomacy.getDefensiveAllianceTotalDays()),
                String.valueOf(diplomacy.getHasResearchContract()),
                String.valueOf(diplomacy.getDateAskHelpFromBot())};
        stmt.bindAllArgsAsStrings(strings);
        return stmt;
    }

    /**
     * Removes every row; the table itself stays.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM DIPLOMACY");
    }
}
