/*
 * Builds a two-tab laws screen, with the military tab first and the economic tab second. It opens
 * on the tab index passed in the "tabId" extra and shows an info button that raises a laws info
 * event through the game engine.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTabHost;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.LawsEconomicFragment;
import com.garvavo.kievanrus.fragments.LawsMilitaryFragment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class LawsActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_fragment_tab_host);

        backgroundView.setAlpha(0.8f);
        mTabHost = findViewById(android.R.id.tabhost);
        // The tab host must be set up with the fragment manager and content container before
        // createTab can add tabs to it.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_main_recruting, LawsMilitaryFragment.class,
                getString(R.string.population_title_military));
        createTab(mTabHost, R.drawable.ic_tab_statistics_money_selected, LawsEconomicFragment.class,
                getString(R.string.tabhost_tab_title_economic_laws));

        // A missing extra defaults to 0, the military tab, because that tab was added first; 1
        // selects the economic tab.
        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        updateTabAlpha(2);

        // Repeats the tab alpha update after every tab switch, so the call made for the initial
        // tab also runs for each later selection.
        mTabHost.setOnTabChangedListener(tabId1 -> updateTabAlpha(2));

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.info_laws).gravity().get());
            }
        });
    }
}
