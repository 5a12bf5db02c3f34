// Stand-in for Google Play Games' LeaderboardScore (play-services-games).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRank();
}
