/*
 * Shows the outcome of a treaty in the diplomat-styled info layout. The message is built as the
 * country title string, a space, the country name in bold, a space and a result string. The
 * "DialogType" argument picks that result string: 0 for the fail message and 1 for the treaty
 * broken message. Any other value leaves the layout's text unchanged.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class DiplomacyTreatyResultDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "diplomat", R.layout.dialog_diplomacy_info, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView messageTextView = view.findViewById(R.id.diplomacyInfoMessage);

        SpannableStringBuilder spannableStringBuilder;
        int spanStartPosition;
        int spanEndPosition;
        // getInt returns 0 when the key is absent, so a missing type shows the fail message.
        int dialogType = getArguments().getInt("DialogType");
        String treatyCountryName = getArguments().getString("CountryName");

        switch (dialogType) {
            case 0:
                spannableStringBuilder = new SpannableStringBuilder(getText(R.string.diplomacy_event_dialog_title_country));
                spannableStringBuilder.append(" ");
                // The bold span covers only the country name. For example, a 7-character title
                // plus a space puts the start at 8, and a 3-character name ends the span at 11.
                spanStartPosition = spannableStringBuilder.length();
                spannableStringBuilder.append(treatyCountryName);
                spanEndPosition = spannableStringBuilder.length();
                spannableStringBuilder.append(" ");
                spannableStringBuilder.append(getText(R.string.diplomacy_treaty_result_dialog_fail_message));
                // EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text inserted at either
                // edge of the name, such as the following space.
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spanStartPosition, spanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageTextView.setText(spannableStringBuilder);
                break;
            case 1:
                spannableStringBuilder = new SpannableStringBuilder(getText(R.string.diplomacy_event_dialog_title_country));
                spannableStringBuilder.append(" ");
                spanStartPosition = spannableStringBuilder.length();
                spannableStringBuilder.append(treatyCountryName);
                spanEndPosition = spannableStringBuilder.length();
                spannableStringBuilder.append(" ");
                // Uses the same layout as case 0; only the result string after the name differs.
                spannableStringBuilder.append(getText(R.string.diplomacy_info_dialog_message_treaty_broken));
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spanStartPosition, spanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageTextView.setText(spannableStringBuilder);
                break;
        }

        return view;
    }
}
