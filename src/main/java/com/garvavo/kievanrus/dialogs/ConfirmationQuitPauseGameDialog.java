/*
 * Captures the game speed that was active before this pause dialog opened and, once the dialog is
 * destroyed, restores that speed on the calendar controller and resumes the game. The layout and
 * buttons come from the parent dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;

public class ConfirmationQuitPauseGameDialog extends ConfirmationPauseGameDialog {

    private int lastSpeed;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The speed arrives as a button id in the "LastSpeed" argument, with the pause button id
        // as the default when the argument is absent.
        lastSpeed = getArguments().getInt("LastSpeed", R.id.pauseButton);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        CalendarController calendar = CalendarController.getInstance();
        // A stored pause, or a missing argument, skips setLastSpeed, so resumeGame runs without a
        // speed being set here first.
        if (lastSpeed != R.id.pauseButton) {
            calendar.setLastSpeed(lastSpeed);
        }
        calendar.resumeGame();
        super.onDestroy();
    }
}
