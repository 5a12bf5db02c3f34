/*
 * Shows a closeable, cancelable trade dialog with up to two messages from the arguments.
 * onCreateDialog, which runs before onCreateView, strips the window title first.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class TradeInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "trade", R.layout.dialog_trade_info, true);
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        Bundle bundle = getArguments();
        String message1 = bundle.getString("message1");
        String message2 = bundle.getString("message2");
        // Each message is optional; a null leaves that text view as the layout defines it.
        if (message1 != null) {
            OpenSansTextView textView = view.findViewById(R.id.tradeInfoMessage1);
            textView.setText(message1);
        }
        // The second text view is made visible only when message2 exists.
        if (message2 != null) {
            OpenSansTextView textView = view.findViewById(R.id.tradeInfoMessage2);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message2);
        }

        return view;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must be called before the dialog's content is set, so it runs here
        // on the fresh dialog rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
