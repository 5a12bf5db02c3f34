package com.garvavo.kievanrus.interfaces;

/**
 * Asks the implementer to sync its game speed switch with the calendar.
 */
public interface GameSpeedUpdated {
    void updateGameSpeedSwitch();
}
