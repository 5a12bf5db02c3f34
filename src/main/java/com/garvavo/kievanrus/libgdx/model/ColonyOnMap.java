package com.garvavo.kievanrus.libgdx.model;

/**
 * A map colony of older cloud saves ("mapColonies"): the colony, its colonizer (-1 for none) and
 * whether its stub was already reported.
 */
public class ColonyOnMap {
    private int colonyId;
    private int colonizedById = -1;
    private boolean stubUpdated;

    public ColonyOnMap() {
    }

    public int getColonyId() {
        return colonyId;
    }

    public int getColonizedById() {
        return colonizedById;
    }

    public boolean isStubUpdated() {
        return stubUpdated;
    }
}
