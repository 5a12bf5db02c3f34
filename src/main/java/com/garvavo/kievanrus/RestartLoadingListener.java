package com.garvavo.kievanrus;

/**
 * Reports progress while a game reloads, then completion.
 */
public interface RestartLoadingListener {
    void onLoadingProgressChanged(int progress);
    void gameLoaded();
}
