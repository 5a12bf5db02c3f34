/*
 * Runs Bullet.init() on a background thread, then, back on the main thread, sets isBulletInit on
 * the world-model controller.
 */
package com.garvavo.kievanrus.helperClass;

import android.os.AsyncTask;

import com.badlogic.gdx.physics.bullet.Bullet;
import com.garvavo.kievanrus.controllers.GameController;

public class AsyncBulletInit extends AsyncTask <Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        Bullet.init();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // If the game controller or its world-model controller is still null, the flag stays
        // unset, and this task does not retry.
        if (GameController.ourInstance() != null) {
            if (GameController.ourInstance().worldModelsController != null) {
                GameController.ourInstance().worldModelsController.isBulletInit = true;
            }
        }
        super.onPostExecute(aVoid);
    }
}
