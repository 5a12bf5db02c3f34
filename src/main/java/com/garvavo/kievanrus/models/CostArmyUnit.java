/*
 * Holds the recruitment cost of one army unit type: a BigDecimal amount, a recruiting time and
 * integer counts of equipment, people, horses, ships and raw resources, each with its own getter
 * and setter. getAmountByMillitaryType lets callers look up the equipment count that matches a
 * military building type without writing their own switch.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;

import java.math.BigDecimal;

public class CostArmyUnit {
    /**
     * Null until setAmount runs, while the int fields below start at 0, so an unset count reads as
     * zero.
     */
    private BigDecimal amount;
    private ArmyUnitType type;
    private int recruitingTime, shields, helmets, swords, people, spear,
            bow, horses, ships, wood, stone, gold;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public ArmyUnitType getType() {
        return type;
    }

    public void setType(ArmyUnitType type) {
        this.type = type;
    }

    public int getRecruitingTime() {
        return recruitingTime;
    }

    public void setRecruitingTime(int recruitingTime) {
        this.recruitingTime = recruitingTime;
    }

    public int getShields() {
        return shields;
    }

    public void setShields(int shields) {
        this.shields = shields;
    }

    public int getHelmets() {
        return helmets;
    }

    public void setHelmets(int helmets) {
        this.helmets = helmets;
    }

    public int getSwords() {
        return swords;
    }

    public void setSwords(int swords) {
        this.swords = swords;
    }

    public int getPeople() {
        return people;
    }

    public void setPeople(int people) {
        this.people = people;
    }

    public int getSpear() {
        return spear;
    }

    public void setSpear(int spear) {
        this.spear = spear;
    }

    public int getBow() {
        return bow;
    }

    public void setBow(int bow) {
        this.bow = bow;
    }

    public int getHorses() {
        return horses;
    }

    public void setHorses(int horses) {
        this.horses = horses;
    }

    public int getShips() {
        return ships;
    }

    public void setShips(int ships) {
        this.ships = ships;
    }

    public int getWood() {
        return wood;
    }

    public void setWood(int wood) {
        this.wood = wood;
    }

    public int getStone() {
        return stone;
    }

    public void setStone(int stone) {
        this.stone = stone;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    /**
     * Maps a military building type to the equipment count it supplies; a cost with swords = 3
     * returns 3 for SWORD. People, horses, wood, stone and gold have no case, and any building
     * type not listed returns 0. A null argument throws NullPointerException, because a switch on
     * an enum dereferences it.
     */
    public int getAmountByMillitaryType(MilitaryBuildingType militaryBuildingType) {
        switch (militaryBuildingType) {
            case SHIELD:
                return shields;
            case HELMET:
                return helmets;
            case SWORD:
                return swords;
            case SPEAR:
                return spear;
            case BOW:
                return bow;
            case SHIP:
                return ships;
            default:
                return 0;
        }
    }
}
