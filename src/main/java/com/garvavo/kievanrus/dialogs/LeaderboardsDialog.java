/*
 * Shows a cancellable leaderboards dialog with a Google sign-in button that hands the click to a
 * caller-supplied SignInListener.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.SignInButton;
import com.garvavo.kievanrus.R;

public class LeaderboardsDialog extends BaseCloseableDialog {

    /**
     * Set through setListener; the dialog itself performs no sign-in.
     */
    private SignInListener listener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View infoView = super.onCreateView(inflater, "info", R.layout.dialog_leaderboards, true);

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        SignInButton signInButton = (SignInButton) infoView.findViewById(R.id.leaderboardsSignIn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the listener without a null check, so setListener must be called before
                // the button can be tapped.
                listener.onSignIn();
            }
        });

        return infoView;
    }

    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    /**
     * Callback that the host implements to start sign-in when the button is pressed.
     */
    public interface SignInListener {
        void onSignIn();
    }

}
