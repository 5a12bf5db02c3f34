package com.garvavo.kievanrus.interfaces;

/**
 * No-argument callback after one of the player's colonies changed.
 */
public interface ColonyUpdated {
    void playerColonyUpdate();
}
