/*
 * Holds the single war end dialog record with its four unit lists and moves them to and from the
 * database. createEmpty builds one zero-amount unit per ArmyUnitType for each list, under that
 * list's reserved country id, and inserts those rows at once. loadUnit reads the lists back by the
 * same ids, and updateUnit writes their amounts through one batch of statements. The hash getters
 * index a list by unit type for display, and getUpdateString writes the record's plain fields to
 * the row with ID 1.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The result of the player's last battle, shown in the war end dialog until it is closed. It is
 * the single WAR_END_DIALOG row (id 1); its four unit lists are kept in ARMY_UNIT_COUNTRY under
 * the country ids 10000 (player casualties), 10001 (player before the battle), 10002 (enemy
 * casualties) and 10003 (enemy before the battle).
 */
public class WarEndDialogItem implements Savable {
    /**
     * These ids key the lists, not countries. They keep the four lists apart in ARMY_UNIT_COUNTRY,
     * so they must stay distinct from each other and from any real country id in that table, or
     * loadUnits would pick up foreign rows.
     */
    private static final int CASUALTIES_PLAYER_ID = 10000;
    private static final int BEFORE_PLAYER_ID = 10001;
    private static final int CASUALTIES_ENEMY_ID = 10002;
    private static final int BEFORE_ENEMY_ID = 10003;

    /**
     * Unlike the other fields this one is public; direct access and the accessor pair read and
     * write the same value.
     */
    public int messageId;
    private int warId;
    private int daysReturn;
    private int gemsReward;
    private int countryId;
    private int invasionId;
    private boolean close;
    private int resultWar;
    /**
     * The lists start empty rather than null, so the hash getters and updateUnit also work on an
     * item that was never created or loaded; they then yield an empty map and add no statements.
     */
    private List<ArmyUnit> casualtiesPlayer = new ArrayList<>();
    private List<ArmyUnit> beforePlayer = new ArrayList<>();
    private List<ArmyUnit> casualtiesEnemy = new ArrayList<>();
    private List<ArmyUnit> beforeEnemy = new ArrayList<>();

    /**
     * A closed item with zero units of every type, whose unit rows are saved at once so that
     * updateUnit has rows to write to.
     */
    public void createEmpty() {
        // A fresh item holds no battle yet, so it starts out closed.
        close = true;
        casualtiesPlayer = createEmptyUnits(CASUALTIES_PLAYER_ID);
        beforePlayer = createEmptyUnits(BEFORE_PLAYER_ID);
        casualtiesEnemy = createEmptyUnits(CASUALTIES_ENEMY_ID);
        beforeEnemy = createEmptyUnits(BEFORE_ENEMY_ID);
        // One repository instance serves all four inserts, and each saveAll stores one list's
        // rows.
        ArmyUnitRepository repository = new ArmyUnitRepository();
        repository.saveAll(casualtiesPlayer);
        repository.saveAll(beforePlayer);
        repository.saveAll(casualtiesEnemy);
        repository.saveAll(beforeEnemy);
    }

    private List<ArmyUnit> createEmptyUnits(int listId) {
        List<ArmyUnit> units = new ArrayList<>();
        for (ArmyUnitType type : ArmyUnitType.values()) {
            // Every unit type gets a row, so each list holds exactly ArmyUnitType.values().length
            // units, all with amount "0".
            units.add(new ArmyUnit(listId, type, "0", 0));
        }
        return units;
    }

    /**
     * Reads the four unit lists back from their rows.
     */
    public void loadUnit() {
        casualtiesPlayer = loadUnits(CASUALTIES_PLAYER_ID);
        beforePlayer = loadUnits(BEFORE_PLAYER_ID);
        casualtiesEnemy = loadUnits(CASUALTIES_ENEMY_ID);
        beforeEnemy = loadUnits(BEFORE_ENEMY_ID);
    }

    private List<ArmyUnit> loadUnits(int listId) {
        List<ArmyUnit> units = new ArrayList<>();
        // A null from listAll becomes an empty list, so after loading the fields are never null.
        List<ArmyUnit> loaded = new ArmyUnitRepository().listAll("COUNTRY_ID", listId);
        if (loaded != null) {
            units.addAll(loaded);
        }
        return units;
    }

