/*
 * Shows a spy report on a country's army as a list with one row per unit type. Each row holds the
 * country's strength for that type, rounded, and the amount the given invasion holds of it. The
 * country id, the invasion id and the row count come from the arguments. The dialog dismisses
 * itself and returns no view when the base view, the country, its name or the invasion is missing.
 * Rows follow ArmyUnitType declaration order.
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
import com.garvavo.kievanrus.adapters.SpyReportArmyAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class EspionageArmyDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, "large", R.layout.dialog_spy_report_army, true);

        // Without a base view there is nothing to fill, so the dialog closes right away.
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        this.getDialog().setCanceledOnTouchOutside(true);

        Context context = GameEngineController.getContext();

        RecyclerView recView = view.findViewById(R.id.spyReportArmyRecView);
        // Fixes the list height to 74.5% of the LARGE_62 image height, rounded. For example, a
        // height of 800 gives 596.
        int newHeight = Math.round(DialogImageType.LARGE_62.getHeight() * (float) 0.745);
        recView.getLayoutParams().height = newHeight;

        Bundle bundle = getArguments();

        int countryId = bundle.getInt("country");
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country == null || country.getName() == null) {
            dismiss();
            return null;
        }

        int invasionId = bundle.getInt("invasion");
        Invasion invasion = GameEngineController.getInstance().getInvasionController().getInvasionById(invasionId);
        if (invasion == null) {
            dismiss();
            return null;
        }

        // "fields" sets how many unit types, counted from the first, get a row.
        int size = bundle.getInt("fields");

        OpenSansTextView title = view.findViewById(R.id.header);

        // The country's name is looked up as a string resource of that name in this package and
        // put into the header text.
        title.setText(GameEngineController.getContext().getString(R.string.spy_report_army_header, ResByName.stringByName(country.getName(), context.getPackageName(), context)));


        List<ArmyUnitType> armyTypes = new ArrayList<>();
        List<Integer> armyStrength = new ArrayList<>();
        List<BigInteger> armyAmount = new ArrayList<>();

        // Math.min keeps i inside the enum. A fields value of 3 gives the first three types, a
        // value above the type count gives all of them, and 0 or less gives an empty list.
        for (int i = 0 ; i < Math.min(ArmyUnitType.values().length, size); i++) {
            ArmyUnitType armyUnitType = ArmyUnitType.values()[i];
            armyTypes.add(armyUnitType);
            // Strength is read from the country's own unit of this type, while the amount comes
            // from the invasion.
            armyStrength.add((int) Math.round(country.getArmyUnitByType(armyUnitType).getStrengthWithLevel()));
            armyAmount.add(invasion.getAmountByType(armyUnitType));
        }


        // The three lists are parallel: index i of each describes the same unit type.
        recView.setAdapter(new SpyReportArmyAdapter(getContext(),armyTypes, armyStrength, armyAmount));
        recView.setLayoutManager(new LinearLayoutManager(context));

        // This manager, with auto-measure turned off, replaces the one set just above.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(false);

        recView.setLayoutManager(layoutManager);

        return view;
    }
}
