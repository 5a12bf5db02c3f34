/*
 * Shows an info dialog for one army building type, which is read from the arguments bundle. A
 * title and message come from StringsFactory, and a third line shows the building's current
 * figure. For most types that line gives the maximum number of people the building can take. For
 * FORGE it instead gives the building's amount as a percentage, capped at 99. The user can dismiss
 * the dialog only while InteractiveController reports step zero.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class ArmyBuildInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The same flag drives the base dialog's close control, back-press cancelling and
        // outside-touch cancelling, so all three are enabled or disabled together.
        boolean cancelableDialog = InteractiveController.getInstance().getStep() == 0;

        Bundle bundle = getArguments();
        View v = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_army_build_info, cancelableDialog);
        setCancelable(cancelableDialog);
        getDialog().setCanceledOnTouchOutside(cancelableDialog);
        // A missing view or missing arguments leaves nothing to fill in, so the dialog closes
        // itself instead of showing empty text views.
        if (v == null || bundle == null) {
            dismiss();
            return null;
        }
        // The type string stored by BundleUtil is mapped back to the enum before any view is
        // filled.
        String type = BundleUtil.getType(bundle);
        configureViewsWithType(ArmyBuildType.fromString(type), v);
        return v;
    }

    public void configureViewsWithType(ArmyBuildType type, View v) {
        OpenSansTextView infoTitle = v.findViewById(R.id.infoTitle);
        OpenSansTextView infoMessage = v.findViewById(R.id.infoMessage);
        OpenSansTextView infoCurrentLimit = v.findViewById(R.id.infoCurrentLimit);

        getStringsForType(type, infoTitle, infoMessage, infoCurrentLimit);
    }

    private void getStringsForType(ArmyBuildType type,
                                   OpenSansTextView infoTitle,
                                   OpenSansTextView infoMessage,
                                   OpenSansTextView infoCurrentLimit) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

            // This default line holds the building's max people, formatted by NumberHelp, and is
            // kept for every type except FORGE.
            String message = GameEngineController.getString(R.string.army_construction_info_message_current_limit,
                    NumberHelp.get(playerCountry.getArmyBuildingByType(type).getMaxPeopleForBuild()));
            if (type == ArmyBuildType.FORGE) {
                // For FORGE the building amount is read as a percentage and widened through a
                // double, so an amount of 45 becomes 45.0.
                BigDecimal percent = new BigDecimal(1.0 * playerCountry.getArmyBuildingByType(type).getAmount());
                BigDecimal compareTo99 = new BigDecimal (99);
            // Amounts above 99 are clamped, so an amount of 120 is shown as 99.
            percent =  ( percent.compareTo(compareTo99) > 0? compareTo99 : percent);
                 // The value is rounded half up to one decimal place, for example 45 becomes
                 // "45.0", and this replaces the max-people line.
                 message = GameEngineController.getString(R.string.army_construction_info_message_forge_procent,
                   String.valueOf(percent.setScale(1, BigDecimal.ROUND_HALF_UP)) );
            }




        infoCurrentLimit.setText(message);

        infoTitle.setText(StringsFactory.getConstructionInfoTitle(type));
        infoMessage.setText(StringsFactory.getConstructionInfoMessage(type));
    }
}
