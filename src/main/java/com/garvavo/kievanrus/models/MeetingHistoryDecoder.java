package com.garvavo.kievanrus.models;

/**
 * One country's vote on a meeting as written to the cloud save, without the local row id. The
 * empty constructor leaves everything 0 and false until the fields are read back.
 */
public class MeetingHistoryDecoder {
    protected int meetingId;
    protected int countryId;
    protected boolean agreed;
    protected int attitude;
    protected int votes;

    public MeetingHistoryDecoder() {}

    public MeetingHistoryDecoder(MeetingHistory history) {
        this.meetingId = history.meetingId;
        this.countryId = history.countryId;
        this.agreed = history.agreed;
        this.attitude = history.attitude;
        this.votes = history.votes;
    }

    public int getMeetingId() {
        return meetingId;
    }

    public int getCountryId() {
        return countryId;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public int getAttitude() {
        return attitude;
    }

    public int getVotes() {
        return votes;
    }
}
