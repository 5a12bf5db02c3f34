package com.garvavo.kievanrus.interfaces;

import android.database.sqlite.SQLiteDatabase;

import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.QueueItem;

import java.util.List;

/**
 * A table repository. listAll(String, int) is raw, so callers may take the rows as the list
 * type they expect.
 */
public interface DatabaseRepository {
    SQLiteDatabase getDb();
    Object findById(int id);
    List<?> listAll();
    List<?> listAll(int countryId);
    List listAll(String item, int category);
    List<? extends QueueItem> listAll(String buildingType, int countryId, QueueItemType itemType);
    List<Division> listAll(DivisionType type);
    void update(Savable object);
    void delete(int id);
    void deleteInTransaction(Object object);
    void dropTable();

    /**
     * Inserts the object and returns its new row id; a repository that does not insert this way
     * returns -1.
     */
    default int save(Object object) {
        return -1;
    }
}
