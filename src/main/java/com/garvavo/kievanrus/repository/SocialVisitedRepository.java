/*
 * Reads and writes the SOCIAL_VISITED flags, turning each integer column into a boolean on a
 * SocialVisited object. load reads the first row. save compiles an insert through
 * createInsertStatement and hands it to DatabaseHelper.save. dropTable empties the table with a
 * DELETE. Flags are written as 1 or 0, so a flag loads back as true only when it was stored as 1.
 */
package com.garvavo.kievanrus.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.garvavo.kievanrus.models.SocialVisited;

public class SocialVisitedRepository extends DatabaseRepositoryImpl {

    // Methods

    public SocialVisited load() {
        // A null cursor makes load return null, so callers must handle a null result.
        Cursor c = getCursor("SELECT * FROM SOCIAL_VISITED", null);
        if (c == null) {
            return null;
        }

        int column_FACEBOOK_VISITED = c.getColumnIndex("FACEBOOK_VISITED");
        int column_VKONTAKTE_VISITED = c.getColumnIndex("VKONTAKTE_VISITED");
        int column_INSTAGRAM_VISITED = c.getColumnIndex("INSTAGRAM_VISITED");
        int column_TWITTER_VISITED = c.getColumnIndex("TWITTER_VISITED");
        int column_FACEBOOK_INVITED = c.getColumnIndex("FACEBOOK_INVITED");
        int column_VKONTAKTE_INVITED = c.getColumnIndex("VKONTAKTE_INVITED");
        int column_TWITTER_INVITED = c.getColumnIndex("TWITTER_INVITED");

        // Only the first row is read and any later rows are ignored, so the table is treated as
        // holding one record.
        c.moveToNext();
        SocialVisited socialVisited = new SocialVisited();
        // A stored 1 becomes true and anything else becomes false; for example, both 0 and 2 load
        // as false.
        socialVisited.setFacebookVisited(c.getInt(column_FACEBOOK_VISITED) == 1);
        socialVisited.setVkontakteVisited(c.getInt(column_VKONTAKTE_VISITED) == 1);
        socialVisited.setInstagramVisited(c.getInt(column_INSTAGRAM_VISITED) == 1);
        socialVisited.setTwitterVisited(c.getInt(column_TWITTER_VISITED) == 1);
        socialVisited.setFacebookInvited(c.getInt(column_FACEBOOK_INVITED) == 1);
        socialVisited.setVkontakteInvited(c.getInt(column_VKONTAKTE_INVITED) == 1);
        socialVisited.setTwitterInvited(c.getInt(column_TWITTER_INVITED) == 1);
        closeCursor(c);
        return socialVisited;
    }

    @Override
    public void dropTable() {
        SQLiteStatement st = createDropStatement();
        st.execute();
    }

    public void save(SocialVisited socialVisited) {
        // A null argument is ignored and nothing is written.
        if (socialVisited == null) {
            return;
        }

        SQLiteStatement st = createInsertStatement(socialVisited);
        DatabaseHelper.save(st);
    }

    /**
     * Binds the seven flags as the strings "1" or "0" in the same order as the column list, so ?1
     * is FACEBOOK_VISITED and ?7 is TWITTER_INVITED. Reordering either side moves values into the
     * wrong columns.
     */
    public SQLiteStatement createInsertStatement(SocialVisited socialVisited) {
        SQLiteStatement st = getDb().compileStatement("INSERT INTO SOCIAL_VISITED (FACEBOOK_VISITED,VKONTAKTE_VISITED,INSTAGRAM_VISITED,TWITTER_VISITED,FACEBOOK_INVITED,VKONTAKTE_INVITED,TWITTER_INVITED ) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)");
        st.bindAllArgsAsStrings(new String[]{
                String.valueOf(socialVisited.getFacebookVisited() ? 1 : 0),
                String.valueOf(socialVisited.getVkontakteVisited() ? 1 : 0),
                String.valueOf(socialVisited.getInstagramVisited() ? 1 : 0),
                String.valueOf(socialVisited.getTwitterVisited() ? 1 : 0),
                String.valueOf(socialVisited.getFacebookInvited() ? 1 : 0),
                String.valueOf(socialVisited.getVkontakteInvited() ? 1 : 0),
                String.valueOf(socialVisited.getTwitterInvited() ? 1 : 0)});
        return st;
    }

    /**
     * A DELETE without WHERE removes every row but keeps the table.
     */
    public SQLiteStatement createDropStatement() {
        SQLiteStatement st = getDb().compileStatement("DELETE FROM SOCIAL_VISITED");
        return st;
    }

}
