/*
 * Shows a closeable, cancelable info dialog in the person-info layout whose resource name and
 * message text both come from the arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BaseMilitaryInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Arguments are checked before inflating, because the name passed to the base class is
        // read from them.
        if (bundle == null) {
            dismiss();
            return null;
        }
        // Without a "resName" entry the name falls back to "purchase".
        View view = super.onCreateView(inflater, bundle.getString("resName", "purchase"), R.layout.dialog_base_person_info, true);
        if (view == null) {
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
