package com.garvavo.kievanrus.activities;

import android.view.View;

import com.garvavo.kievanrus.utils.OnOneClickListener;

/**
 * Listener of clicking on notification for meeting the bandits
 */
class BaseActivity$24 extends OnOneClickListener {
    final BaseActivity activity;

    BaseActivity$24(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing while clicks are disabled, and the notification then stays shown.
     */
    @Override
    public void onOneClick(View v) {
        // ignore the click while clicks are disabled
        if (!BaseActivity.disabledClick) {
            // open map for the bandit type from the notification
            this.activity.openMap(BaseActivity.banditTypeForNotification, false, null, -1);
            // The notification is cancelled only after the map was opened for its bandit type.
            this.activity.cancelNotification();
        }
    }
}
