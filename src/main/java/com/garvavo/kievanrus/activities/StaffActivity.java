/*
 * Hosts two tabs, staff and officers, in the shared tab-host layout over a background loaded with
 * Glide. It opens on the tab index passed in the tabId extra, or on the first tab when the extra
 * is absent.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.fragments.OfficersFragment;
import com.garvavo.kievanrus.fragments.StaffFragment;

public class StaffActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with GameEngineController's activity stack before the layout is built.
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.activity_fragment_tab_host);
        Glide.with(this).load(R.drawable.ic_staff_background).into(backgroundView);

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        createTab(mTabHost, R.drawable.ic_main_army, StaffFragment.class, getString(R.string.army_dialog_options_btn_title_staff));
        createTab(mTabHost, R.drawable.ic_main_command, OfficersFragment.class, getString(R.string.main_menu_title_officers));
        int tabId = getIntent().getIntExtra("tabId", 0);
        mTabHost.setCurrentTab(tabId);
        // The argument matches the two tabs created above. It is reapplied on every tab change,
        // and each change also calls approveAction on InteractiveController.
        updateTabAlpha(2);
        mTabHost.setOnTabChangedListener(s -> {
            InteractiveController.getInstance().approveAction();
            updateTabAlpha(2);
        });
    }
}
