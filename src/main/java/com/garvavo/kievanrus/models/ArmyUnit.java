package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * One unit type of one country, a row of ARMY_UNIT_COUNTRY matched by COUNTRY_ID and TYPE.
 */
public class ArmyUnit extends ArmyUnitDecoder implements Savable {

    /**
     * Strength bonus in percent of each drill level.
     */
    private static final int DRILL_LEVEL_BONUS_PERCENT = 10;

    /**
     * Strength bonus in percent of the first, second and third military research of a unit type,
     * as the research descriptions state them (3, 5 and 7).
     */
    private static final int[] RESEARCH_LEVEL_BONUS_PERCENT = {3, 5, 7};

    public ArmyUnit() {
    }

    public ArmyUnit(ArmyUnitDecoder unit) {
        super(unit);
    }

    public ArmyUnit(int countryId, ArmyUnitType type, String amount, double strength) {
        this.countryId = countryId;
        this.type = type;
        this.amount = amount;
        this.strength = strength;
    }

    /**
     * Base strength raised by the drill level and the finished researches: each drill level adds
     * 10 percent of the base, each research its own percentage. Base 10 at level 2 with one
     * research gives 10 * 1.23 = 12.3.
     */
    public double getStrengthWithLevel() {
        int percent = level * DRILL_LEVEL_BONUS_PERCENT;
        for (int i = 0; i < researchLevel && i < RESEARCH_LEVEL_BONUS_PERCENT.length; i++) {
            percent += RESEARCH_LEVEL_BONUS_PERCENT[i];
        }
        return strength * (100 + percent) / 100;
    }

    /**
     * getStrengthWithLevel times the player's army officer coefficient, then the fleet officer
     * coefficient for warships or the military officer coefficient for the other units.
     */
    public BigDecimal getStrengthWithLevelAndOfficers() {
        OfficersController officers = OfficersController.getInstance();
        BigDecimal result = BigDecimal.valueOf(getStrengthWithLevel()).multiply(officers.getArmyAttackDefenseCoeff());
        if (type == ArmyUnitType.WARSHIP) {
            return result.multiply(officers.getFleetAttackDefenseCoeff());
        }
        return result.multiply(officers.getMilitaryAttackDefenseCoeff());
    }

    /**
     * A copy the caller can change without touching this unit.
     */
    @Override
    public ArmyUnit clone() {
        return new ArmyUnit(this);
    }

    /**
     * Full update of the player's unit: amount, drill level and research level.
     */
    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE ARMY_UNIT_COUNTRY SET " +
                        " AMOUNT = '%s', LEVEL = %d, RESEARCH_LEVEL = %d" +
                        " WHERE COUNTRY_ID = %d" +
                        " AND TYPE = '%s'",
                this.amount,
                this.level,
                this.researchLevel,
                this.countryId,
                this.type);
    }

    /**
     * Update of another country's unit, whose levels never change: the amount only.
     */
    public String getUpdateStringForCountry() {
        return String.format(Locale.US,
                "UPDATE ARMY_UNIT_COUNTRY SET " +
                        " AMOUNT = '%s'" +
                        " WHERE COUNTRY_ID = %d" +
                        " AND TYPE = '%s'",
                this.amount,
                this.countryId,
                this.type);
    }
}
