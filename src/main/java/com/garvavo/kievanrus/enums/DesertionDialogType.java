package com.garvavo.kievanrus.enums;

/**
 * Modes of the desertion dialog, passed to it by name.
 */
public enum DesertionDialogType {

    DESERTION,
    MAINTENANCE,
    MASSIVE_DESERTION
}
