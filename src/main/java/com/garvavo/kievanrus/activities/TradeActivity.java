/*
 * Trade screen with sell and buy tabs that can be opened for a particular country. The countryId
 * extra is stored in onCreate and handed to each attached fragment that implements
 * TradeActivitySetCountry. Fragments can retitle the header through changeTitle. The two nested
 * interfaces define what tab fragments and trade dialogs implement to take part.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.fragments.TradeBuyFragment;
import com.garvavo.kievanrus.fragments.TradeSellFragment;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class TradeActivity extends BaseTabActivity {

    private int countryId;
    private OpenSansTextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with GameEngineController's activity stack before the layout is built.
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.activity_trade);
        Glide.with(this).load(R.drawable.ic_trade_market).into(backgroundView);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_tab_trade_sell_selected, TradeSellFragment.class, getString(R.string.tabhost_tab_title_sell));
        createTab(mTabHost, R.drawable.ic_tab_trade_buy_selected, TradeBuyFragment.class, getString(R.string.tabhost_tab_title_buy));
        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        updateTabAlpha(2);
        mTabHost.setOnTabChangedListener(s -> updateTabAlpha(2));
        // Without the extra, countryId stays 0, which onAttachFragment treats as no country, so no
        // fragment receives a country.
        if (getIntent().hasExtra("countryId")) {
            countryId = getIntent().getExtras().getInt("countryId");
        }

        headerTitle = findViewById(R.id.headerTitle);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs for each fragment attached to this activity. Only fragments implementing
        // TradeActivitySetCountry receive the id, and only when it is nonzero.
        if (fragment instanceof TradeActivitySetCountry) {
            TradeActivitySetCountry tabFragment = (TradeActivitySetCountry) fragment;
            if (countryId != 0) {
                tabFragment.setTradeCountry(countryId);
            }
        }
    }

    /**
     * title is a string resource id passed straight to setText. headerTitle is assigned at the end
     * of onCreate, so this must not be called before then.
     */
    public void changeTitle(int title) {
        headerTitle.setText(title);
    }

    /**
     * Implemented by attached fragments that need the country id from the launching intent.
     */
    public interface TradeActivitySetCountry {
        void setTradeCountry(int countryId);
    }

    /**
     * Implemented by trade dialogs that react when one of their spinners opens or closes.
     */
    public interface TradeActivitySpinnerActions {
        void spinnerOpened();

        void spinnerClosed();
    }
}
