package com.garvavo.kievanrus.utils;

import android.content.SharedPreferences;

import com.garvavo.kievanrus.Constants;
import com.garvavo.kievanrus.controllers.GameEngineController;

/**
 * Finishes a database upgrade once the controllers have loaded the upgraded save.
 * DatabaseHelper.onUpgrade records the version it started from; here the changes the controllers
 * queued while loading that save are written at once, and the record is cleared.
 */
public class PostDbUpgrade {

    public static void commitUpgrades() {
        SharedPreferences shared = GameEngineController.getShared();
        int fromVersion = shared.getInt(Constants.LAST_UPDATE_DB_VERSION, 0);
        if (fromVersion == 0) {
            return;
        }
        KievanLog.main("PostDbUpgrade -> commitUpgrades() after upgrade from version " + fromVersion);
        GameEngineController.executeUpdateToDB();
        shared.edit().remove(Constants.LAST_UPDATE_DB_VERSION).apply();
    }
}
