package com.garvavo.kievanrus.interfaces;

/**
 * No-argument callback after a research level changed.
 */
public interface ResearchLevelUpdated {
    void researchLevelUpdated();
}
