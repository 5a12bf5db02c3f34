package com.garvavo.kievanrus.observer;

import java.util.Date;

/**
 * Observer side of GameControllerObservable, told of each new game day. An observer overrides
 * the form it needs: the Date form, or the no-argument form, which the Date form calls by
 * default, for observers that read the date from the calendar themselves.
 */
public interface GameControllerObserver {

    default void dayChangedEvent() {
    }

    default void dayChangedEvent(Date date) {
        dayChangedEvent();
    }
}
