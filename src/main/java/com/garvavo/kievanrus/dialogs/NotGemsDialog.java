/*
 * Tells the player they lack gems and offers a free-gems button and a gems button. Both buttons
 * close any open shop dialog when the current context is InAppShopActivity, report a resource
 * click to UpdatesListener, then dismiss and remove the top activity.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.InAppShopActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class NotGemsDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_not_gems, true);
        if (view == null) {
            dismiss();
            return null;
        }
        // A tap outside or the back key also closes the dialog, without reporting any resource
        // click.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        OpenSansTextView btnForFree = view.findViewById(R.id.btnForFree);
        btnForFree.setAllCaps(true);
        OpenSansButton dismissButton = view.findViewById(R.id.dismissButton);
        btnForFree.setOnClickListener(v -> {
            if (GameEngineController.getContext() instanceof InAppShopActivity) {
                UpdatesListener.closeDialog();
            }
            // The free-gems button reports FREE_GEMS with false, while the other button reports
            // GEMS with true.
            UpdatesListener.onResourceClicked(IndustryType.FREE_GEMS, false);

            dismiss();
            GameEngineController.removeTopActivity();
        });

        dismissButton.setOnClickListener(v -> {
            if (GameEngineController.getContext() instanceof InAppShopActivity) {
                UpdatesListener.closeDialog();
            }
            UpdatesListener.onResourceClicked(IndustryType.GEMS, true);

            dismiss();
            GameEngineController.removeTopActivity();
        });
        return view;
    }
}
