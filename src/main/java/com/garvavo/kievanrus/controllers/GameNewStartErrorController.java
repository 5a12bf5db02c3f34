/*
 * Tracks whether starting a new game failed, as a boolean held in memory and stored in shared
 * preferences under "RestartError". The check methods read loading-status flags from preferences
 * and raise the error when a status flag is set. The restart check does not raise it when the
 * cloud flag is also set. The checks write only while the error is false, so once raised it is
 * cleared only by calling setNewGameStartError(false).
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvavo.kievanrus.utils.KievanLog;

public class GameNewStartErrorController {

    /**
     * Created eagerly when the class loads, so GameEngineController's context must already be
     * available at that point.
     */
    private static final GameNewStartErrorController ourInstance = new GameNewStartErrorController();

    public static GameNewStartErrorController getInstance() {
        return ourInstance;
    }

    private boolean newGameStartError;


    /**
     * Reads the "SharedPrefs" preferences through the application context, while the other methods
     * go through GameEngineController.getShared().
     */
    private GameNewStartErrorController() {
        newGameStartError = GameEngineController.getContext()
                .getApplicationContext()
                .getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)
                .getBoolean("RestartError", false);

        KievanLog.log("GameNewStartErrorController initialized! newGameStartError = " + newGameStartError);
    }

    public boolean isNewGameStartError() {
        KievanLog.log("GameNewStartErrorController -> isNewGameStartError(), newGameStartError = " + newGameStartError);
        return newGameStartError;
    }

    public void setNewGameStartError(boolean newGameStartError) {
        this.newGameStartError = newGameStartError;
        KievanLog.log("GameNewStartErrorController -> setNewGameStartError(), newGameStartError = " + newGameStartError);
        // apply() writes to disk asynchronously; the in-memory field changes at once.
        GameEngineController.getShared().edit().putBoolean("RestartError", this.newGameStartError).apply();
    }

    public void checkIfRestartLoadingInterrupted() {

        boolean restartLoadingStatus = GameEngineController.getShared().getBoolean("RestartLoadingStatus", false);
        boolean cloudRestartLoadingStatus = GameEngineController.getShared().getBoolean("CloudRestartLoadingStatus", false);

        // For example, a set restart flag with the cloud flag clear and no earlier error gives
        // true.
        boolean restartLoadingInterrupted = restartLoadingStatus && !newGameStartError && !cloudRestartLoadingStatus;

        KievanLog.log("GameNewStartErrorController -> isRestartLoadingInterrupted()"
                + ", restartLoadingInterrupted = " + restartLoadingInterrupted);

        if (!newGameStartError) {
            setNewGameStartError(restartLoadingInterrupted);
        }

        // A set cloud flag clears both restart flags, so the next check starts from false.
        if (cloudRestartLoadingStatus) {
            GameEngineController.getShared().edit().putBoolean("RestartLoadingStatus", false).apply();
            GameEngineController.getShared().edit().putBoolean("CloudRestartLoadingStatus", false).apply();
        }
    }

    public void checkIfPlayerCountryLoadingInterrupted() {
        SharedPreferences shared = GameEngineController.getShared();
        boolean playerCountryLoadingStatus = shared
                .getBoolean("PlayerRestartLoadingStatus", false);

        boolean restartLoadingInterrupted = playerCountryLoadingStatus && !newGameStartError;

        KievanLog.log("GameNewStartErrorController -> isRestartLoadingInterrupted()"
                + ", restartLoadingInterrupted = " + restartLoadingInterrupted);

        if (!newGameStartError) {
            setNewGameStartError(restartLoadingInterrupted);
        }
    }

    public boolean isTutorialResetFailed() {
        SharedPreferences shared = GameEngineController.getShared();
        boolean restartLoadingInterrupted = shared.getBoolean("RestartLoadingStatus", false);

        // Fails only when a restart was in progress and the tutorial step is still zero.
        boolean tutorialResetFailed = restartLoadingInterrupted
                && InteractiveController.getInstance().getStep() == 0;

        KievanLog.log("GameNewStartErrorController -> isTutorialResetFailed()"
                + ", tutorialResetFailed = " + tutorialResetFailed);

        return tutorialResetFailed;
    }
}
