/*
 * Saves and loads game state as Google Play Games snapshots. Both paths go through
 * waitForClosedAndOpen, which waits for any earlier use of the same snapshot name to close before
 * opening it, and then through processOpenDataOrConflict to pick one snapshot. Save writes the
 * serialized game with a cover image and description and commits it. Load reads the bytes and then
 * discards the snapshot. A load also starts a one-minute cloud timer, and the instance flag
 * maxMinuteLoadedTimer decides whether the timer or the open task's callback reports the outcome.
 */
package com.garvavo.kievanrus.utils;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.io.IOException;
import java.nio.charset.Charset;

public class SaveGameManager {

    /**
     * Set when the one-minute timer fires before the open finishes. While it is set, a new load
     * fails at once, and the next late callback from the pending load clears it instead of
     * reporting anything.
     */
    boolean maxMinuteLoadedTimer = false;

    private static String getLastSaveGameName() {
        // Names the save by whole epoch seconds, e.g. 12345678 ms gives "KievanRusSave12345". Two
        // saves within the same second therefore get the same name.
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        return "KievanRusSave" + Long.toString(currentTimeSeconds);
    }

    public void load(
            SnapshotsClient snapshotsClient,
            SnapshotMetadata dataSnapshotMetadata,
            OnLoadResult result) {

        // A missing client, or a previous load that timed out and has not yet had its late
        // callback, fails immediately without starting the timer.
        if (snapshotsClient == null || maxMinuteLoadedTimer) {
            result.onLoadFailure();
            return;
        }
        // Whichever side runs first wins. If the timer fires first it reports failure and sets the
        // flag. If the open callback runs first it cancels the timer, so this branch normally runs
        // only once.
        TimerController.getInstance().startCloudMinute(() -> {
            if (!maxMinuteLoadedTimer) {
                maxMinuteLoadedTimer = true;
                KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() exception instanceof ApiException Error: Snapshot not found Details: There was a problem loading more 1 minute");
                result.onLoadFailure();
            } else {
                maxMinuteLoadedTimer = false;
            }
        });
        // The metadata must be non-null here because its unique name is read directly, unlike the
        // save path, which passes null metadata.
        waitForClosedAndOpen(dataSnapshotMetadata, snapshotsClient, dataSnapshotMetadata.getUniqueName())
                .addOnSuccessListener(task -> {
                    if (!maxMinuteLoadedTimer) {
                        TimerController.getInstance().cancelCloudMinute();
                        Snapshot snapshot = processOpenDataOrConflict(9005, task, 0);
                        if (snapshot == null) {
                            KievanLog.google("GoogleCloudSave SaveGameManager -> load() Conflict was not resolved automatically, waiting for user to resolve.");
                            // No result callback is invoked in this branch. Only clicks are
                            // re-enabled, so the caller is never told whether the load succeeded
                            // or failed.
                            GameEngineController.enableClicks();
                        } else {
                            try {
                                SnapshotMetadata loadMetadata = snapshot.getMetadata();
                                String fileName = loadMetadata.getUniqueName();
                                byte[] data = snapshot.getSnapshotContents().readFully();
                                result.onLoadSuccess(data);
                                KievanLog.google("GoogleCloudSave SaveGameManager -> load() Snapshot loaded.");
                            } catch (IOException e) {
                                KievanLog.google("GoogleCloudSave SaveGameManager -> load() Error while reading Snapshot." + e);
                                result.onLoadFailure();
                            }

                            // The snapshot is only read here, so it is discarded rather than
                            // committed. The load callback has already run by this point.
                            SaveSnapshotCoordinator.getInstance()
                                    .discardAndClose(snapshotsClient, snapshot)
                                    .addOnFailureListener(e -> {
                                        handleException(e, "There was a problem discarding the snapshot!");
                                        // This failure can follow an onLoadSuccess or
                                        // onLoadFailure already delivered above, so the caller may
                                        // get two results for one load.
                                        result.onLoadFailure();
                                    });
                        }
                    } else {
                        maxMinuteLoadedTimer = false;
                    }
                })
                .addOnFailureListener(e -> {
                    // Same timer handshake as the success listener. A late failure only clears the
                    // flag, because the timer has already reported.
                    if (!maxMinuteLoadedTimer) {
                        TimerController.getInstance().cancelCloudMinute();
                        handleException(e, "There was a problem Failure waitForClosedAndOpen!");
                        result.onLoadFailure();
                    } else {
                        maxMinuteLoadedTimer = false;
                    }
                })
                .addOnCanceledListener(() -> {
                    if (!maxMinuteLoadedTimer) {
                        TimerController.getInstance().cancelCloudMinute();
                        KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() exception instanceof ApiException Error: Snapshot not found Details: There was a problem Canceled waitForClosedAndOpen!");
                        result.onLoadFailure();
                    } else {
                        maxMinuteLoadedTimer = false;
                    }
                });
    }

