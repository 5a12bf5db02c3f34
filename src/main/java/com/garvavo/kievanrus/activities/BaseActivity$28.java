package com.garvavo.kievanrus.activities;

import android.view.View;

import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.utils.OnOneClickListener;

/**
 * Button for Robbers
 */
class BaseActivity$28 extends OnOneClickListener {
    final BaseActivity activity;

    BaseActivity$28(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOneClick(View v) {
        // Same handler as the pirates button; only the bandit type differs.
        this.activity.banditsBtnClicked(BanditType.ROBBERS);
    }
}
