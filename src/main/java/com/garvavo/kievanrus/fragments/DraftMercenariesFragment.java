/*
 * Shows mercenary unit types in a three-column grid, with position 6 spanning the full row. A tap
 * opens the DRAFT_MERCENARIES popup for the unit type's ordinal. It always passes true, plus
 * whether getArmyByTypeWithoutInv for that type is above zero. Popup callbacks come back as
 * positions, which are used as ArmyUnitType ordinals. Build sends DRAFT_MERCENARIES, and instant
 * sends DISMISS_ARMY only when units of that type exist.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.DraftMercenariesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.PopupController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopupType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.BuildClicked;
import com.garvavo.kievanrus.updated.BuildInstantClicked;
import com.garvavo.kievanrus.utils.BundleUtil;

import java.math.BigDecimal;

public class DraftMercenariesFragment extends BaseFragment
        implements ArmyUnitUpdated, BuildClicked, BuildInstantClicked{

    private DraftMercenariesAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.emptyRecView);

        // The listener receives an ArmyUnitType despite the parameter name, and its ordinal is the
        // position that later callbacks map back through ArmyUnitType.values().
        adapter = new DraftMercenariesAdapter(getContext(), position -> {
            PopupController.getInstance().showPopupDialog(PopupType.DRAFT_MERCENARIES, position.ordinal(), true,
                        PlayerCountry.getInstance().getArmyByTypeWithoutInv(position).compareTo(BigDecimal.ZERO) > 0);
        });
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(false);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 6) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume reuses the army update path, so the grid is redrawn each time the fragment
        // returns.
        armyUnitUpdated();
    }

    @Override
    public void armyUnitUpdated() {
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void onBuildClicked(int position) {
        // The position must be a valid ArmyUnitType ordinal; otherwise values()[position] throws
        // ArrayIndexOutOfBoundsException.
        GameEngineController.onEvent(EventType.DRAFT_MERCENARIES,
                new BundleUtil().type(ArmyUnitType.values()[position].name()).get());
    }

    @Override
    public void onBuildInstantClicked(int position) {
        // The instant button here dismisses units. DISMISS_ARMY is sent only when the count for
        // that type is above zero, and at zero nothing happens.
        if (PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.values()[position]).compareTo(BigDecimal.ZERO) > 0) {
            GameEngineController.onEvent(EventType.DISMISS_ARMY,
                    new BundleUtil().type(ArmyUnitType.values()[position].name()).get());
        }
    }
}
