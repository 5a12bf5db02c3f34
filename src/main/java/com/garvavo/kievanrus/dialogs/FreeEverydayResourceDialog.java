package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.EverydayBonusAdapter;
import com.garvavo.kievanrus.adapters.FreeEverydayResourceAdapter;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.enums.DialogImageType;

/**
 * Shows a reward the player has just received: with "isMissionReward" the reward of the mission
 * picked up (MissionsController.getLastRewardList), with "isBonus" the daily bonus of the toolbar's
 * gift, which the gold and gems subscription enlarges. The adapters credit and show the reward;
 * the take button closes the dialog.
 */
public class FreeEverydayResourceDialog extends BaseDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_free_everyday_resource, false);
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }
        View.OnClickListener close = v -> dismiss();
        if (bundle.getBoolean("isMissionReward")) {
            new FreeEverydayResourceAdapter(view, close, true);
        } else if (bundle.getBoolean("isBonus")) {
            new EverydayBonusAdapter(view, close,
                    InAppShopController.getInstance().isGoldGemsSubscriptionAndTime());
        }
        return view;
    }
}
