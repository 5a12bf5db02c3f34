/*
 * Watches connectivity broadcasts and compares the connection code stored in the
 * GameEngineController singleton with a fresh one from NetworkUtil. On a change it stores the new
 * code, and when that code is nonzero it calls networkEnabled on the controller's current context,
 * if that context implements NetworkStatusChanged.
 */
package com.garvavo.kievanrus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.interfaces.NetworkStatusChanged;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NetworkUtil;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GameEngineController gameEngineController = GameEngineController.getInstance();

        int status = gameEngineController.getConnectionStatus();
        int currentStatus = NetworkUtil.getConnectivityStatusString(context);
        KievanLog.log("NetworkBroadcastReceiver -> onReceive, intent = "+intent +", status = " +status + ", currentStatus "+currentStatus);

        // Only a change is acted on, so repeated broadcasts with the same status neither rewrite
        // the stored value nor fire the callback again.
        if(currentStatus != status) {
            gameEngineController.setConnectionStatus(currentStatus);

            // 0 means no connection
            if (currentStatus != 0) {
                Context ctx = GameEngineController.getContext();
                if(ctx instanceof NetworkStatusChanged){
                    ((NetworkStatusChanged) ctx).networkEnabled();
                }
            }
        }
    }
}
