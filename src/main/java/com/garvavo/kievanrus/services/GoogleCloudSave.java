/*
 * Gives the app one shared object for cloud saves, created on the first getInstance call. It
 * forwards loads and saves to SaveGameManager.
 */
package com.garvavo.kievanrus.services;

import android.graphics.Bitmap;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.garvavo.kievanrus.utils.SaveGameManager;

public class GoogleCloudSave {

    private static GoogleCloudSave mInstance;

    public static GoogleCloudSave getInstance() {
        if (mInstance == null) {
            mInstance = new GoogleCloudSave();
        }

        return mInstance;
    }

    /**
     * A null client reports failure through the callback at once, and otherwise a fresh
     * SaveGameManager runs the load.
     */
    public void load(
            SnapshotsClient client,
            SnapshotMetadata metadata,
            SaveGameManager.OnLoadResult callback) {
        if (client == null) {
            callback.onLoadFailure();
            return;
        }
        new SaveGameManager().load(client, metadata, callback);
    }

    /**
     * Unlike load, this passes the client on as given to the static SaveGameManager.save.
     */
    public void save(
            SnapshotsClient client,
            Bitmap coverImage,
            SaveGameManager.OnSaveResult callback) {
        SaveGameManager.save(client, coverImage, callback);
    }

}
