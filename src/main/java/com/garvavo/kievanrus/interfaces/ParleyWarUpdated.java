package com.garvavo.kievanrus.interfaces;

/**
 * No-argument callback after the list of wars to parley about changed.
 */
public interface ParleyWarUpdated {
    void parleyWarUpdated();
}
