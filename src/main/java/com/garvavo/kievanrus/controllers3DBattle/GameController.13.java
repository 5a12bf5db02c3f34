package com.garvavo.kievanrus.controllers3DBattle;

import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.cyphercove.flexbatch.FlexBatch;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the battle screen controller. It holds the per-type unit controllers and moves the turn
 * between player and bot. isQueuePlayer is true during the player's turn and is mirrored into user
 * settings whenever it changes.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    private boolean isExplosion = false;
    private boolean isMovingUnits = false;

    public Detachment selectedDetachments;

    public int currentBehavior = 0;

    public boolean isQueuePlayer = true;
    public boolean isPause;
    public boolean dialogMilitary;

    public SpriteBatch spriteBatch;

    public boolean isTakeTheTurn;

    public boolean isEndGame = false;

    public boolean isCallBot = false;
    public boolean isAttackCore = false;

    public ArcherController archerController;
    public BoatController boatController;
    public CatapultController catapultController;
    public SwordsmanController swordsmanController;
    public RiderController riderController;
    public SpearmenController spearmenController;
    public CellController cellController;
    public CloseGridController closeGridController;
    public CloudBorderController cloudBorderController;
    public WorldModelsController worldModelsController;
    public Interactive3DController interactiveController;

    private FlexBatch flexBatch;

    public DecalBatch decalBatch;
    private ControlPointOnMap controlPointOnMap;

    /**
     * Keeps only the leading run of cells that closeGridController allows and drops everything
     * from the first refused cell on, so a blocked cell also hides the cells behind it. The
     * caller's list is cleared and refilled in place.
     */
    private void deleteCellsWhenOutBorders(ArrayList<Cell> cells, boolean isDirectAttack, int mines) {
        ArrayList<Cell> canAttackCells = new ArrayList<>();
        for (Cell one : cells) {
            if (closeGridController.isPathAllowed(one, isDirectAttack)) {
                canAttackCells.add(one);
            } else {
                break;
            }
        }
        cells.clear();

        int lenAttack;
        int lenMine = mines;

        // When the run starts on the detachment's own cell, that cell is not counted against the
        // mine budget. For example, with mines = 2 and five allowed cells, it keeps 3 cells: its
        // own cell plus two. The count is capped at the run length, so mines = 7 keeps all five.
        // This check needs selectedDetachments to be set whenever the run is not empty.
        if (canAttackCells.size() > 0
                && canAttackCells.get(0).getColumn() == selectedDetachments.getCellDetachment().getColumn()
                && canAttackCells.get(0).getRow() == selectedDetachments.getCellDetachment().getRow()) {
            if (lenMine >= canAttackCells.size()) {
                lenMine = canAttackCells.size();
            } else {
                lenMine++;
            }
        }

        lenAttack = lenMine;
        cells.addAll(canAttackCells.subList(0, lenAttack));
    }

    /**
     * Only these five types are forwarded. Any other type is a no-op.
     */
    public void setAttackers(TypeObjects objects, int value) {
        switch (objects) {
            case Spearmen:
                spearmenController.setAttackers(value);
                break;
            case Archer:
                archerController.setAttackers(value);
                break;
            case Swordsman:
                swordsmanController.setAttackers(value);
                break;
            case Rider:
                riderController.setAttackers(value);
                break;
            case Boat:
                boatController.setAttackers(value);
                break;
        }
    }

    /**
     * Unlike setAttackers, siege weapons also get a defence value here.
     */
    public void setDefence(TypeObjects objects, int value) {
        switch (objects) {
            case Spearmen:
                spearmenController.setDefence(value);
                break;
            case Archer:
                archerController.setDefence(value);
                break;
            case Swordsman:
                swordsmanController.setDefence(value);
                break;
            case Rider:
                riderController.setDefence(value);
                break;
            case Boat:
                boatController.setDefence(value);
                break;
            case Siege_Weapon:
                catapultController.setDefence(value);
                break;
        }
    }

    public void backPosition(Detachment detachment) {
        CopyOnWriteArrayList<InstancedInfo> list = detachment.getInfo();

        // Only the first unit's type is checked. Detachments led by a siege weapon or a boat keep
        // their current positions.
        if (list.get(0).getTypeObjects() != TypeObjects.Siege_Weapon &&
                detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
            for (int i = 0; i < detachment.getInfo().size(); i++) {
                Vector3 point = controlPointOnMap.getControlPointUnits(detachment.getDirection(),
                        detachment.getInfo().get(i).getNumberUnitsOnDetachment(), detachment.getInfo().get(i).getCurrentCell(),
                        detachment.getInfo().size(), detachment.getInfo().get(i).getTypeObjects());

                // This is the base height above the control point: 130 for foot units and 100 for
                // riders. On a hill with at most two units, 30 more is added, and archers get
                // another 10. For example, an archer on a hill with two units ends up 170 above
                // the control point.
                if (detachment.getInfo().get(i).getTypeObjects() != TypeObjects.Rider) {
                    point.y = point.y + 130;
                } else {
                    point.y = point.y + 100;
                }

                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().size() <= 2) {
                    point.y = point.y + 30;
                    if (detachment.getTypeObjects() == TypeObjects.Archer) {
                        point.y = point.y + 10;
                    }
                }

                if (isPause && detachment.getCellDetachment().getGround() == TypeObjects.Hill &&
                        detachment.getInfo().get(i).getTypeObjects() == TypeObjects.Rider &&
                        detachment.getInfo().size() == 3) {
                    point.y = point.y + 30;
                }
                detachment.getInfo().get(i).setPosition(point);

                // Guns are read by the same index as units, so the guns list must have at least as
                // many entries as there are units. If the direction is none of the four handled
                // ones, point is left as the unit position just set.
                if (detachment.getGuns() != null && detachment.getGuns().size() > 0) {
                    if (detachment.getDirection() == Position.RIGHT) {
                        point = controlPointOnMap.getPositionRightHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    } else if (detachment.getDirection() == Position.LEFT) {
                        point = controlPointOnMap.getPositionLeftHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    } else if (detachment.getDirection() == Position.TOP) {
                        point = controlPointOnMap.getPositionTopHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    } else if (detachment.getDirection() == Position.DOWN) {
                        point = controlPointOnMap.getPositionBottomHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                    }
                    if (isPause && detachment.getCellDetachment().getGround() != TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer) {
                        point.y = point.y + 20;
                    }
                    detachment.getGuns().get(i).setPosition(point);
                }
            }
        }
    }

    public float getCorrectDegrees(Detachment detachment) {
        // Siege weapons facing DOWN or TOP use fixed angles of -180 and 360. All other cases are
        // left to the control-point lookup.
        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.DOWN) {
            return -180;
        } else if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.TOP) {
            return 360;
        } else {
            return controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects());
        }
    }

    /**
     * The controllers are searched in a fixed order: archer, swordsman, spearmen, boat, rider,
     * catapult. The first match wins. A boat counts as found when it exists, even if it has no
     * units. Returns null when no controller has that index for the side.
     */
    public TypeObjects getTypeObjects(int index, Side side) {
        Detachment detachment = archerController.getDetachmentByIndex(index, side);

        if (detachment != null && detachment.getInfo().size() > 0) {
            return detachment.getInfo().get(0).getTypeObjects();
        } else {
            detachment = swordsmanController.getDetachmentByIndex(index, side);
            if (detachment != null && detachment.getInfo().size() > 0) {
                return detachment.getInfo().get(0).getTypeObjects();
            } else {
                detachment = spearmenController.getDetachmentByIndex(index, side);
                if (detachment != null && detachment.getInfo().size() > 0) {
                    return detachment.getInfo().get(0).getTypeObjects();
                } else {
                    if (boatController.getDetachmentByIndex(index, side) != null) {
                        return TypeObjects.Boat;
                    }
                    detachment = riderController.getDetachmentByIndex(index, side);
                    if (detachment != null && detachment.getInfo().size() > 0) {
                        return detachment.getInfo().get(0).getTypeObjects();
                    } else {
                        detachment = catapultController.getDetachmentByIndex(index, side);
                        if (detachment != null && detachment.getInfo().size() > 0) {
                            return detachment.getInfo().get(0).getTypeObjects();
                        }
                    }
                }
            }
        }
        return null;
    }

    private void selectBotDetachment(Detachment detachment) {
        closeGridController.removeAllSwordsPicture();
        closeGridController.selectedBotsDetachmentSwordsPicture(detachment);
    }

    /**
     * This hands the turn back to the player. It clears the selection, stores the queue flag in
     * user settings, resets currentBehavior to 0 and adds player steps. The UI update is skipped
     * if the activity is gone or the start button has not been pressed.
     */
    public void passingTheTurnToThePlayer() {
        setToNullSelectedCell();

        isQueuePlayer = true;
        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        isTakeTheTurn = false;
        setMovingUnits(false);
        currentBehavior = 0;

        // All selections are cleared only when the interactive controller step is -1.
        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }

        isCallBot = false;
        addSteps(Side.PLAYER);

        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && UserSettingsController.getInstance().getButtonPressStart()) {
                Map3DActivity.instance.enabledTurnButton();
                Map3DActivity.instance.stopAnimation();
                Map3DActivity.instance.switchSelectedTurn();
                Map3DActivity.instance.playerTurn.setVisibility(View.VISIBLE);
                Map3DActivity.instance.enemyTurn.setVisibility(View.INVISIBLE);
                Map3DActivity.instance.setPlayerTimeIcon();
            }
        });
    }

    /**
     * This gives the turn to the bot. isTakeTheTurn is raised, bot steps are added before the
     * queue flag is saved, and the turn button is disabled on the UI thread.
     */
    public void passingTheTurnToTheBot() {
        isQueuePlayer = false;
        isTakeTheTurn = true;

        addSteps(Side.BOT);

        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        setMovingUnits(false);

        setToNullSelectedCell();

        // Keep this order. The moving flag is false while the selected cell is cleared, and it is
        // raised only afterwards.
        setMovingUnits(true);

        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }

        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && UserSettingsController.getInstance().getButtonPressStart()) {
                Map3DActivity.instance.turnPlayer.startAnimation(Map3DActivity.instance.rotate);
                Map3DActivity.instance.isAnimateRun = true;
                Map3DActivity.instance.setEmptyTimeIcon();

                Map3DActivity.instance.switchSelectedTurn();
                Map3DActivity.instance.disabledTurnButton();
            }
        });
    }

    public void addSteps(Side side) {
        if (!dialogMilitary) {
            if (archerController != null) {
                archerController.addSteps(side);
            }
            if (swordsmanController != null) {
                swordsmanController.addSteps(side);
            }
            if (spearmenController != null) {
                spearmenController.addSteps(side);
            }
            if (riderController != null) {
                riderController.addSteps(side);
            }
            if (catapultController != null) {
                catapultController.addSteps(side);
            }
            if (boatController != null) {
                boatController.addSteps(side);
            }
        } else {
            // While the military dialog is open, the step update is posted to the libGDX render
            // thread and runs on a later frame. Otherwise it runs right away on the calling
            // thread. Controllers that are still null are skipped either way.
            Gdx.app.postRunnable(() -> {
                if (archerController != null) {
                    archerController.addSteps(side);
                }
                if (swordsmanController != null) {
                    swordsmanController.addSteps(side);
                }
                if (spearmenController != null) {
                    spearmenController.addSteps(side);
                }
                if (riderController != null) {
                    riderController.addSteps(side);
                }
                if (catapultController != null) {
                    catapultController.addSteps(side);
                }
                if (boatController != null) {
                    boatController.addSteps(side);
                }
            });
        }
    }

    public void unSelectedCell(Cell cell) {
        // Nothing happens while units are moving, unless the interactive controller step is
        // something other than -1.
        if (!isMovingUnits || interactiveController.getStep() != -1) {
            cloudBorderController.setVisibleCircle(false);
            closeGridController.setVisibleBorder(false);
            closeGridController.removeAllSwordsPicture();
            if (selectedDetachments != null && selectedDetachments.getSide() == Side.PLAYER) {
                setMovingUnits(false);
            }
            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null && !isPause && !isEndGame) {
                    Map3DActivity.instance.hideSelectedBlock();
                    // The turn button is re-enabled only when isActive() returns 0.
                    if (isActive() == 0) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                }
            });
        }
    }

    /**
     * Bones are removed only for a player detachment that has a selected cell.
     */
    public void removeBones() {
        if (selectedDetachments != null && selectedDetachments.getSide() == Side.PLAYER) {
            if (cellController.getSelectedCell() != null) {
                selectedDetachments.removeBones(true);
            }
        }
    }

    public void selectedCell(Cell cell, boolean isRefresh) {
        // A cell without a detachment deselects through unSelectedCell.
        selectedDetachments = getDetachmentByIndex(cell.getIndexDetachment());
        if (selectedDetachments != null) {
            cellController.setSelectedCell(cell);

            if (!isPause) {
                if (selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon && catapultController.isAttackBoat == 1) {
                    catapultController.setCorePosition(selectedDetachments, catapultController.target);
                } else if (selectedDetachments.getTypeObjects() == TypeObjects.Boat && boatController.isAttackBoat == 1) {
                    boatController.setCorePosition(selectedDetachments, boatController.currentTarget);
                }
            }

            if (selectedDetachments.getSide() == Side.PLAYER) {
                cloudBorderController.setVisibleCircle(true);

                // Boats never show the movement border. Other types show it only when isRefresh is
                // true.
                if (selectedDetachments.getTypeObjects() != TypeObjects.Boat) {
                    closeGridController.setVisibleBorder(isRefresh);
                } else {
                    closeGridController.setVisibleBorder(false);
                }

                trnCircle(cell);

                Effect effect = selectedDetachments.getEffect();
                TypeObjects type = selectedDetachments.getTypeObjects();
                BigInteger power = selectedDetachments.getArmyPotential();
                int damage = selectedDetachments.getTotalDestroyedUnits();

                // effect, type, power and damage are captured before posting. The lambda runs
                // later on the UI thread, so it reads selectedDetachments again and null-checks
                // it, because the selection may have changed by then.
                GameEngineController.runOnUiThread(() -> {
                    Map3DActivity.instance.enabledTurnButton();
                    Map3DActivity.instance.updateIconEffect(effect, type);
                    Map3DActivity.instance.setDetachmentPower(power);
                    Map3DActivity.instance.updateIconDetachment(type);
                    Map3DActivity.instance.setDamageText(type, damage);
                    // The effect panel is shown for archers on a hill, for riders on open ground
                    // (Nothing), and for any land type on a Tree cell that has the SPY effect.
                    // Boats never match.
                    if (selectedDetachments != null
                            && selectedDetachments.getInfo().size() > 0 &&
                            ((selectedDetachments.getTypeObjects() == TypeObjects.Archer &&
                                    selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill) ||
                                    (selectedDetachments.getTypeObjects() == TypeObjects.Rider &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Nothing) ||
                                    ((selectedDetachments.getTypeObjects() == TypeObjects.Archer ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Rider ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Swordsman ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Spearmen ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree && effect == Effect.SPY))) {
                        Map3DActivity.instance.showEffectPanel();
                    } else {
                        if (selectedDetachments != null) {
                            Map3DActivity.instance.hideEffectPanel();
                        }
                    }
                });

                // The player's selected cell is saved so it can be restored later.
                UserSettingsController.saveSelectedCell(cellController.getSelectedCell().getColumn(),
                        cellController.getSelectedCell().getRow());

                // Step 2 moves on to step 3 once a player detachment has been selected.
                if (interactiveController.getStep() == 2) {
                    interactiveController.incStep();
                }
            }
        } else {
            unSelectedCell(cell);
        }
    }

    public void addWound(TypeObjects type, WoundObject woundObject) {
        switch (type) {
            case Spearmen:
                spearmenController.addWoundObject(woundObject);
                break;
            case Archer:
                archerController.addWoundObject(woundObject);
                break;
            case Swordsman:
                swordsmanController.addWoundObject(woundObject);
                break;
            case Rider:
                riderController.addWoundObject(woundObject);
                break;
            case Boat:
                boatController.addWoundObject(woundObject);
                break;
            case Siege_Weapon:
                catapultController.addWoundObject(woundObject);
                break;
        }
    }

    public void stopGame() {
        isExplosion = false;
        isAttackCore = false;

        boolean isNotRepository = false;

        if (isPause) {
            if (worldModelsController != null) {
                worldModelsController.clearEffects();
                worldModelsController.setLoadingCompleted(false);
                worldModelsController.cancelTimerForCheckedFPS();
                ModelsCreatorByTypeController.ourInstance().disabledInstancing();
            }
        }

        // There is an early return when there is no save repository, when it is not saved, or when
        // the world is not saved. In those cases controllers are not paused and batches are not
        // released. The world-model cleanup above has already run when paused.
        if (GameEngineController.getSave3DRepository() == null || !GameEngineController.getSave3DRepository().isSaved()) {
            isNotRepository = true;
        }

        if (GameEngineController.getSave3DRepository() != null) {
            if (!isNotRepository) {
                if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                    isNotRepository = true;
                }
            }
        }

        if (isNotRepository) {
            return;
        }

        if (isQueuePlayer && isMovingUnits) {
            unSelectedCell(null);
            // The stored cell is reset to -1, -1 unless settings report a selection.
            if (!UserSettingsController.getInstance().isSelected()) {
                UserSettingsController.saveSelectedCell(-1, -1);
            }
            cellController.setSelectedCell(null);
        }

        // Batches are released only when pausing, so a stop without pause keeps them for reuse.
        if (decalBatch != null && isPause) {
            decalBatch = null;
        }

        if (flexBatch != null && isPause) {
            flexBatch.dispose();
            flexBatch = null;
        }

        if (isPause) {
            if (interactiveController.getStep() == 3) {
                if (interactiveController.hideUserDetachment) {
                    backHideUserDetachment();
                } else {
                    // This returns the first bot swordsman detachment marked Act.TEST to its start
                    // cell stored in shared preferences. The old cell's index is cleared to -1
                    // before the detachment moves, and the start cell then gets the stored index
                    // back.
                    if (swordsmanController.baseCollections.get(Side.BOT) != null &&
                            swordsmanController.baseCollections.get(Side.BOT).size() > 0
                            && swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST) {
                        Cell cell = swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment();
                        cellController.getCells()[cell.getColumn()][cell.getRow()]
                                .setIndexDetachment(-1);
                        swordsmanController.baseCollections.get(Side.BOT).get(0).setCellDetachment(cellController.getCells()
                                [GameEngineController.getShared().getInt("botStartColumn", -1)][GameEngineController.getShared().getInt("botStartRow", -1)]);
                        swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().setIndexDetachment(GameEngineController.getShared().getInt("botIndex", -1));
                    }
                }
            }
            // When paused, every unit controller is paused and set back to default speed, and the
            // sprite batch is disposed.
            dialogMilitary = false;
            cloudBorderController.dispose();

            archerController.pause();
            archerController.toDefaultSpeed();

            swordsmanController.pause();
            swordsmanController.toDefaultSpeed();

            spearmenController.pause();
            spearmenController.toDefaultSpeed();

            riderController.pause();
            riderController.toDefaultSpeed();

            catapultController.pause();
            catapultController.toDefaultSpeed();

            boatController.pause();
            boatController.toDefaultSpeed();

            if (spriteBatch != null) {
                spriteBatch.dispose();
                spriteBatch = null;
            }
        }
    }
}
