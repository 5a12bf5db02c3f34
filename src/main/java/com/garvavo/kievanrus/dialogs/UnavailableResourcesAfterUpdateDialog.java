/*
 * Lists the fossil building types that the engine marked unavailable after an update, as one
 * comma-separated line inside a message template. Afterwards it clears that engine state so the
 * list is shown once. If the engine holds no map, the dialog closes without content.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.EnumMap;
import java.util.Set;

public class UnavailableResourcesAfterUpdateDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.empty_opensans_textview, true);

        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView message = view.findViewById(R.id.infoMessage);

        EnumMap<FossilBuildingType, Boolean> disabledBuildings = GameEngineController.getInstance().getUnavailableFossilResourcesAfterUpdate();

        if (disabledBuildings == null) {
            dismiss();
            return null;
        }

        StringBuilder linesBuilder = new StringBuilder();
        Set<FossilBuildingType> buildings = disabledBuildings.keySet();
        // Only entries mapped to true are named, in the enum's declaration order as EnumMap
        // iterates.
        for (FossilBuildingType buildingType : buildings) {
            if (disabledBuildings.get(buildingType)) {
                linesBuilder.append(GameEngineController.getString(StringsFactory.getProduction(String.valueOf(buildingType))));
                linesBuilder.append(", ");
            }
        }

        // Trims the trailing separator, so "Iron, Copper, " becomes "Iron, Copper"; an empty
        // builder stays empty and the template gets an empty list.
        if (linesBuilder.length() > 0) {
            linesBuilder = new StringBuilder(linesBuilder.substring(0, linesBuilder.length()-2));
        }

        String lines = linesBuilder.toString();
        String resultText = GameEngineController.getString(R.string.resources_was_updated_info, lines);

        // Cleared after reading, so the next call to the getter returns null and a dialog opened
        // again closes at once.
        GameEngineController.getInstance().setUnavailableFossilResourcesAfterUpdate(null);
        message.setText(resultText);

        return view;
    }
}
