package com.garvavo.kievanrus.interfaces;

/**
 * A country or colony as lists show it: its id and its translated name.
 */
public interface Territory {
    int getId();
    String getNameTrans();
}
