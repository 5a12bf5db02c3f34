/*
 * Background task that places warship detachments for the 3D battle of one invasion. For a new
 * battle it clears old boat detachments and their cell marks, records the bot argument as the boat
 * start count, and derives player and bot warship counts. The counts come from the invasion and
 * the defending army, depending on whether the player invaded. It stores them in armyPotentials,
 * adds units for each side with a positive count, and posts mergeModels to the libGDX thread. For
 * a saved world it merges, or rebuilds from the saved InstancedInfo lists, depending on whether
 * world models are done.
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

public class AsyncDownloadBoat extends AsyncTask<Integer, Void, Void> {
    /**
     * Selects which invasion's warship counts are read.
     */
    private int invasionId;

    public AsyncDownloadBoat(int invasionId) {
        this.invasionId = invasionId;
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
    protected Void doInBackground(Integer... integers) {
        GameController gameController = GameController.ourInstance();
        // Fetched before the save check, so the lookup runs on both branches but is used only for
        // a new battle.
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

        boolean loadSaveWorld = GameEngineController.getSave3DRepository().isSavedWorld();
        // Chooses between building boats from the invasion and restoring them from the saved 3D
        // world.
        if (!loadSaveWorld) {
            //очищаем перед добавлением, иначе накладуються старые модели
            if (gameController.boatController.baseCollections.size() > 0) {
                // Each boat detachment's cell index is reset to -1 before the collections are
                // cleared, while the detachments are still reachable.
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.boatController.baseCollections.entrySet()) {
                    for (Detachment detachment: entry.getValue()) {
                        gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                    }
                }
                gameController.boatController.baseCollections.clear();
            }
            gameController.boatController.clear();

            BigInteger playerAmount = BigInteger.ZERO;
            BigInteger botAmount = BigInteger.ZERO;

            // Slot 1 of the boat start counts takes integers[1]. This is set before the counts are
            // computed, unlike the archer task.
            GameEngineController.getSave3DGameController().countDetachmentsOnStart.get(TypeObjects.Boat)[1] = integers[1];

            //attack
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                // When the player invaded, the player count comes from the invasion and the bot
                // count from the target's defending army.
                playerAmount = invasion.getWarships();

                //botAmount
                List<ArmyUnit> units = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
                // Index -1 means the defending army has no warship entry, so the count stays 0.
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(units), ArmyUnitType.WARSHIP);
                if (index > -1) {
                    // The amount is read as a decimal and rounded down. For example, 4.9 becomes
                    // 4.
                    botAmount = (new BigDecimal(units.get(index).getAmount())).setScale(0, RoundingMode.DOWN).toBigInteger();
                }

            } else {
                //defence

                //playerAmount
                List<ArmyUnit> units = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(units), ArmyUnitType.WARSHIP);
                if (index > -1) {
                    // In defence the player's amount is parsed directly as an integer.
                    playerAmount = new BigInteger(units.get(index).getAmount());
                }

                botAmount  = invasion.getWarships();
            }

            // Both counts are stored as {player, bot}, even when one is zero.
            gameController.armyPotentials.put(TypeObjects.Boat, new BigInteger[]{playerAmount, botAmount});

            if (playerAmount.compareTo(BigInteger.ZERO) > 0) {
                // Player boats face 135 degrees about Y and bot boats -65. Each side is added only
                // with a positive count.
                gameController.boatController.addUnits(Side.PLAYER, 135, Vector3.Y, TypeObjects.Boat, integers[0], playerAmount, true);
            }
            if (botAmount.compareTo(BigInteger.ZERO) > 0) {
                gameController.boatController.addUnits(Side.BOT, -65, Vector3.Y, TypeObjects.Boat, integers[1], botAmount, true);
            }

            if (playerAmount.compareTo(BigInteger.ZERO) > 0 || botAmount.compareTo(BigInteger.ZERO) > 0) {
                //мержим накидывается модель
                Gdx.app.postRunnable(() -> gameController.boatController.mergeModels(TypeObjects.Boat));
            }

        } else {
            // If world models are already done, the existing boat models are only merged.
            if (gameController.worldModelsController.isDone()) {
                //мержим накидывается модель
                Gdx.app.postRunnable(() -> gameController.boatController.mergeModels(TypeObjects.Boat));
            } else {
                //очищаем перед добавлением, иначе накладуються старые модели
                if (gameController.boatController.baseCollections.size() > 0) {
                    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.boatController.baseCollections.entrySet()) {
                        for (Detachment detachment: entry.getValue()) {
                            gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                        }
                    }
                    gameController.boatController.baseCollections.clear();
                }
                gameController.boatController.clear();

                // A missing saved boat entry skips restoring, but the merge is still posted.
                boolean isEmpty = GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Boat) == null;
                if (!isEmpty) {
                    for (CopyOnWriteArrayList<InstancedInfo> instancedInfos : GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Boat)) {
                        gameController.boatController.addUnitsAfterSave(instancedInfos);
                    }
                }
                //мержим накидывается модель
                Gdx.app.postRunnable(() -> gameController.boatController.mergeModels(TypeObjects.Boat));
            }
        }

        // A 30 ms pause is made only while world models are not done. An interrupt is just
        // printed.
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
