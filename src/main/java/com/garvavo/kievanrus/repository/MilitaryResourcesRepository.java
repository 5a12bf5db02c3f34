/*
 * Maps rows of the MILITARY_RESOURCES table, one per country id, to MilitaryResources objects and
 * back. Reads go through getCursor and look up each column index by name. They turn the six
 * IS_PRODUCE flags into ints and the six stock counts into BigDecimal. Writes compile an INSERT
 * whose thirteen values are all bound as strings and hand it to DatabaseHelper.save. Deletion by
 * country id goes through deleteInTransactionById from the base class, and dropTable empties the
 * table rather than removing it.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.MilitaryResources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MilitaryResourcesRepository extends DatabaseRepositoryImpl {

    @Override
    public MilitaryResources findById(int countryId) {
        final String SQL = "SELECT * FROM MILITARY_RESOURCES WHERE COUNTRY_ID = ?";

        // The country id is bound as text in place of the single placeholder; a null cursor makes
        // the method return null instead of an object.
        Cursor cursor = getCursor(SQL, new String[]{String.valueOf(countryId)});
        if (cursor == null) {
            return null;
        }

        // Indexes are looked up by column name once, so the mapping does not depend on the
        // physical column order that SELECT * returns.
        int idxIsProduceBows = cursor.getColumnIndex("IS_PRODUCE_BOWS");
        int idxIsProduceHelmets = cursor.getColumnIndex("IS_PRODUCE_HELMETS");
        int idxIsProduceShields = cursor.getColumnIndex("IS_PRODUCE_SHIELDS");
        int idxIsProduceShips = cursor.getColumnIndex("IS_PRODUCE_SHIPS");
        int idxIsProduceSpears = cursor.getColumnIndex("IS_PRODUCE_SPEARS");
        int idxIsProduceSwords = cursor.getColumnIndex("IS_PRODUCE_SWORDS");

        int idxBows = cursor.getColumnIndex("BOWS");
        int idxHelmets = cursor.getColumnIndex("HELMETS");
        int idxShields = cursor.getColumnIndex("SHIELDS");
        int idxShips = cursor.getColumnIndex("SHIPS");
        int idxSpears = cursor.getColumnIndex("SPEARS");
        int idxSwords = cursor.getColumnIndex("SWORDS");

        // Only the first matching row is read; the country id set below comes from the argument,
        // not from the COUNTRY_ID column.
        cursor.moveToNext();

        MilitaryResources resources = new MilitaryResources();
        resources.setCountryId(countryId);
        resources.setProduceStatusBows(cursor.getInt(idxIsProduceBows));
        resources.setProduceStatusHelmets(cursor.getInt(idxIsProduceHelmets));
        resources.setProduceStatusShields(cursor.getInt(idxIsProduceShields));
        resources.setProduceStatusShips(cursor.getInt(idxIsProduceShips));
        resources.setProduceStatusSpears(cursor.getInt(idxIsProduceSpears));
        resources.setProduceStatusSwords(cursor.getInt(idxIsProduceSwords));
        // Stock counts are read as text and parsed into BigDecimal, which keeps every stored
        // digit. For example, the text 1500.25 becomes a BigDecimal of 1500.25 with scale 2, which
        // is the same form createInsertStatement writes with String.valueOf.
        resources.setBows(new BigDecimal(cursor.getString(idxBows)));
        resources.setHelmets(new BigDecimal(cursor.getString(idxHelmets)));
        resources.setShields(new BigDecimal(cursor.getString(idxShields)));
        resources.setShips(new BigDecimal(cursor.getString(idxShips)));
        resources.setSpears(new BigDecimal(cursor.getString(idxSpears)));
        resources.setSwords(new BigDecimal(cursor.getString(idxSwords)));

        // The cursor is closed only after every value is copied, since getInt and getString read
        // from its current row.
        closeCursor(cursor);
        return resources;
    }

    @Override
    public List<MilitaryResources> listAll() {
        List<MilitaryResources> list = new ArrayList<>();
        // Returns null when no cursor is available but an empty list when the table has no rows,
        // so callers must tell the two apart.
        Cursor cursor = getCursor("SELECT * FROM MILITARY_RESOURCES", null);
        if (cursor == null) {
            return null;
        }

        int idxCountryId = cursor.getColumnIndex("COUNTRY_ID");

        int idxIsProduceBows = cursor.getColumnIndex("IS_PRODUCE_BOWS");
        int idxIsProduceHelmets = cursor.getColumnIndex("IS_PRODUCE_HELMETS");
        int idxIsProduceShields = cursor.getColumnIndex("IS_PRODUCE_SHIELDS");
        int idxIsProduceShips = cursor.getColumnIndex("IS_PRODUCE_SHIPS");
        int idxIsProduceSpears = cursor.getColumnIndex("IS_PRODUCE_SPEARS");
        int idxIsProduceSwords = cursor.getColumnIndex("IS_PRODUCE_SWORDS");

        int idxBows = cursor.getColumnIndex("BOWS");
        int idxHelmets = cursor.getColumnIndex("HELMETS");
        int idxShields = cursor.getColumnIndex("SHIELDS");
        int idxShips = cursor.getColumnIndex("SHIPS");
        int idxSpears = cursor.getColumnIndex("SPEARS");
        int idxSwords = cursor.getColumnIndex("SWORDS");

        while (cursor.moveToNext()) {
            MilitaryResources resources = new MilitaryResources();

            // Unlike findById, each row's country id comes from its own COUNTRY_ID column.
            resources.setCountryId(cursor.getInt(idxCountryId));
            resources.setProduceStatusBows(cursor.getInt(idxIsProduceBows));
            resources.setProduceStatusHelmets(cursor.getInt(idxIsProduceHelmets));
            resources.setProduceStatusShields(cursor.getInt(idxIsProduceShields));
            resources.setProduceStatusShips(cursor.getInt(idxIsProduceShips));
            resources.setProduceStatusSpears(cursor.getInt(idxIsProduceSpears));
            resources.setProduceStatusSwords(cursor.getInt(idxIsProduceSwords));
            resources.setBows(new BigDecimal(cursor.getString(idxBows)));
            resources.setHelmets(new BigDecimal(cursor.getString(idxHelmets)));
            resources.setShields(new BigDecimal(cursor.getString(idxShields)));
            resources.setShips(new BigDecimal(cursor.getString(idxShips)));
            resources.setSpears(new BigDecimal(cursor.getString(idxSpears)));
            resources.setSwords(new BigDecimal(cursor.getString(idxSwords)));

            list.add(resources);
        }
        closeCursor(cursor);
        return list;
    }

    /**
     * A null entity is ignored and nothing is written.
     */
    public void save(MilitaryResources entity) {
        if (entity == null) {
            return;
        }
        SQLiteStatement statement = createInsertStatement(entity);
        DatabaseHelper.save(statement);
    }

    @Override
    public void deleteInTransaction(Object obj) {
        final String sql = "DELETE FROM MILITARY_RESOURCES WHERE COUNTRY_ID = ?";

        // The argument must be a MilitaryResources, or this cast throws ClassCastException; every
        // row with its country id is deleted.
        MilitaryResources resources = (MilitaryResources) obj;
        deleteInTransactionById(sql, resources.getCountryId());
    }

    @Override
    public void dropTable() {
        SQLiteStatement statement = createDropStatement();
        // Removes every row but keeps the table, since createDropStatement compiles a DELETE, not
        // a DROP.
        statement.execute();
    }

    // from here only low level db routines
    public SQLiteStatement createInsertStatement(MilitaryResources entity) {
        // The numbered placeholders follow this column list, not the grouping on the model. ?2 and
        // ?3 are BOWS and HELMETS, ?4 to ?9 are the six flags, and ?10 to ?13 are the remaining
        // four counts, so the array bound below must keep exactly this order.
        final String SQL = "INSERT INTO MILITARY_RESOURCES " +
                "(COUNTRY_ID,BOWS,HELMETS," +
                "IS_PRODUCE_BOWS,IS_PRODUCE_HELMETS,IS_PRODUCE_SHIELDS," +
                "IS_PRODUCE_SHIPS,IS_PRODUCE_SPEARS,IS_PRODUCE_SWORDS," +
                "SHIELDS,SHIPS,SPEARS,SWORDS ) " +
                "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)";
        SQLiteStatement statement = getDb().compileStatement(SQL);

        // Every value, including the BigDecimal counts and the int flags, is bound as text via
        // String.valueOf, in the same order as the column list above.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(entity.getCountryId()),
                String.valueOf(entity.getBows()),
                String.valueOf(entity.getHelmets()),
                String.valueOf(entity.getProduceStatusBows()),
                String.valueOf(entity.getProduceStatusHelmets()),
                String.valueOf(entity.getProduceStatusShields()),
                String.valueOf(entity.getProduceStatusShips()),
                String.valueOf(entity.getProduceStatusSpears()),
                String.valueOf(entity.getProduceStatusSwords()),
                String.valueOf(entity.getShields()),
                String.valueOf(entity.getShips()),
                String.valueOf(entity.getSpears()),
                String.valueOf(entity.getSwords())
        });
        return statement;
    }

    /**
     * Compiled against the database returned by getDb; executing it clears all rows of the table.
     */
    public SQLiteStatement createDropStatement() {
        final String SQL = "DELETE FROM MILITARY_RESOURCES";

        return getDb().compileStatement(SQL);
    }
}
