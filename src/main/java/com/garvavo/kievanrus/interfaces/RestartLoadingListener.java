/*
 * Callback reporting restart loading progress, set or incremented, and completion.
 */
package com.garvavo.kievanrus.interfaces;

public interface RestartLoadingListener {
    void onLoadingProgressChanged(int progress);
    void addProgress(int add);
    void gameLoaded();
}
