/*
 * Tells the player that a mine, sawmill or quarry can't be built because its resource is missing.
 * The headline is chosen by building type, and a detail line names the required production. The
 * type comes from the "type" argument as an enum constant name, and missing arguments or a missing
 * view close the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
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

public class UnavailableResourceInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_diplomat, R.layout.dialog_unavailable_resource_info, true);

        Bundle bundle = getArguments();
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The argument is cast to a string and parsed by name; Enum.valueOf throws for a name that
        // is not a constant.
        FossilBuildingType type = FossilBuildingType.valueOf((String) bundle.getSerializable("type"));

        if (type == null) {
            dismiss();
            return null;
        }

        OpenSansTextView infoMessage = view.findViewById(R.id.infoMessage);
        OpenSansTextView infoDetailMessage = view.findViewById(R.id.infoDetailMessage);

        infoMessage.setText(getInfoMessage(type));
        infoDetailMessage.setText(getDetailInfoMessage(type));

        return view;
    }

    private String getInfoMessage(FossilBuildingType type) {
        Context context = GameEngineController.getContext();
        // All four mine types share one headline, sawmill and quarry each have their own, and any
        // other type gets null text.
        switch (type) {
            case GOLD_MINE:
            case IRON_MINE:
            case COPPER_MINE:
            case PLUMBUM_MINE:
                return context.getString(R.string.resources_mine_building_is_impossible);
            case SAWMILL:
                return context.getString(R.string.resources_sawmill_building_is_impossible);
            case QUARRY:
                return context.getString(R.string.resources_stone_quarry_building_is_impossible);
        }
        return null;
    }

    private String getDetailInfoMessage(FossilBuildingType type) {
        Context context = GameEngineController.getContext();
        // The production string id is found from the type's name, and that string is put into the
        // template.
        return context.getString(R.string.resources_there_is_no_required_resource,
                context.getString(StringsFactory.getProduction(String.valueOf(type))));
    }
}
