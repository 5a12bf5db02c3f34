/*
 * Maps Caravan objects to and from rows of the CARAVAN table, flattening the nested military,
 * fossil and domestic resource groups into one column per resource. listAll reads every row by
 * column name and rebuilds the nested objects. save compiles an INSERT whose 37 positional
 * parameters are all bound as strings, and deleteInTransaction removes one row by CARAVAN_ID
 * through the base class. dropTable empties the table. Resource amounts travel as decimal text in
 * both directions, and the two flags are stored as 1 or 0.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.MilitaryResources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CaravanRepository extends DatabaseRepositoryImpl {

    /**
     * Returns one Caravan per row, or null when the base class hands back no cursor; an empty
     * table gives an empty list.
     */
    @Override
    public List<Caravan> listAll() {
        List<Caravan> caravanList = new ArrayList<>();

        Cursor cursor = getCursor("SELECT * FROM CARAVAN", null);

        if (cursor == null) {
            return null;
        }
        // Indexes are looked up once by name before the loop, so the column order of SELECT * does
        // not matter. getColumnIndex returns -1 for an absent column, so each name here must match
        // the schema exactly.
        int indexCaravanId = cursor.getColumnIndex("CARAVAN_ID");
        int indexIsTrade = cursor.getColumnIndex("IS_TRADE");
        int indexCountryId = cursor.getColumnIndex("COUNTRY_ID");
        int indexInvasionId = cursor.getColumnIndex("INVASION_ID");
        int indexDaysLeft = cursor.getColumnIndex("DAYS_LEFT");
        int indexDaysLeftToCheck = cursor.getColumnIndex("DAYS_LEFT_TO_CHECK");
        int indexTotalDays = cursor.getColumnIndex("TOTAL_DAYS");
        int indexAttackType = cursor.getColumnIndex("ATTACK_TYPE");
        int indexPriceForType = cursor.getColumnIndex("PRICE_FOR_TYPE");
        int indexGoldResources = cursor.getColumnIndex("GOLD");
        int indexGems = cursor.getColumnIndex("GEMS");
        int indexMilitaryResourcesBows = cursor.getColumnIndex("BOWS");
        int indexMilitaryResourcesHelmets = cursor.getColumnIndex("HELMETS");
        int indexMilitaryResourcesShields = cursor.getColumnIndex("SHIELDS");
        int indexMilitaryResourcesShips = cursor.getColumnIndex("SHIPS");
        int indexMilitaryResourcesSpears = cursor.getColumnIndex("SPEARS");
        int indexMilitaryResourcesSwords = cursor.getColumnIndex("SWORDS");
        int indexFossilResourcesIron = cursor.getColumnIndex("IRON");
        int indexFossilResourcesCopper = cursor.getColumnIndex("COPPER");
        int indexFossilResourcesPlumbum = cursor.getColumnIndex("PLUMBUM");
        int indexFossilResourcesWood = cursor.getColumnIndex("WOOD");
        int indexFossilResourcesStone = cursor.getColumnIndex("STONE");
        int indexDomesticResourcesSalt = cursor.getColumnIndex("SALT");
        int indexDomesticResourcesClothes = cursor.getColumnIndex("CLOTHES");
        int indexDomesticResourcesHats = cursor.getColumnIndex("HATS");
        int indexDomesticResourcesFur = cursor.getColumnIndex("FUR");
        int indexDomesticResourcesBread = cursor.getColumnIndex("BREAD");
        int indexDomesticResourcesMeat = cursor.getColumnIndex("MEAT");
        int indexDomesticResourcesWheat = cursor.getColumnIndex("WHEAT");
        int indexDomesticResourcesHorses = cursor.getColumnIndex("HORSES");
        int indexDomesticResourcesCows = cursor.getColumnIndex("COWS");
        int indexDomesticResourcesIncense = cursor.getColumnIndex("INCENSE");
        int indexDomesticResourcesSheeps = cursor.getColumnIndex("SHEEPS");
        int indexDomesticResourcesFlour = cursor.getColumnIndex("FLOUR");
        // WARSHIP is the column that holds the returned-ships count, which is read back below with
        // getLong.
        int indexReturnedShips = cursor.getColumnIndex("WARSHIP");
        int indexLuck = cursor.getColumnIndex("LUCK");
        int indexBindToMessage = cursor.getColumnIndex("BIND_TO_MESSAGE");

        // Each row gets a fresh Caravan and fresh resource holders, so no objects are shared
        // between list entries.
        while (cursor.moveToNext()) {
            Caravan caravan = new Caravan();
            caravan.setCaravanId(cursor.getInt(indexCaravanId));
            caravan.setIsTrade(cursor.getInt(indexIsTrade));
            caravan.setCountryId(cursor.getInt(indexCountryId));
            caravan.setInvasionId(cursor.getInt(indexInvasionId));
            caravan.setDaysLeft(cursor.getInt(indexDaysLeft));
            caravan.setDaysLeftToCheck(cursor.getInt(indexDaysLeftToCheck));
            caravan.setTotalDays(cursor.getInt(indexTotalDays));
            caravan.setAttackType(cursor.getInt(indexAttackType));
            // The price is stored as text and parsed through BigDecimal before narrowing to
            // double; for example, stored text "12.5" becomes 12.5. new BigDecimal throws
            // NumberFormatException on text that is not a decimal number.
            caravan.setPriceForType(new BigDecimal(cursor.getString(indexPriceForType)).doubleValue());
            // Gold and gems are kept as raw strings with no parsing, unlike every other resource
            // amount.
            caravan.setGoldResources(cursor.getString(indexGoldResources));
            caravan.setGems(cursor.getString(indexGems));

            // Each resource column must hold decimal text such as "40" or "1E+3". The BigDecimal
            // string constructor accepts both forms and reproduces any value that
            // BigDecimal.toString wrote during save, scale included.
            MilitaryResources militaryResources = new MilitaryResources();
            militaryResources.setBows(new BigDecimal(cursor.getString(indexMilitaryResourcesBows)));
            militaryResources.setHelmets(new BigDecimal(cursor.getString(indexMilitaryResourcesHelmets)));
            militaryResources.setShields(new BigDecimal(cursor.getString(indexMilitaryResourcesShields)));
            militaryResources.setShips(new BigDecimal(cursor.getString(indexMilitaryResourcesShips)));
            militaryResources.setSpears(new BigDecimal(cursor.getString(indexMilitaryResourcesSpears)));
            militaryResources.setSwords(new BigDecimal(cursor.getString(indexMilitaryResourcesSwords)));
            caravan.setMilitaryResources(militaryResources);

            FossilResources fossilResources = new FossilResources();
            fossilResources.setIron(new BigDecimal(cursor.getString(indexFossilResourcesIron)));
            fossilResources.setCopper(new BigDecimal(cursor.getString(indexFossilResourcesCopper)));
            fossilResources.setPlumbum(new BigDecimal(cursor.getString(indexFossilResourcesPlumbum)));
            fossilResources.setWood(new BigDecimal(cursor.getString(indexFossilResourcesWood)));
            fossilResources.setStone(new BigDecimal(cursor.getString(indexFossilResourcesStone)));
            caravan.setFossilResources(fossilResources);

            DomesticResources domesticResources = new DomesticResources();
            domesticResources.setSalt(new BigDecimal(cursor.getString(indexDomesticResourcesSalt)));
            domesticResources.setClothes(new BigDecimal(cursor.getString(indexDomesticResourcesClothes)));
            domesticResources.setHats(new BigDecimal(cursor.getString(indexDomesticResourcesHats)));
            domesticResources.setFur(new BigDecimal(cursor.getString(indexDomesticResourcesFur)));
            domesticResources.setBread(new BigDecimal(cursor.getString(indexDomesticResourcesBread)));
            domesticResources.setMeat(new BigDecimal(cursor.getString(indexDomesticResourcesMeat)));
            domesticResources.setWheat(new BigDecimal(cursor.getString(indexDomesticResourcesWheat)));
            domesticResources.setHorses(new BigDecimal(cursor.getString(indexDomesticResourcesHorses)));
            domesticResources.setCows(new BigDecimal(cursor.getString(indexDomesticResourcesCows)));
            domesticResources.setIncense(new BigDecimal(cursor.getString(indexDomesticResourcesIncense)));
            domesticResources.setSheeps(new BigDecimal(cursor.getString(indexDomesticResourcesSheeps)));
            domesticResources.setFlour(new BigDecimal(cursor.getString(indexDomesticResourcesFlour)));
            caravan.setDomesticResources(domesticResources);

            caravan.setReturnedShips(cursor.getLong(indexReturnedShips));
            // Only a stored 1 maps to true; 0 or any other number maps to false.
            caravan.setLuck(cursor.getInt(indexLuck) == 1);
            caravan.setBindToMessage(cursor.getInt(indexBindToMessage) == 1);

            caravanList.add(caravan);
        }
        closeCursor(cursor);
        return caravanList;
    }

    /**
     * Casts the argument to Caravan, so any other type throws ClassCastException. Only CARAVAN_ID
     * is used to pick the row to delete.
     */
    @Override
    public void deleteInTransaction(Object entity) {
        Caravan caravan = (Caravan) entity;
        // The single ? is filled with the caravan id by deleteInTransactionById.
        String queryString = "DELETE FROM CARAVAN WHERE CARAVAN_ID = ?";
        deleteInTransactionById(queryString, caravan.getCaravanId());
    }

    public void save(Caravan caravan) {
        // A null caravan is ignored and no row is written.
        if (caravan == null) {
            return;
        }
        // The statement is compiled and bound on every save, then handed ready to
        // DatabaseHelper.save.
        DatabaseHelper.save(createInsertStatement(caravan));
    }

    /**
     * Clears every row with DELETE; the table definition itself stays.
     */
    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    /**
     * Builds the INSERT but does not run it; save passes it on to be executed. The military,
     * fossil and domestic resource objects must be non-null, or the getters below throw
     * NullPointerException.
     */
    public SQLiteStatement createInsertStatement(Caravan caravan) {
        // The column order here differs from the read order in listAll. Each ?n is matched by
        // position to the nth element of the bound array, so adding or moving a column means
        // editing the list, the placeholders and the array together. For example, STONE is the
        // 21st column and WOOD the 22nd, matching getStone then getWood at the same array
        // positions, and BIND_TO_MESSAGE is ?37.
        SQLiteStatement sQLiteStatement = getDb().compileStatement("INSERT INTO CARAVAN (" +
                "CARAVAN_ID," +
                "DAYS_LEFT," +
                "DAYS_LEFT_TO_CHECK," +
                "TOTAL_DAYS," +
                "ATTACK_TYPE," +
                "IS_TRADE," +
                "COUNTRY_ID," +
                "INVASION_ID," +
                "PRICE_FOR_TYPE," +
                "GOLD," +
                "GEMS," +
                "BOWS," +
                "HELMETS," +
                "SHIELDS," +
                "SHIPS," +
                "SPEARS," +
                "SWORDS," +
                "IRON," +
                "COPPER," +
                "PLUMBUM," +
                "STONE, " +
                "WOOD, " +
                "SALT," +
                "CLOTHES," +
                "HATS," +
                "FUR," +
                "BREAD," +
                "MEAT," +
                "WHEAT," +
                "HORSES," +
                "COWS," +
                "INCENSE," +
                "SHEEPS," +
                "FLOUR," +
                "WARSHIP," +
                "LUCK," +
                "BIND_TO_MESSAGE ) VALUES (" +
                "?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, " +
                "?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20, " +
                "?21, ?22, ?23, ?24, ?25, ?26, ?27, ?28, ?29, ?30, " +
                "?31, ?32, ?33, ?34, ?35, ?36, ?37)");
        // bindAllArgsAsStrings binds every value as text, one entry per placeholder, in the column
        // order above. String.valueOf turns numbers into their decimal text, so a price of 12.5
        // becomes "12.5" and a true luck flag becomes "1". Gold and gems are passed unchanged, and
        // Android's string binding does not accept null, so both must be set before saving.
        sQLiteStatement.bindAllArgsAsStrings(new String[]{
                String.valueOf(caravan.getCaravanId()),
                String.valueOf(caravan.getDaysLeft()),
                String.valueOf(caravan.getDaysLeftToCheck()),
                String.valueOf(caravan.getTotalDays()),
                String.valueOf(caravan.getAttackType()),
                String.valueOf(caravan.getIsTrade()),
                String.valueOf(caravan.getCountryId()),
                String.valueOf(caravan.getInvasionId()),
                String.valueOf(caravan.getPriceForType()),
                caravan.getGoldResources(),
                caravan.getGems(),
                String.valueOf(caravan.getMilitaryResources().getBows()),
                String.valueOf(caravan.getMilitaryResources().getHelmets()),
                String.valueOf(caravan.getMilitaryResources().getShields()),
                String.valueOf(caravan.getMilitaryResources().getShips()),
                String.valueOf(caravan.getMilitaryResources().getSpears()),
                String.valueOf(caravan.getMilitaryResources().getSwords()),
                String.valueOf(caravan.getFossilResources().getIron()),
                String.valueOf(caravan.getFossilResources().getCopper()),
                String.valueOf(caravan.getFossilResources().getPlumbum()),
                String.valueOf(caravan.getFossilResources().getStone()),
                String.valueOf(caravan.getFossilResources().getWood()),
                String.valueOf(caravan.getDomesticResources().getSalt()),
                String.valueOf(caravan.getDomesticResources().getClothes()),
                String.valueOf(caravan.getDomesticResources().getHats()),
                String.valueOf(caravan.getDomesticResources().getFur()),
                String.valueOf(caravan.getDomesticResources().getBread()),
                String.valueOf(caravan.getDomesticResources().getMeat()),
                String.valueOf(caravan.getDomesticResources().getWheat()),
                String.valueOf(caravan.getDomesticResources().getHorses()),
                String.valueOf(caravan.getDomesticResources().getCows()),
                String.valueOf(caravan.getDomesticResources().getIncense()),
                String.valueOf(caravan.getDomesticResources().getSheeps()),
                String.valueOf(caravan.getDomesticResources().getFlour()),
                String.valueOf(caravan.getReturnedShips()),
                String.valueOf(caravan.isLuck() ? 1 : 0),
                String.valueOf(caravan.isBindToMessage() ? 1 : 0),
        });
        return sQLiteStatement;
    }

    /**
     * Compiles DELETE FROM CARAVAN, which dropTable executes to remove all rows.
     */
    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM CARAVAN");
    }
}