    /**
     * Writes the amounts of the four unit lists to their rows.
     */
    public void updateUnit() {
        // Statements for all four lists are gathered first and then handed to
        // DatabaseHelper.update in a single call.
        List<String> updates = new ArrayList<>();
        addUnitUpdates(updates, casualtiesPlayer, CASUALTIES_PLAYER_ID);
        addUnitUpdates(updates, beforePlayer, BEFORE_PLAYER_ID);
        addUnitUpdates(updates, casualtiesEnemy, CASUALTIES_ENEMY_ID);
        addUnitUpdates(updates, beforeEnemy, BEFORE_ENEMY_ID);
        DatabaseHelper.update(updates);
    }

    private void addUnitUpdates(List<String> updates, List<ArmyUnit> units, int listId) {
        for (ArmyUnit unit : units) {
            // The unit's country id is reset to the list id before its statement is built. A unit
            // placed in a list through a setter while it still carried a real country id is
            // therefore written under the list's id. This step changes the caller's unit objects.
            unit.setCountryId(listId);
            updates.add(unit.getUpdateStringForCountry());
        }
    }

    /**
     * A new map is built on each call, so editing it does not change the list, though the ArmyUnit
     * objects in it are shared. When two units have the same type, the later one wins.
     */
    private HashMap<ArmyUnitType, ArmyUnit> toHash(List<ArmyUnit> units) {
        HashMap<ArmyUnitType, ArmyUnit> hash = new HashMap<>();
        for (ArmyUnit unit : units) {
            hash.put(unit.getType(), unit);
        }
        return hash;
    }

    public HashMap<ArmyUnitType, ArmyUnit> getCasualtiesPlayerHash() {
        return toHash(casualtiesPlayer);
    }

    public HashMap<ArmyUnitType, ArmyUnit> getBeforePlayerHash() {
        return toHash(beforePlayer);
    }

    public HashMap<ArmyUnitType, ArmyUnit> getCasualtiesEnemyHash() {
        return toHash(casualtiesEnemy);
    }

    public HashMap<ArmyUnitType, ArmyUnit> getBeforeEnemyHash() {
        return toHash(beforeEnemy);
    }

    /**
     * The list is kept by reference; a later updateUnit rewrites the country id of every unit in
     * it.
     */
    public void setCasualtiesPlayer(List<ArmyUnit> casualtiesPlayer) {
        this.casualtiesPlayer = casualtiesPlayer;
    }

    public void setBeforePlayer(List<ArmyUnit> beforePlayer) {
        this.beforePlayer = beforePlayer;
    }

    public void setCasualtiesEnemy(List<ArmyUnit> casualtiesEnemy) {
        this.casualtiesEnemy = casualtiesEnemy;
    }

    public void setBeforeEnemy(List<ArmyUnit> beforeEnemy) {
        this.beforeEnemy = beforeEnemy;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getWarId() {
        return warId;
    }

    public void setWarId(int warId) {
        this.warId = warId;
    }

    public int getDaysReturn() {
        return daysReturn;
    }

    public void setDaysReturn(int daysReturn) {
        this.daysReturn = daysReturn;
    }

    public int getGemsReward() {
        return gemsReward;
    }

    public void setGemsReward(int gemsReward) {
        this.gemsReward = gemsReward;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getInvasionId() {
        return invasionId;
    }

    public void setInvasionId(int invasionId) {
        this.invasionId = invasionId;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    /**
     * 1 when the player won, 0 when the player lost.
     */
    public void setResultWar(int resultWar) {
        this.resultWar = resultWar;
    }

    @Override
    public String getUpdateString() {
        // IS_CLOSE is stored as 1 or 0. The WHERE clause always targets ID 1, so an update before
        // that row exists changes nothing.
        return String.format(Locale.US,
                "UPDATE WAR_END_DIALOG SET " +
                        " WAR_ID = %d, IS_CLOSE = %d, DAYS_RETURN = %d, GEMS_REWARD = %d," +
                        " INVASION_ID = %d, COUNTRY_ID = %d, MESSAGE_ID = %d" +
                        " WHERE ID = 1",
                this.warId,
                this.close ? 1 : 0,
                this.daysReturn,
                this.gemsReward,
                this.invasionId,
                this.countryId,
                this.messageId);
    }
}
