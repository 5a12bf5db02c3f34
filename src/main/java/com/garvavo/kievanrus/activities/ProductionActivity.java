/*
 * Builds a four-tab production screen with military, domestic, fossil and storage fragments,
 * opening the tab given by the "tabId" extra, or 0 by default. On each tab change it swaps the
 * background so the storage tab gets its own image, hides the info button, calls approveAction and
 * refreshes tab alpha.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.fragments.ProductionDomesticFragment;
import com.garvavo.kievanrus.fragments.ProductionFossilFragment;
import com.garvavo.kievanrus.fragments.ProductionMilitaryFragment;
import com.garvavo.kievanrus.fragments.ProductionStorageFragment;

public class ProductionActivity extends BaseTabActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_fragment_tab_host);
        Glide.with(this).load(R.drawable.ic_population_background).into(backgroundView);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_tab_production_military_selected,
                ProductionMilitaryFragment.class, getString(R.string.production_industry_military));
        createTab(mTabHost, R.drawable.ic_tab_production_domestic_selected,
                ProductionDomesticFragment.class, getString(R.string.production_industry_food));
        createTab(mTabHost, R.drawable.ic_tab_report_resources_selected,
                ProductionFossilFragment.class, getString(R.string.production_type_fossil));
        createTab(mTabHost, R.drawable.ic_main_stores,
                ProductionStorageFragment.class, getString(R.string.storage_title));

        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // 4 matches the number of tabs created above and must change with them.
        updateTabAlpha(4);

        mTabHost.setOnTabChangedListener(t -> {
            // The id of the new tab is compared with the same storage title string that was passed
            // to createTab. Every other tab gets the population background back.
            if (t.equals(getString(R.string.storage_title))) {
                Glide.with(this).load(R.drawable.ic_storage_background).into(backgroundView);
            } else {
                Glide.with(this).load(R.drawable.ic_population_background).into(backgroundView);
            }
            // INVISIBLE keeps the button's layout space while it is hidden. This runs on every tab
            // change, so the button never shows again while the activity is open.
            findViewById(R.id.infoMainButton).setVisibility(View.INVISIBLE);
            InteractiveController.getInstance().approveAction();
            updateTabAlpha(4);
        });
    }
}
