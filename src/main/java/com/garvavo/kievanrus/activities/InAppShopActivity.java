/*
 * Shop screen with five tabs: money, gems, premium, sale and rewarded video. Each tab is a
 * fragment created through BaseTabActivity's createTab, and the tab to open comes from the "tabId"
 * extra.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.fragments.InAppShopGemsFragment;
import com.garvavo.kievanrus.fragments.InAppShopMoneyFragment;
import com.garvavo.kievanrus.fragments.InAppShopPremiumFragment;
import com.garvavo.kievanrus.fragments.InAppShopRewardedVideoFragment;
import com.garvavo.kievanrus.fragments.InAppShopSellFragment;

public class InAppShopActivity extends BaseTabActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_in_app_shop);
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_tab_statistics_money_selected, InAppShopMoneyFragment.class, getString(R.string.in_app_shop_tab_title_money));
        createTab(mTabHost, R.drawable.ic_tab_shop_gems_selected, InAppShopGemsFragment.class, getString(R.string.gems));
        createTab(mTabHost, R.drawable.ic_tab_shop_pack_selected, InAppShopPremiumFragment.class, getString(R.string.in_app_shop_tab_title_premium));
        createTab(mTabHost, R.drawable.ic_tab_shop_sale_selected, InAppShopSellFragment.class, getString(R.string.sell_out_title));
        createTab(mTabHost, R.drawable.ic_tab_shop_video_selected, InAppShopRewardedVideoFragment.class, getString(R.string.in_app_shop_tab_title_rewarded_video));

        // Without the extra, tab 0 (the money tab) opens.
        final int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // in app shop 5 tabs
        updateTabAlpha(5);
        // The tab alpha is refreshed on every change with the same count of five.
        mTabHost.setOnTabChangedListener(tabId1 -> updateTabAlpha(5));
    }
}
