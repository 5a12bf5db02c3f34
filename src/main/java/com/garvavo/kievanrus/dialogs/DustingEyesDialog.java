/*
 * Shows a closeable info dialog on the diplomat background with the dusting-eyes research title
 * and its description, joined by a blank line; Back or a tap outside closes it.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Told after a parley in which the invader, thanks to the DIPLOMACY_FOUR_DUSTING_EYES research,
 * turned back without the tribute it demanded (see ParleyTradeOrResultActivity).
 */
public class DustingEyesDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_diplomat,
                R.layout.empty_opensans_textview, true);
        // A null view from the base class means the dialog could not be built, so it closes at
        // once.
        if (v == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView infoMessage = v.findViewById(R.id.infoMessage);
        // Title and description are both string resources, separated by two newlines so the
        // description starts after a blank line.
        infoMessage.setText(getString(R.string.research_diplomacy_four_dusting_eyes_title) + "\n\n"
                + getString(R.string.research_diplomacy_four_dusting_eyes_description));
        return v;
    }
}
