/*
 * Shows the ROYAL_SET sale offer in a full-screen dialog bound through SellOutInfoController. A
 * tap on the background closes it, while taps on the arc are absorbed.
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

public class SellOutRoyalDialog extends BaseFullScreenDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onCreateViewTheme();

        View view = inflater.inflate(R.layout.dialog_royal_set, null, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        setCancelable(true);

        SellOutInfoController.SellOutHolder sellOutHolder = new SellOutInfoController.SellOutHolder(view);
        // Set on the holder's arc before onBindViewHolder, so the flag is already in place when
        // the controller binds the holder.
        sellOutHolder.circleArc.gemsRoyalV = true;
        SellOutInfoController.getInstance().onBindViewHolder(sellOutHolder, InAppPurchaseType.ROYAL_SET);

        // A null listener still leaves the arc clickable, so taps on it do not fall through to the
        // background.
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
