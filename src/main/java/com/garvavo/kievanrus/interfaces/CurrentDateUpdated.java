package com.garvavo.kievanrus.interfaces;

/**
 * Receives the current game date as the calendar's date string.
 */
public interface CurrentDateUpdated {
    void refreshCurrentDate(String date);
}
