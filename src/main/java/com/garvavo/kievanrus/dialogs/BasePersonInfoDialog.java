/*
 * Shows a cancellable info dialog whose only content is the "message" string argument, placed in
 * the base person info layout built through BaseCloseableDialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BasePersonInfoDialog extends BaseCloseableDialog {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View infoView = super.onCreateView(inflater, "purchase", R.layout.dialog_base_person_info, true);

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView infoMessage = (OpenSansTextView) infoView.findViewById(R.id.infoMessage);
        // Needs arguments set with a "message" string before showing, because getArguments()
        // returns null when no arguments were supplied.
        infoMessage.setText(getArguments().getString("message"));

        return infoView;
    }

}
