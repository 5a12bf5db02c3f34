/*
 * Military-styled confirmation for going back. The yes button closes the dialog and then calls the
 * inherited listener's onPositive, if a listener is set. Through OnOneClickListener and the
 * isAdded check, taps that arrive after the fragment has detached do nothing.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class ConfirmationToBackDialog extends BaseConfirmationMilitaryDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military, R.layout.dialog_confirmation_to_back, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // A tap after the fragment has left its activity is ignored, so neither dismiss
                // nor the listener runs.
                if (isAdded()) {
                    // The dialog is dismissed before the callback, so anything the listener opens
                    // is not stacked under it.
                    dismiss();
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
            }
        });
        return view;
    }
}
