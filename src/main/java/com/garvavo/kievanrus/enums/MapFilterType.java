package com.garvavo.kievanrus.enums;

/**
 * Filters of the world map.
 */
public enum MapFilterType {

    LANDSCAPE,
    RELATIONS,
    RESOURCES
}
