/*
 * Reads, inserts and deletes meeting-history rows. listAll maps every row and turns AGREED from 1
 * or 0 into a boolean. save runs its insert right away inside its own transaction and returns the
 * row id, so callers can later pass that id to delete. deleteByMeetingId clears all rows of one
 * meeting at once. dropTable empties the table immediately instead of handing back a statement.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.MeetingHistory;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps MEETINGS_HISTORY rows, one per country and meeting, to MeetingHistory objects. A row is
 * known by its own ID, which save hands back.
 */
public class MeetingsHistoryRepository extends DatabaseRepositoryImpl {

    @Override
    public List<MeetingHistory> listAll() {
        List<MeetingHistory> list = new ArrayList<>();
        // The list is created before the cursor check, but a null cursor still returns null rather
        // than that empty list.
        Cursor cursor = getCursor("SELECT * FROM MEETINGS_HISTORY", null);
        if (cursor == null) {
            return null;
        }

        int idxId = cursor.getColumnIndex("ID");
        int idxMeetingId = cursor.getColumnIndex("MEETING_ID");
        int idxCountryId = cursor.getColumnIndex("COUNTRY_ID");
        int idxAgreed = cursor.getColumnIndex("AGREED");
        int idxAttitude = cursor.getColumnIndex("ATTITUDE");
        int idxVotes = cursor.getColumnIndex("VOTES");

        while (cursor.moveToNext()) {
            MeetingHistory meetingHistory = new MeetingHistory();
            meetingHistory.setId(cursor.getInt(idxId));
            meetingHistory.setMeetingId(cursor.getInt(idxMeetingId));
            meetingHistory.setCountryId(cursor.getInt(idxCountryId));
            meetingHistory.setAgreed(cursor.getInt(idxAgreed) == 1);
            meetingHistory.setAttitude(cursor.getInt(idxAttitude));
            meetingHistory.setVotes(cursor.getInt(idxVotes));
            list.add(meetingHistory);
        }
        closeCursor(cursor);
        return list;
    }

    /**
     * Inserts at once, not through the save queue, because the caller keeps the new row id for
     * later updates and deletes. Returns -1 when the insert fails.
     */
    public int save(MeetingHistory meetingHistory) {
        if (meetingHistory == null) {
            return -1;
        }
        SQLiteStatement statement = createInsertStatement(meetingHistory);
        getDb().beginTransaction();
        try {
            // executeInsert gives the new row's id, or -1 when SQLite reports failure. The long is
            // narrowed to int for the caller.
            long id = statement.executeInsert();
            // Marking success before returning lets endTransaction in the finally block commit. On
            // an SQLException success is never marked, so endTransaction rolls the insert back and
            // -1 is returned.
            getDb().setTransactionSuccessful();
            return (int) id;
        } catch (SQLException e) {
            KievanLog.error("SQL: MeetingsHistoryRepository -> save(): " + e.getMessage());
            return -1;
        } finally {
            getDb().endTransaction();
        }
    }

    @Override
    public void delete(int id) {
        deleteInTransactionById("DELETE FROM MEETINGS_HISTORY WHERE ID = ?", id);
    }

    public void deleteByMeetingId(int meetingId) {
        // MEETING_ID is not unique here. With three countries in one meeting, this removes all
        // three rows.
        deleteInTransactionById("DELETE FROM MEETINGS_HISTORY WHERE MEETING_ID = ?", meetingId);
    }

    @Override
    public void dropTable() {
        createDropStatement().execute();
    }

    public SQLiteStatement createInsertStatement(MeetingHistory meetingHistory) {
        // ID is left out of the column list, and save reads the id back from executeInsert
        // instead.
        SQLiteStatement statement = getDb().compileStatement("INSERT INTO MEETINGS_HISTORY " +
                "(MEETING_ID,COUNTRY_ID,AGREED,ATTITUDE,VOTES ) VALUES (?1, ?2, ?3, ?4, ?5)");

        statement.bindAllArgsAsStrings(new String[]{
                String.valueOf(meetingHistory.getMeetingId()),
                String.valueOf(meetingHistory.getCountryId()),
                String.valueOf(meetingHistory.isAgreed() ? 1 : 0),
                String.valueOf(meetingHistory.getAttitude()),
                String.valueOf(meetingHistory.getVotes())
        });
        return statement;
    }

    public SQLiteStatement createDropStatement() {
        return getDb().compileStatement("DELETE FROM MEETINGS_HISTORY");
    }
}
