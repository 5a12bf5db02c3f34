package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the population changed.
 */
public interface PopulationUpdated {
    void populationChanged();
}
