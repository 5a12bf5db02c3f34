/*
 * Lists army buildings in a three-column grid and turns menu taps and popup callbacks into game
 * events. A tap stores the building type. At interactive step 0 it opens the ARMY_BUILD popup and
 * passes whether that type already has queued items; at any other step it starts construction
 * directly. The build, instant and cancel callbacks each send their event with the adapter's
 * building type name for the position. Army updates and resume redraw every item.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.DraftBuildMenuAdapter;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.PopupController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopupType;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.BuildCancelClicked;
import com.garvavo.kievanrus.updated.BuildClicked;
import com.garvavo.kievanrus.updated.BuildInstantClicked;
import com.garvavo.kievanrus.utils.BundleUtil;

import java.math.BigInteger;

public class DraftBuildFragment extends BaseFragment
        implements ArmyUnitUpdated, BuildCancelClicked, BuildInstantClicked, BuildClicked {

    private DraftBuildMenuAdapter armyBuildMenuAdapter;
    /**
     * Type of the last tapped item. It stays null until the first tap, and while null
     * isBuildingInProcess returns false.
     */
    private ArmyBuildType type;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        Context context = GameEngineController.getContext();

        RecyclerView recyclerView = rootView.findViewById(R.id.emptyRecView);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        // Position 6 spans all three columns and every other item takes one cell, so positions 0
        // to 5 fill two rows of three.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 6) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        armyBuildMenuAdapter = new DraftBuildMenuAdapter(context, (type, position) -> {
            this.type = type;
            // At step 0 the player gets the popup; otherwise the popup is skipped and
            // onBuildClicked runs with the same position.
            if (InteractiveController.getInstance().getStep() == 0) {
                PopupController.getInstance().showPopupDialog(PopupType.ARMY_BUILD, position, isBuildingInProcess(), false);
            } else {
                onBuildClicked(position);
            }
        });
        recyclerView.setAdapter(armyBuildMenuAdapter);

        // Both controllers get the root view only after the list and its adapter are in place.
        InteractiveController.getInstance().uiLoaded((ViewGroup) rootView);
        HighlightController.getInstance().uiLoaded((ViewGroup) rootView);

        return rootView;

    }

    private boolean isBuildingInProcess() {
        // True only when a type has been tapped and its queue count, a BigInteger, is above zero.
        // Example: a count of 0 gives false and a count of 1 gives true.
        return (type != null) && ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(type).compareTo(BigInteger.ZERO) > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        draftBuildUpdate();
    }

    public void draftBuildUpdate() {
        // Guards against onResume running before onCreateView has created the adapter; the refresh
        // itself is posted to the UI thread.
        if (armyBuildMenuAdapter != null) {
            GameEngineController.runOnUiThread(() -> {
                armyBuildMenuAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void armyUnitUpdated() {
        GameEngineController.runOnUiThread(() -> armyBuildMenuAdapter.notifyDataSetChanged());
    }

    @Override
    public void onBuildClicked(int position) {
        // Only positions below itemCount - 2 map to a building, so the last two items send
        // nothing. Example: with 8 items, positions 0 to 5 fire ARMY_BUILD_CONSTRUCTION, while 6
        // and 7 do nothing.
        if (position < armyBuildMenuAdapter.getItemCount() - 2) {
            GameEngineController.onEvent(EventType.ARMY_BUILD_CONSTRUCTION,
                    new BundleUtil().type(armyBuildMenuAdapter.getBuildingType(position).name()).get());
        }
    }

    @Override
    public void onBuildInstantClicked(int position) {
        // Same position limit as onBuildClicked, but this sends INSTANT_BUILD.
        if (position < armyBuildMenuAdapter.getItemCount() - 2) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil().type(armyBuildMenuAdapter.getBuildingType(position).name()).get());
        }
    }

    @Override
    public void onBuildCancelClicked(int position) {
        // Same position limit, sending CANCEL_BUILD for that building type.
        if (position < armyBuildMenuAdapter.getItemCount() - 2) {
            GameEngineController.onEvent(EventType.CANCEL_BUILD,
                    new BundleUtil().type(armyBuildMenuAdapter.getBuildingType(position).name())
                    .get());
        }
    }
}
