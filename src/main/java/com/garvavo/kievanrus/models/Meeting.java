/*
 * Keeps one meeting's fields in memory and turns them into a single SQL UPDATE on MEETINGS through
 * getUpdateString, with meetingId used only in the WHERE clause. The setters do not check ranges
 * or the order of states. Whoever moves a meeting from PENDING to ACTIVE to HISTORY must also set
 * the matching day counters. Enum fields go into the statement as their toString text inside
 * quotes.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * A proposal put to the vote of all countries. It is PENDING while daysToVote run, then ACTIVE for
 * totalDays when accepted (daysToExpire counting down), then kept as HISTORY for daysForHistory.
 * playerAgreed is 1 for yes, 0 for no and -1 while the player has not voted. Rows of MEETINGS are
 * matched by meetingId.
 */
public class Meeting implements Savable {
    /**
     * Row key: getUpdateString never writes it, it only selects the row, so it must already match
     * an existing MEETINGS row or the UPDATE changes nothing.
     */
    private int meetingId;
    private int countryId;
    private MeetingsType type;
    private int daysToVote;
    /**
     * Stored as 1 for true and 0 for false in the ACCEPTED column.
     */
    private boolean accepted;
    private int playerAgreed;
    private int daysForHistory;
    private int totalDays;
    private int daysToExpire;
    private MeetingStateType state;
    /**
     * Sent as TARGET_COUNTRY_ID; the column also receives 0 when no target was set, since that is
     * the int default.
     */
    private int targetCountryId;
    /**
     * Written as a quoted literal. A null value reaches the statement as the word null, because
     * String.valueOf turns a null reference into that text.
     */
    private String resourceType;

    public int getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public MeetingsType getType() {
        return type;
    }

    public void setType(MeetingsType type) {
        this.type = type;
    }

    public int getDaysToVote() {
        return daysToVote;
    }

    public void setDaysToVote(int daysToVote) {
        this.daysToVote = daysToVote;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public int getPlayerAgreed() {
        return playerAgreed;
    }

    public void setPlayerAgreed(int playerAgreed) {
        this.playerAgreed = playerAgreed;
    }

    public int getDaysForHistory() {
        return daysForHistory;
    }

    public void setDaysForHistory(int daysForHistory) {
        this.daysForHistory = daysForHistory;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public MeetingStateType getState() {
        return state;
    }

    public void setState(MeetingStateType state) {
        this.state = state;
    }

    public int getTargetCountryId() {
        return targetCountryId;
    }

    public void setTargetCountryId(int targetCountryId) {
        this.targetCountryId = targetCountryId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Locale.US keeps the %d output in ASCII digits whatever the device locale. Example: meetingId
     * 7, accepted true and playerAgreed -1 give ACCEPTED = 1, PLAYER_AGREED = -1 and WHERE
     * MEETING_ID = 7.
     */
    @Override
    public String getUpdateString() {
        // Apostrophes in the resource text would end the SQL literal, so they are doubled.
        return String.format(Locale.US,
                "UPDATE MEETINGS SET " +
                        " COUNTRY_ID = %d, TYPE = '%s', DAYS_TO_VOTE = %d, ACCEPTED = %d, PLAYER_AGREED = %d," +
                        " DAYS_FOR_HISTORY = %d, TOTAL_DAYS = %d, DAYS_TO_EXPIRE = %d, STATE = '%s'," +
                        " TARGET_COUNTRY_ID = %d, RESOURCE_TYPE = '%s'" +
                        " WHERE MEETING_ID = %d",
                this.countryId,
                this.type,
                this.daysToVote,
                this.accepted ? 1 : 0,
                this.playerAgreed,
                this.daysForHistory,
                this.totalDays,
                this.daysToExpire,
                this.state,
                this.targetCountryId,
                String.valueOf(this.resourceType).replace("'", "''"),
                this.meetingId);
    }
}
