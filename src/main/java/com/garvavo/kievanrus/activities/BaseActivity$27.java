package com.garvavo.kievanrus.activities;

import android.view.View;

import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.utils.OnOneClickListener;

/**
 * Button for Pirates near
 */
class BaseActivity$27 extends OnOneClickListener {
    final BaseActivity activity;

    BaseActivity$27(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOneClick(View v) {
        // Same handler as the robbers button; only the bandit type passed differs.
        this.activity.banditsBtnClicked(BanditType.PIRATES_NEAR);
    }
}
