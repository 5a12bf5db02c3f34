/*
 * Shows the EASY_START sale offer in a full-screen dialog bound through SellOutInfoController,
 * closed by a tap on the background. It also closes itself on each resume if GameEngineController
 * reports that no start dialog may be shown.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class SellOutStartDialog extends BaseFullScreenDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onCreateViewTheme();

        View view = inflater.inflate(R.layout.dialog_easy_start, null, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        setCancelable(true);

        SellOutInfoController.SellOutHolder sellOutHolder = new SellOutInfoController.SellOutHolder(view);
        SellOutInfoController.getInstance().onBindViewHolder(sellOutHolder, InAppPurchaseType.EASY_START);

        // Clearing the listener still leaves the arc clickable, so taps on it are absorbed rather
        // than closing the dialog.
        view.findViewById(R.id.circleArc).setOnClickListener(null);
        view.findViewById(R.id.backgroundDialog).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked after super.onResume so that dismiss runs in the resumed state; this runs on
        // every resume, not only the first.
        if (GameEngineController.isNotAvailableStartAnyDialog()) {
            dismiss();
        }
    }
}
