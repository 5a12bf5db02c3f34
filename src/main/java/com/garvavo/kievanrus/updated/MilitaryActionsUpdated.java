package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the military actions (campaigns, spies, movements) changed.
 */
public interface MilitaryActionsUpdated {
    void militaryActionsUpdated();
}
