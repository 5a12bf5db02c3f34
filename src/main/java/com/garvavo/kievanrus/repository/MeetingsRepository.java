/*
 * Reads and writes MEETINGS rows. listAll turns every row into a Meeting, parsing TYPE and STATE
 * back into enums and ACCEPTED from 1 or 0. save compiles the insert and hands it to
 * DatabaseHelper.save rather than running it. delete removes rows by MEETING_ID, and dropTable
 * empties the table at once. The text written by createInsertStatement must be readable by
 * listAll, so stored enum names have to match the current constants.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.models.Meeting;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps MEETINGS rows, keyed by MEETING_ID, to Meeting objects. Enums and the resource type are
 * stored as text, a null one as "null".
 */
public class MeetingsRepository extends DatabaseRepositoryImpl {

    @Override
    public List<Meeting> listAll() {
        List<Meeting> list = new ArrayList<>();
        Cursor cursor = getCursor("SELECT * FROM MEETINGS", null);
        if (cursor == null) {
            return null;
        }

        int idxMeetingId = cursor.getColumnIndex("MEETING_ID");
        int idxCountryId = cursor.getColumnIndex("COUNTRY_ID");
        int idxType = cursor.getColumnIndex("TYPE");
        int idxDaysToVote = cursor.getColumnIndex("DAYS_TO_VOTE");
        int idxAccepted = cursor.getColumnIndex("ACCEPTED");
        int idxPlayerAgreed = cursor.getColumnIndex("PLAYER_AGREED");
        int idxDaysForHistory = cursor.getColumnIndex("DAYS_FOR_HISTORY");
        int idxTotalDays = cursor.getColumnIndex("TOTAL_DAYS");
        int idxDaysToExpire = cursor.getColumnIndex("DAYS_TO_EXPIRE");
        int idxState = cursor.getColumnIndex("STATE");
        int idxTargetCountryId = cursor.getColumnIndex("TARGET_COUNTRY_ID");
        int idxResourceType = cursor.getColumnIndex("RESOURCE_TYPE");

        while (cursor.moveToNext()) {
            Meeting meeting = new Meeting();
            meeting.setMeetingId(cursor.getInt(idxMeetingId));
            meeting.setCountryId(cursor.getInt(idxCountryId));
            String type = cursor.getString(idxType);
            // Both a SQL NULL and the text "null", which String.valueOf writes for a null type,
            // leave the type unset. Any other text must be the exact name of a MeetingsType
            // constant, or valueOf throws IllegalArgumentException.
            if (type != null && !type.equals("null")) {
                meeting.setType(MeetingsType.valueOf(type));
            }
            meeting.setDaysToVote(cursor.getInt(idxDaysToVote));
            meeting.setAccepted(cursor.getInt(idxAccepted) == 1);
            // PLAYER_AGREED is kept as an int and is not turned into a boolean like ACCEPTED.
            meeting.setPlayerAgreed(cursor.getInt(idxPlayerAgreed));
            meeting.setDaysForHistory(cursor.getInt(idxDaysForHistory));
            meeting.setTotalDays(cursor.getInt(idxTotalDays));
            meeting.setDaysToExpire(cursor.getInt(idxDaysToExpire));
            String state = cursor.getString(idxState);
            if (state != null && !state.equals("null")) {
                meeting.setState(MeetingStateType.valueOf(state));
            }
            meeting.setTargetCountryId(cursor.getInt(idxTargetCountryId));
            String resourceType = cursor.getString(idxResourceType);
            // The resource type is plain text, so "null" is mapped back to a real null. A meeting
            // saved with no resource type therefore reads back null, not "null".
            meeting.setResourceType(resourceType == null || resourceType.equals("null") ? null : resourceType);
            list.add(meeting);
        }
        closeCursor(cursor);
        return list;
    }

    public void save(Meeting meeting) {
        if (meeting == null) {
            return;
        }
        DatabaseHelper.save(createInsertStatement(meeting));
    }

    @Override
    public void delete(int meetingId) {
        // Removes every row whose MEETING_ID matches, through the base class's helper.
        deleteInTransactionById("DELETE FROM MEETINGS WHERE MEETING_ID = ?", meetingId);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(Meeting meeting) {
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MEETINGS " +
                "(MEETING_ID,COUNTRY_ID,TYPE,DAYS_TO_VOTE,ACCEPTED,PLAYER_AGREED,DAYS_FOR_HISTORY," +
                "TOTAL_DAYS,DAYS_TO_EXPIRE,STATE,TARGET_COUNTRY_ID,RESOURCE_TYPE ) " +
                "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12)");

        // String.valueOf writes enums by name and null references as "null". A meeting with no
        // state, for example, stores STATE as "null", which listAll treats as unset. All twelve
        // values are bound as text in column order.
        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(meeting.getMeetingId()),
                String.valueOf(meeting.getCountryId()),
                String.valueOf(meeting.getType()),
                String.valueOf(meeting.getDaysToVote()),
                String.valueOf(meeting.isAccepted() ? 1 : 0),
                String.valueOf(meeting.getPlayerAgreed()),
                String.valueOf(meeting.getDaysForHistory()),
                String.valueOf(meeting.getTotalDays()),
                String.valueOf(meeting.getDaysToExpire()),
                String.valueOf(meeting.getState()),
                String.valueOf(meeting.getTargetCountryId()),
                String.valueOf(meeting.getResourceType())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MEETINGS");
    }
}
