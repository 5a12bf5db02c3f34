package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * The active military and economic law and the days left before each may be changed again,
 * kept as the single LAWS row. A new object has no law set (null) until its setters run.
 */
public class Laws implements Savable {
    private LawMilitaryType currentMilitaryLaw;
    private LawEconomicType currentEconomicLaw;
    private int daysMilitaryDisabled;
    private int daysEconomicDisabled;

    public LawMilitaryType getCurrentMilitaryLaw() {
        return currentMilitaryLaw;
    }

    public void setCurrentMilitaryLaw(LawMilitaryType currentMilitaryLaw) {
        this.currentMilitaryLaw = currentMilitaryLaw;
    }

    public LawEconomicType getCurrentEconomicLaw() {
        return currentEconomicLaw;
    }

    public void setCurrentEconomicLaw(LawEconomicType currentEconomicLaw) {
        this.currentEconomicLaw = currentEconomicLaw;
    }

    public void setNoMilitaryLaw() {
        this.currentMilitaryLaw = LawMilitaryType.NO_LAW;
    }

    public void setNoEconomicLaw() {
        this.currentEconomicLaw = LawEconomicType.NO_LAW;
    }

    public int getDaysMilitaryDisabled() {
        return daysMilitaryDisabled;
    }

    public void setDaysMilitaryDisabled(int daysMilitaryDisabled) {
        this.daysMilitaryDisabled = daysMilitaryDisabled;
    }

    public int getDaysEconomicDisabled() {
        return daysEconomicDisabled;
    }

    public void setDaysEconomicDisabled(int daysEconomicDisabled) {
        this.daysEconomicDisabled = daysEconomicDisabled;
    }

    @Override
    public String getUpdateString() {
        // The table holds one row, so no WHERE clause. A null law is written as 'null', which
        // LawsRepository.load reads as no law.
        return String.format(Locale.US,
                "UPDATE LAWS SET " +
                        " MILITARY_LAW = '%s', ECONOMIC_LAW = '%s', MILITARY_DAYS_LEFT = %d, ECONOMIC_DAYS_LEFT = %d",
                this.currentMilitaryLaw,
                this.currentEconomicLaw,
                this.daysMilitaryDisabled,
                this.daysEconomicDisabled);
    }
}
