/*
 * Research screen: it first advances the research controller to the current calendar date, then
 * lists research items in a three-column grid. Tapping an item opens a ResearchDialog for that
 * IndustryType, and researchLevelUpdated redraws the grid on the UI thread once a level changes.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResearchAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.ResearchDialog;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.interfaces.ResearchLevelUpdated;
import com.garvavo.kievanrus.utils.KievanLog;

public class ResearchActivity extends BaseActivity implements ResearchAdapter.OnClickListener, ResearchLevelUpdated {

    private ResearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KievanLog.main("ResearchActivity -> onCreate()");
        setContentView(R.layout.activity_research);

        GameEngineController.getInstance().getResearchController().dayChangedEvent(
                CalendarController.getInstance().getCurrentDateTime());

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.researchRecView);

        // The activity is passed as both the context and the click listener, so taps arrive in
        // researchItemClicked.
        adapter = new ResearchAdapter(this, this);
        recyclerView.setAdapter(adapter);

        GridLayoutManager manager = new GridLayoutManager(this, 3);
        // Auto-measure is turned off on the grid manager before the RecyclerView lays out.
        manager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void researchItemClicked(IndustryType type) {
        KievanLog.user("ResearchActivity -> research clicked: " + type);
        showResearchDialog(type);
    }

    private void showResearchDialog(IndustryType type) {
        FragmentManager fm = getSupportFragmentManager();

        ResearchDialog dialog = new ResearchDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("IndustryType", type);
        dialog.setArguments(bundle);
        dialog.show(fm, "dialog");
    }

    @Override
    public void researchLevelUpdated() {
        // The null check skips updates that arrive before onCreate has built the adapter;
        // runOnUiThread keeps the redraw on the main thread.
        if (adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
