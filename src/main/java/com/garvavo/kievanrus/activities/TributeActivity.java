/*
 * Lists the player's tribute settings per population segment in a single-column RecyclerView and
 * applies the user's changes. The adapter starts from PlayerCountry's tribute levels and per-day
 * amounts. tributeChanged recomputes one segment's daily income through the TributeController, and
 * it reports success only if budget growth stays non-negative. populationChanged recomputes the
 * per-day value of every segment after a population update.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.TributeAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TributeController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.interfaces.TributeChangedListener;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TributeActivity extends BaseActivity implements TributeChangedListener {

    private TributeAdapter adapter;
    private RecyclerView buildMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        KievanLog.main("TributeActivity -> onCreate()");
        setContentView(R.layout.fragment_empty_recycler_view);
        Glide.with(this).load(R.drawable.ic_tribute_background).into(backgroundView);

        buildMenu = findViewById(R.id.emptyRecView);
        // A grid with a span of 1 lays the segments out as a plain vertical list.
        GridLayoutManager glm = new GridLayoutManager(this, 1);
        buildMenu.setLayoutManager(glm);
        // Both maps are keyed by segment type and come straight from the PlayerCountry singleton;
        // the adapter is built from them once here.
        Map<PopulationSegmentType, Integer> tributesLevel = PlayerCountry.getInstance().getTributesLevel();
        Map<PopulationSegmentType, BigDecimal> tributesPerDay = PlayerCountry.getInstance().getTributesPerDay();
        adapter = new TributeAdapter(this, tributesLevel, tributesPerDay);
        buildMenu.setAdapter(adapter);
        glm.setAutoMeasureEnabled(false);

        ImageView infoMainButton = findViewById(R.id.infoMainButton);
        infoMainButton.setVisibility(View.VISIBLE);
        infoMainButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.info_tribute).gravity().get());
            }
        });
    }

    @Override
    public boolean tributeChanged(int amount, PopulationSegmentType type) {
        TributeController controller = GameEngineController.getInstance().getTributeController();
        BigDecimal newTributesPerDay = controller.calculateTributePerDay(type, amount);
        // Posting hands the adapter update to the list's message queue instead of changing the
        // adapter inside this callback.
        buildMenu.post(() -> adapter.updateTributePerDay(newTributesPerDay, type));
        PopulationSegment segmentByType = PlayerCountry.getInstance().getSegmentByType(type);
        // Only a segment that exists and has a positive count stores the new amount. For an empty
        // segment the per-day value shown still changes, but the stored amount stays as it was.
        if (segmentByType != null && segmentByType.getCount().compareTo(BigDecimal.ZERO) > 0) {
            segmentByType.setCurrentTributeAmount(amount);
        }
        // Checked after the updates above. Only a non-negative growth goes on to
        // updateBudgetGrowth and the baseBudgetUpdated notification.
        if (controller.calculateBudgetGrowth() < 0) {
            return false; //sending signal to return old data
        } else {
            controller.updateBudgetGrowth();
            UpdatesListener.baseBudgetUpdated();
            return true;
        }
    }

    @Override
    public void populationChanged() {
        super.populationChanged();
        Map<PopulationSegmentType, BigDecimal> tributesPerDay = new HashMap<>();
        TributeController controller = GameEngineController.getInstance().getTributeController();
        // With no controller yet, nothing is recalculated; with no adapter, the values are
        // computed but not shown.
        if (controller != null) {
            for (int i = 0; i < PlayerCountry.getInstance().getPopulationSegments().size(); i++) {
                PopulationSegment populationSegment = PlayerCountry.getInstance().getPopulationSegments().get(i);
                // Uses each segment's stored current amount, so a segment whose new amount
                // tributeChanged did not store keeps its earlier value here.
                BigDecimal newTributesPerDay = controller.calculateTributePerDay(populationSegment.getType(), populationSegment.getCurrentTributeAmount());
                tributesPerDay.put(populationSegment.getType(), newTributesPerDay);
            }
            if (adapter != null) {
                // Passes the whole map in one call, unlike the single-type update in
                // tributeChanged.
                adapter.updateTributePerDay(tributesPerDay);
            }
        }
    }
}
