/*
 * Keeps the app settings in an eagerly created singleton. It loads them from the repository once
 * at class initialisation and writes a default record when none is stored.
 */
package com.garvavo.kievanrus.controllers;

import android.database.SQLException;

import com.garvavo.kievanrus.models.Settings;
import com.garvavo.kievanrus.repository.SettingsRepository;
import com.garvavo.kievanrus.utils.KievanLog;

public class SettingsController {
    private static final SettingsController ourInstance = new SettingsController();

    private Settings settings;

    public static SettingsController getInstance() {
        return ourInstance;
    }

    private SettingsController() {
        settings = new SettingsRepository().load();
        if (settings == null) {
            // The default is used in memory even when saving it throws, because the SQLException
            // is only logged.
            settings = new Settings(1, String.valueOf(0), 0);
            try {
                new SettingsRepository().save(settings);
            } catch (SQLException e) {
                KievanLog.error(e.getMessage());
            }
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Replaces only the in-memory settings; nothing is written to the repository here.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