    /**
     * Uses a fresh time-based name, so saves made in different seconds go to different snapshots
     * rather than one reused slot.
     */
    public static void save(final SnapshotsClient snapshotsClient, Bitmap bitmap, OnSaveResult result) {
        save(snapshotsClient, getLastSaveGameName(), bitmap, result);
    }

    private static void save(final SnapshotsClient snapshotsClient, String currentSaveName, Bitmap bitmap, OnSaveResult result) {
        // Progress is reported as 33 before opening, 66 once the open completes, and 100 on every
        // terminal success or failure.
        result.onSaveProgress(33);
        waitForClosedAndOpen(null, snapshotsClient, currentSaveName).addOnCompleteListener(getTask -> {
            result.onSaveProgress(66);
            if (getTask.isSuccessful()) {
                Snapshot snapshot = processOpenDataOrConflict(9004, getTask.getResult(), 0);
                // An unresolved conflict ends the save here without onSaveSuccess or
                // onSaveFailure, leaving progress at 66.
                if (snapshot == null) {
                    return;
                }
                KievanLog.google("SaveGameManager -> save() Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                Task<SnapshotMetadata> commitTask = writeSnapshot(snapshot, snapshotsClient, bitmap);
                commitTask.addOnCompleteListener(commitTask1 -> {
                    if (commitTask1.isSuccessful()) {
                        result.onSaveProgress(100);
                        KievanLog.google("SaveGameManager -> save() Snapshot created!");
                        result.onSaveSuccess();
                    } else {
                        result.onSaveProgress(100);
                        handleException(commitTask1.getException(), "ERROR WRITING SNAPSHOT");
                        result.onSaveFailure();
                    }
                });
            } else {
                result.onSaveProgress(100);
                handleException(getTask.getException(), "ERROR WRITING SNAPSHOT");
                result.onSaveFailure();
            }
        });
    }

    /**
     * The metadata's unique name wins over filename when present. A failure while waiting for
     * close is only logged: continueWithTask runs its continuation whether or not the wait
     * succeeded, so the open is still attempted.
     */
    private static Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(SnapshotMetadata dataSnapshotMetadata, SnapshotsClient snapshotsClient, String filename) {
        boolean hasDisplayName = dataSnapshotMetadata != null && dataSnapshotMetadata.getUniqueName() != null;
        if (hasDisplayName) {
            KievanLog.google("SaveGameManager -> waitForClosedAndOpen() Opening snapshot using metadata: " + dataSnapshotMetadata);
        } else {
            KievanLog.google("SaveGameManager -> waitForClosedAndOpen() Opening snapshot using currentSaveName: " + filename);
        }
        filename = hasDisplayName ? dataSnapshotMetadata.getUniqueName() : filename;
        String finalFilename = filename;
        return SaveSnapshotCoordinator.getInstance().waitForClosed(finalFilename).addOnFailureListener(e -> {
            handleException(e, "There was a problem waiting for the file to close!");
        }).continueWithTask(task -> {
            final Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask;
            // A usable metadata object is opened directly; otherwise the snapshot is opened by
            // name with the flag set to true.
            if (hasDisplayName) {
                openTask = SaveSnapshotCoordinator.getInstance()
                        .open(snapshotsClient, dataSnapshotMetadata);
            } else {
                openTask = SaveSnapshotCoordinator.getInstance()
                        .open(snapshotsClient, finalFilename, true);
            }
            return openTask.addOnFailureListener(e -> {
                handleException(e, hasDisplayName ? "Error opening metadata" : "Error opening file");
            });
        });
    }

    /**
     * Without a conflict, the opened data is returned. On a conflict, the conflict's getSnapshot
     * is preferred over getConflictingSnapshot, taking the first whose metadata has a unique name.
     * Null means neither qualifies or no conflict object was present. Nothing here sends a
     * resolution back to the client; the chosen snapshot is simply used.
     */
    private static Snapshot processOpenDataOrConflict(int requestCode, SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        if (!result.isConflict()) {
            return result.getData();
        }
        if (result.getConflict() != null) {
            Snapshot snapshot = result.getConflict().getConflictingSnapshot();
            Snapshot resolvedSnapshot = result.getConflict().getSnapshot();
            if (resolvedSnapshot.getMetadata().getUniqueName() != null) {
                return resolvedSnapshot;
            }
            if (snapshot.getMetadata().getUniqueName() != null) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Only logs. Exceptions that are not ApiException produce no output. Every ApiException first
     * logs the generic prefix with the caller's details, then a second line picked by status code,
     * with a fallback of code plus message.
     */
    private static void handleException(Exception exception, String details) {
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            int status = apiException.getStatusCode();
            String message = "Error: Snapshot not found Details: " + details;

            KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() exception instanceof ApiException " + message);
            if (status == 26570) {
                String errorString = "Error: Snapshot not found";
                KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() " + errorString);
            } else if (status == 26572) {
                String errorString = "Error: Snapshot contents unavailable";
                KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() " + errorString);
            } else if (status == 26575) {
                String errorString = "Error: Snapshot folder unavailable";
                KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() " + errorString);
            } else {
                String errorString = "Code: " + status + " Message: " + apiException.getMessage();
                KievanLog.google("GoogleCloudSave SaveGameManager -> handleException() " + errorString);
            }
        }
    }

    private static Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, SnapshotsClient client, Bitmap bitmap) {
        // Contents are the UTF-8 bytes of the string from saveGameToCloud. They are written before
        // the metadata change is built, and both are applied by the commit below.
        snapshot.getSnapshotContents().writeBytes(GameEngineController.getInstance().saveGameToCloud().getBytes(Charset.forName("UTF-8")));
        KievanLog.google("GoogleCloudSave SaveGameManager -> writeSnapshot() writing Snapshot...");
        if (bitmap == null) {
            // With no cover supplied, the player's country emblem is used.
            bitmap = EmblemFactory.ourInstance().getEmblemById(PlayerCountry.getInstance().getId());
        }
        SnapshotMetadataChange snapshotMetadataChange = new SnapshotMetadataChange.Builder()
                .setCoverImage(bitmap)
                .setDescription(CalendarController.getInstance().getCurrentDateString() + " " + PlayerCountry.getInstance().getResByNameCountry())
                .build();
        Task<SnapshotMetadata> commitAndCloseTask = SaveSnapshotCoordinator.getInstance()
                .commitAndClose(client, snapshot, snapshotMetadataChange);
        return commitAndCloseTask;
    }

    /**
     * Receives the snapshot's raw bytes on success, with no decoding done here.
     */
    public interface OnLoadResult {
        void onLoadSuccess(byte[] snapshot);

        void onLoadFailure();
    }

    /**
     * Progress values passed by this class are 33, 66 and 100.
     */
    public interface OnSaveResult {
        void onSaveSuccess();

        void onSaveProgress(int progress);

        void onSaveFailure();
    }
}
