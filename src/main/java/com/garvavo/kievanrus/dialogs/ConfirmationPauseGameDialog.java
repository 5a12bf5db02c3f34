/*
 * Confirmation dialog that halts game time while it is shown. The calendar stops when the view is
 * created and resumes, with clicks re-enabled, when the view is destroyed, whatever the player
 * chose. The yes button runs the positive callback stored in StorageListener under idConfirm.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.StorageListener;

public class ConfirmationPauseGameDialog extends ConfirmationDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Time is stopped before the base view is built, so no day passes while the dialog is on
        // screen.
        CalendarController.getInstance().stopGame();

        View view = super.onCreateView(inflater, container, savedInstanceState);
        yesButton.setOnClickListener(v -> {
            // Removes the outside-tap and yes handlers and hides the view before the callback
            // runs, so a second tap cannot fire it again.
            view.findViewById(R.id.closingLayer).setOnClickListener(null);
            yesButton.setOnClickListener(null);
            view.setVisibility(View.INVISIBLE);
            StorageListener.get(idConfirm).onPositive();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Both steps run before super.onDestroyView, on every way out of the dialog.
        CalendarController.getInstance().resumeGame();
        GameEngineController.enableClicks();

        super.onDestroyView();
    }
}
