/*
 * Shows a closeable, cancelable info dialog in the person-info layout, passing "trade" to the base
 * class and displaying the "message" string from the arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BaseTradeInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "trade", R.layout.dialog_base_person_info, true);
        Bundle bundle = getArguments();
        // The view is inflated before the arguments are read; if either is missing, the dialog
        // dismisses itself and returns no view.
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
