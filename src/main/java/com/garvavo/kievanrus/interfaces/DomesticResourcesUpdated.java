package com.garvavo.kievanrus.interfaces;

/**
 * No-argument callback after the domestic resources or their production changed.
 */
public interface DomesticResourcesUpdated {
    void domesticResourcesUpdated();
}
