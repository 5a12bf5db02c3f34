// Stand-in for Google Play Games' GamesClient (play-services-games): where game popups (e.g. an
// unlocked achievement) would show. With nobody signed in none ever show, so nothing is kept.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
