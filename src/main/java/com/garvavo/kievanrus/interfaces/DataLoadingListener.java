/*
 * Callback reporting data loading progress and signalling when loading has finished.
 */
package com.garvavo.kievanrus.interfaces;

public interface DataLoadingListener {
    void onProgressChanged(int progress);
    void dataLoaded();
}
