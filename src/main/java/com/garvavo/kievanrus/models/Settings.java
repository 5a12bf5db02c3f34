package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * App settings kept as the single SETTINGS row: whether to ask for a rating (1 yes), when it was
 * last asked (milliseconds as text) and whether to show the Kickstarter offer (1 yes).
 */
public class Settings implements Savable {
    private int showRate;
    private String lastRateTime;
    private int showKickstarter;

    public Settings(int showRate, String lastRateTime, int showKickstarter) {
        this.showRate = showRate;
        this.lastRateTime = lastRateTime;
        this.showKickstarter = showKickstarter;
    }

    public int getShowRate() {
        return showRate;
    }

    public String getLastRateTime() {
        return lastRateTime;
    }

    public void setLastRateTime(String lastRateTime) {
        this.lastRateTime = lastRateTime;
    }

    public int getShowKickstarter() {
        return showKickstarter;
    }

    public void setShowKickstarter(int showKickstarter) {
        this.showKickstarter = showKickstarter;
    }

    @Override
    public String getUpdateString() {
        // The table holds one row, so no WHERE clause.
        return String.format(Locale.US,
                "UPDATE SETTINGS SET  SHOW_RATE = %d, LAST_RATE_TIME = '%s', SHOW_KICKSTARTER = %d",
                this.showRate,
                this.lastRateTime,
                this.showKickstarter);
    }
}
