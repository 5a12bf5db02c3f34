package com.garvavo.kievanrus.enums;

/**
 * Queue a QUEUE_ITEM row belongs to; stored by name in its TYPE column.
 */
public enum QueueItemType {

    RESEARCH,
    ARMY_UNIT,
    MILITARY,
    FOSSIL_BUILDING,
    DOMESTIC_BUILDING,
    DRILL_LEVEL,
    ARMY_BUILDING,
    COUNTRY_MILITARY
}
