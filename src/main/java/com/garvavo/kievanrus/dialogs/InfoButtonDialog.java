/*
 * Shows a closeable, cancelable info dialog in the info-button layout, passing "purchase" to the
 * base class, with a single text view filled from the arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class InfoButtonDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, "purchase", R.layout.dialog_info_button, true);
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        OpenSansTextView message = view.findViewById(R.id.infoMessage);

        // A "message" entry is shown as laid out. Otherwise the "messagesActivity" text is shown
        // centered, both inside the view and within its parent.
        if (bundle.containsKey("message")) {
            message.setText(bundle.getString("message"));
        } else {
            // The new params copy the current width and height so that only the gravity changes;
            // layout gravity set this way takes effect in a FrameLayout parent.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(message.getLayoutParams());
            params.gravity = Gravity.CENTER;
            message.setGravity(Gravity.CENTER);
            message.setText(bundle.getString("messagesActivity"));
            message.setLayoutParams(params);
        }

        return view;
    }

}
