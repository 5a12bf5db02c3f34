/*
 * Shows the GEMS_MADNESS sale offer in a full-screen dialog, passing a holder around the inflated
 * view to SellOutInfoController for binding. A tap on the background closes it.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class SellOutGemsMadnessDialog extends BaseFullScreenDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onCreateViewTheme();

        // Inflated without a parent and made focusable in touch mode so the root takes focus as
        // soon as it is shown.
        View view = inflater.inflate(R.layout.dialog_gems_madness, null, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        setCancelable(true);

        SellOutInfoController.SellOutHolder sellOutHolder = new SellOutInfoController.SellOutHolder(view);
        SellOutInfoController.getInstance().onBindViewHolder(sellOutHolder, InAppPurchaseType.GEMS_MADNESS);

        // A null listener still makes the arc clickable, so taps on it are consumed and do not
        // reach the background that closes the dialog.
        view.findViewById(R.id.circleArc).setOnClickListener(null);
        view.findViewById(R.id.backgroundDialog).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
