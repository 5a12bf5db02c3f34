/*
 * Background task that places archer detachments for the 3D battle of one invasion. For a new
 * battle it clears old archer detachments and their cell marks, and derives player and bot archer
 * counts from the invasion and the defending army, depending on whether the player invaded. It
 * records both counts in armyPotentials, adds units for each side with a positive count, and posts
 * mergeModels to the libGDX thread. For a saved world it only merges when world models are done;
 * otherwise it clears and rebuilds units from the saved InstancedInfo lists. The first two execute
 * arguments are handed to addUnits for player and bot.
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

public class AsyncDownloadArcher extends AsyncTask<Integer, Void, Void> {

    /**
     * Selects which invasion's archer counts are read in the new-battle branch.
     */
    private int invasionId;

    public AsyncDownloadArcher(int invasionId) {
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

        // Chooses between building units from the invasion and restoring them from the saved 3D
        // world.
        boolean loadSaveWorld = GameEngineController.getSave3DRepository().isSavedWorld();

        if (!loadSaveWorld) {
            //очищаем перед добавлением, иначе накладуються старые модели
            if (gameController.archerController.baseCollections.size() > 0) {
                // Every detachment's cell is reset to -1 before the collections are cleared, since
                // afterwards the detachments, and with them their cells, can no longer be reached.
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.archerController.baseCollections.entrySet()) {
                    for (Detachment detachment: entry.getValue()) {
                        gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                    }
                }
                gameController.archerController.baseCollections.clear();
            }
            gameController.archerController.clear();

            // The result is used without a null check, so invasionId must name an existing
            // invasion.
            Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

            BigInteger playerAmount = BigInteger.ZERO;
            BigInteger botAmount = BigInteger.ZERO;

            //attack
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {

                // When the player invaded, the player count comes from the invasion and the bot
                // count from the target country's defending army.
                playerAmount = invasion.getArchers();

                //botAmount
                List<ArmyUnit> units = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
                // Index -1 means the defending army has no archer entry, and the count stays 0.
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(units), ArmyUnitType.ARCHER);
                if (index > -1) {
                    // The amount is read as a decimal and rounded down. For example, 12.7 becomes
                    // 12.
                    botAmount = (new BigDecimal(units.get(index).getAmount())).setScale(0, RoundingMode.DOWN).toBigInteger();
                }

            } else {
                //defence

                //playerAmount
                List<ArmyUnit> units = InvasionController.getInstance().getDefendingArmyForPlayerCountry();
                int index = ArmyUnitFactory.getIndexByType(new ArrayList<>(units), ArmyUnitType.ARCHER);
                if (index > -1) {
                    // In defence the player's amount is parsed straight as an integer, without the
                    // decimal truncation used above.
                    playerAmount = new BigInteger(units.get(index).getAmount());
                }

                botAmount  = invasion.getArchers();
            }

            // Slot 1 of the archer start counts takes the bot argument, integers[1].
            GameEngineController.getSave3DGameController().countDetachmentsOnStart.get(TypeObjects.Archer)[1] = integers[1];
            // Both counts are stored as {player, bot}, including zeros.
            gameController.armyPotentials.put(TypeObjects.Archer, new BigInteger[]{playerAmount, botAmount});

            if (playerAmount.compareTo(BigInteger.ZERO) > 0) {
                // Player archers are rotated 90 degrees about Y and bot archers -90. isBoatAlone
                // is cleared only when the player has archers.
                gameController.archerController.addUnits(Side.PLAYER, 90, Vector3.Y, TypeObjects.Archer, integers[0], playerAmount, true);
                gameController.isBoatAlone = false;
            }
            if (botAmount.compareTo(BigInteger.ZERO) > 0) {
                gameController.archerController.addUnits(Side.BOT, -90, Vector3.Y, TypeObjects.Archer, integers[1], botAmount, true);
            }

            //мержим накидывается модель
            if (playerAmount.compareTo(BigInteger.ZERO) > 0 || botAmount.compareTo(BigInteger.ZERO) > 0) {
                // Model merging is posted to the libGDX application thread, and only when at least
                // one side got units.
                Gdx.app.postRunnable(() -> gameController.archerController.mergeModels(TypeObjects.Archer));
            }

        } else {
            // If world models are already done, the existing archer models are only merged, not
            // rebuilt.
            if (gameController.worldModelsController.isDone()) {
                //мержим накидывается модель
                Gdx.app.postRunnable(() -> gameController.archerController.mergeModels(TypeObjects.Archer));
            } else {
                //очищаем перед добавлением, иначе накладуються старые модели
                if (gameController.archerController.baseCollections.size() > 0) {
                    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.archerController.baseCollections.entrySet()) {
                        for (Detachment detachment: entry.getValue()) {
                            gameController.cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                        }
                    }
                    gameController.archerController.baseCollections.clear();
                }
                gameController.archerController.clear();

                // A missing saved archer entry means nothing is restored, but the merge is still
                // posted.
                boolean isEmpty = GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Archer) == null;
                if (!isEmpty) {
                    for (CopyOnWriteArrayList<InstancedInfo> instancedInfos : GameEngineController.getSave3DRepository().getAllDetachmentsInformation().get(TypeObjects.Archer)) {
                        gameController.archerController.addUnitsAfterSave(instancedInfos);
                    }
                }
                //мержим накидывается модель
                Gdx.app.postRunnable(() -> gameController.archerController.mergeModels(TypeObjects.Archer));
            }
        }

        // A 30 ms pause is made only while world models are not done. An interrupt is printed and
        // otherwise ignored.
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
