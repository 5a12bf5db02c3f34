/*
 * Shows peasant draft unit types in a three-column grid and maps taps and popup callbacks to draft
 * events. A tap stores the unit type. At interactive step 0 it opens the DRAFT popup with whether
 * that type has units queued and whether the army holds any; at other steps it drafts directly.
 * Each popup callback turns the position back into an ArmyUnitType by ordinal and sends draft,
 * instant build, cancel or dismiss. Army updates redraw the list and pass the recomputed queue
 * state to the popup controller.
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
import com.garvavo.kievanrus.adapters.DraftPeasantsAdapter;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.PopupController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopupType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.BuildCancelClicked;
import com.garvavo.kievanrus.updated.BuildClicked;
import com.garvavo.kievanrus.updated.BuildDismissClicked;
import com.garvavo.kievanrus.updated.BuildInstantClicked;
import com.garvavo.kievanrus.utils.BundleUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DraftPeasantsFragment  extends BaseFragment
        implements ArmyUnitUpdated, BuildDismissClicked, BuildCancelClicked, BuildInstantClicked, BuildClicked {

    private DraftPeasantsAdapter adapter;
    /**
     * Last tapped unit type, null until the first tap. isDraftInProcess reads it, so the popup
     * refresh always concerns this type.
     */
    private ArmyUnitType type;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.emptyRecView);

        adapter = new DraftPeasantsAdapter(getContext(), position -> {
            this.type = position;
            if (InteractiveController.getInstance().getStep() == 0) {
                PopupController.getInstance().showPopupDialog(PopupType.DRAFT, position.ordinal(), isDraftInProcess(),
                        PlayerCountry.getInstance().getArmyByTypeWithoutInv(position).compareTo(BigDecimal.ZERO) > 0);
            } else {
                // The ordinal is passed because onBuildClicked turns positions back into types
                // through ArmyUnitType.values().
                onBuildClicked(position.ordinal());
            }
        });
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 6 spans all three columns, so positions 0 to 5 fill two rows of three.
                return (position == 6) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        armyUnitUpdated();
    }

    @Override
    public void armyUnitUpdated() {
        // The whole update, including the null check, runs on the UI thread. The adapter is
        // redrawn, then the queue state is recomputed and passed to updatePopupDialog.
        GameEngineController.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                PopupController.getInstance().updatePopupDialog(isDraftInProcess());
            }
        });
    }

    private boolean isDraftInProcess() {
        // True only when a type has been tapped and its DraftController queue count is above zero.
        // Example: 0 queued gives false and 3 queued gives true.
        return (type != null) && DraftController.getInstance().getArmyUnitsInQueue(type).compareTo(BigInteger.ZERO) > 0;
    }

    @Override
    public void onBuildClicked(int position) {
        // The position is read as an ArmyUnitType ordinal, and that type's enum name goes into the
        // event bundle.
        GameEngineController.onEvent(EventType.DRAFT_PEASANTS,
                new BundleUtil().type(ArmyUnitType.values()[position].name()).get());
    }

    @Override
    public void onBuildInstantClicked(int position) {
        // Same ordinal lookup as onBuildClicked, sending INSTANT_BUILD for that unit type.
        GameEngineController.onEvent(EventType.INSTANT_BUILD,
                new BundleUtil().type(ArmyUnitType.values()[position].name()).get());
    }

    @Override
    public void onBuildCancelClicked(int position) {
        // Same ordinal lookup, sending CANCEL_BUILD for that unit type.
        GameEngineController.onEvent(EventType.CANCEL_BUILD,
                new BundleUtil().type(ArmyUnitType.values()[position].name()).get());
    }

    @Override
    public void onBuildDismissClicked(int position) {
        // Same ordinal lookup, sending DISMISS_ARMY for that unit type.
        GameEngineController.onEvent(EventType.DISMISS_ARMY,
                new BundleUtil().type(ArmyUnitType.values()[position].name()).get());
    }
}
