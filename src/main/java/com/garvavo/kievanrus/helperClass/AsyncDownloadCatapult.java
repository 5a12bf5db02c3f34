/*
 * Builds the siege-weapon detachments for a 3D battle on an Android background thread, then queues
 * their model merge on the libGDX render thread. For a new battle it frees the grid cells of the
 * old detachments and works out the player and bot siege strengths from the invasion and the
 * defending army. It then stores both strengths in the shared GameController and spawns units for
 * each side whose strength is positive. When a saved world exists, it either only re-merges the
 * models or rebuilds the detachments from the saved data.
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
 * Each instance holds one invasion id. params[0] and params[1] are read only on the new-battle
 * path, so that path needs at least two non-null execute arguments.
 */
public class AsyncDownloadCatapult extends AsyncTask<Integer, Void, Void> {

    private int invasionId;

    public AsyncDownloadCatapult(int id) {
        invasionId = id;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        GameController gameController = GameController.ourInstance();
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);
        // Cells must be released while baseCollections still holds the detachments, because a
        // detachment is the only route to its column and row. Clearing first would leave those
        // cells holding their old detachment index.
        if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
            // free the grid cells held by the previous detachments
            if (gameController.catapultController.baseCollections.size() > 0) {
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.catapultController.baseCollections.entrySet()) {
                    for (Detachment detachment : entry.getValue())
                        gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                gameController.catapultController.baseCollections.clear();
            }

            gameController.catapultController.clear();
            // Both strengths start at zero, so a side whose army lacks siege weapons spawns
            // nothing below.
            BigInteger playerArmyPower = BigInteger.ZERO;
            BigInteger botArmyPower = BigInteger.ZERO;

            GameEngineController.getSave3DGameController().countDetachmentsOnStart.get(TypeObjects.Siege_Weapon)[1] = params[1];
            // When the player is the invader, the player's strength is the invasion's siege figure
            // and the bot's comes from the target country's defending army. Otherwise the roles
            // swap, and the player's own defending army supplies the player side.
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                playerArmyPower = invasion.getSiegeWeapon();
                List<ArmyUnit> defendingArmyForCountry = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
                // An index of -1 means no siege unit was found, which leaves that strength at
                // zero.
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(defendingArmyForCountry), ArmyUnitType.SIEGE_WEAPON);
                if (index > -1) {
                    // The amount is truncated toward zero, so an amount of 12.7 becomes 12.
                    botArmyPower = new BigDecimal(defendingArmyForCountry.get(index).getAmount()).setScale(0, RoundingMode.DOWN).toBigInteger();
                }
            } else {
                List<ArmyUnit> defendingArmyForPlayerCountry = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(defendingArmyForPlayerCountry), ArmyUnitType.SIEGE_WEAPON);
                if (index > -1) {
                    playerArmyPower = new BigInteger(defendingArmyForPlayerCountry.get(index).getAmount());
                }
                botArmyPower = invasion.getSiegeWeapon();
            }
            // The pair is stored as {player, bot} and replaces any earlier siege entry.
            gameController.armyPotentials.put(TypeObjects.Siege_Weapon, new BigInteger[]{playerArmyPower, botArmyPower});

            if (playerArmyPower.compareTo(BigInteger.ZERO) > 0) {
                // The two addUnits calls differ only in the side, the signed 90 passed with the Y
                // axis, the count from params and the strength.
                gameController.catapultController.addUnits(Side.PLAYER, 90, Vector3.Y, TypeObjects.Siege_Weapon, params[0], playerArmyPower, true);
                gameController.isBoatAlone = false;
            }
            if (botArmyPower.compareTo(BigInteger.ZERO) > 0) {
                gameController.catapultController.addUnits(Side.BOT, -90, Vector3.Y, TypeObjects.Siege_Weapon, params[1], botArmyPower, true);
            }
            // Nothing is queued and isPause is left alone when both strengths are zero.
            if (playerArmyPower.compareTo(BigInteger.ZERO) > 0 || botArmyPower.compareTo(BigInteger.ZERO) > 0) {
                gameController.isPause = false;

                // The merge is posted so that it runs on the render thread rather than on this
                // worker thread.
                Gdx.app.postRunnable(() -> {
                    gameController.catapultController.mergeModels(TypeObjects.Siege_Weapon);
                });
            }
        } else {
            // If the world models are already done, the existing detachments are kept and only the
            // merge is queued again.
            if (gameController.worldModelsController.isDone()) {
                Gdx.app.postRunnable(() -> {
                    gameController.catapultController.mergeModels(TypeObjects.Siege_Weapon);
                });
            } else {
                if (gameController.catapultController.baseCollections.size() > 0) {
                    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.catapultController.baseCollections.entrySet()) {
                        for (Detachment detachment : entry.getValue()) {
                            gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                        }
                    }
                    gameController.catapultController.baseCollections.clear();
                }
                gameController.catapultController.clear();
                // isOpen is true when the save has no siege entry. In that case the controller
                // stays empty, but the merge is still posted.
                boolean isOpen = GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Siege_Weapon) == null;
                if (!isOpen) {
                    for (CopyOnWriteArrayList<InstancedInfo> list : GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Siege_Weapon)) {
                        gameController.catapultController.addUnitsAfterSave(list);
                    }
                }
                Gdx.app.postRunnable(() -> {
                    gameController.catapultController.mergeModels(TypeObjects.Siege_Weapon);
                });
            }

        }

        // This 30 ms pause runs on every path. An interrupt is printed and swallowed, and the task
        // still returns null.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
