package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.badlogic.gdx.math.Matrix4;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers3DBattle.CellController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The saved 3D battle: one INSTANCED_INFO row per placed object (landscape and units) with its
 * DATA row of position and rotation, both keyed by the object's InstancedInfo id. Inserts are
 * queued with the game's other writes and written by startTransaction(); clearing runs at once.
 * The world is the landscape (trees, hills, lakes); a saved world also holds the units.
 */
public class Save3DRepository extends DatabaseRepositoryImpl {

    private static final String INSERT_DATA_SQL = "INSERT OR REPLACE INTO DATA" +
            " (ID,X,Y,Z,ROTATE_X,ROTATE_Y,ROTATE_Z) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)";
    private static final String INSERT_INFO_SQL = "INSERT OR REPLACE INTO INSTANCED_INFO" +
            " (ID,DETACHMENT_ID,TYPE,ROWS,SIDE,COLUMNS,IS_VISIBLE,DATA_ID,NUMBER_INDEX_OF_DETACHMENT," +
            "NUMBER_UNITS_OF_DETACHMENT,POSITION,STEPS,PART_DETACHMENT_POTENTIAL,PART_START_ARMY_POTENTIAL," +
            "ACT,EFFECT) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16)";
    private static final String SELECT_SQL = "SELECT I.*, D.X, D.Y, D.Z, D.ROTATE_X, D.ROTATE_Y, D.ROTATE_Z" +
            " FROM INSTANCED_INFO I JOIN DATA D ON I.DATA_ID = D.ID WHERE I.TYPE IN (%s) ORDER BY I.ID";
    private static final String DELETE_DATA_SQL = "DELETE FROM DATA WHERE ID IN (SELECT DATA_ID FROM INSTANCED_INFO WHERE %s)";
    private static final String DELETE_INFO_SQL = "DELETE FROM INSTANCED_INFO WHERE %s";

    private static final TypeObjects[] WORLD = {TypeObjects.Tree, TypeObjects.Hill, TypeObjects.Lake};
    private static final TypeObjects[] UNITS = {TypeObjects.Spearmen, TypeObjects.Swordsman, TypeObjects.Archer,
            TypeObjects.Rider, TypeObjects.Siege_Weapon, TypeObjects.Boat};

    private boolean isInit;
    private boolean isSavedWorld;
    private boolean isMapOpen;

    /**
     * Reads what the database holds: whether its world has units, and moves the instance ids past
     * the saved ones.
     */
    public void init() {
        isWorldSave();
        initOffsetsAfterSave();
        isInit = true;
    }

    /**
     * True until init() has run, and again after clearAllTable().
     */
    public boolean isDataNull() {
        return !isInit;
    }

