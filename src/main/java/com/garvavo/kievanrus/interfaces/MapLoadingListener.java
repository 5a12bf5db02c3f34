package com.garvavo.kievanrus.interfaces;

/**
 * Reports progress while the map loads, then completion.
 */
public interface MapLoadingListener {
    void onLoadingProgressChanged(int progress);
    void onMapLoaded();
}
