/*
 * Holds one bandit group. Its state is a status, a day counter, travel days, running costs, a map
 * point, the player's total losses per unit type and its army, and getUpdateString writes all of
 * it except the army into BANDITS. The no-argument constructor puts a zero loss in for every
 * ArmyUnitType, and the other constructor chains to it, so each loss column has a value from the
 * start. Losses grow after each battle through addArmyUnitsPlayerCasualties.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.libgdx.model.Point;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A group of bandits, a BANDITS row matched by BANDITS_ID. status is one of the BanditsController
 * BANDITS_* values. While pending, daysLeft counts down to the appearance; once active it counts
 * the days on the map. The army is stored in ARMY_UNIT_COUNTRY under the bandits id.
 */
public class Bandits implements Savable {
    private int banditsId;
    private BanditType type;
    /**
     * A new group always starts pending until its status is set.
     */
    private int status = BanditsController.BANDITS_PENDING;
    private int daysLeft;
    private int travellingDays;
    private double totalCosts;
    /**
     * Starts as a default Point, so getUpdateString can read x, y and pointId before any setPoint.
     */
    private Point point = new Point();
    /**
     * setArmyUnitsPlayerCasualties replaces this seeded map, so the new map should hold all six
     * types the update reads.
     */
    private Map<ArmyUnitType, Long> armyUnitsPlayerCasualties = new HashMap<>();
    /**
     * Stays null until setArmyUnits; no empty list is created.
     */
    private List<ArmyUnit> armyUnits;

    public Bandits() {
        for (ArmyUnitType unitType : ArmyUnitType.values()) {
            armyUnitsPlayerCasualties.put(unitType, 0L);
        }
    }

    public Bandits(int banditsId, BanditType type, int daysLeft) {
        // this() must run first so that the loss map is filled before the fields are set.
        this();
        this.banditsId = banditsId;
        this.type = type;
        this.daysLeft = daysLeft;
    }

    public int getBanditsId() {
        return banditsId;
    }

    public void setBanditsId(int banditsId) {
        this.banditsId = banditsId;
    }

    public BanditType getType() {
        return type;
    }

    public void setType(BanditType type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public void decreaseDays() {
        // Neither counter is bounded, so the caller ends the countdown or count-up.
        daysLeft--;
    }

    public void increaseDays() {
        daysLeft++;
    }

    public int getTravellingDays() {
        return travellingDays;
    }

    public void setTravellingDays(int travellingDays) {
        this.travellingDays = travellingDays;
    }

    /**
     * Days an army needs to reach the bandits: the travelling days times coefficient, times 0.75
     * with withResearch once MILITARY_FIVE_DOUBLE_TIME is researched, rounded half up.
     */
    public int getSummaryTravelingDays(boolean withResearch, double coefficient) {
        // Example: 12 travel days with coefficient 1.5 give 18.0. With the research that becomes
        // 13.5, which rounds to 14.
        double days = travellingDays * coefficient;
        // When withResearch is false, the research is not looked up at all.
        if (withResearch && BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_DOUBLE_TIME)) {
            days *= 0.75;
        }
        // Math.round on a double returns a long, which is cast down to int.
        return (int) Math.round(days);
    }

    public double getTotalCosts() {
        return totalCosts;
    }

    public void setTotalCosts(double totalCosts) {
        this.totalCosts = totalCosts;
    }

    public void addTotalCosts(double costs) {
        // Costs only add up here; nothing resets them apart from setTotalCosts.
        this.totalCosts += costs;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Map<ArmyUnitType, Long> getArmyUnitsPlayerCasualties() {
        return armyUnitsPlayerCasualties;
    }

    public void setArmyUnitsPlayerCasualties(Map<ArmyUnitType, Long> armyUnitsPlayerCasualties) {
        this.armyUnitsPlayerCasualties = armyUnitsPlayerCasualties;
    }

    /**
     * Adds the player's losses of one more battle to the totals, type by type.
     */
    public void addArmyUnitsPlayerCasualties(Map<ArmyUnitType, BigInteger> casualties) {
        for (Map.Entry<ArmyUnitType, BigInteger> entry : casualties.entrySet()) {
            Long lost = armyUnitsPlayerCasualties.get(entry.getKey());
            // A type missing from the map counts from 0. longValue keeps only the low 64 bits of a
            // very large BigInteger. Example: 40 stored plus 15 lost gives 55.
            armyUnitsPlayerCasualties.put(entry.getKey(), (lost == null ? 0L : lost) + entry.getValue().longValue());
        }
    }

    public List<ArmyUnit> getArmyUnits() {
        return armyUnits;
    }

    public void setArmyUnits(List<ArmyUnit> armyUnits) {
        this.armyUnits = armyUnits;
    }

    /**
     * The point's coordinates go in unquoted through %s, whatever their numeric type.
     */
    @Override
    public String getUpdateString() {
        // status goes into the ACTIVE column. With Locale.US, %f writes TOTAL_COSTS with a dot and
        // six decimals, so 12.5 becomes 12.500000.
        return String.format(Locale.US,
                "UPDATE BANDITS SET " +
                        " TYPE = '%s', ACTIVE = %d, DAYS_LEFT = %d, TRAVELLING_DAYS = %d, TOTAL_COSTS = %f," +
                        " POINT_X = %s, POINT_Y = %s, POINT_ID = '%s'," +
                        " SWORDSMAN_LOST = %d, SPEARMAN_LOST = %d, ARCHER_LOST = %d, HORSEMAN_LOST = %d," +
                        " WARSHIP_LOST = %d, SIEGE_WEAPON_LOST = %d" +
                        " WHERE BANDITS_ID = %d",
                this.type,
                this.status,
                this.daysLeft,
                this.travellingDays,
                this.totalCosts,
                this.point.x,
                this.point.y,
                this.point.pointId,
                armyUnitsPlayerCasualties.get(ArmyUnitType.SWORDSMAN),
                armyUnitsPlayerCasualties.get(ArmyUnitType.SPEARMAN),
                armyUnitsPlayerCasualties.get(ArmyUnitType.ARCHER),
                armyUnitsPlayerCasualties.get(ArmyUnitType.HORSEMAN),
                armyUnitsPlayerCasualties.get(ArmyUnitType.WARSHIP),
                armyUnitsPlayerCasualties.get(ArmyUnitType.SIEGE_WEAPON),
                this.banditsId);
    }
}
