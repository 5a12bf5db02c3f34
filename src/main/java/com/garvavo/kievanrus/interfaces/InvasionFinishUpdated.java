package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.models.Invasion;

/**
 * Listener that is handed the Invasion that has just finished.
 */
public interface InvasionFinishUpdated {
    void onInvasionFinishUpdated(Invasion invasion);
}
