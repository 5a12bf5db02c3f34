/*
 * Holds one row of achievement state in memory and turns it back into an SQL UPDATE for the
 * ACHIEVEMENTS table. Each achievement flag is its own int field, reached either through named
 * getters or generically through getAchievementByType and setAchievementByType, which switch on
 * AchievementType. getAchievementsMap walks the enum through that same switch to list every flag
 * with its value. Four counters sit outside the switch and are reached only through their own
 * accessors. getUpdateString writes every field back keyed by id, so the whole row for that id is
 * overwritten, not just the changed columns.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One ACHIEVEMENTS row: a flag per AchievementType plus the battle and victory counts. The id
 * tells the global record from the local one (see AchievementController). Flags are 0 while not
 * earned; the controllers use 1, -1 and 2 for the earned states.
 */
public class Achievements implements Savable {
    /**
     * Row key used in the WHERE clause of getUpdateString; set only by a constructor, since there
     * is no setter.
     */
    private int id;
    /**
     * Flags, one per AchievementType case below; as int fields they start at 0, the not-earned
     * value, in every new instance.
     */
    private int militaryFirstWin;
    private int militaryAnnex1;
    private int militaryAnnex2;
    private int militaryAnnex3;
    private int militaryIndependence;
    private int goldIncome1;
    private int goldIncome2;
    private int goldIncome3;
    private int goldAmount1;
    private int goldAmount2;
    private int goldAmount3;
    private int merchant;
    private int nonagression;
    private int ambassador;
    private int religion;
    private int lawmaker;
    private int diplomat;
    private int barbarians1;
    private int barbarians2;
    private int militaryRank1;
    private int militaryRank2;
    private int militaryRank3;
    private int militaryRank4;
    private int militaryWins1;
    private int militaryWins2;
    private int militaryWins3;
    private int militaryWins4;
    private int help;
    /**
     * Running counts rather than flags; the two switches have no case for them, so the generic
     * accessors neither read nor write them.
     */
    private int totalBattles;
    private int totalVictories;
    private int pushedBattles;
    private int pushedVictories;

    /**
     * The local record, the one a cloud save carries.
     */
    public Achievements() {
        // Delegates to the id constructor, so the two constructors differ only in which id is
        // stored.
        this(AchievementController.LOCAL_ACHIEVEMENTS_ID);
    }

