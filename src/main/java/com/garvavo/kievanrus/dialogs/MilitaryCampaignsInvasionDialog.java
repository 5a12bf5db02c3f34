/*
 * Shows the units of one invasion or return march in a list, each with its count and a strength
 * figure. onCreateView looks up the invasion by id in the invasion controller and builds three
 * index-aligned lists from the unit types it carries. It passes these lists to
 * MilitaryCampaignsInvasionAdapter, which fills a fixed-height RecyclerView. A missing view or an
 * unknown invasion id closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MilitaryCampaignsInvasionAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class MilitaryCampaignsInvasionDialog extends BaseCloseableDialog {

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, "large", R.layout.dialog_military_campaigns_invasion, true);
        if(v == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        Context context = GameEngineController.getContext();

        RecyclerView rvArmy = v.findViewById(R.id.spyReportArmyRecView);
        // The list height is fixed at 74.5% of the LARGE_62 dialog image height, rounded to an
        // int.
        rvArmy.getLayoutParams().height = Math.round(DialogImageType.LARGE_62.getHeight() * 0.745f);
        // The caller must pass the id under "invasionId"; getInt gives 0 if it is absent.
        int invasionId = getArguments().getInt("invasionId");
        Invasion invasion = GameEngineController.getInstance().getInvasionController().getInvasionById(invasionId);
        if (invasion == null) {
            dismiss();
            return null;
        }
        OpenSansTextView header = v.findViewById(R.id.header);
        // An isAttack value of 1 titles the dialog as an invasion; any other value titles it as a
        // return.
        header.setText(invasion.getIsAttack() == 1 ? GameEngineController.getContext().getString(R.string.military_action_invasion): GameEngineController.getContext().getString(R.string.military_action_return));

        List<ArmyUnitType> armyUnitTypes = new ArrayList<>();
        List<Integer> armyStrengthList = new ArrayList<>();
        List<BigInteger> armyAmountList = new ArrayList<>();
        // Walks the unit types in enum order and keeps only those the invasion carries more than
        // zero of. This keeps the three lists aligned: entry i of each list describes the same
        // unit type.
        for (int armyUnitType = 0; armyUnitType < ArmyUnitType.values().length; armyUnitType++) {
            ArmyUnitType armyUnitTypeData = ArmyUnitType.values()[armyUnitType];
            if (invasion.getAmountByType(armyUnitTypeData).compareTo(BigInteger.ZERO) > 0) {
                armyUnitTypes.add(armyUnitTypeData);

                OfficersController officersController = GameEngineController.getInstance().getOfficersController();
                // Strength uses the player's own unit of that type at its current level, times the
                // officers' army coefficient. It is then multiplied by the fleet coefficient for
                // warships, or by the military coefficient for every other type.
                BigDecimal bigStrength = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(armyUnitTypeData).getStrengthWithLevel()).multiply(
                        officersController.getArmyAttackDefenseCoeff());

                if (armyUnitTypeData == ArmyUnitType.WARSHIP) {
                    bigStrength = bigStrength.multiply(officersController.getFleetAttackDefenseCoeff());
                } else {
                    bigStrength = bigStrength.multiply(officersController.getMilitaryAttackDefenseCoeff());
                }

                // Rounds half-up to one decimal and then truncates to an int. For example, 10 ×
                // 1.1 × 1.2 = 13.2 gives 13, while 13.96 becomes 14.0 and so 14.
                armyStrengthList.add(Integer.valueOf(bigStrength.setScale(1, BigDecimal.ROUND_HALF_UP).intValue()));
                armyAmountList.add(invasion.getAmountByType(armyUnitTypeData));
            }
        }



        MilitaryCampaignsInvasionAdapter spyReportArmyAdapter = new MilitaryCampaignsInvasionAdapter(getContext(),
                armyUnitTypes,
                armyStrengthList,
                armyAmountList);
        rvArmy.setAdapter(spyReportArmyAdapter);
        rvArmy.setLayoutManager(new LinearLayoutManager(context));
        // The layout manager left on the list has auto-measure turned off; the list's height comes
        // from the fixed layout params set above.
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setAutoMeasureEnabled(false);
        rvArmy.setLayoutManager(llm);

        return v;
    }
}
