package com.garvavo.kievanrus.interfaces;

import java.util.Date;

/**
 * Receives the new game date after each day change.
 */
public interface CalendarOnDayChangedListener {
    public void onDayChanged(Date date);
}