    /**
     * New instances continue after the largest saved id, so they never replace a saved row.
     */
    public void initOffsetsAfterSave() {
        Cursor cursor = getDb().rawQuery("SELECT MAX(ID) FROM DATA", null);
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            Map3DConstants.ID_INSTANCED = Math.max(Map3DConstants.ID_INSTANCED, cursor.getInt(0) + 1);
        }
        cursor.close();
    }

    /**
     * Writes the queued inserts, together with the game's other queued writes.
     */
    public void startTransaction() {
        GameEngineController.executeUpdateToDB();
    }

    /**
     * Queues the object's rows; an object saved before is replaced.
     */
    public void insertInstancedInfo(InstancedInfo info) {
        float[] data = info.getData();
        SQLiteStatement dataStatement = getDb().compileStatement(INSERT_DATA_SQL);
        dataStatement.bindLong(1, info.getId());
        dataStatement.bindDouble(2, data[0]);
        dataStatement.bindDouble(3, data[1]);
        dataStatement.bindDouble(4, data[2]);
        dataStatement.bindDouble(5, data[4]);
        dataStatement.bindDouble(6, data[5]);
        dataStatement.bindDouble(7, data[6]);
        DatabaseHelper.save(dataStatement);

        SQLiteStatement statement = getDb().compileStatement(INSERT_INFO_SQL);
        statement.bindLong(1, info.getId());
        statement.bindLong(2, info.getIdDetachment());
        statement.bindString(3, info.getTypeObjects().name());
        statement.bindLong(4, info.getCurrentCell().getRow());
        bindName(statement, 5, info.getSide());
        statement.bindLong(6, info.getCurrentCell().getColumn());
        statement.bindLong(7, info.isVisible() ? 1 : 0);
        statement.bindLong(8, info.getId());
        statement.bindLong(9, info.getNumberIndexDetachment());
        statement.bindLong(10, info.getNumberUnitsOnDetachment());
        bindName(statement, 11, info.getDirection());
        statement.bindLong(12, info.getSteps());
        statement.bindDouble(13, info.getPartDetachmentPotential() != null ? info.getPartDetachmentPotential().doubleValue() : 0);
        statement.bindDouble(14, info.getPartStartArmyPotential() != null ? info.getPartStartArmyPotential().doubleValue() : 0);
        bindName(statement, 15, info.getAct());
        bindName(statement, 16, info.getEffect() != null ? info.getEffect() : Effect.NONE);
        DatabaseHelper.save(statement);
    }

    private void bindName(SQLiteStatement statement, int index, Enum<?> value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value.name());
        }
    }

    /**
     * True when any object of a battle is saved.
     */
    public boolean isSaved() {
        return count("SELECT COUNT(*) FROM INSTANCED_INFO", null) > 0;
    }

    public boolean isEmptyDataBase() {
        return count("SELECT COUNT(*) FROM INSTANCED_INFO", null) == 0
                && count("SELECT COUNT(*) FROM DATA", null) == 0;
    }

    /**
     * Reads whether the saved world holds units, and remembers it for isSavedWorld().
     */
    public boolean isWorldSave() {
        isSavedWorld = count("SELECT COUNT(*) FROM INSTANCED_INFO WHERE TYPE IN (" + names(UNITS) + ")", null) > 0;
        return isSavedWorld;
    }

    public boolean isSavedWorld() {
        return isSavedWorld;
    }

    public void setSavedWorld(boolean savedWorld) {
        isSavedWorld = savedWorld;
    }

    public boolean isMapOpen() {
        return isMapOpen;
    }

    public void setMapOpen(boolean mapOpen) {
        isMapOpen = mapOpen;
    }

    /**
     * The saved landscape by type.
     */
    public EnumMap<TypeObjects, ArrayList<InstancedInfo>> getWorld() {
        EnumMap<TypeObjects, ArrayList<InstancedInfo>> world = new EnumMap<>(TypeObjects.class);
        for (InstancedInfo info : load(WORLD)) {
            if (!world.containsKey(info.getTypeObjects())) {
                world.put(info.getTypeObjects(), new ArrayList<>());
            }
            world.get(info.getTypeObjects()).add(info);
        }
        return world;
    }

    /**
     * The saved units by type, one list per detachment in saved order; a type without units has
     * no entry.
     */
    public EnumMap<TypeObjects, CopyOnWriteArrayList<CopyOnWriteArrayList<InstancedInfo>>> getAllDetachmentsInformation() {
        EnumMap<TypeObjects, CopyOnWriteArrayList<CopyOnWriteArrayList<InstancedInfo>>> units = new EnumMap<>(TypeObjects.class);
        for (Map.Entry<String, CopyOnWriteArrayList<InstancedInfo>> detachment : loadDetachments().entrySet()) {
            TypeObjects type = detachment.getValue().get(0).getTypeObjects();
            if (!units.containsKey(type)) {
                units.put(type, new CopyOnWriteArrayList<>());
            }
            units.get(type).add(detachment.getValue());
        }
        return units;
    }

    /**
     * Sum of the saved unit shares per type, {player, bot}, rounded half up.
     */
    public EnumMap<TypeObjects, BigInteger[]> getArmyPotential() {
        EnumMap<TypeObjects, BigDecimal[]> sums = new EnumMap<>(TypeObjects.class);
        for (InstancedInfo info : load(UNITS)) {
            if (!sums.containsKey(info.getTypeObjects())) {
                sums.put(info.getTypeObjects(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            }
            int side = info.getSide() == Side.PLAYER ? 0 : 1;
            sums.get(info.getTypeObjects())[side] = sums.get(info.getTypeObjects())[side].add(info.getPartDetachmentPotential());
        }
        EnumMap<TypeObjects, BigInteger[]> potentials = new EnumMap<>(TypeObjects.class);
        for (Map.Entry<TypeObjects, BigDecimal[]> entry : sums.entrySet()) {
            potentials.put(entry.getKey(), new BigInteger[]{
                    entry.getValue()[0].setScale(0, RoundingMode.HALF_UP).toBigInteger(),
                    entry.getValue()[1].setScale(0, RoundingMode.HALF_UP).toBigInteger()});
        }
        return potentials;
    }

    /**
     * How many saved player detachments still have potential, or -1 when none has.
     */
    public int isPlayerAlive() {
        return aliveOrDead(Side.PLAYER);
    }

    /**
     * How many saved bot detachments still have potential, or -1 when none has.
     */
    public int isBotAlive() {
        return aliveOrDead(Side.BOT);
    }

    /**
     * True when the player's saved army is down to at most one detachment and it has no potential
     * left; so also once the battle's rows are cleared at its end.
     */
    public boolean isPlayerDetachmentOneAndDead() {
        return isOneAndDead(Side.PLAYER);
    }

    public boolean isBotDetachmentOneAndDead() {
        return isOneAndDead(Side.BOT);
    }

    private int aliveOrDead(Side side) {
        int alive = 0;
        for (CopyOnWriteArrayList<InstancedInfo> detachment : loadDetachments().values()) {
            if (detachment.get(0).getSide() == side && isAlive(detachment)) {
                alive++;
            }
        }
        return alive > 0 ? alive : -1;
    }

    private boolean isOneAndDead(Side side) {
        int count = 0;
        boolean alive = false;
        for (CopyOnWriteArrayList<InstancedInfo> detachment : loadDetachments().values()) {
            if (detachment.get(0).getSide() == side) {
                count++;
                alive = alive || isAlive(detachment);
            }
        }
        return count <= 1 && !alive;
    }

    /**
     * Alive while the whole part of its units' shares is above zero, as when a detachment is
     * rebuilt from the save.
     */
    private boolean isAlive(CopyOnWriteArrayList<InstancedInfo> detachment) {
        BigDecimal potential = BigDecimal.ZERO;
        for (InstancedInfo info : detachment) {
            if (info.getAct() != Act.DEAD) {
                potential = potential.add(info.getPartDetachmentPotential());
            }
        }
        return potential.toBigInteger().compareTo(BigInteger.ZERO) > 0;
    }

    /**
     * Deletes the saved rows of one detachment's units at once.
     */
    public void removeDetachmentByType(TypeObjects type, CopyOnWriteArrayList<InstancedInfo> detachment) {
        for (InstancedInfo info : detachment) {
            execute(String.format(DELETE_DATA_SQL, "TYPE = ? AND ID = ?"), type.name(), String.valueOf(info.getId()));
            execute(String.format(DELETE_INFO_SQL, "TYPE = ? AND ID = ?"), type.name(), String.valueOf(info.getId()));
        }
    }

    /**
     * Deletes every saved unit at once and keeps the landscape.
     */
    public void clearAllDetachment() {
        String units = "TYPE IN (" + names(UNITS) + ")";
        execute(String.format(DELETE_DATA_SQL, units));
        execute(String.format(DELETE_INFO_SQL, units));
        isSavedWorld = false;
    }

    /**
     * Deletes the whole saved battle at once.
     */
    public void clearAllTable() {
        execute("DELETE FROM INSTANCED_INFO");
        execute("DELETE FROM DATA");
        isSavedWorld = false;
        isInit = false;
    }

    private void execute(String sql, String... args) {
        SQLiteStatement statement = getDb().compileStatement(sql);
        statement.bindAllArgsAsStrings(args);
        statement.execute();
    }

    private int count(String sql, String[] args) {
        Cursor cursor = getDb().rawQuery(sql, args);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    private String names(TypeObjects[] types) {
        StringBuilder names = new StringBuilder();
        for (TypeObjects type : types) {
            names.append(names.length() > 0 ? ",'" : "'").append(type.name()).append("'");
        }
        return names.toString();
    }

    /**
     * The saved units grouped into detachments by side and detachment id, in saved order.
     */
    private LinkedHashMap<String, CopyOnWriteArrayList<InstancedInfo>> loadDetachments() {
        LinkedHashMap<String, CopyOnWriteArrayList<InstancedInfo>> detachments = new LinkedHashMap<>();
        for (InstancedInfo info : load(UNITS)) {
            String key = info.getSide() + ":" + info.getIdDetachment();
            if (!detachments.containsKey(key)) {
                detachments.put(key, new CopyOnWriteArrayList<>());
            }
            detachments.get(key).add(info);
        }
        return detachments;
    }

    /**
     * Builds the saved objects of the given types. Each keeps its saved id and stands on a copy of
     * its grid cell (a bare cell with its column and row while the grid is not built).
     */
    private ArrayList<InstancedInfo> load(TypeObjects[] types) {
        ArrayList<InstancedInfo> list = new ArrayList<>();
        Cursor cursor = getDb().rawQuery(String.format(SELECT_SQL, names(types)), null);
        while (cursor.moveToNext()) {
            TypeObjects type = TypeObjects.valueOf(cursor.getString(cursor.getColumnIndex("TYPE")));
            Cell cell = getCell(cursor.getInt(cursor.getColumnIndex("COLUMNS")), cursor.getInt(cursor.getColumnIndex("ROWS")));
            Matrix4 matrix4 = new Matrix4().setTranslation(cursor.getFloat(cursor.getColumnIndex("X")),
                    cursor.getFloat(cursor.getColumnIndex("Y")), cursor.getFloat(cursor.getColumnIndex("Z")));
            boolean isUnit = Arrays.asList(UNITS).contains(type);
            InstancedInfo info = isUnit
                    ? new InstancedInfo(type, matrix4, cell, cursor.getInt(cursor.getColumnIndex("NUMBER_INDEX_OF_DETACHMENT")))
                    : new InstancedInfo(type, matrix4, cell);
            info.setId(cursor.getInt(cursor.getColumnIndex("ID")));
            info.setRotate(cursor.getFloat(cursor.getColumnIndex("ROTATE_X")), cursor.getFloat(cursor.getColumnIndex("ROTATE_Y")),
                    cursor.getFloat(cursor.getColumnIndex("ROTATE_Z")));
            info.setVisible(cursor.getInt(cursor.getColumnIndex("IS_VISIBLE")) == 1);
            info.setDirection(valueOf(Position.class, cursor.getString(cursor.getColumnIndex("POSITION"))));
            if (isUnit) {
                info.setIdDetachment(cursor.getInt(cursor.getColumnIndex("DETACHMENT_ID")));
                info.setSide(Side.valueOf(cursor.getString(cursor.getColumnIndex("SIDE"))));
                info.setNumberUnitsOnDetachment(cursor.getInt(cursor.getColumnIndex("NUMBER_UNITS_OF_DETACHMENT")));
                info.setSteps(cursor.getInt(cursor.getColumnIndex("STEPS")));
                info.setPartDetachmentPotential(new BigDecimal(cursor.getString(cursor.getColumnIndex("PART_DETACHMENT_POTENTIAL"))));
                info.setPartStartArmyPotential(new BigDecimal(cursor.getString(cursor.getColumnIndex("PART_START_ARMY_POTENTIAL"))));
                info.setAct(valueOf(Act.class, cursor.getString(cursor.getColumnIndex("ACT"))));
                info.setEffect(valueOf(Effect.class, cursor.getString(cursor.getColumnIndex("EFFECT"))));
            }
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Null for a missing value or the text "null" written by InstancedInfo.getUpdateString().
     */
    private <T extends Enum<T>> T valueOf(Class<T> type, String name) {
        return name == null || name.equals("null") ? null : Enum.valueOf(type, name);
    }

    private Cell getCell(int column, int row) {
        Cell[][] cells = CellController.ourInstance().getCells();
        if (cells != null && cells[column][row] != null) {
            return cells[column][row].cloneCurrentCell();
        }
        Cell cell = new Cell(0, 0, 0, 0, 0, 0, TypeObjects.Nothing);
        cell.setColumn(column);
        cell.setRow(row);
        return cell;
    }
}
