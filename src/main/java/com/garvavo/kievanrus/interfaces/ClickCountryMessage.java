package com.garvavo.kievanrus.interfaces;

/**
 * A message whose country name is clickable; click() runs when that name is tapped.
 */
public interface ClickCountryMessage {
    void click();
}
