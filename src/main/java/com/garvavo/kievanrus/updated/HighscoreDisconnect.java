package com.garvavo.kievanrus.updated;

/**
 * No-argument callback when the highscore service has been disconnected.
 */
public interface HighscoreDisconnect {
    void highscoreDisconnect();
}
