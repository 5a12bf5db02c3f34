package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the newspaper changed.
 */
public interface NewspaperUpdated {
    void onNewspaperUpdated();
}
