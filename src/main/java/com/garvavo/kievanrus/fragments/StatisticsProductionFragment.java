/*
 * Shows production statistics in a two-column grid in which a few fixed positions span the full
 * width. The adapter is built from the production statistics plus the building types currently in
 * food deficit, which are the keys of the population deficit map. refresh() runs on resume and on
 * each day change; it swaps in the latest production statistics and redraws. A day change also
 * sends adapter.prepareBundle() to StatisticInfoDialog. The deficit list is read only at creation
 * and is not renewed by refresh.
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
import com.garvavo.kievanrus.adapters.StatisticsProductionAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.StatisticsController;
import com.garvavo.kievanrus.dialogs.StatisticInfoDialog;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StatisticsProductionFragment extends BaseFragment implements OnDayChanged{

    private StatisticsProductionAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        StatisticsController instance = StatisticsController.getInstance();

        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);
        adapter = new StatisticsProductionAdapter(GameEngineController.getContext(),
                instance.getProductionStatistics(),
                getDeficitTypes(instance.getPopulationStatistics().getFoodDeficit()));
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(GameEngineController.getContext(), 2);

        // Positions 0, 1, 7 and 20 span both columns; every other position takes half the width.
        // For example, 2–3 and 4–5 share rows, while 6 sits alone because 7 needs a full row, and
        // 8–19 fill six rows of two.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 || position == 1 || position == 7
                        || position == 20) ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    /**
     * Copies the map's keys into a new list, so later changes to the map do not change it; the
     * order follows the map's iteration order.
     */
    private ArrayList<DomesticBuildingType> getDeficitTypes(HashMap<DomesticBuildingType, BigDecimal> map) {
        return new ArrayList<>(map.keySet());
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        // Does nothing until onCreateView has created the adapter; the statistics swap and the
        // redraw happen together in one UI-thread task.
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> {
                adapter.setStatisticsProduction(StatisticsController.getInstance().getProductionStatistics());
                adapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onDayChanged(Date gameDate) {
        refresh();
        // Posted after the refresh task; it reads the adapter without a null check.
        GameEngineController.runOnUiThread(() -> UpdatesListener.updateFrag(StatisticInfoDialog.class, adapter.prepareBundle()));
    }
}
