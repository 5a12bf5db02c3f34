/*
 * Shows a closeable, cancelable info dialog in the diplomat layout, filling its text from the
 * arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BaseDiplomatInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "diplomat", R.layout.dialog_base_diplomat_info, true);
        Bundle bundle = getArguments();
        // Missing view or arguments: dismiss and return no view.
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView message = view.findViewById(R.id.infoMessage);
        // A "message" string wins over "messageInt". The int goes to setText(int), so it must be a
        // string resource id. If neither key is present, the layout's own text stays.
        if (bundle.containsKey("message")) {
            message.setText(bundle.getString("message"));
        } else if(bundle.containsKey("messageInt")) {
            message.setText(bundle.getInt("messageInt"));
        }

        return view;
    }


}
