package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * A feast of one type and the days it still runs. Rows of PARTY are matched by the type.
 */
public class Party implements Savable {
    private PartyType type;
    private int daysleft;

    public Party() {
    }

    public Party(PartyType type, int daysleft) {
        this.type = type;
        this.daysleft = daysleft;
    }

    public PartyType getType() {
        return type;
    }

    public void setType(PartyType type) {
        this.type = type;
    }

    public int getDaysleft() {
        return daysleft;
    }

    public void setDaysleft(int daysleft) {
        this.daysleft = daysleft;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE PARTY SET  DAYS_LEFT = %d WHERE TYPE = '%s'",
                this.daysleft,
                this.type);
    }
}
