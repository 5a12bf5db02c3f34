package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.NewsTextView;

/**
 * Military info with the losses it reports: the message, then the unit's icon and the number of
 * units lost ("unitType" and "amount" in the arguments).
 */
public class MilitaryInfoDialogWithCasualties extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            dismiss();
            return null;
        }
        View v = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_military,
                R.layout.dialog_info_event, true);
        if (v == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        NewsTextView infoMessage = v.findViewById(R.id.infoMessage);
        BundleUtil.setMessage(infoMessage, bundle);

        ArmyUnitType unitType = ArmyUnitType.fromString(bundle.getString("unitType"));
        if (unitType != null) {
            // The icon goes in as an inline image tag, followed by the losses, e.g. "-12".
            String icon = getResources().getResourceEntryName(IconFactory.getResourceAttack(unitType));
            infoMessage.setText(infoMessage.getText() + "\n\n[img src=" + icon + "/] -"
                    + NumberHelp.get(bundle.getLong("amount")));
        }
        return v;
    }
}
