/*
 * Builds the spearmen detachments for a 3D battle on an Android background thread, then queues
 * their model merge on the libGDX render thread. For a new battle it clears the old spearmen and
 * their grid cells, works out player and bot spearmen strength from the invasion and the defending
 * armies, records the pair in the GameController, and spawns units for each positive side. For a
 * saved world it re-merges the existing spearmen when the world models are done, or otherwise
 * rebuilds them from the saved detachment data.
 */
package com.garvavo.kievanrus.helperClass;

import android.os.AsyncTask;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor's invasion id is read only on the new-battle path. The execute arguments must
 * carry the player count first and the bot count second.
 */
public class AsyncDownloadSpearmen extends AsyncTask<Integer, Void, Void> {

    private int invasionId;

    public AsyncDownloadSpearmen(int id) {
        invasionId = id;
    }

    /**
     * These three lifecycle overrides only delegate to AsyncTask.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Integer... params) {
        GameController gameController = GameController.ourInstance();
        // The saved-world check picks the branch. The new-battle branch computes strengths, while
        // the saved branch reuses or restores detachments and never reads params.
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            // free the grid cells held by the previous detachments
            if (gameController.spearmenController.baseCollections.size() > 0) {
                // Each old detachment's cell gets index -1 before baseCollections is emptied,
                // because after the clear those coordinates are no longer reachable.
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.spearmenController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue())
                        gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                gameController.spearmenController.baseCollections.clear();
            }

            gameController.spearmenController.clear();
            // Here the invasion is looked up only on the new-battle path, unlike the siege and
            // rider tasks.
            Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
            BigInteger playerArmyPower = BigInteger.ZERO;
            BigInteger botArmyPower = BigInteger.ZERO;

            // The bot count from params[1] is recorded as the start count for spearmen in slot 1.
            GameEngineController.getSave3DGameController().countDetachmentsOnStart.get(TypeObjects.Spearmen)[1] = params[1];
            // The invader branch takes the player's strength from the invasion and the bot's from
            // the target country's defenders. The other branch swaps these sources.
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                playerArmyPower = invasion.getSpearmen();
                List<ArmyUnit> defendingArmyForCountry = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
                // A return of -1 means there is no spearman entry, so that side keeps zero
                // strength and spawns nothing.
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(defendingArmyForCountry), ArmyUnitType.SPEARMAN);
                if (index > -1) {
                    // The amount is rounded down to a whole number, so 40.5 gives 40.
                    botArmyPower = new BigDecimal(defendingArmyForCountry.get(index).getAmount()).setScale(0, RoundingMode.DOWN).toBigInteger();
                }
            } else {
                List<ArmyUnit> defendingArmyForPlayerCountry = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(defendingArmyForPlayerCountry), ArmyUnitType.SPEARMAN);
                if (index > -1) {
                    playerArmyPower = new BigInteger(defendingArmyForPlayerCountry.get(index).getAmount());
                }
                botArmyPower = invasion.getSpearmen();
            }
            // Slot 0 holds the player strength and slot 1 the bot strength. This replaces the
            // previous spearmen pair.
            gameController.armyPotentials.put(TypeObjects.Spearmen, new BigInteger[]{playerArmyPower, botArmyPower});

            if (playerArmyPower.compareTo(BigInteger.ZERO) > 0) {
                // Each side is spawned only when its strength is positive, and only a player spawn
                // clears isBoatAlone.
                gameController.spearmenController.addUnits(Side.PLAYER, 90, Vector3.Y, TypeObjects.Spearmen, params[0], playerArmyPower, true);
                gameController.isBoatAlone = false;
            }
            if (botArmyPower.compareTo(BigInteger.ZERO) > 0) {
                gameController.spearmenController.addUnits(Side.BOT, -90, Vector3.Y, TypeObjects.Spearmen, params[1], botArmyPower, true);
            }
            if (playerArmyPower.compareTo(BigInteger.ZERO) > 0 || botArmyPower.compareTo(BigInteger.ZERO) > 0) {
                // mergeModels must run on the render thread, so it is posted rather than called
                // here.
                Gdx.app.postRunnable(() -> {
                    gameController.spearmenController.mergeModels(TypeObjects.Spearmen);
                });
            }
        } else {
            // When the world models are done, the current spearmen are kept and only re-merged.
            if (gameController.worldModelsController.isDone()) {
                Gdx.app.postRunnable(() -> {
                    gameController.spearmenController.mergeModels(TypeObjects.Spearmen);
                });
            } else {
                if (gameController.spearmenController.baseCollections.size() > 0) {
                    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.spearmenController.baseCollections.entrySet()) {
                        for (Detachment detachment : entry.getValue()) {
                            gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                        }
                    }
                    gameController.spearmenController.baseCollections.clear();
                }
                gameController.spearmenController.clear();
                // isOpen means the save has no spearmen entry, so no units are restored before the
                // merge is posted.
                boolean isOpen = GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Spearmen) == null;
                if (!isOpen) {
                    for (CopyOnWriteArrayList<InstancedInfo> list : GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Spearmen)) {
                        gameController.spearmenController.addUnitsAfterSave(list);
                    }
                }
                Gdx.app.postRunnable(() -> {
                    gameController.spearmenController.mergeModels(TypeObjects.Spearmen);
                });
            }
        }

        // The 30 ms pause happens only while the world models are still not done. An interrupt is
        // printed and swallowed, and null is returned either way.
        if (!gameController.worldModelsController.isDone()) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
