package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the meetings changed.
 */
public interface MeetingsUpdated {
    void onMeetingsUpdated();
}
