/*
 * Shows population segments as a three-column grid and turns taps on them into game-engine events
 * instead of acting on them here. Each tap is logged and forwarded as a POPULATION_DRAFT or
 * POPULATION_DRAFT_INFO event that carries the segment type's enum name. The engine's handlers
 * decide what happens next. When population data changes, populationChanged redraws the whole grid
 * on the UI thread.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.PopulationDraftAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;

public class PopulationDraftFragment extends BaseFragment implements PopulationDraftAdapter.OnClickListener, PopulationUpdated {

    /**
     * Set in onCreateView; populationChanged uses it to redraw every cell.
     */
    private PopulationDraftAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView mRecView = view.findViewById(R.id.emptyRecView);
        adapter = new PopulationDraftAdapter(getContext(), this);
        mRecView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(false);
        mRecView.setLayoutManager(layoutManager);
        // The highlight controller gets the root view only after the grid and its adapter are
        // attached.
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onItemClicked(PopulationSegmentType type) {
        KievanLog.user("PopulationDraftFragment -> item clicked - " + type);
        showDraftDialog(type);
    }

    @Override
    public void onInfoButtonClicked(PopulationSegmentType type) {
        showInfoDialog(type);
    }

    private void showDraftDialog(PopulationSegmentType type) {
        // The bundle identifies the segment by type.name(), the declared name of the enum
        // constant, not by its toString().
        GameEngineController.onEvent(EventType.POPULATION_DRAFT, new BundleUtil().type(type.name()).get());
    }

    private void showInfoDialog(PopulationSegmentType type) {
        GameEngineController.onEvent(EventType.POPULATION_DRAFT_INFO, new BundleUtil().type(type.name()).get());
    }

    @Override
    public void populationChanged() {
        // notifyDataSetChanged must run on the UI thread, so the call is posted there and the
        // population update can come from any thread.
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }
}
