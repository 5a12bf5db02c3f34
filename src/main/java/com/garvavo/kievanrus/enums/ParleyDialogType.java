package com.garvavo.kievanrus.enums;

/**
 * Outcomes of a parley request, passed to the parley dialogs by name.
 */
public enum ParleyDialogType {

    CLEAR_DIALOG,
    ALREADY,
    AUDIENCE_DENIED,
    NEGOTIATIONS_DENIED
}
