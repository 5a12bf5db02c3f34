/*
 * Shows gold income statistics in a single-column RecyclerView whose adapter supplies its own
 * rows. On every game day change, onDayChanged redraws all rows by posting notifyDataSetChanged
 * through GameEngineController.runOnUiThread, so the view is always touched from the UI thread.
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
import com.garvavo.kievanrus.adapters.IncomeGoldStatisticAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.interfaces.OnDayChanged;

import java.util.Date;

public class StatisticsMoneyFragment extends BaseFragment implements OnDayChanged{

    private IncomeGoldStatisticAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);
        adapter = new IncomeGoldStatisticAdapter(getContext());
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        // With auto-measure off, the RecyclerView is sized by its own layout parameters instead of
        // by measuring its children.
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onDayChanged(Date date) {
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }
}
