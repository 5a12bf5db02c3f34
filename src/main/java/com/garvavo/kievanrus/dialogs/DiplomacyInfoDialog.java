/*
 * Closeable diplomat-styled dialog that shows the optional "message" argument in the diplomacy
 * info text view.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class DiplomacyInfoDialog extends BaseCloseableDialog {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "diplomat", R.layout.dialog_diplomacy_info, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        String message = getArguments().getString("message");
        // When no message is passed, the layout's default text is left in place.
        if (message != null) {
            ((OpenSansTextView) view.findViewById(R.id.diplomacyInfoMessage)).setText(message);
        }

        return view;
    }
}
