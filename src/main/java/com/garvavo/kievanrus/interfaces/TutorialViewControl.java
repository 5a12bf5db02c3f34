package com.garvavo.kievanrus.interfaces;

/**
 * Lets the tutorial lock and unlock the back button and restart the screen.
 */
public interface TutorialViewControl {
    void disableBackButton();
    void enableBackButton();
    void restart();
}
