package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the player's army units changed.
 */
public interface ArmyUnitUpdated {
    void armyUnitUpdated();
}
