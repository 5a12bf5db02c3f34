/*
 * Shows a small closeable warning built from its arguments: an optional title, message and icon
 * resource. Each one replaces the layout's content only when present, so a missing string or an
 * icon of 0 leaves the layout's default in place.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class WarningDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "small", R.layout.dialog_warning, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String message = bundle.getString("message");
        // getInt returns 0 when no icon was passed, which the check below treats as no icon.
        int icon = bundle.getInt("icon");

        if (title != null) {
            OpenSansTextView titleText = (OpenSansTextView) view.findViewById(R.id.infoTitle);
            titleText.setText(title);
        }

        if (message != null) {
            OpenSansTextView messageText = (OpenSansTextView) view.findViewById(R.id.infoMessage);
            messageText.setText(message);
        }

        if (icon != 0) {
            ImageView iconImage = (ImageView) view.findViewById(R.id.infoIcon);
            iconImage.setImageResource(icon);
        }

        return view;
    }
}
