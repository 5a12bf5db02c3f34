/*
 * Seven flags record which social pages were visited or had friends invited to them. Each flag has
 * its own getter and setter. getUpdateString writes all seven at once into the single row. Because
 * every column is overwritten, the object should hold the stored values before a flag is changed
 * and saved; flags left at their default false would otherwise clear saved ones.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * Which social pages the player has visited and to which the player has invited friends, each
 * rewarded once. Kept as the single SOCIAL_VISITED row.
 */
public class SocialVisited implements Savable {
    /**
     * Four pages have a visited flag, but only three of them have an invited flag below.
     */
    private boolean facebookVisited;
    private boolean vkontakteVisited;
    private boolean instagramVisited;
    private boolean twitterVisited;
    private boolean facebookInvited;
    private boolean vkontakteInvited;
    private boolean twitterInvited;

    public boolean getFacebookVisited() {
        return facebookVisited;
    }

    public void setFacebookVisited(boolean facebookVisited) {
        this.facebookVisited = facebookVisited;
    }

    public boolean getVkontakteVisited() {
        return vkontakteVisited;
    }

    public void setVkontakteVisited(boolean vkontakteVisited) {
        this.vkontakteVisited = vkontakteVisited;
    }

    public boolean getInstagramVisited() {
        return instagramVisited;
    }

    public void setInstagramVisited(boolean instagramVisited) {
        this.instagramVisited = instagramVisited;
    }

    public boolean getTwitterVisited() {
        return twitterVisited;
    }

    public void setTwitterVisited(boolean twitterVisited) {
        this.twitterVisited = twitterVisited;
    }

    public boolean getFacebookInvited() {
        return facebookInvited;
    }

    public void setFacebookInvited(boolean facebookInvited) {
        this.facebookInvited = facebookInvited;
    }

    public boolean getVkontakteInvited() {
        return vkontakteInvited;
    }

    public void setVkontakteInvited(boolean vkontakteInvited) {
        this.vkontakteInvited = vkontakteInvited;
    }

    public boolean getTwitterInvited() {
        return twitterInvited;
    }

    public void setTwitterInvited(boolean twitterInvited) {
        this.twitterInvited = twitterInvited;
    }

    /**
     * The SQL uses %d, so each boolean is written as 1 or 0. For example, with only
     * facebookVisited true, FACEBOOK_VISITED = 1 and all six other columns are 0.
     */
    @Override
    public String getUpdateString() {
        // The table holds one row, so no WHERE clause.
        return String.format(Locale.US,
                "UPDATE SOCIAL_VISITED SET " +
                        " FACEBOOK_VISITED = %d, VKONTAKTE_VISITED = %d, INSTAGRAM_VISITED = %d, TWITTER_VISITED = %d," +
                        " FACEBOOK_INVITED = %d, VKONTAKTE_INVITED = %d, TWITTER_INVITED = %d",
                this.facebookVisited ? 1 : 0,
                this.vkontakteVisited ? 1 : 0,
                this.instagramVisited ? 1 : 0,
                this.twitterVisited ? 1 : 0,
                this.facebookInvited ? 1 : 0,
                this.vkontakteInvited ? 1 : 0,
                this.twitterInvited ? 1 : 0);
    }
}
