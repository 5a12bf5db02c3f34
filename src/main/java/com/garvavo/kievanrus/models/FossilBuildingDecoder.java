/*
 * Copies a fossil building's country id, type and long amount once, at construction, and exposes
 * them read-only, so changes made to the building afterwards are not seen here.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.FossilBuildingType;

public class FossilBuildingDecoder {
    private int countryId;
    private FossilBuildingType type;
    private long amount;

    public FossilBuildingDecoder() {}

    public FossilBuildingDecoder(FossilBuilding building) {
        countryId = building.getCountryId();
        type = building.getType();
        amount = building.getAmount();
    }

    public int getCountryId() {
        return countryId;
    }

    public long getAmount() {
        return amount;
    }

    public FossilBuildingType getType() {
        return type;
    }
}
