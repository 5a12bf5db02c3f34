// Stand-in for Google Play Games' LeaderboardVariant (play-services-games): one time span and
// collection of a leaderboard, with the Play Games values of those constants.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_DAILY = 0;
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;

    int getCollection();

    int getTimeSpan();

    boolean hasPlayerInfo();

    long getPlayerRank();

    long getRawPlayerScore();

    long getNumScores();
}
