package com.garvavo.kievanrus.models;

/**
 * A war between two countries and the game date it began, kept for a year in WARS_HISTORY.
 */
public class WarHistory {
    private int invaderId;
    private int targetId;
    private String date;

    public WarHistory() {
    }

    public WarHistory(int invaderId, int targetId, String date) {
        this.invaderId = invaderId;
        this.targetId = targetId;
        this.date = date;
    }

    public int getInvaderId() {
        return invaderId;
    }

    public void setInvaderId(int invaderId) {
        this.invaderId = invaderId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
