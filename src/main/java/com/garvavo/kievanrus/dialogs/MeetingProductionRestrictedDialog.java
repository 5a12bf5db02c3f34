/*
 * Shows a dialog over the diplomat background saying that production is restricted by a meeting,
 * with the restriction's finish date for the type passed in the arguments. Its button raises a
 * meeting-cancel resource click only while that type is still restricted, then closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MeetingProductionRestrictedDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_diplomat,
                        R.layout.empty_opensans_textview, true);
        Bundle extras = getArguments();
        // Without the inflated view or the arguments there is no type to look up, so the dialog
        // closes itself at once and returns no view.
        if (view == null || extras == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.countries_go);

        OpenSansTextView infoMessage = view.findViewById(R.id.infoMessage);
        // The type from the arguments is turned into a string to fetch the finish date, which is
        // shown in parentheses on a new line under the message.
        infoMessage.setText(GameEngineController.getString(R.string.meeting_prod_restricted_cancel) + "\n(" +
                GameEngineController.getInstance().getMeetingsController().getRestrictionFinishDate(
                        String.valueOf(BundleUtil.getType(extras))
                ) + ")"
        );

        yesButton.setOnClickListener(v -> {
            // The restriction is checked again when the button is tapped; if it no longer holds,
            // the tap only dismisses the dialog.
            if (MeetingsController.getInstance().getProductionRestricted(BundleUtil.getType(extras))) {
                UpdatesListener.onResourceClicked(IncomeGoldType.MEETING_CANCEL, false);
            }
            dismiss();
        });

        return view;
    }
}
