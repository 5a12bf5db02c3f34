package com.garvavo.kievanrus.enums;

/**
 * Landscape of the 3D battle map.
 */
public enum MapType {

    EUROPE,
    WINTER,
    DESERT
}
