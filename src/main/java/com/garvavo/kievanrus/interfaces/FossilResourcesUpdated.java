package com.garvavo.kievanrus.interfaces;

/**
 * No-argument callback after the fossil resources or their production changed.
 */
public interface FossilResourcesUpdated {
    void fossilResourcesUpdated();
}
