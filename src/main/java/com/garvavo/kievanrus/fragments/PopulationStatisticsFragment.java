/*
 * Lists population statistics in one vertical column and redraws the entire list whenever
 * populationChanged is called. There is no click handling. The adapter is built from the context
 * alone, so the content of every row comes from the adapter and not from this fragment.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.PopulationStatisticsAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.updated.PopulationUpdated;

public class PopulationStatisticsFragment extends BaseFragment implements PopulationUpdated {

    private PopulationStatisticsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView mRecView = view.findViewById(R.id.emptyRecView);
        adapter = new PopulationStatisticsAdapter(getContext());
        mRecView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(false);
        mRecView.setLayoutManager(layoutManager);
        // The highlight controller receives the root view after the list is attached.
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void populationChanged() {
        // This is a full refresh posted to the UI thread, so a change reported from another thread
        // still updates the list.
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }
}
