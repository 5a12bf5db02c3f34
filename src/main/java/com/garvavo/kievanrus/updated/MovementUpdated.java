package com.garvavo.kievanrus.updated;

import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;
import com.garvavo.kievanrus.libgdx.model.FlagpoleOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementLineOnMap;
import com.garvavo.kievanrus.libgdx.model.SpearOnMap;

/**
 * Movements on the world map: show a new one, or remove its flagpole or spear.
 */
public interface MovementUpdated {
    void displayMovement(FlagpoleOnMap flagpole, SpearOnMap spear, MovementLineOnMap line);
    void deleteFlagpole(MovementType type, MilitaryActionType action, int countryId);
    void deleteSpear(MovementType type, int countryId);
}
