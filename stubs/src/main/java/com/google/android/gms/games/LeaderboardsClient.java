// Stand-in for Google Play Games' LeaderboardsClient (play-services-games), signed out: scores
// are not sent, and the leaderboard screen and rank queries fail as signed out.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {

    LeaderboardsClient() {
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        return Games.notSignedIn();
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        return Games.notSignedIn();
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(
            String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return Games.notSignedIn();
    }

    /** One page of a leaderboard's scores. */
    public interface LeaderboardScores {
        Leaderboard getLeaderboard();

        LeaderboardScoreBuffer getScores();

        void release();
    }
}
