/*
 * Reads and writes rows of the COUNTRY table as Country objects. listAll walks a cursor from
 * getCursor and copies each column into a new Country, deriving the barbarian flag on the way. It
 * then hands the cursor to closeCursor, which ends the transaction that getCursor opened. save and
 * createInsertStatement go the other way, turning one Country into seventeen bound text arguments.
 * dropTable empties ten dependent tables through their own repositories before emptying COUNTRY
 * itself.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.models.Country;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the database that getDb opens on first use; each child repository built in dropTable opens
 * its own the same way.
 */
public class CountryRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null, not an empty list, when the table has no rows, because getCursor closes an
     * empty cursor and returns null; callers must check for that.
     */
    @Override
    public List<?> listAll() {
        Cursor cursor;
        List<Country> countryList = new ArrayList<>();
        String SELECT_ALL_COUNTRIES = "SELECT * FROM COUNTRY";
        cursor = getCursor(SELECT_ALL_COUNTRIES, null);
        if (cursor == null) {
            return null;
        }

        // Column indexes are looked up once by name, so the loop does not depend on the table's
        // column order; a name absent from the result gives -1.
        int idColumnIndex = cursor.getColumnIndex("ID");
        int nameColumnIndex = cursor.getColumnIndex("NAME");
        int religionColumnIndex = cursor.getColumnIndex("RELIGION");
        int areaColumnIndex = cursor.getColumnIndex("AREA");
        int populationGrowthColumnIndex = cursor.getColumnIndex("POPULATION_GROWTH");
        int relationshipColumnIndex = cursor.getColumnIndex("RELATIONSHIP");
        int seaAccessColumnIndex = cursor.getColumnIndex("SEA_ACCESS");
        int travellingDaysColumnIndex = cursor.getColumnIndex("TRAVELLING_DAYS");
        int votesColumnIndex = cursor.getColumnIndex("VOTES");
        int lastUpdateDateResourcesColumnIndex = cursor.getColumnIndex("LAST_UPDATE_DATE_RESOURCES");
        int lastUpdateDateArmyColumnIndex = cursor.getColumnIndex("LAST_UPDATE_DATE_ARMY");
        int lastRewardGemsDateColumnIndex = cursor.getColumnIndex("LAST_REWARD_GEMS_DATE");
        int relationshipCooldownColumnIndex = cursor.getColumnIndex("RELATIONSHIP_COOLDOWN");
        int surrenderDemandsColumnIndex = cursor.getColumnIndex("SURRENDER_DEMANDS");
        int robberiesColumnIndex = cursor.getColumnIndex("ROBBERIES");
        int upholdAmountColumnIndex = cursor.getColumnIndex("UPHOLD_AMOUNT");
        int sendAttackColumnIndex = cursor.getColumnIndex("SEND_ATTACK");

        while (cursor.moveToNext()) {
            Country country = new Country();
            country.setId(cursor.getInt(idColumnIndex));
            country.updateNameTrans();
            country.setName(cursor.getString(nameColumnIndex));
            country.setReligion(ReligionType.fromString(cursor.getString(religionColumnIndex)));
            // AREA comes back as text and is parsed into a BigInteger, matching
            // createInsertStatement, which writes it with String.valueOf; text that is not a whole
            // number makes the BigInteger constructor throw.
            country.setArea(new BigInteger(cursor.getString(areaColumnIndex)));
            country.setPopulationGrowth(cursor.getInt(populationGrowthColumnIndex));
            country.setRelationshipDB(cursor.getDouble(relationshipColumnIndex));
            // Sea access is stored as 1 or 0; any value other than 1 reads as false.
            country.setSeaAccess(cursor.getInt(seaAccessColumnIndex) == 1);
            country.setTravellingDays(cursor.getInt(travellingDaysColumnIndex));
            country.setVotes(cursor.getInt(votesColumnIndex));
            // Barbarian status is not stored but derived from the votes just set: a row with VOTES
            // 0 becomes a barbarian and one with VOTES 3 does not. This must stay after setVotes,
            // since getVotes has to hold the row's value.
            country.setIsBarbarian(country.getVotes() == 0);
            country.setLastUpdateDateResources(cursor.getString(lastUpdateDateResourcesColumnIndex));
            country.setLastUpdateDateArmy(cursor.getString(lastUpdateDateArmyColumnIndex));
            country.setLastRewardGemsDate(cursor.getString(lastRewardGemsDateColumnIndex));
            country.setRelationshipCooldown(cursor.getInt(relationshipCooldownColumnIndex));
            country.setSurrenderDemandsAmount(cursor.getInt(surrenderDemandsColumnIndex));
            country.setRobberiesPerYear(cursor.getInt(robberiesColumnIndex));
            country.setUpholdSovereigntyAmount(cursor.getInt(upholdAmountColumnIndex));
            country.setSendAttackPerYear(cursor.getInt(sendAttackColumnIndex));

            countryList.add(country);
        }
        // Ends the transaction that getCursor began, so it has to run once for every non-null
        // cursor.
        closeCursor(cursor);
        return countryList;
    }

    /**
     * A null country is ignored; otherwise the compiled insert is passed to DatabaseHelper.save.
     */
    public void save(Country country) {
        if (country == null) {
            return;
        }
        SQLiteStatement stmt = createInsertStatement(country);
        DatabaseHelper.save(stmt);
    }

    /**
     * Removes the COUNTRY row whose ID matches, with the id bound to the single placeholder.
     */
    @Override
    public void delete(int id) {
        deleteInTransactionById("DELETE FROM COUNTRY WHERE ID = ?", id);
    }

    /**
     * Empties ten tables handled by other repositories, one after another, and then COUNTRY; each
     * statement runs at once rather than through startTransaction.
     */
    @Override
    public void dropTable() {
        // delete child tables
        MainResourcesRepository mainResourcesRepository = new MainResourcesRepository();
        mainResourcesRepository.dropTable();

        MilitaryResourcesRepository militaryResourcesRepository = new MilitaryResourcesRepository();
        militaryResourcesRepository.dropTable();

        FossilResourcesRepository fossilResourcesRepository = new FossilResourcesRepository();
        fossilResourcesRepository.dropTable();

        DomesticResourcesRepository domesticResourcesRepository = new DomesticResourcesRepository();
        domesticResourcesRepository.dropTable();

        ArmyBuildingRepository armyBuildingRepository = new ArmyBuildingRepository();
        armyBuildingRepository.dropTable();

        FossilBuildingRepository fossilBuildingRepository = new FossilBuildingRepository();
        fossilBuildingRepository.dropTable();

        DomesticBuildingRepository domesticBuildingRepository = new DomesticBuildingRepository();
        domesticBuildingRepository.dropTable();

        PopulationSegmentRepository populationSegmentRepository = new PopulationSegmentRepository();
        populationSegmentRepository.dropTable();

        ArmyUnitRepository armyUnitRepository = new ArmyUnitRepository();
        armyUnitRepository.dropTable();

        TradeRatesRepository tradeRatesRepository = new TradeRatesRepository();
        tradeRatesRepository.dropTable();

        // delete self table
        SQLiteStatement stmt = createDropStatement();
        // Runs the DELETE built by createDropStatement, which removes every row but keeps the
        // table.
        stmt.execute();
    }

    /**
     * Each array element binds to the placeholder in the same position, so the first goes to ?1
     * (ID) and the seventeenth to ?17 (SEND_ATTACK); adding a column means extending both lists in
     * step. Every value is bound as text, with booleans as 1 or 0, so the column's declared type
     * decides how SQLite stores it.
     */
    public SQLiteStatement createInsertStatement(Country country) {
        String INSERT_STRING = "INSERT INTO COUNTRY "
                + "(ID"
                + ",NAME"
                + ", RELIGION"
                + ", AREA"
                + ", POPULATION_GROWTH"
                + ", RELATIONSHIP"
                + ", SEA_ACCESS"
                + ", TRAVELLING_DAYS"
                + ", VOTES"
                + ", LAST_UPDATE_DATE_RESOURCES"
                + ", LAST_UPDATE_DATE_ARMY"
                + ", LAST_REWARD_GEMS_DATE"
                + ", RELATIONSHIP_COOLDOWN"
                + ", SURRENDER_DEMANDS"
                + ", ROBBERIES"
                + ", UPHOLD_AMOUNT"
                + ", SEND_ATTACK"
                + "  ) "
                + "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17)";

        SQLiteStatement stmt = getDb().compileStatement(INSERT_STRING);
        String[] strings = {String.valueOf(country.getId()),
                country.getName(),
                String.valueOf(country.getReligion()),
                String.valueOf(country.getArea()),
                String.valueOf(country.getPopulationGrowth()),
                String.valueOf(country.getRelationship()),
                String.valueOf(country.isSeaAccess() ? 1 : 0),
                String.valueOf(country.getTravellingDays()),
                String.valueOf(country.getVotes()),
                country.getLastUpdateDateResources(),
                country.getLastUpdateDateArmy(),
                country.getLastRewardGemsDate(),
                String.valueOf(country.getRelationshipCooldown()),
                String.valueOf(country.getSurrenderDemandsAmount()),
                String.valueOf(country.getRobberiesPerYear()),
                String.valueOf(country.getUpholdSovereigntyAmount()),
                String.valueOf(country.getSendAttackPerYear())};
        stmt.bindAllArgsAsStrings(strings);
        return stmt;
    }

    /**
     * Only rows are removed; the table and its schema stay.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM COUNTRY");
    }
}
