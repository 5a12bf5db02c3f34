// Stand-in for Google Play Games' LeaderboardScoreBuffer (play-services-games).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScoreBuffer {
    int getCount();

    LeaderboardScore get(int position);
}
