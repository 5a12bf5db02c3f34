package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the laws changed.
 */
public interface LawsUpdated {
    void lawsUpdated();
}
