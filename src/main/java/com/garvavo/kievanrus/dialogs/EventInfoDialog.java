package com.garvavo.kievanrus.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.NewsTextView;

/**
 * Closeable info dialog for game events. It shows the BundleUtil message ("message" or
 * "messageInt"), or the plain text under "message1", headed by the optional "title" in bold.
 */
public class EventInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View v = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_info_event, true);
        if (v == null || args == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        NewsTextView infoMessage = v.findViewById(R.id.infoMessage);
        if (args.containsKey("message1")) {
            infoMessage.setText(String.valueOf(args.getSerializable("message1")));
        } else {
            BundleUtil.setMessage(infoMessage, args);
        }
        BundleUtil.setGravity(infoMessage, args);

        // The title is a string id or text; it is put above the message in bold.
        Object title = args.get("title");
        if (title != null) {
            SpannableString heading = new SpannableString(title instanceof Integer
                    ? getString((Integer) title) : title.toString());
            heading.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoMessage.setText(TextUtils.concat(heading, "\n\n", infoMessage.getText()));
        }
        return v;
    }
}
