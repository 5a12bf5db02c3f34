package com.garvavo.kievanrus.helperClass;

import android.os.AsyncTask;

import com.badlogic.gdx.Gdx;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.controllers3DBattle.ModelsCreatorByTypeController;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads the battle's textures (the landscape of the target country's map type and both sides'
 * emblems) and then every model of PathFactory. Both need the render thread, so the work is
 * posted there before the task starts, ahead of anything the unit tasks post later; the task
 * finishes once it has run, or when it is cancelled.
 */
public class AsyncDownloadTexture extends AsyncTask<Void, Void, Void> {

    private final int targetCountryId;
    private final CountDownLatch loaded = new CountDownLatch(1);

    public AsyncDownloadTexture(int targetCountryId) {
        this.targetCountryId = targetCountryId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        int playerId = PlayerCountry.getInstance().getId();
        // The enemy is the target, or the invader when the player's own country is attacked.
        int enemyId = targetCountryId != playerId ? targetCountryId
                : InvasionController.getInstance().getInvasionById(GameController.ourInstance().invasionId).getInvaderCountryId();
        Gdx.app.postRunnable(() -> {
            TextureFactory.ourInstance().load(Map3DConstants.getMapTypeByCountryId(targetCountryId), playerId, enemyId);
            ModelsCreatorByTypeController.ourInstance().loadingModels();
            loaded.countDown();
        });
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            while (!isCancelled() && !loaded.await(50, TimeUnit.MILLISECONDS)) {
                // waiting for the render thread
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
