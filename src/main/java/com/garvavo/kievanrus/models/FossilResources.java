/*
 * Holds one country's iron, copper, plumbum, wood and stone as BigDecimal fields from
 * FossilResourcesDecoder, changes them per FossilBuildingType and saves them to FOSSIL_RESOURCES.
 * Additions go through addAmountByType, which also reports the amount to MissionsController as
 * PRODUCE progress. Subtraction and dropResources report nothing.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.util.Locale;

public class FossilResources extends FossilResourcesDecoder implements Savable {
    public FossilResources() {
    }

    /**
     * Copies references to the decoder's BigDecimal values. BigDecimal is immutable, so later
     * arithmetic here replaces these fields and leaves the decoder unchanged.
     */
    public FossilResources(FossilResourcesDecoder decoded) {
        this.countryId = decoded.countryId;
        this.iron = decoded.iron;
        this.copper = decoded.copper;
        this.plumbum = decoded.plumbum;
        this.wood = decoded.wood;
        this.stone = decoded.stone;
    }

    /**
     * No floor: taking 50 stone from 30 leaves -20.
     */
    public void subtractAmountByType(FossilBuildingType type, BigDecimal amount) {
        BigDecimal currentAmount = getAmountByType(type);
        setAmountByType(type, currentAmount.subtract(amount));
    }

    public void addAmountByType(FossilBuildingType type, BigDecimal amount) {
        // compareTo ignores scale, so 0 and 0.00 both skip the update and send no zero PRODUCE
        // report; equals would treat them as different.
        if (amount.compareTo(BigDecimal.ZERO) == 0) return;
        BigDecimal currentAmount = getAmountByType(type);
        setAmountByType(type, currentAmount.add(amount));
        // longValue drops the fraction: adding 2.7 iron raises the stock by 2.7 but reports 2.
        MissionsController.getInstance().updateMission(MissionType.PRODUCE, type.toString(), amount.longValue());
    }

    public void addResources(FossilResources resources){
        addAmountByType(FossilBuildingType.IRON_MINE, resources.getIron());
        addAmountByType(FossilBuildingType.COPPER_MINE, resources.getCopper());
        addAmountByType(FossilBuildingType.PLUMBUM_MINE, resources.getPlumbum());
        // Stone goes in under QUARRY and wood under SAWMILL; each nonzero value sends its own
        // PRODUCE report.
        addAmountByType(FossilBuildingType.QUARRY, resources.getStone());
        addAmountByType(FossilBuildingType.SAWMILL, resources.getWood());
    }

    public void dropResources() {
        this.iron = BigDecimal.ZERO;
        this.copper = BigDecimal.ZERO;
        this.plumbum = BigDecimal.ZERO;
        this.stone = BigDecimal.ZERO;
        this.wood = BigDecimal.ZERO;
    }

    /**
     * %s prints BigDecimal.toString, which can use exponent form such as 1E+3 for some values.
     */
    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE FOSSIL_RESOURCES SET " +
                        " IRON = '%s', COPPER = '%s', PLUMBUM = '%s', WOOD = '%s', STONE = '%s'" +
                        " WHERE COUNTRY_ID = %d",
                this.iron,
                this.copper,
                this.plumbum,
                this.wood,
                this.stone,
                this.countryId);
    }
}
