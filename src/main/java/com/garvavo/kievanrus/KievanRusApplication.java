package com.garvavo.kievanrus;

import android.app.Application;
import android.content.Context;

import com.garvavo.kievanrus.utils.LocaleManager;

/**
 * The application object. Its context carries the game language chosen in the settings, like the
 * activities' contexts, so text taken through the application context is in that language too.
 */
public class KievanRusApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}
