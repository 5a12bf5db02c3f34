/*
 * Shows trade statistics in a two-column grid and redraws it when the fragment resumes or the game
 * day changes. The adapter gets its data from StatisticsController once, at creation. refresh only
 * notifies the adapter and does not ask the controller again.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.StatisticsTradeAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.StatisticsController;
import com.garvavo.kievanrus.interfaces.OnDayChanged;

import java.util.Date;

public class StatisticsTradeFragment extends BaseFragment implements OnDayChanged {

    private StatisticsTradeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.emptyRecView);
        adapter = new StatisticsTradeAdapter(getContext(),
                StatisticsController.getInstance().getTradeStatistics());
        recyclerView.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0, 1, 7 and 20 span both columns. Example: items 2 to 6 form the rows
                // 2–3 and 4–5, then 6 sits alone, because item 7 needs both spans and starts a new
                // row.
                if (position != 0 && position != 1 && position != 7 && position != 20) {
                    return 1;
                }
                return 2;
            }
        });
        gridLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDayChanged(Date date) {
        refresh();
    }

    public void refresh() {
        // Posting to the UI thread lets callers such as onDayChanged trigger a redraw from any
        // thread.
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }
}
