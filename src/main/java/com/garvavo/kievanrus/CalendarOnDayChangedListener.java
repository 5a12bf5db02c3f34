package com.garvavo.kievanrus;

/**
 * Receives the new date as "yyy.MM.dd", for example "862.01.02".
 */
public interface CalendarOnDayChangedListener {
    public void onDayChanged(String date);
}
