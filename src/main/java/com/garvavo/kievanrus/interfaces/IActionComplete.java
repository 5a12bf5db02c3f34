package com.garvavo.kievanrus.interfaces;

/**
 * Called when an action on a country is complete; it receives that country's id.
 */
public interface IActionComplete {
    void actionComplete(int id);
}
