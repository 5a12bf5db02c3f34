package com.garvavo.kievanrus.updated;

/**
 * No-argument callback once the highscores have been loaded.
 */
public interface OnHighscoreLoadedListener {
    void highscoreLoaded();
}
