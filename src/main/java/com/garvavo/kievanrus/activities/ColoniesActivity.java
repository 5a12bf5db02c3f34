/*
 * Tabbed screen with two tabs, the player's colonies and all colonies, registered on
 * GameEngineController's activity stack.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTabHost;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.fragments.ColoniesMapFragment;
import com.garvavo.kievanrus.fragments.ColoniesPlayerFragment;

public class ColoniesActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_fragment_tab_host);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        createTab(mTabHost, R.drawable.ic_tab_colonies_done, ColoniesPlayerFragment.class, "player-colonies");
        createTab(mTabHost, R.drawable.ic_tab_colonies_free, ColoniesMapFragment.class, "all-colonies");
        // The starting tab comes from the tabId extra, 0 by default. Alpha is applied once here
        // and again on every tab change.
        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        updateTabAlpha(2);
        mTabHost.setOnTabChangedListener((String tabId1) -> updateTabAlpha(2));
    }
}
