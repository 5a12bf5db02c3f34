/*
 * Builds a two-tab screen, with statistics and draft fragments, inside a tab host. It opens the
 * tab index given by the intent's "tabId" extra, or 0 by default. Tab alpha is refreshed after
 * setup and on every tab change, and the info button raises a BASE_INFO event with the population
 * help text.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.PopulationDraftFragment;
import com.garvavo.kievanrus.fragments.PopulationStatisticsFragment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class PopulationActivity extends BaseTabActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_fragment_tab_host);
        Glide.with(this).load(R.drawable.ic_population_background).into(backgroundView);

        mTabHost = findViewById(android.R.id.tabhost);
        // setup must run before createTab, because the tabs need the fragment manager and the
        // content container that are set here.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_main_statistics,
                PopulationStatisticsFragment.class, getString(R.string.main_menu_title_statistics));
        createTab(mTabHost, R.drawable.ic_tab_population_draft_selected,
                PopulationDraftFragment.class, getString(R.string.tabhost_tab_title_draft));

        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // 2 matches the number of tabs created above. Adding a tab means changing this and the
        // listener's argument.
        updateTabAlpha(2);

        mTabHost.setOnTabChangedListener(t -> updateTabAlpha(2));

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);

        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(R.string.help_description_population)
                        .gravity()
                        .get());
            }
        });
    }
}
