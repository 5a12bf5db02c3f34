package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.SpyReportProductionAdapter;

/**
 * Production tab of the spy report: fossil, then domestic building counts. The figures come from
 * the hosting SpyReportsActivity.
 */
public class SpyReportProductionFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.emptyRecView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads its values from the activity, so it gets the activity as context.
        recyclerView.setAdapter(new SpyReportProductionAdapter(getActivity()));
        return rootView;
    }
}
