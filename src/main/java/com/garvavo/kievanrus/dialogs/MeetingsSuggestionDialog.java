/*
 * Shows a closeable dialog in the diplomat frame that displays a message passed in the arguments;
 * the back button or a touch outside closes it.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MeetingsSuggestionDialog extends BaseCloseableDialog {

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, "diplomat", R.layout.dialog_diplomacy_info, true);
        if(v == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The caller supplies the text under the "message" key, and it is displayed as given.
        String message = getArguments().getString("message");
        OpenSansTextView view = v.findViewById(R.id.diplomacyInfoMessage);
        view.setText(message);

        return v;
    }
}
