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
 * Background task that fills the swordsman controller for one invasion's 3D battle, from the
 * current armies or from saved detachment data. It needs at least two params: params[0] for the
 * player side and params[1] for the bot side.
 */
public class AsyncDownloadSwordsman extends AsyncTask<Integer, Void, Void> {

    private int invasionId;

    public AsyncDownloadSwordsman(int id) {
        invasionId = id;
    }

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
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        // Without a saved world, the detachments are recomputed from the armies. With one, they
        // are restored from the save.
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            // free the grid cells held by the previous detachments
            if (gameController.swordsmanController.baseCollections.size() > 0) {
                // Cells are released before baseCollections is cleared, because the detachments
                // are the only record of which cells they occupy. -1 marks a cell free. Only
                // swordsman detachments are released.
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.swordsmanController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue())
                        gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                gameController.swordsmanController.baseCollections.clear();
            }

            gameController.swordsmanController.clear();
            BigInteger playerArmyPower = BigInteger.ZERO;
            BigInteger botArmyPower = BigInteger.ZERO;

            // Only the bot value goes into the starting detachment counts.
            GameEngineController.getSave3DGameController().countDetachmentsOnStart.get(TypeObjects.Swordsman)[1] = params[1];
            // If the player is the invader, the player's strength is the invasion's swordsmen and
            // the bot's is the target's defending swordsmen. Otherwise the sources swap.
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                playerArmyPower = invasion.getSwordsmen();
                List<ArmyUnit> defendingArmyForCountry = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(defendingArmyForCountry), ArmyUnitType.SWORDSMAN);
                // An index of -1 means no swordsmen in that army, so that side stays at zero.
                if (index > -1) {
                    // Truncated toward zero, so 7.9 becomes 7.
                    botArmyPower = new BigDecimal(defendingArmyForCountry.get(index).getAmount()).setScale(0, RoundingMode.DOWN).toBigInteger();
                }
            } else {
                List<ArmyUnit> defendingArmyForPlayerCountry = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(defendingArmyForPlayerCountry), ArmyUnitType.SWORDSMAN);
                if (index > -1) {
                    playerArmyPower = new BigInteger(defendingArmyForPlayerCountry.get(index).getAmount());
                }
                botArmyPower = invasion.getSwordsmen();
            }
            // Stored as {player, bot}, even when both are zero.
            gameController.armyPotentials.put(TypeObjects.Swordsman, new BigInteger[]{playerArmyPower, botArmyPower});

            if (playerArmyPower.compareTo(BigInteger.ZERO) > 0) {
                // Player and bot are rotated 90 and -90 about Y respectively. A side with zero
                // strength gets no units.
                gameController.swordsmanController.addUnits(Side.PLAYER, 90, Vector3.Y, TypeObjects.Swordsman, params[0], playerArmyPower, true);
                gameController.isBoatAlone = false;
            }
            if (botArmyPower.compareTo(BigInteger.ZERO) > 0) {
                gameController.swordsmanController.addUnits(Side.BOT, -90, Vector3.Y, TypeObjects.Swordsman, params[1], botArmyPower, true);
            }
            // No merge is posted when neither side has swordsmen.
            if (playerArmyPower.compareTo(BigInteger.ZERO) > 0 || botArmyPower.compareTo(BigInteger.ZERO) > 0) {
                // mergeModels is posted to the libGDX render thread instead of running on this
                // worker thread.
                Gdx.app.postRunnable(() -> {
                    gameController.swordsmanController.mergeModels(TypeObjects.Swordsman);
                });
            }
        } else {
            // Built world models need only a re-merge. Otherwise the controller is cleared and
            // refilled from the save.
            if(gameController.worldModelsController.isDone()){
                Gdx.app.postRunnable(() -> {
                    gameController.swordsmanController.mergeModels(TypeObjects.Swordsman);
                });
            } else {
                if (gameController.swordsmanController.baseCollections.size() > 0) {
                    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.swordsmanController.baseCollections.entrySet()) {
                        for (Detachment detachment : entry.getValue()) {
                            gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                        }
                    }
                    gameController.swordsmanController.baseCollections.clear();
                }
                gameController.swordsmanController.clear();
                // isOpen is true when the save has no swordsman data. The controller then stays
                // empty, yet the merge is still posted.
                boolean isOpen = GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Swordsman) == null;
                if (!isOpen) {
                    for (CopyOnWriteArrayList<InstancedInfo> list : GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Swordsman)) {
                        gameController.swordsmanController.addUnitsAfterSave(list);
                    }
                }
                Gdx.app.postRunnable(() -> {
                    gameController.swordsmanController.mergeModels(TypeObjects.Swordsman);
                });
            }
        }
        // The 40 ms pause happens only while world models are not done. An interrupt just ends it
        // early and is printed.
        if(!gameController.worldModelsController.isDone()) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
