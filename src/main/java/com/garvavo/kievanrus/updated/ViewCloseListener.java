package com.garvavo.kievanrus.updated;

/**
 * No-argument callback when a highlight view was closed.
 */
public interface ViewCloseListener {
    void onHighlightViewClosed();
}
