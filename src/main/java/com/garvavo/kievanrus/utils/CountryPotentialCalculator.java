package com.garvavo.kievanrus.utils;

import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Military potential: the sum over army units of amount times strength, the fraction dropped.
 */
public class CountryPotentialCalculator {

    /**
     * @param withOfficers the strength includes the officers' bonus (the player's units)
     * @param banditType   against pirates only warships count, against robbers no warships; null
     *                     counts every unit
     * @param isSeaAccess  without sea access warships do not count
     */
    public BigInteger getMilitaryPotential(List<ArmyUnit> armyUnits, boolean withOfficers, BanditType banditType, boolean isSeaAccess) {
        BigDecimal potential = BigDecimal.ZERO;
        if (armyUnits == null) {
            return BigInteger.ZERO;
        }
        for (ArmyUnit unit : armyUnits) {
            if (counts(unit.getType(), banditType, isSeaAccess)) {
                potential = potential.add(new BigDecimal(unit.getAmount()).multiply(getStrength(unit, withOfficers)));
            }
        }
        return potential.toBigInteger();
    }

    /**
     * Army potential of an invasion, with the strengths of the invader's units.
     */
    public BigInteger getMilitaryPotentialInvasion(Invasion invasion, boolean isSeaAccess) {
        BigDecimal potential = BigDecimal.ZERO;
        int invaderId = invasion.getInvaderCountryId();
        boolean player = invaderId == PlayerCountry.getInstance().getId();
        Country invader = player ? null : CountriesController.getInstance().getCountryById(invaderId);
        for (ArmyUnitType type : ArmyUnitType.values()) {
            if (!counts(type, null, isSeaAccess)) {
                continue;
            }
            BigDecimal strength;
            if (player) {
                strength = getStrength(PlayerCountry.getInstance().getArmyUnitByType(type), true);
            } else if (invader != null) {
                strength = getStrength(invader.getArmyUnitByType(type), false);
            } else {
                strength = new BigDecimal(ArmyUnitFactory.getDefaultStrengthForType(type));
            }
            potential = potential.add(new BigDecimal(invasion.getAmountByType(type)).multiply(strength));
        }
        return potential.toBigInteger();
    }

    /**
     * The whole army with warships, plus each military building counted as one unit of the
     * strongest type it drafts. The forge drafts no unit and adds nothing.
     */
    public BigInteger getMilitaryTotalPotential(List<ArmyUnit> armyUnits, List<ArmyBuilding> armyBuildings, boolean withOfficers) {
        BigInteger potential = getMilitaryPotential(armyUnits, withOfficers, null, true);
        if (armyBuildings == null) {
            return potential;
        }
        for (ArmyBuilding building : armyBuildings) {
            int strength = 0;
            for (ArmyUnitType type : ArmyUnitType.values()) {
                if (building.getType() != ArmyBuildType.FORGE && ArmyBuildingFactory.getDraftBuildings(type) == building.getType()) {
                    strength = Math.max(strength, ArmyUnitFactory.getDefaultStrengthForType(type));
                }
            }
            potential = potential.add(BigInteger.valueOf(building.getAmount() * strength));
        }
        return potential;
    }

    private boolean counts(ArmyUnitType type, BanditType banditType, boolean isSeaAccess) {
        boolean warship = type == ArmyUnitType.WARSHIP;
        if (banditType != null) {
            switch (banditType) {
                case PIRATES:
                case PIRATES_FAR:
                case PIRATES_NEAR:
                case PIRATE_FRATERNITY:
                    return warship;
                default:
                    return !warship;
            }
        }
        return isSeaAccess || !warship;
    }

    private BigDecimal getStrength(ArmyUnit unit, boolean withOfficers) {
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        return withOfficers ? unit.getStrengthWithLevelAndOfficers() : BigDecimal.valueOf(unit.getStrengthWithLevel());
    }
}
