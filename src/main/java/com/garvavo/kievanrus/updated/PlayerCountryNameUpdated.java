package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the player's country was renamed.
 */
public interface PlayerCountryNameUpdated {
    void playerCountryNameUpdated();
}