    public Achievements(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Maps a type to its field; a type without a case falls to default and reads as 0, the same as
     * not earned, so a new type needs a case here and in setAchievementByType.
     */
    public int getAchievementByType(AchievementType type) {
        switch (type) {
            case MILITARY_FIRST_WIN:
                return militaryFirstWin;
            case MILITARY_ANNEX_1:
                return militaryAnnex1;
            case MILITARY_ANNEX_2:
                return militaryAnnex2;
            case MILITARY_ANNEX_3:
                return militaryAnnex3;
            case MILITARY_INDEPENDENCE:
                return militaryIndependence;
            case GOLD_INCOME_1:
                return goldIncome1;
            case GOLD_INCOME_2:
                return goldIncome2;
            case GOLD_INCOME_3:
                return goldIncome3;
            case GOLD_AMOUNT_1:
                return goldAmount1;
            case GOLD_AMOUNT_2:
                return goldAmount2;
            case GOLD_AMOUNT_3:
                return goldAmount3;
            case MERCHANT:
                return merchant;
            case NONAGRESSION:
                return nonagression;
            case AMBASSADOR:
                return ambassador;
            case RELIGION:
                return religion;
            case LAWMAKER:
                return lawmaker;
            case DIPLOMAT:
                return diplomat;
            case MILITARY_BARBARIANS_1:
                return barbarians1;
            case MILITARY_BARBARIANS_2:
                return barbarians2;
            case MILITARY_RANK_1:
                return militaryRank1;
            case MILITARY_RANK_2:
                return militaryRank2;
            case MILITARY_RANK_3:
                return militaryRank3;
            case MILITARY_RANK_4:
                return militaryRank4;
            case MILITARY_WINS_1:
                return militaryWins1;
            case MILITARY_WINS_2:
                return militaryWins2;
            case MILITARY_WINS_3:
                return militaryWins3;
            case MILITARY_WINS_4:
                return militaryWins4;
            case HELP:
                return help;
            default:
                return 0;
        }
    }

    /**
     * Mirror of getAchievementByType; a type without a case falls to default and the value is
     * dropped with no error.
     */
    public void setAchievementByType(AchievementType type, int value) {
        switch (type) {
            case MILITARY_FIRST_WIN:
                militaryFirstWin = value;
                break;
            case MILITARY_ANNEX_1:
                militaryAnnex1 = value;
                break;
            case MILITARY_ANNEX_2:
                militaryAnnex2 = value;
                break;
            case MILITARY_ANNEX_3:
                militaryAnnex3 = value;
                break;
            case MILITARY_INDEPENDENCE:
                militaryIndependence = value;
                break;
            case GOLD_INCOME_1:
                goldIncome1 = value;
                break;
            case GOLD_INCOME_2:
                goldIncome2 = value;
                break;
            case GOLD_INCOME_3:
                goldIncome3 = value;
                break;
            case GOLD_AMOUNT_1:
                goldAmount1 = value;
                break;
            case GOLD_AMOUNT_2:
                goldAmount2 = value;
                break;
            case GOLD_AMOUNT_3:
                goldAmount3 = value;
                break;
            case MERCHANT:
                merchant = value;
                break;
            case NONAGRESSION:
                nonagression = value;
                break;
            case AMBASSADOR:
                ambassador = value;
                break;
            case RELIGION:
                religion = value;
                break;
            case LAWMAKER:
                lawmaker = value;
                break;
            case DIPLOMAT:
                diplomat = value;
                break;
            case MILITARY_BARBARIANS_1:
                barbarians1 = value;
                break;
            case MILITARY_BARBARIANS_2:
                barbarians2 = value;
                break;
            case MILITARY_RANK_1:
                militaryRank1 = value;
                break;
            case MILITARY_RANK_2:
                militaryRank2 = value;
                break;
            case MILITARY_RANK_3:
                militaryRank3 = value;
                break;
            case MILITARY_RANK_4:
                militaryRank4 = value;
                break;
            case MILITARY_WINS_1:
                militaryWins1 = value;
                break;
            case MILITARY_WINS_2:
                militaryWins2 = value;
                break;
            case MILITARY_WINS_3:
                militaryWins3 = value;
                break;
            case MILITARY_WINS_4:
                militaryWins4 = value;
                break;
            case HELP:
                help = value;
                break;
            default:
                break;
        }
    }

    /**
     * Every achievement's name with its flag, in AchievementType order.
     */
    public Map<String, Integer> getAchievementsMap() {
        // LinkedHashMap keeps insertion order, so iterating the result follows the declaration
        // order of AchievementType.
        Map<String, Integer> map = new LinkedHashMap<>();
        for (AchievementType type : AchievementType.values()) {
            // Keys come from toString(), which is the constant name, such as MILITARY_ANNEX_1,
            // unless AchievementType overrides it; the four counters never appear with their real
            // values, since the switch has no case for them.
            map.put(type.toString(), getAchievementByType(type));
        }
        return map;
    }

    /**
     * The flags from militaryFirstWin through barbarians2 have getters but no named setters, so
     * they change only through setAchievementByType.
     */
    public int getMilitaryFirstWin() {
        return militaryFirstWin;
    }

    public int getMilitaryAnnex1() {
        return militaryAnnex1;
    }

    public int getMilitaryAnnex2() {
        return militaryAnnex2;
    }

    public int getMilitaryAnnex3() {
        return militaryAnnex3;
    }

    public int getMilitaryIndependence() {
        return militaryIndependence;
    }

    public int getGoldIncome1() {
        return goldIncome1;
    }

    public int getGoldIncome2() {
        return goldIncome2;
    }

    public int getGoldIncome3() {
        return goldIncome3;
    }

    public int getGoldAmount1() {
        return goldAmount1;
    }

    public int getGoldAmount2() {
        return goldAmount2;
    }

    public int getGoldAmount3() {
        return goldAmount3;
    }

    public int getMerchant() {
        return merchant;
    }

    public int getNonagression() {
        return nonagression;
    }

    public int getAmbassador() {
        return ambassador;
    }

    public int getReligion() {
        return religion;
    }

    public int getLawmaker() {
        return lawmaker;
    }

    public int getDiplomat() {
        return diplomat;
    }

    public int getBarbarians1() {
        return barbarians1;
    }

    public int getBarbarians2() {
        return barbarians2;
    }

    /**
     * From the rank flags on, each flag also has a named setter; it writes the same field that
     * setAchievementByType changes for the matching type.
     */
    public int getMilitaryRank1() {
        return militaryRank1;
    }

    public void setMilitaryRank1(int militaryRank1) {
        this.militaryRank1 = militaryRank1;
    }

    public int getMilitaryRank2() {
        return militaryRank2;
    }

    public void setMilitaryRank2(int militaryRank2) {
        this.militaryRank2 = militaryRank2;
    }

    public int getMilitaryRank3() {
        return militaryRank3;
    }

    public void setMilitaryRank3(int militaryRank3) {
        this.militaryRank3 = militaryRank3;
    }

    public int getMilitaryRank4() {
        return militaryRank4;
    }

    public void setMilitaryRank4(int militaryRank4) {
        this.militaryRank4 = militaryRank4;
    }

    public int getMilitaryWins1() {
        return militaryWins1;
    }

    public void setMilitaryWins1(int militaryWins1) {
        this.militaryWins1 = militaryWins1;
    }

    public int getMilitaryWins2() {
        return militaryWins2;
    }

    public void setMilitaryWins2(int militaryWins2) {
        this.militaryWins2 = militaryWins2;
    }

    public int getMilitaryWins3() {
        return militaryWins3;
    }

    public void setMilitaryWins3(int militaryWins3) {
        this.militaryWins3 = militaryWins3;
    }

    public int getMilitaryWins4() {
        return militaryWins4;
    }

    public void setMilitaryWins4(int militaryWins4) {
        this.militaryWins4 = militaryWins4;
    }

    /**
     * help is the last field with a case in the two switches; the fields after it are the
     * counters.
     */
    public int getHelp() {
        return help;
    }

    public void setHelp(int help) {
        this.help = help;
    }

    /**
     * The counters have only plain getters and setters; nothing here increments them, so a caller
     * has to read, add and write the new value back.
     */
    public int getTotalBattles() {
        return totalBattles;
    }

    public void setTotalBattles(int totalBattles) {
        this.totalBattles = totalBattles;
    }

    public int getTotalVictories() {
        return totalVictories;
    }

    public void setTotalVictories(int totalVictories) {
        this.totalVictories = totalVictories;
    }

    /**
     * pushedBattles and pushedVictories are stored and saved separately from totalBattles and
     * totalVictories; no code here links the two pairs.
     */
    public int getPushedBattles() {
        return pushedBattles;
    }

    public void setPushedBattles(int pushedBattles) {
        this.pushedBattles = pushedBattles;
    }

    public int getPushedVictories() {
        return pushedVictories;
    }

    public void setPushedVictories(int pushedVictories) {
        this.pushedVictories = pushedVictories;
    }

    @Override
    public String getUpdateString() {
        // Locale.US keeps the %d output in ASCII digits whatever the device locale, which the SQL
        // text needs. The 33 arguments fill the placeholders strictly in order, the 32 fields in
        // declaration order and then id for the WHERE clause, so a new column needs a placeholder
        // and an argument at the same position or later values shift into the wrong columns. If no
        // row has this id, the UPDATE changes nothing.
        return String.format(Locale.US,
                "UPDATE ACHIEVEMENTS SET" +
                        " MILITARY_FIRST_WIN = %d, MILITARY_ANNEX_1 = %d, MILITARY_ANNEX_2 = %d, MILITARY_ANNEX_3 = %d," +
                        " MILITARY_INDEPENDENCE = %d, GOLD_INCOME_1 = %d, GOLD_INCOME_2 = %d, GOLD_INCOME_3 = %d," +
                        " GOLD_AMOUNT_1 = %d, GOLD_AMOUNT_2 = %d, GOLD_AMOUNT_3 = %d, MERCHANT = %d," +
                        " NONAGRESSION = %d, AMBASSADOR = %d, RELIGION = %d, LAWMAKER = %d," +
                        " DIPLOMAT = %d, MILITARY_BARBARIANS_1 = %d, MILITARY_BARBARIANS_2 = %d, MILITARY_RANK_1 = %d," +
                        " MILITARY_RANK_2 = %d, MILITARY_RANK_3 = %d, MILITARY_RANK_4 = %d, MILITARY_WINS_1 = %d," +
                        " MILITARY_WINS_2 = %d, MILITARY_WINS_3 = %d, MILITARY_WINS_4 = %d, HELP = %d," +
                        " TOTAL_BATTLES = %d, TOTAL_VICTORIES = %d, PUSHED_BATTLES = %d, PUSHED_VICTORIES = %d" +
                        " WHERE ID = %d",
                this.militaryFirstWin,
                this.militaryAnnex1,
                this.militaryAnnex2,
                this.militaryAnnex3,
                this.militaryIndependence,
                this.goldIncome1,
                this.goldIncome2,
                this.goldIncome3,
                this.goldAmount1,
                this.goldAmount2,
                this.goldAmount3,
                this.merchant,
                this.nonagression,
                this.ambassador,
                this.religion,
                this.lawmaker,
                this.diplomat,
                this.barbarians1,
                this.barbarians2,
                this.militaryRank1,
                this.militaryRank2,
                this.militaryRank3,
                this.militaryRank4,
                this.militaryWins1,
                this.militaryWins2,
                this.militaryWins3,
                this.militaryWins4,
                this.help,
                this.totalBattles,
                this.totalVictories,
                this.pushedBattles,
                this.pushedVictories,
                this.id);
    }
}
