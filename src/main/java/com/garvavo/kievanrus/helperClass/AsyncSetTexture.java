package com.garvavo.kievanrus.helperClass;

import android.os.AsyncTask;

import com.garvavo.kievanrus.controllers3DBattle.GameController;

/**
 * Puts the loaded unit textures on every unit model of the battle's controllers. Siege weapons
 * keep the skin they were built with.
 */
public class AsyncSetTexture extends AsyncTask<GameController, Void, Void> {

    @Override
    protected Void doInBackground(GameController... gameControllers) {
        GameController gameController = gameControllers[0];
        gameController.archerController.setTexture();
        gameController.riderController.setTexture();
        gameController.spearmenController.setTexture();
        gameController.swordsmanController.setTexture();
        gameController.boatController.setTexture();
        return null;
    }
}
