/*
 * Shows a closeable, cancelable info dialog in the person-info layout, passing "colonizInfo" to
 * the base class and displaying the "message" string from the fragment arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BaseColonizationInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, "colonizInfo", R.layout.dialog_base_person_info, true);
        // With no inflated view or no arguments there is nothing to show, so the dialog dismisses
        // itself and returns no view.
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView message = view.findViewById(R.id.infoMessage);
        message.setText(bundle.getString("message"));

        return view;
    }
}
