/*
 * Shows five statistics tabs (money, production, trade, population and winner) over a background
 * loaded with Glide, plus an info button. The starting tab comes from the tabId extra and defaults
 * to the first. Every tab switch reports to InteractiveController.approveAction and reapplies the
 * tab alpha. The info button raises a BASE_INFO event through GameEngineController.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.StatisticsMoneyFragment;
import com.garvavo.kievanrus.fragments.StatisticsPopulationFragment;
import com.garvavo.kievanrus.fragments.StatisticsProductionFragment;
import com.garvavo.kievanrus.fragments.StatisticsTradeFragment;
import com.garvavo.kievanrus.fragments.StatisticsWinnerFragment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class StatisticsActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with GameEngineController's activity stack before the layout is built.
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.activity_fragment_tab_host);
        Glide.with(this).load(R.drawable.ic_statistic_background).into(backgroundView);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_tab_statistics_money_selected, StatisticsMoneyFragment.class, getString(R.string.in_app_shop_tab_title_money));
        createTab(mTabHost, R.drawable.ic_tab_statistics_production_selected, StatisticsProductionFragment.class, getString(R.string.main_menu_title_production));
        createTab(mTabHost, R.drawable.ic_tab_statistics_trade_selected, StatisticsTradeFragment.class, getString(R.string.main_menu_title_trade));
        createTab(mTabHost, R.drawable.ic_tab_statistics_population_selected, StatisticsPopulationFragment.class, getString(R.string.main_menu_title_population));
        createTab(mTabHost, R.drawable.ic_tab_statistics_winner, StatisticsWinnerFragment.class, getString(R.string.end_game_dialog_options_win_title));

        // tabId is a zero-based index in the order the tabs are created above, so 2 opens the
        // trade tab and 4 opens the winner tab.
        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // The count passed here equals the five tabs created above. It is passed again in the
        // change listener so the alpha follows the selected tab.
        updateTabAlpha(5);
        mTabHost.setOnTabChangedListener(s -> {
            InteractiveController.getInstance().approveAction();
            updateTabAlpha(5);
        });

        ImageView infoMainButton = findViewById(R.id.infoMainButton);
        // Made visible so this screen can show its info text. The click raises a BASE_INFO event
        // whose bundle, built by BundleUtil, carries the statistics_info message with gravity set.
        infoMainButton.setVisibility(View.VISIBLE);
        infoMainButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.statistics_info).gravity().get());
            }
        });
    }
}
