/*
 * Tells the player their subscription has ended and offers to dismiss or to extend it. Extending
 * passes IndustryType.SUBSCRIPTION to UpdatesListener.onResourceClicked with false, then closes.
 * Each resume sets a static flag that records, for the whole process, that the dialog was shown.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class SubscriptionExpiredDialog extends BaseDialog {

    /**
     * Static, so it outlives this dialog instance; nothing in this class clears it.
     */
    public static boolean subscriptionShowOne;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military, R.layout.dialog_subscription_expired, true);

        if (view == null) {
            dismiss();
        } else {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            noButton.setText(GameEngineController.getString(R.string.war_end_dialog_btn_title_dismiss));
            yesButton.setText(GameEngineController.getString(R.string.title_to_extend));

            noButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    dismiss();
                }
            });

            yesButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // Passes the subscription resource on to the shared listener before closing,
                    // so the extend flow starts from there.
                    UpdatesListener.onResourceClicked(IndustryType.SUBSCRIPTION, false);
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so it is true once the dialog has been shown at least once.
        subscriptionShowOne = true;
    }
}
