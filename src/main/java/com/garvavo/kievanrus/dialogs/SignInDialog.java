/*
 * Shows a sign-in prompt with a SignInButton, optionally with a message taken from the
 * "messageInt" string resource in the arguments; without that argument the message is hidden. The
 * dialog can be cancelled by tapping outside it. Pressing the button calls the listener's
 * onPositive and then dismisses the dialog, so setListener must be called before the button is
 * pressed.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.SignInButton;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SignInDialog extends BaseCloseableDialog {

    private ConfirmPositive listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_sign_in, true);
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        SignInButton signInButton = view.findViewById(R.id.dialogSignIn);
        OpenSansTextView tvMessage = view.findViewById(R.id.tvMessage);

        if(getArguments() != null && getArguments().containsKey("messageInt")) {
            tvMessage.setText(getArguments().getInt("messageInt"));
        } else {
            tvMessage.setVisibility(View.GONE);
        }

        signInButton.setOnClickListener(v -> {
            listener.onPositive();
            dismiss();
        });
        return view;
    }

    public void setListener(ConfirmPositive listener) {
        this.listener = listener;
    }
}
