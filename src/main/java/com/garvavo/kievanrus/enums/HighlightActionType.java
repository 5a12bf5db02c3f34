/*
 * Four enum constants with no fields or methods.
 */
package com.garvavo.kievanrus.enums;

public enum HighlightActionType {

    RESOURCE_MILITARY,
    RESOURCE_FOSSIL,
    RESOURCE_DOMESTIC,
    RESOURCE_POPULATION
}
