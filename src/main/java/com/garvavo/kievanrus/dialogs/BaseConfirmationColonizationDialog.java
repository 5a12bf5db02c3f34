/*
 * Presents a yes/no confirmation whose message comes from the arguments and reports the choice to
 * an optional ConfirmationListener. onCreateView inflates through BaseDialog and fills the
 * message, then configureButtons wires both buttons, and each click dismisses the dialog before
 * calling the listener. setListener must be called before a click for any callback to fire.
 * Destroying the dialog resumes the game through CalendarController.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BaseConfirmationColonizationDialog extends BaseDialog {
    private ConfirmationListener listener;
    private OpenSansButton noButton;
    private OpenSansButton yesButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, "colonization", R.layout.dialog_base_confirmation_colonization, true);
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        getDialog().setCanceledOnTouchOutside(true);
        setCancelable(true);

        String text = bundle.getString("confirmationMessage");
        OpenSansTextView message = view.findViewById(R.id.message);
        message.setText(text);

        noButton = view.findViewById(R.id.cancelButton);
        yesButton = view.findViewById(R.id.okButton);

        // Runs only after both button fields are assigned, since it dereferences them.
        configureButtons(bundle);

        return view;
    }

    private void configureButtons(Bundle bundle) {
        // Dismiss first, then notify; with a null listener the choice reaches no one.
        noButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onNegative();
        });
        // The layout's default labels stay unless the arguments carry "noButtonName" or
        // "yesButtonName".
        if (bundle.containsKey("noButtonName")) {
            noButton.setText(bundle.getString("noButtonName"));
        }

        // The positive button uses OnOneClickListener, while the negative one uses a plain lambda.
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
                if (listener != null) listener.onPositive();
            }
        });
        if (bundle.containsKey("yesButtonName")) {
            yesButton.setText(bundle.getString("yesButtonName"));
        }
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, so the game resumes whether a button, a back press or an outside
        // touch closed the dialog.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    public interface ConfirmationListener {
        void onPositive();

        void onNegative();
    }

}
