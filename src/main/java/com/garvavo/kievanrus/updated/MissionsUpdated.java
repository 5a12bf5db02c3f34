package com.garvavo.kievanrus.updated;

/**
 * Mission screen callbacks: redraw the list, with or without animation, and the experience.
 */
public interface MissionsUpdated {
    void updateInterface(boolean withAnimation);
    void updateExperience();
}
