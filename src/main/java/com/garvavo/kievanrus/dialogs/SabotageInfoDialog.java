/*
 * Info dialog shown while sabotage against a country is on cooldown. It reads the country id from
 * its arguments and shows a fixed message followed by the days left from the SaboteurController.
 * Each new game day it re-checks on the UI thread. When the dialog is resumed, it closes itself
 * once the cooldown reaches zero and otherwise rewrites the message.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Date;

public class SabotageInfoDialog extends BaseCloseableDialog implements OnDayChanged {

    private Context context;
    private SaboteurController saboteurController;
    private OpenSansTextView messageView;
    private int countryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_military, R.layout.empty_opensans_textview, true);

        Bundle bundle = getArguments();

        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Country whose sabotage cooldown is shown. It is kept so each day's update queries the
        // same country.
        countryId = BundleUtil.getCountyId(bundle);
        messageView = view.findViewById(R.id.infoMessage);
        saboteurController = GameEngineController.getInstance().getSaboteurController();
        context = GameEngineController.getContext();

        setInfoMessage();
        return view;
    }

    private void setInfoMessage() {
        // Builds text of the form "message.\nlabel: N", where N is the remaining cooldown in days.
        StringBuilder sb = new StringBuilder(context.getString(R.string.sabotage_cooldown_dialog_message));
        sb.append(".\n").append(context.getString(R.string.meetings_info_cancel_days_left))
                .append(": ").append(saboteurController.getCooldownTime(countryId));
        messageView.setText(sb);
    }

    @Override
    public void onDayChanged(Date date) {
        GameEngineController.runOnUiThread(() -> {
            // Updates are skipped unless the dialog is in the resumed state, so views are not
            // touched while it is paused or detached.
            if (isResumed()) {
                int cooldown = saboteurController.getCooldownTime(countryId);
                // A cooldown of zero means the information no longer applies, so the dialog closes
                // instead of showing "0".
                if (cooldown == 0) {
                    dismiss();
                } else {
                    setInfoMessage();
                }
            }
        });
    }
}
