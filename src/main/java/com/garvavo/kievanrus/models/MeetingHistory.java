/*
 * Moves a vote between its cloud form and its database row. The copy constructor takes a
 * MeetingHistoryDecoder, and MeetingHistoryDecoder's own constructor takes one of these back. id
 * is the only field that does not cross between them. getUpdateString then writes the five vote
 * fields to MEETINGS_HISTORY for the row with that id.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * One country's vote on a meeting: whether it agrees, its attitude (0 to 100) towards the
 * proposal and the weight of its vote. id is the MEETINGS_HISTORY row id handed back on save.
 */
public class MeetingHistory extends MeetingHistoryDecoder implements Savable {
    private int id;

    public MeetingHistory() {
    }

    /**
     * id is not part of the decoded data and stays 0 here. setId must run before getUpdateString
     * so that the WHERE clause names the real row.
     */
    public MeetingHistory(MeetingHistoryDecoder decoded) {
        this.meetingId = decoded.meetingId;
        this.countryId = decoded.countryId;
        this.agreed = decoded.agreed;
        this.attitude = decoded.attitude;
        this.votes = decoded.votes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
    }

    public void setAttitude(int attitude) {
        this.attitude = attitude;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    @Override
    public String getUpdateString() {
        // agreed goes in as 1 or 0; Locale.US keeps the numbers in ASCII digits.
        return String.format(Locale.US,
                "UPDATE MEETINGS_HISTORY SET " +
                        " MEETING_ID = %d, COUNTRY_ID = %d, AGREED = %d, ATTITUDE = %d, VOTES = %d" +
                        " WHERE ID = %d",
                this.meetingId,
                this.countryId,
                this.agreed ? 1 : 0,
                this.attitude,
                this.votes,
                this.id);
    }
}
