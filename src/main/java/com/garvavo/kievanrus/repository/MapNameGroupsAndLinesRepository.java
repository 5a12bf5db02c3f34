package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.badlogic.gdx.math.Vector2;
import com.garvavo.kievanrus.models.MapNameGroupsAndLines;

import java.util.Map;

/**
 * Keeps the label line of each group of annexed countries on the map as a MAP_NAME_GROUPS row:
 * the group key and its points as "x,y;x,y". Writes run at once rather than through the save
 * queue, whose deletes run after its inserts: replacing a group must delete first.
 */
public class MapNameGroupsAndLinesRepository extends DatabaseRepositoryImpl {

    /**
     * Returns null when no group is stored.
     */
    public MapNameGroupsAndLines load() {
        Cursor cursor = getCursor("SELECT * FROM MAP_NAME_GROUPS", null);
        if (cursor == null) {
            return null;
        }
        int groupName = cursor.getColumnIndex("GROUP_NAME");
        int groupLine = cursor.getColumnIndex("GROUP_LINE");

        MapNameGroupsAndLines groups = new MapNameGroupsAndLines();
        while (cursor.moveToNext()) {
            String name = cursor.getString(groupName);
            groups.getAnnexedCountriesIds().add(name);
            groups.getLines().put(name, parseLine(cursor.getString(groupLine)));
        }
        closeCursor(cursor);
        return groups;
    }

    /**
     * Stores the group's line, replacing a line stored under the same name.
     */
    public void save(String groupName, Vector2[] points) {
        getDb().beginTransaction();
        try {
            deleteGroup(groupName);
            insertGroup(groupName, points);
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    /**
     * Replaces every stored group with the given ones.
     */
    public void save(MapNameGroupsAndLines groups) {
        Map<String, Vector2[]> lines = groups.getLines();
        getDb().beginTransaction();
        try {
            getDb().compileStatement("DELETE FROM MAP_NAME_GROUPS").execute();
            for (String groupName : groups.getAnnexedCountriesIds()) {
                if (lines.get(groupName) != null) {
                    insertGroup(groupName, lines.get(groupName));
                }
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    public void delete(String groupName) {
        deleteGroup(groupName);
    }

    @Override
    public void dropTable() {
        getDb().compileStatement("DELETE FROM MAP_NAME_GROUPS").execute();
    }

    private void deleteGroup(String groupName) {
        SQLiteStatement statement = getDb().compileStatement("DELETE FROM MAP_NAME_GROUPS WHERE GROUP_NAME = ?");
        statement.bindString(1, groupName);
        statement.execute();
    }

    private void insertGroup(String groupName, Vector2[] points) {
        StringBuilder line = new StringBuilder();
        for (Vector2 point : points) {
            if (line.length() > 0) {
                line.append(';');
            }
            line.append(point.x).append(',').append(point.y);
        }
        SQLiteStatement statement = getDb().compileStatement(
                "INSERT INTO MAP_NAME_GROUPS (GROUP_NAME,GROUP_LINE) VALUES (?1, ?2)");
        statement.bindString(1, groupName);
        statement.bindString(2, line.toString());
        statement.executeInsert();
    }

    private Vector2[] parseLine(String line) {
        String[] pairs = line.split(";");
        Vector2[] points = new Vector2[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            points[i] = new Vector2(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        }
        return points;
    }
}
