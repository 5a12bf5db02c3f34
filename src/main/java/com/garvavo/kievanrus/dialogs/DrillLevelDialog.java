package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DrillLevelController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.DraftDrillFragment;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

/**
 * Confirms drilling one unit type (the type in the arguments) to its next level: the level, the
 * current strength, the training days and the upkeep the new level adds. DrillLevelController
 * runs the training.
 */
public class DrillLevelDialog extends BaseCloseableDialog {

    /**
     * Upkeep per day of each drill level, times the level: DrillLevelController counts level j as
     * 50 × j in its total drill cost.
     */
    private static final int DRILL_COST_PER_LEVEL = 50;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View v = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_confirmation, true);
        if (v == null || args == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.cancel, R.string.tabhost_tab_title_drill);

        final ArmyUnitType type = ArmyUnitType.fromString(BundleUtil.getType(args));
        ArmyUnit armyUnit = PlayerCountry.getInstance().getArmyUnitByType(type);
        int nextLevel = armyUnit.getLevel() + 1;

        // Ten days per target level, as DrillLevelController.addBuildingToQueue sets them.
        String message = getString(StringsFactory.getDraftTitle(type)) + ": " + armyUnit.getLevel() + " → " + nextLevel
                + "\n" + getString(R.string.drill_level_current_strength) + " "
                + NumberHelp.get(armyUnit.getStrengthWithLevelAndOfficers().setScale(1, BigDecimal.ROUND_HALF_UP))
                + "\n" + getString(R.string.dialog_construction_time) + " " + NumberHelp.get(nextLevel * 10)
                + "\n" + getString(R.string.drill_level_per_day_cost, NumberHelp.get(DRILL_COST_PER_LEVEL * nextLevel));
        ((OpenSansTextView) v.findViewById(R.id.confirmationMessage)).setText(message);

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                KievanLog.user("DrillLevelDialog -> drill " + type + " to level " + nextLevel);
                DrillLevelController.getInstance().addBuildingToQueue(type);
                UpdatesListener.updateFrag(DraftDrillFragment.class);
                dismiss();
            }
        });
        return v;
    }
}
