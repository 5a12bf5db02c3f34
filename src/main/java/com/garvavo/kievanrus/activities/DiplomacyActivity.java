/*
 * Diplomacy screen with two tabs, manage and help, hosted in a fragment tab host. The tab to open
 * comes from the "tabId" extra, and a "mission" extra sets a flag exposed through isMission and
 * setMission. Each time the screen starts, it publishes a RelationsUpdated update and asks
 * EventController for the diplomacy help offer event.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.EventController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.DiplomacyHelpFragment;
import com.garvavo.kievanrus.fragments.DiplomacyManageFragment;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class DiplomacyActivity extends BaseTabActivity {

    private OpenSansTextView headerTitle;
    /**
     * Becomes true in onCreate when the intent carries a "mission" key; it can be changed later
     * only through setMission.
     */
    private boolean isMission;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_diplomacy);
        Glide.with(this).load(R.drawable.ic_diplomacy_background).into(backgroundView);
        mTabHost = findViewById(android.R.id.tabhost);
        // setup must run before createTab, because tabs are added to an initialised host bound to
        // this activity's fragment manager.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        headerTitle = findViewById(R.id.headerTitle);

        createTab(mTabHost, R.drawable.ic_tab_diplomacy_manage_selected, DiplomacyManageFragment.class, getString(R.string.tabhost_tab_title_manage_diplomacy));
        createTab(mTabHost, R.drawable.ic_tab_diplomacy_help_selected, DiplomacyHelpFragment.class, getString(R.string.tabhost_tab_title_help_diplomacy));

        // Without the extra, tab 0 (the manage tab) opens.
        final int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // The argument matches the two tabs created above, and it is applied again on every tab
        // change.
        updateTabAlpha(2);
        mTabHost.setOnTabChangedListener(tabId1 -> {
            // Switching tabs clears the temporary highlight type before the tab alpha is
            // refreshed.
            HighlightController.getInstance().setHighlightTypeTempNull();
            updateTabAlpha(2);
        });
        ImageView infoMainButton = findViewById(R.id.infoMainButton);
        infoMainButton.setVisibility(View.VISIBLE);
        infoMainButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Shows the diplomacy info text through a BASE_INFO event.
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.info_diplomacy).gravity().get());
            }
        });

        HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("mission"))
            isMission = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just the first, so returning to the screen publishes relations
        // again and re-checks for help offers.
        UpdatesListener.update(RelationsUpdated.class);
        EventController.getInstance().eventDiplomacyHelpOffers();
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void changeTitle(int title) {
        headerTitle.setText(title);
    }

    public boolean isMission() {
        return isMission;
    }

    public void setMission(boolean mission) {
        isMission = mission;
    }
}
