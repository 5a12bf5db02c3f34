/*
 * Shows a cancelable dialog whose one text view holds the spanned draft description for the unit
 * type named in the arguments, and closes at once if the view or the arguments are missing.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class DraftInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Bundle args = getArguments();

        View view = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.empty_opensans_textview, true);

        // Without a view or arguments there is no type to describe, so the dialog closes.
        if (view == null || args == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        ArmyUnitType type = ArmyUnitType.fromString(BundleUtil.getType(args));

        OpenSansTextView messageView = view.findViewById(R.id.infoMessage);

        // SPANNABLE keeps the styled spans of the description when it is shown.
        messageView.setText(StringsFactory.getDraftInfoSpanned(type), TextView.BufferType.SPANNABLE);

        return view;
    }
}
