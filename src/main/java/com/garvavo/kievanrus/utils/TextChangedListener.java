/*
 * Empty default bodies leave afterTextChanged as the only abstract method, so a lambda can
 * implement this interface.
 */
package com.garvavo.kievanrus.utils;

import android.text.TextWatcher;

/**
 * TextWatcher for callers that only need afterTextChanged.
 */
public interface TextChangedListener extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
