package com.garvavo.kievanrus.interfaces;

/**
 * No-argument callback after the news changed.
 */
public interface NewsUpdated {
    void onNewsUpdated();
}
