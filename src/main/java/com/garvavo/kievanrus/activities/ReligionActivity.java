/*
 * Builds a two-tab religion screen, with manage and missionary fragments tagged "manage" and
 * "list", opening the tab given by the "tabId" extra. Tab alpha is refreshed after setup and on
 * each change, and the info button raises BASE_INFO with the religion help text. The content view
 * goes to HighlightController once onCreate has built everything. Each day change refreshes the
 * manage fragment.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.ReligionManageFragment;
import com.garvavo.kievanrus.fragments.ReligionMissionaryFragment;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.Date;

public class ReligionActivity extends BaseTabActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_religion);
        Glide.with(this).load(R.drawable.ic_religion_background).into(backgroundView);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_tab_religion,
                ReligionManageFragment.class, "manage");
        createTab(mTabHost, R.drawable.ic_tab_diplomacy_manage_selected,
                ReligionMissionaryFragment.class, "list");

        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // 2 matches the two tabs created above.
        updateTabAlpha(2);
        mTabHost.setOnTabChangedListener(t -> updateTabAlpha(2));

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);

        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Unlike the other screens, this bundle is built without gravity().
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(R.string.help_description_religion)
                        .get());
            }
        });
        // Called last, so the tabs and the info button already exist when the highlight logic
        // scans the content view.
        HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void onDayChanged(Date newDate) {
        super.onDayChanged(newDate);
        UpdatesListener.updateFrag(ReligionManageFragment.class);
    }
}
