package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * The player's officer of one type and the rank hired for it (0 for none, up to 4). Rows of
 * OFFICERS are matched by the officer type.
 */
public class Officer implements Savable {
    private OfficerType officerType;
    private int officerRank;

    public Officer() {
    }

    public Officer(OfficerType officerType) {
        this.officerType = officerType;
    }

    public OfficerType getOfficerType() {
        return officerType;
    }

    public void setOfficerType(OfficerType officerType) {
        this.officerType = officerType;
    }

    public int getOfficerRank() {
        return officerRank;
    }

    public void setOfficerRank(int officerRank) {
        this.officerRank = officerRank;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE OFFICERS SET  OFFICER_RANK = %d WHERE OFFICER_TYPE = '%s'",
                this.officerRank,
                this.officerType);
    }
}
