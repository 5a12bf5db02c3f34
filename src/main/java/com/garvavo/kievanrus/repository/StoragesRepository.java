/*
 * Persists Storage records in STORAGES, one row per storage holding its type name, level and days
 * to upgrade. loadAll turns every row into a Storage. save inserts one through
 * createInsertStatement and DatabaseHelper.save. dropTable deletes all rows. The type is written
 * as the enum's toString text and read back with StorageType.valueOf, so the two forms must stay
 * matching.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.models.Storage;

import java.util.ArrayList;

public class StoragesRepository extends DatabaseRepositoryImpl {

    // Methods

    public ArrayList<Storage> loadAll() {
        ArrayList<Storage> storages = new ArrayList<>();
        // A null cursor gives null rather than an empty list, so callers must check for both.
        Cursor c = getCursor("SELECT * FROM STORAGES ", null);
        if (c == null) {
            return null;
        }

        // The finally block closes the cursor even when mapping a row throws.
        try {
            int column_STORAGE_TYPE = c.getColumnIndex("STORAGE_TYPE");
            int column_STORAGE_LEVEL = c.getColumnIndex("STORAGE_LEVEL");
            int column_DAYS_TO_UPGRADE = c.getColumnIndex("DAYS_TO_UPGRADE");

            while (c.moveToNext()) {
                Storage storage = new Storage();
                String storageType = c.getString(column_STORAGE_TYPE);
                int storageLevel = c.getInt(column_STORAGE_LEVEL);
                int daystoupgrade = c.getInt(column_DAYS_TO_UPGRADE);

                // The text "null" leaves the storage type unset. Any other text must equal a
                // StorageType constant name, because valueOf throws IllegalArgumentException
                // otherwise.
                if (!storageType.equals("null"))
                    storage.setStorageType(StorageType.valueOf(storageType));
                storage.setStorageLevel(storageLevel);
                storage.setDaysToUpgrade(daystoupgrade);
                storages.add(storage);
            }
        } finally {
            closeCursor(c);
        }

        return storages;
    }

    @Override
    public void dropTable() {
        SQLiteStatement st = createDropStatement();
        st.execute();
    }

    public void save(Storage storage) {
        if (storage == null) {
            return;
        }

        SQLiteStatement st = createInsertStatement(storage);
        DatabaseHelper.save(st);
    }

    /**
     * The three values are bound as text in the order of the column list.
     */
    public SQLiteStatement createInsertStatement(Storage storage) {
        SQLiteStatement st = getDb().compileStatement("INSERT INTO STORAGES (STORAGE_TYPE,STORAGE_LEVEL,DAYS_TO_UPGRADE ) VALUES (?1, ?2, ?3)");
        st.bindAllArgsAsStrings(new String[]{storage.getStorageType().toString(),
                String.valueOf(storage.getStorageLevel()),
                String.valueOf(storage.getDaysToUpgrade())
        });
        return st;
    }

    public SQLiteStatement createDropStatement() {
        SQLiteStatement st = getDb().compileStatement("DELETE FROM STORAGES");
        return st;
    }
}
