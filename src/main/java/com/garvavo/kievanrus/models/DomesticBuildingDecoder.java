/*
 * Copies a domestic building's country id, type and amount once, at construction, and exposes them
 * read-only, so later changes to the building are not seen here.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;

public class DomesticBuildingDecoder {
    private int countryId;
    private DomesticBuildingType type;
    private int amount;

    /**
     * Leaves the id and amount at 0 and the type null.
     */
    public DomesticBuildingDecoder() {}

    public DomesticBuildingDecoder(DomesticBuilding building) {
        countryId = building.getCountryId();
        type = building.getType();
        amount = building.getAmount();
    }

    public int getCountryId() {
        return countryId;
    }

    public int getAmount() {
        return amount;
    }

    public DomesticBuildingType getType() {
        return type;
    }
}
