/*
 * Plain holder of a unit's stored values and the base class of ArmyUnit. Its fields are protected
 * so subclasses set them directly.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ArmyUnitType;

/**
 * The stored data of one unit type of one country: amount (decimal text), drill level, research
 * level and base strength.
 */
public class ArmyUnitDecoder {
    protected int countryId;
    protected ArmyUnitType type;
    /**
     * Decimal text such as "2500"; parsing it into a number is left to callers.
     */
    protected String amount;
    protected int level;
    protected int researchLevel;
    protected double strength;

    public ArmyUnitDecoder() {
    }

    /**
     * unit must not be null. Every field is copied one by one; amount is an immutable String and
     * type an enum, so the copy shares no changeable state with the source.
     */
    public ArmyUnitDecoder(ArmyUnitDecoder unit) {
        this.countryId = unit.countryId;
        this.type = unit.type;
        this.amount = unit.amount;
        this.level = unit.level;
        this.researchLevel = unit.researchLevel;
        this.strength = unit.strength;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public ArmyUnitType getType() {
        return type;
    }

    public void setType(ArmyUnitType type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getResearchLevel() {
        return researchLevel;
    }

    public void setResearchLevel(int researchLevel) {
        this.researchLevel = researchLevel;
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
    }
}
