package com.garvavo.kievanrus.updated;

/**
 * Reports progress while data loads, then completion.
 */
public interface LoadingProgressUpdated {
    void loadingProgress(int progress);
    void dataLoaded();
}
