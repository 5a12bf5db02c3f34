package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.libgdx.model.BorderOnMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of each map border as a MAP_BORDER row: name, type and the visible and updated
 * flags as 1 or 0. Positions come from the map itself and are not stored.
 */
public class MapBordersRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when the table is empty.
     */
    public List<BorderOnMap> loadAll() {
        Cursor cursor = getCursor("SELECT * FROM MAP_BORDER", null);
        if (cursor == null) {
            return null;
        }
        int name = cursor.getColumnIndex("NAME");
        int type = cursor.getColumnIndex("TYPE");
        int visible = cursor.getColumnIndex("VISIBLE");
        int updated = cursor.getColumnIndex("UPDATED");

        List<BorderOnMap> borders = new ArrayList<>();
        while (cursor.moveToNext()) {
            BorderOnMap border = new BorderOnMap();
            border.setName(cursor.getString(name));
            border.setType(cursor.getInt(type));
            border.setVisible(cursor.getInt(visible) == 1);
            border.setUpdated(cursor.getInt(updated) == 1);
            borders.add(border);
        }
        closeCursor(cursor);
        return borders;
    }

    public void save(BorderOnMap border) {
        if (border == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(border));
    }

    /**
     * A null list is ignored. Each border is inserted as its own row.
     */
    public void saveAll(List<BorderOnMap> borders) {
        if (borders == null) {
            return;
        }
        for (BorderOnMap border : borders) {
            save(border);
        }
    }

    public SQLiteStatement createInsertStatement(BorderOnMap border) {
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO MAP_BORDER (NAME,TYPE,VISIBLE,UPDATED) VALUES (?1, ?2, ?3, ?4)");
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(border.getName()),
                String.valueOf(border.getType()),
                String.valueOf(border.isVisible() ? 1 : 0),
                String.valueOf(border.isUpdated() ? 1 : 0)
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MAP_BORDER");
    }
}
