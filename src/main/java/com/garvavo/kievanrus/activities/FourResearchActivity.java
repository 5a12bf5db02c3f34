/*
 * Two-column grid of big research items. Tapping an item records its type on the top activity
 * record and opens it. On resume, if that record names BigResearchActivity, the stored type is
 * opened again. Research updates redraw the whole grid, while a day change during active research
 * refreshes only the row at positionChange.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.FourResearchAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.util.Date;

public class FourResearchActivity extends BaseActivity implements FourResearchAdapter.OnClickListener {

    RecyclerView researchRec;

    private FourResearchAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.fragment_empty_recycler_view);
        Glide.with(this).load(R.drawable.ic_four_research_background).into(backgroundView);
        researchRec = findViewById(R.id.emptyRecView);
        adapter = new FourResearchAdapter(this, this);
        researchRec.setAdapter(adapter);
        // A span count of 2 lays the items out in two columns.
        researchRec.setLayoutManager(new GridLayoutManager(this, 2));
    }

    public void onResume() {
        super.onResume();
        // Reopens the big research view with the type stored on the record when the record's name
        // equals BigResearchActivity's canonical name.
        if (GameEngineController.getTopActivity() != null && GameEngineController.getTopActivity().getName().getName().equals(BigResearchActivity.class.getCanonicalName())) {
            openBigResearch(GameEngineController.getTopActivity().getBigResearchGdxType(), null);
        }
        // onResume runs on the UI thread, so this refresh runs immediately, before flag is set.
        runOnUiThread(() -> adapter.notifyDataSetChanged());
        adapter.flag = true;
    }

    @Override
    public void partyItemClicked(BigResearchGdxType type) {
        // Records the type only if a top activity record exists, but opens the research either
        // way.
        if (GameEngineController.getTopActivity() != null)
            GameEngineController.getTopActivity().setBigResearchGdxType(type);
        openBigResearch(type, null);
    }

    @Override
    public void bigResearchUpdated(BigResearchType bigResearchType) {
        super.bigResearchUpdated(bigResearchType);
        if (adapter != null) {
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void onDayChanged(Date date) {
        super.onDayChanged(date);
        // Skipped when the current research is RESEARCH_NOTHING. findViewHolderForAdapterPosition
        // returns null when that row is not currently laid out, and that null is passed on to
        // update.
        if (adapter != null && PlayerCountry.getInstance().getCurrentResearch() != BigResearchType.RESEARCH_NOTHING) {
            runOnUiThread(() -> adapter.update((FourResearchAdapter.ViewHolder) researchRec.findViewHolderForAdapterPosition(adapter.positionChange)));
        }
    }
}
