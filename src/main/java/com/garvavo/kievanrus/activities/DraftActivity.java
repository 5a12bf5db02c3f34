/*
 * Recruitment screen with four tabs: peasants, mercenaries, drill and build. A tab change sets the
 * static isClicked flag and posts a timer that clears it 500 ms later. When an interactive
 * tutorial step is active (step not 0), a tab change or a tap on the info button approves that
 * step instead of only switching or informing. tabDelayedReset disables the whole tab strip for
 * the same 500 ms.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.fragments.DraftDrillFragment;
import com.garvavo.kievanrus.fragments.DraftMercenariesFragment;
import com.garvavo.kievanrus.fragments.DraftPeasantsFragment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;

public class DraftActivity extends BaseTabActivity {

    /**
     * Static, so it is shared by every instance and readable from other classes. It is true from a
     * tab change until the posted timer clears it.
     */
    public static boolean isClicked = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_fragment_tab_host);
        Glide.with(this).load(R.drawable.ic_staff_background).into(backgroundView);

        // getDimension returns pixels as a float, and the int cast truncates them; the tab strip
        // height is set before any tab is created.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(android.R.id.tabs).getLayoutParams();
        params.height = (int) GameEngineController.getContext().getResources().getDimension(R.dimen.margin_50_dp);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_tab_draft_peasants_selected, DraftPeasantsFragment.class, getString(R.string.population_title_peasants));
        createTab(mTabHost, R.drawable.ic_tab_draft_mercenaries_selected, DraftMercenariesFragment.class, getString(R.string.tabhost_tab_title_mercenaries));
        createTab(mTabHost, R.drawable.ic_tab_staff_orders, DraftDrillFragment.class, getString(R.string.tabhost_tab_title_drill));
        // This tab's label is a literal string, not a string resource.
        createTab(mTabHost, R.drawable.ic_tab_draft_build_selected, DraftBuildFragment.class, "DraftBuild");

        final int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // The argument matches the four tabs created above.
        updateTabAlpha(4);
        mTabHost.setOnTabChangedListener(s -> {
            updateTabAlpha(4);
            isClicked = true;
            // A non-zero step means a tutorial step is in progress, and switching tabs approves
            // it.
            if (InteractiveController.getInstance().getStep() != 0) {
                InteractiveController.getInstance().approveAction();
            }
            // Each tab change posts its own timer and none is cancelled, so a timer still pending
            // from an earlier change clears the flag first.
            DraftActivity.itemDelayReset();
        });

        ImageView infoMainButton = findViewById(R.id.infoMainButton);
        infoMainButton.setVisibility(View.VISIBLE);
        infoMainButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // With no tutorial step, shows the army-building and draft texts joined by a blank
                // line. During a step, it approves the step and hands the activity container to
                // InteractiveController.
                if (InteractiveController.getInstance().getStep() == 0) {
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(getString(R.string.info_army_building) + "\n\n" + getString(R.string.info_draft)).gravity().get());
                } else {
                    InteractiveController.getInstance().approveAction();
                    InteractiveController.getInstance().uiLoaded((ViewGroup) findViewById(R.id.activity_container));
                }
            }
        });
        HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
    }

    private void setTabsEnabled(boolean enable) {
        mTabHost.getTabWidget().setEnabled(enable);
    }

    /**
     * Blocks tab input for 500 ms, then re-enables it through TimerController.
     */
    public void tabDelayedReset() {
        setTabsEnabled(false);
        TimerController.postDelayed(() -> setTabsEnabled(true), 500);
    }

    public static void itemDelayReset() {
        TimerController.postDelayed(() -> isClicked = false, 500);
    }
}
