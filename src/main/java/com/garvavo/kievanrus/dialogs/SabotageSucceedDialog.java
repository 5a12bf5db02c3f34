/*
 * Reports a successful sabotage: the target country, the number of enemy warriors lost with a
 * leading minus sign, and the localized name of their unit type. The unit type arrives as a
 * serialized ArmyUnitType, and getStringByType maps it to a string resource id for setText.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SabotageSucceedDialog extends BaseDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, "medium", R.layout.dialog_sabotage_succeed, false);
        // A null view from the base class leaves nothing to show, so the dialog dismisses itself
        // and returns null.
        if (view == null) {
            dismiss();
            return null;
        }

        Bundle args = getArguments();
        String countryName = args.getString("country");
        String numWarriors = args.getString("warriors");
        // The ArmyUnitType argument must be present, because getStringByType switches on it and a
        // switch on a null enum throws NullPointerException.
        ArmyUnitType armyUnitType = (ArmyUnitType)args.getSerializable("ArmyUnitType");

        OpenSansTextView country = (OpenSansTextView)view.findViewById(R.id.countryName);
        country.setText(countryName);

        OpenSansTextView warriors = (OpenSansTextView)view.findViewById(R.id.warriors);
        // The warriors count arrives as text and gets a minus sign to mark the loss, so "12" shows
        // as "-12".
        warriors.setText(new StringBuilder("-" + numWarriors));

        OpenSansTextView troopType = (OpenSansTextView)view.findViewById(R.id.warriorsType);
        troopType.setText(getStringByType(armyUnitType));

        OpenSansButton closeButton = (OpenSansButton)view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Maps each of the six listed unit types to its draft title. Any other value returns 0, which
     * is not a resource id.
     */
    private int getStringByType(ArmyUnitType armyUnitType) {
        switch (armyUnitType) {
            case SWORDSMAN:
                return R.string.draft_title_swordsman;
            case SPEARMAN:
                return R.string.draft_title_spearman;
            case ARCHER:
                return R.string.draft_title_archer;
            case HORSEMAN:
                return R.string.draft_title_horseman;
            case WARSHIP:
                return R.string.draft_title_warship;
            case SIEGE_WEAPON:
                return R.string.draft_title_siege;
            default:
                return 0;
        }
    }
}
