/*
 * Declares how GameControllerObserver instances are registered and removed, and an updateGameData
 * call that takes a Date.
 */
package com.garvavo.kievanrus.observer;

import java.util.Date;

public interface GameControllerObservable {
    void addObserver(GameControllerObserver gameControllerObserver);
    void updateGameData(Date date);
    void removeObserver(GameControllerObserver gameControllerObserver);
}
