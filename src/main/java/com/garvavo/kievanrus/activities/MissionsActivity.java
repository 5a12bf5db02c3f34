/*
 * Hosts three tabs, for tasks, research and achievements, each backed by its own fragment, over a
 * background image loaded with Glide. The tab shown first comes from the intent's tabId extra,
 * defaulting to 0, and updateTabAlpha(3) runs after that selection and again on every tab change.
 * Creation ends by approving the pending interactive action and clearing the temporary highlight
 * type.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTabHost;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.fragments.MissionAchievementsFragment;
import com.garvavo.kievanrus.fragments.MissionResearchFragment;
import com.garvavo.kievanrus.fragments.MissionsFragment;

public class MissionsActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.activity_fragment_tab_host);
        Glide.with(this)
                .load(R.drawable.ic_population_background)
                .into(backgroundView);
        hideMissionsButton();

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(android.R.id.tabs).getLayoutParams();

        // getDimension converts margin_50_dp to pixels, and the cast drops any fraction before it
        // becomes the tab strip's height.
        int height = (int) GameEngineController.getContext().getResources().getDimension(R.dimen.margin_50_dp);
        params.height = height;

        createTab(mTabHost, R.drawable.ic_tab_missions, MissionsFragment.class, "Tasks");
        createTab(mTabHost, R.drawable.ic_tab_production_research_selected, MissionResearchFragment.class, getString(R.string.production_dialog_options_btn_title_research));
        createTab(mTabHost, R.drawable.ic_tab_achievement, MissionAchievementsFragment.class, getString(R.string.achievements_titile));

        int tabIndexSelected = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabIndexSelected);
        int last = 3;
        updateTabAlpha(last);

        // The listener ignores which tab was chosen and reapplies the alpha with the same count of
        // 3.
        mTabHost.setOnTabChangedListener(tabId -> updateTabAlpha(last));

        InteractiveController.getInstance().approveAction();
        HighlightController.getInstance().setHighlightTypeTempNull();
    }

}
