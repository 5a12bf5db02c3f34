/*
 * Shows population statistics in a six-column grid whose row layout depends on how many
 * food-amount and food-deficit entries exist. Both counts are cached in fields, passed to the
 * adapter, and read by the span lookup, so they must always be updated together. refresh()
 * re-reads StatisticsController, reinstalls the lookup, passes the new counts and statistics to
 * the adapter, and redraws; it runs on resume and on every day change. A day change also sends
 * adapter.prepareBundle() to StatisticInfoDialog through UpdatesListener.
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
import com.garvavo.kievanrus.adapters.StatisticsPopulationAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.StatisticsController;
import com.garvavo.kievanrus.dialogs.StatisticInfoDialog;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.StatisticsPopulation;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.Date;

public class StatisticsPopulationFragment extends BaseFragment implements OnDayChanged {
    private StatisticsPopulationAdapter adapter;

    /**
     * Entry counts taken from the food-amount and food-deficit maps; they fix where the full-width
     * rows fall in the grid.
     */
    private int foodAmountItems;
    private int foodDeficitItems;
    private GridLayoutManager gridLayoutManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        StatisticsController instance = StatisticsController.getInstance();

        foodAmountItems = instance.getPopulationStatistics().getFoodAmount().size();
        foodDeficitItems = instance.getPopulationStatistics().getFoodDeficit().size();
        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);
        adapter = new StatisticsPopulationAdapter(getContext(),
                instance.getPopulationStatistics(),
                foodAmountItems,
                foodDeficitItems);
        recyclerView.setAdapter(adapter);
        gridLayoutManager = new GridLayoutManager(getContext(), 6);
        setSpanSize();
        gridLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);

        return view;
    }

    private void setSpanSize() {
        // The span lookup gives 6 (full width) to positions 0 to 2 and to separator rows, 3 (two
        // per row) to food entries, and 2 (three per row) after them. Example with 2 amount and 3
        // deficit entries: positions 0–2, 5 and 9 are full width, positions 3–4 and 6–8 span 3,
        // and positions 10 onward span 2. With 0 amount and 2 deficit entries, only 0–2 and 5 are
        // full width, 3–4 span 3, and 6 onward span 2.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The fields are read on every call, so updated counts apply at the next layout
                // pass.
                boolean isFoodAmount = foodAmountItems != 0;
                boolean isFoodDeficit = foodDeficitItems != 0;
                // rows spanning the whole grid width
                if (position <= 2
                        || (
                                !(isFoodAmount && isFoodDeficit)
                                        && position == foodAmountItems + 3 + foodDeficitItems
                        )
                        || (
                                isFoodAmount && isFoodDeficit
                                        && (
                                                position == foodAmountItems + 4 + foodDeficitItems
                                                        || position == foodAmountItems + 3
                                        )
                        )) {
                    return 6;
                } else if (position < foodAmountItems + 4 + foodDeficitItems) {
                    return 3;
                } else {
                    return 2;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        // Does nothing before onCreateView has created the adapter and layout manager. The counts,
        // the span lookup and the adapter data are all replaced inside one UI-thread task, so the
        // layout never sees new counts with old data.
        if (adapter != null && gridLayoutManager != null) {
            GameEngineController.runOnUiThread(() -> {
                StatisticsPopulation statistics = StatisticsController.getInstance().getPopulationStatistics();
                foodAmountItems = statistics.getFoodAmount().size();
                foodDeficitItems = statistics.getFoodDeficit().size();
                setSpanSize();
                adapter.updatePopulationData(foodAmountItems, foodDeficitItems, statistics);
                adapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onDayChanged(Date gameDate) {
        refresh();
        // Posted as a separate task after refresh's task; it reads the adapter without a null
        // check.
        GameEngineController.runOnUiThread(() -> UpdatesListener.updateFrag(StatisticInfoDialog.class, adapter.prepareBundle()));
    }
}
