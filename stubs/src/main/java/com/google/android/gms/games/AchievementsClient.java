// Stand-in for Google Play Games' AchievementsClient (play-services-games), signed out:
// progress is not recorded and the achievements screen can't be opened.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {

    AchievementsClient() {
    }

    /** Signed out: the step is dropped. */
    public void increment(String id, int numSteps) {
    }

    /** Signed out: nothing is unlocked. */
    public void unlock(String id) {
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.notSignedIn();
    }
}
