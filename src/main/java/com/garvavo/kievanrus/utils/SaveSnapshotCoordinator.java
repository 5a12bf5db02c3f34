/*
 * Wraps the SnapshotsClient open, commit and discard calls so that a snapshot name is marked open
 * in a shared map before the client is asked to open it, and unmarked when closing completes or
 * the open fails. One process-wide instance, from getInstance, holds the map, and setOpen,
 * setClosed and waitForClosed are synchronized on it, so the check and the insert happen together.
 * Every snapshot opened here must be closed through this class's commitAndClose or
 * discardAndClose, or its name stays marked and later opens fail with IllegalStateException.
 * waitForClosed hands out the close task so a caller can chain its next open after the current one
 * finishes.
 */
package com.garvavo.kievanrus.utils;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

/**
 * Keeps a cloud snapshot from being opened twice at once. A name counts as open from open() until
 * its commitAndClose or discardAndClose completes, or until the open fails; waitForClosed lets a
 * caller wait for that.
 */
public class SaveSnapshotCoordinator {

    private static final SaveSnapshotCoordinator ourInstance = new SaveSnapshotCoordinator();

    /**
     * Open snapshot names, each with the task that completes when it is closed.
     */
    private final HashMap<String, TaskCompletionSource<Void>> openSnapshots = new HashMap<>();

    public static SaveSnapshotCoordinator getInstance() {
        return ourInstance;
    }

    private SaveSnapshotCoordinator() {
    }

    /**
     * Completes at once when the snapshot is not open.
     */
    public synchronized Task<Void> waitForClosed(String fileName) {
        // The TaskCompletionSource stored by setOpen; its task completes when setClosed runs for
        // this name.
        TaskCompletionSource<Void> closed = openSnapshots.get(fileName);
        return closed == null ? Tasks.forResult(null) : closed.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String fileName, boolean createIfNotFound) {
        // setOpen checks and inserts under one lock, so of two concurrent opens of the same name
        // only one reaches the client; the other gets a failed task and the client is not called.
        if (!setOpen(fileName)) {
            return Tasks.forException(new IllegalStateException(fileName + " is already open"));
        }
        // Only failure frees the name here; on success, a conflict result included, it stays
        // marked until a close through this class completes.
        return client.open(fileName, createIfNotFound).addOnFailureListener(e -> setClosed(fileName));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        // Keyed by the unique name, the same key the string overload and both close methods use,
        // so the two open overloads guard each other.
        String fileName = metadata.getUniqueName();
        if (!setOpen(fileName)) {
            return Tasks.forException(new IllegalStateException(fileName + " is already open"));
        }
        return client.open(metadata).addOnFailureListener(e -> setClosed(fileName));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String fileName = snapshot.getMetadata().getUniqueName();
        // addOnCompleteListener runs on success and on failure, so a failed commit still frees the
        // name and completes any waitForClosed task.
        return client.commitAndClose(snapshot, change).addOnCompleteListener(task -> setClosed(fileName));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        String fileName = snapshot.getMetadata().getUniqueName();
        return client.discardAndClose(snapshot).addOnCompleteListener(task -> setClosed(fileName));
    }

    private synchronized boolean setOpen(String fileName) {
        // A present key means an earlier open has not yet closed or failed; the map is left
        // unchanged, so waiters keep the task they already hold.
        if (openSnapshots.containsKey(fileName)) {
            return false;
        }
        openSnapshots.put(fileName, new TaskCompletionSource<>());
        return true;
    }

    private synchronized void setClosed(String fileName) {
        // remove gives null for a name that was not marked, for example a snapshot opened without
        // this class, and then nothing is completed.
        TaskCompletionSource<Void> closed = openSnapshots.remove(fileName);
        if (closed != null) {
            closed.trySetResult(null);
        }
    }
}
