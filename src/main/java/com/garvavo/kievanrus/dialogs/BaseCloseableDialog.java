/*
 * Base dialog whose back key closes it only while it is resumed, tracked by onTop, which is set in
 * onResume and cleared in onPause. The key listener is installed only at tutorial step 0, and it
 * swallows every key while an additional tutorial runs. Two helpers dim and restore the dialog's
 * view.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garvavo.kievanrus.controllers.InteractiveController;

public class BaseCloseableDialog extends BaseDialog {

    boolean onTop;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (InteractiveController.getInstance().getStep() == 0) {
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                    return true;
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (onTop) {
                        dialog.dismiss();
                    }
                }
                // Returning false lets default back handling run as well, even after dismiss.
                return false;
            });
        }

        return dialog;
    }

    @Override
    public void onResume() {
        onTop = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        onTop = false;
        super.onPause();
    }

    /**
     * Dims the dialog while one of its spinner lists is open, so the list stands out.
     */
    protected void showHighlight() {
        if (getView() != null) {
            getView().setAlpha(0.5f);
        }
    }

    protected void hideHighlight() {
        if (getView() != null) {
            getView().setAlpha(1f);
        }
    }
}
