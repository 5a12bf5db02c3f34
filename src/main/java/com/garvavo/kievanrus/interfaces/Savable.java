package com.garvavo.kievanrus.interfaces;

/**
 * A model saved by the SQL UPDATE statement that getUpdateString returns.
 */
public interface Savable {
    String getUpdateString();
}
