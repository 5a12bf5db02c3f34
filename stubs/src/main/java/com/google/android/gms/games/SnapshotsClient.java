// Stand-in for Google Play Games' SnapshotsClient (play-services-games), signed out: the saved
// games picker can't open and no snapshot can be opened, written or discarded.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class SnapshotsClient {

    SnapshotsClient() {
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        return Games.notSignedIn();
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        return Games.notSignedIn();
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return Games.notSignedIn();
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        return Games.notSignedIn();
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Games.notSignedIn();
    }

    /** An opened snapshot, or the conflict that kept it from opening. */
    public interface DataOrConflict<T> {
        boolean isConflict();

        T getData();

        SnapshotConflict getConflict();
    }

    /** Two versions of one snapshot. */
    public interface SnapshotConflict {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();
    }
}
