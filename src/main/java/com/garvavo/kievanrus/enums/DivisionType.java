package com.garvavo.kievanrus.enums;

/**
 * Kinds of agent division, stored by name in the DIVISION table.
 */
public enum DivisionType {

    SPY,
    SABOTEUR
}
