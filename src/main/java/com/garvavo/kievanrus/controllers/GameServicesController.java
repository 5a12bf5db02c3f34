/*
 * Holds the Google Play Games sign-in account and the leaderboards, achievements and events
 * clients in an eagerly created singleton. Other code sets them and reads them back. The signedIn
 * flag is cached: checkIfSignedIn refreshes it from GoogleSignIn's last signed-in account, and
 * setSignedIn sets it directly.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.garvavo.kievanrus.utils.KievanLog;

public class GameServicesController {

    private static final GameServicesController ourInstance = new GameServicesController();
    /**
     * Each of these fields is null until its setter is called.
     */
    private GoogleSignInAccount googleSignInAccount;
    private LeaderboardsClient leaderboardsClient;
    private AchievementsClient achievementsClient;
    private EventsClient eventsClient;
    /**
     * Stays false until checkIfSignedIn or setSignedIn changes it.
     */
    private boolean signedIn;

    public static GameServicesController getInstance() {
        return ourInstance;
    }

    public boolean checkIfSignedIn(Context context) {
        // True when GoogleSignIn has a last signed-in account for the context; the result is also
        // stored for isSignedIn.
        signedIn = GoogleSignIn.getLastSignedInAccount(context) != null;
        return signedIn;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Logs an error when the account is null but still returns null, so callers must check.
     */
    public GoogleSignInAccount getGoogleSignInAccount() {
        if (googleSignInAccount == null) {
            KievanLog.main("GameServicesController -> getGoogleSignInAccount() ERROR googleSignInAccount is NULL!");
        }
        return googleSignInAccount;
    }

    public void setGoogleSignInAccount(GoogleSignInAccount googleSignInAccount) {
        this.googleSignInAccount = googleSignInAccount;
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return leaderboardsClient;
    }

    public void setLeaderboardsClient(LeaderboardsClient leaderboardsClient) {
        this.leaderboardsClient = leaderboardsClient;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }

    public void setAchievementsClient(AchievementsClient achievementsClient) {
        this.achievementsClient = achievementsClient;
    }

    public void setEventsClient(EventsClient eventsClient) {
        this.eventsClient = eventsClient;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }
}
