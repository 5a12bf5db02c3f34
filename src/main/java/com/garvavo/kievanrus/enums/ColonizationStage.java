package com.garvavo.kievanrus.enums;

/**
 * Stages of a colonization, stored by name in the COLONIZATION table.
 */
public enum ColonizationStage {

    PREPARATION,
    ON_WAY,
    EXPLORATION
}
