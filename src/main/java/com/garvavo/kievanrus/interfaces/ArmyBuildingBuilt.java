package com.garvavo.kievanrus.interfaces;

/**
 * Host screen told that an army building was built, so it can redraw its grid.
 */
public interface ArmyBuildingBuilt {
    void built();
}
