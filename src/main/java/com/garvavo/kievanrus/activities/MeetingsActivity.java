/*
 * Shows the international meetings screen as a two-tab host (manage and votes) over a background
 * drawable loaded with Glide. The starting tab comes from the "tabId" extra and defaults to the
 * first tab. The info button raises a BASE_INFO event with the meetings help text, and changeTitle
 * lets other code replace the header text once onCreate has run.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.MeetingsManageFragment;
import com.garvavo.kievanrus.fragments.MeetingsVotesFragment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MeetingsActivity extends BaseTabActivity {

    private OpenSansTextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen on the engine's activity stack before any layout is inflated.
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_meetings);

        Glide.with(this)
                .load(R.drawable.ic_meeting_back)
                .into(backgroundView);
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_main_meeting, MeetingsManageFragment.class, getString(R.string.meetings_tabhost_tab_title_manage));
        createTab(mTabHost, R.drawable.ic_tab_meeting_suggestions_selected, MeetingsVotesFragment.class, getString(R.string.meetings_tabhost_tab_title_votes));

        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // The value 2 matches the two tabs created above. The alpha is applied once for the
        // starting tab and again on every tab change.
        updateTabAlpha(2);
        mTabHost.setOnTabChangedListener(tabId1 -> updateTabAlpha(2));

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.info_international_meetings).gravity().get());
            }
        });

        headerTitle = findViewById(R.id.headerTitle);
    }

    /**
     * headerTitle is assigned in onCreate, so calling this any earlier would fail on a null view.
     */
    public void changeTitle(int titleId) {
        headerTitle.setText(titleId);
    }

}
