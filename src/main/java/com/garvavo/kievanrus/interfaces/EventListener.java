package com.garvavo.kievanrus.interfaces;

import android.os.Bundle;

import com.garvavo.kievanrus.enums.EventType;

/**
 * Receives a game event with its arguments; the bundle may be null.
 */
public interface EventListener {
    void onEvent(EventType type, Bundle bundle);
}
