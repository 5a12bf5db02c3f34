package com.garvavo.kievanrus.enums;

/**
 * State of an international meeting, stored by name in MEETINGS.
 */
public enum MeetingStateType {

    PENDING,
    ACTIVE,
    HISTORY
}
