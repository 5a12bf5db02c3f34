package com.garvavo.kievanrus.controllers;

import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.models.WoundObject;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen and gesture entry point for the 3D battle map. It routes calls by unit type to the
 * per-type controllers and switches turns between the player and the bot.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public CellController cellController;
    public RiderController riderController;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public CatapultController catapultController;
    public BoatController boatController;
    private ControlPointOnMap controlPointOnMap;
    public CloudBorderController cloudBorderController;
    public SpriteBatch spriteBatch;
    public DecalBatch decalBatch;
    public boolean isPause;
    public boolean dialogMilitary;
    public Interactive3DController interactiveController;
    public boolean isTakeTheTurn;
    public CloseGridController closeGridController;
    private boolean isExplosion = false;

    private boolean isMovingUnits = false;
    public boolean isQueuePlayer = true;
    public Detachment selectedDetachments;
    public boolean isEndGame = false;
    public boolean isCallBot = false;
    public WorldModelsController worldModelsController;

    /**
     * Keeps only the leading run of allowed cells, stopping at the first blocked one. Cells after
     * it are dropped even if allowed. Example: [A, B, C] with B blocked becomes [A]. An empty list
     * stays empty.
     */
    private void deleteCellsWhenOutBorders(ArrayList<Cell> cells, boolean showDialog) {
        ArrayList<Cell> tmpCellStory = new ArrayList<>();
        for (Cell cell : cells) {
            if (!closeGridController.isPathAllowed(cell, showDialog)) {
                break;
            }
            tmpCellStory.add(cell);
        }
        // The list is edited in place, so the caller's reference sees the trimmed path.
        cells.clear();
        cells.addAll(tmpCellStory);
    }

    /**
     * Dispatches to the controller for the unit type. Any other TypeObjects value, such as ground
     * kinds, is ignored without error.
     */
    public void setAttackers(TypeObjects typeObjects, int indexCattle) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.setAttackers(indexCattle);
                break;
            case Archer:
                archerController.setAttackers(indexCattle);
                break;
            case Swordsman:
                swordsmanController.setAttackers(indexCattle);
                break;
            case Spearmen:
                spearmenController.setAttackers(indexCattle);
                break;
            case Rider:
                riderController.setAttackers(indexCattle);
                break;
            case Boat:
                boatController.setAttackers(indexCattle);
                break;
        }
    }

    public void setDefence(TypeObjects typeObjects, int indexCattle) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.setDefence(indexCattle);
                break;
            case Archer:
                archerController.setDefence(indexCattle);
                break;
            case Swordsman:
                swordsmanController.setDefence(indexCattle);
                break;
            case Spearmen:
                spearmenController.setDefence(indexCattle);
                break;
            case Rider:
                riderController.setDefence(indexCattle);
                break;
            case Boat:
                boatController.setDefence(indexCattle);
                break;
        }
    }

    /**
     * Repositions every unit of the detachment, and its gun if it has one, from the cell's control
     * points. The unit type is read from the first info entry, so the info list must not be empty.
     * Siege weapons and boats are left untouched.
     */
    public void backPosition(Detachment selectedDetachment) {
        CopyOnWriteArrayList<InstancedInfo> info = selectedDetachment.getInfo();
        Vector3 controlPoint;
        if (info.get(0).getTypeObjects() != TypeObjects.Siege_Weapon && info.get(0).getTypeObjects() != TypeObjects.Boat) {

            for (int idx = 0; idx < selectedDetachment.getInfo().size(); idx++) {

                controlPoint = controlPointOnMap.getControlPointUnits(selectedDetachment.getDirection(),
                        selectedDetachment.getInfo().get(idx).getNumberUnitsOnDetachment(),
                        selectedDetachment.getInfo().get(idx).getCurrentCell(),
                        selectedDetachment.getInfo().size(), selectedDetachment.getInfo().get(idx).getTypeObjects());
                // Riders are placed 100 above the control point, all other types 130.
                if (selectedDetachment.getInfo().get(idx).getTypeObjects() != TypeObjects.Rider)
                    controlPoint.y += 130f;
                else controlPoint.y += 100f;

                // The hill lift only applies to detachments of one or two units. Example: two
                // archers on a hill sit 130 + 30 + 10 = 170 above their control point.
                if (selectedDetachment.getCellDetachment().getGround() == TypeObjects.Hill && selectedDetachment.getInfo().size() <= 2) {
                    controlPoint.y += 30f;
                    if (selectedDetachment.getTypeObjects() == TypeObjects.Archer) {
                        controlPoint.y += 10f;
                    }
                }
                selectedDetachment.getInfo().get(idx).setPosition(controlPoint);

                // Guns are read with the same index as units, so a non-empty gun list must be at
                // least as long as the info list. If the direction is none of the four,
                // controlPoint keeps the value computed for the unit above.
                if (selectedDetachment.getGuns() != null && selectedDetachment.getGuns().size() > 0) {
                    if (selectedDetachment.getDirection() == Position.RIGHT) {
                        controlPoint = controlPointOnMap.getPositionRightHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    } else if (selectedDetachment.getDirection() == Position.LEFT) {
                        controlPoint = controlPointOnMap.getPositionLeftHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    } else if (selectedDetachment.getDirection() == Position.TOP) {
                        controlPoint = controlPointOnMap.getPositionTopHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    } else if (selectedDetachment.getDirection() == Position.DOWN) {
                        controlPoint = controlPointOnMap.getPositionBottomHand(selectedDetachment.getInfo().get(idx).getPosition(),
                                selectedDetachment.getInfo().get(idx).getTypeObjects(), selectedDetachment.getCellDetachment().getGround(),
                                selectedDetachment.getInfo().size());
                    }

                    if (isPause && selectedDetachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                        if (selectedDetachment.getTypeObjects() == TypeObjects.Archer && selectedDetachment.getInfo().size() == 2) {
                            controlPoint.y = controlPoint.y + 30f;
                        }

                        // Paused hill offsets net out per case: every paused unit loses 20, so two
                        // archers end at +10, two spearmen facing DOWN at 0, three riders at -50
                        // and one archer at +10.
                        if (selectedDetachment.getTypeObjects() == TypeObjects.Spearmen && selectedDetachment.getDirection() == Position.DOWN && selectedDetachment.getInfo().size() == 2) {
                            controlPoint.y = controlPoint.y + 20f;
                        }
                        controlPoint.y = controlPoint.y - 20f;

                        if (selectedDetachment.getTypeObjects() == TypeObjects.Rider && selectedDetachment.getInfo().size() == 3) {
                            controlPoint.y = controlPoint.y - 30f;
                        }

                        if (selectedDetachment.getTypeObjects() == TypeObjects.Archer && selectedDetachment.getInfo().size() == 1) {
                            controlPoint.y = controlPoint.y + 30f;
                        }
                    }
                    // A lone archer on a hill gets +30 when not paused, against +10 from the
                    // paused branch.
                    if (!isPause && selectedDetachment.getCellDetachment().getGround() == TypeObjects.Hill &&
                            selectedDetachment.getTypeObjects() == TypeObjects.Archer &&
                            selectedDetachment.getInfo().size() == 1) {
                        controlPoint.y = controlPoint.y + 30f;
                    }

                    selectedDetachment.getGuns().get(idx).setPosition(controlPoint);
                }
            }
        }
    }

    /**
     * Probes the controllers in a fixed order and returns the first match, so a detachment index
     * is expected to belong to one type only. A boat match returns Boat without looking at its
     * info list. Returns null when no controller has the index.
     */
    public TypeObjects getTypeObjects(int index, Side side) {
        TypeObjects typeObjects;
        Detachment archer;
        Detachment swordsman;
        Detachment spearmen;
        Detachment boat;
        Detachment rider;
        Detachment catapult;
        archer = archerController.getDetachmentByIndex(index, side);
        if (archer != null && archer.getInfo().size() > 0) {
            typeObjects = archer.getInfo().get(0).getTypeObjects();
            return typeObjects;
        } else {
            swordsman = swordsmanController.getDetachmentByIndex(index, side);
            if (swordsman != null && swordsman.getInfo().size() > 0) {
                typeObjects = swordsman.getInfo().get(0).getTypeObjects();
                return typeObjects;
            } else {
                spearmen = spearmenController.getDetachmentByIndex(index, side);
                if (spearmen != null && spearmen.getInfo().size() > 0) {
                    typeObjects = spearmen.getInfo().get(0).getTypeObjects();
                    return typeObjects;
                } else {
                    boat = boatController.getDetachmentByIndex(index, side);
                    if (boat != null) {
                        return TypeObjects.Boat;
                    } else {
                        rider = riderController.getDetachmentByIndex(index, side);
                        if (rider != null && rider.getInfo().size() > 0) {
                            typeObjects = rider.getInfo().get(0).getTypeObjects();
                            return typeObjects;
                        } else {
                            catapult = catapultController.getDetachmentByIndex(index, side);
                            if (catapult != null && catapult.getInfo().size() > 0) {
                                typeObjects = catapult.getInfo().get(0).getTypeObjects();
                                return typeObjects;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public void addToSelected(TypeObjects typeObjects, Detachment detachment) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.selectedDetachment.add(detachment);
                break;
            case Archer:
                archerController.selectedDetachment.add(detachment);
                break;
            case Swordsman:
                swordsmanController.selectedDetachment.add(detachment);
                break;
            case Spearmen:
                spearmenController.selectedDetachment.add(detachment);
                break;
            case Rider:
                riderController.selectedDetachment.add(detachment);
                break;
            case Boat:
                boatController.selectedDetachment.add(detachment);
                break;
        }
    }

    private void selectBotDetachment(Detachment detachment) {
        closeGridController.removeAllSwordsPicture();
        closeGridController.selectedBotsDetachmentSwordsPicture(detachment);
    }

    /**
     * The queue flag is stored in user settings so the owner of the turn is kept across sessions.
     * Player steps are added before the UI is switched back.
     */
    public void passingTheTurnToThePlayer () {
        setToNullSelectedCell();
        isQueuePlayer = true;
        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        isTakeTheTurn = false;
        setMovingUnits(false);

        // Selections are cleared only when the interactive step is -1.
        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }

        isCallBot = false;
        addSteps(Side.PLAYER);

        // View changes must run on the Android UI thread, and the activity may already be gone.
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null) {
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
     * Bot steps are added before the queue flag is stored, the reverse of the order used for the
     * player's turn.
     */
    public void passingTheTurnToTheBot() {
        isQueuePlayer = false;
        isTakeTheTurn = true;
        addSteps(Side.BOT);
        UserSettingsController.getInstance().setQueue(isQueuePlayer);
        // The selected cell is reset while the moving flag is false, and the flag is set to true
        // only afterwards for the bot's turn. unSelectedCell does nothing while the field is true.
        setMovingUnits(false);
        setToNullSelectedCell();
        setMovingUnits(true);
        if (interactiveController.getStep() == -1) {
            clearAllSelected();
        }
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.turnPlayer.startAnimation(Map3DActivity.instance.rotate);
                Map3DActivity.instance.isAnimateRun = true;
                Map3DActivity.instance.setEmptyTimeIcon();
                Map3DActivity.instance.switchSelectedTurn();
                Map3DActivity.instance.disabledTurnButton();
            }
        });
    }

    /**
     * Each unit controller may still be null, so each one is checked before use. With the dialog
     * open, steps land only after this method returns, so reads right after the call still see the
     * old counts.
     */
    public void addSteps(Side playerSide) {
        if (!dialogMilitary) {
            if (null != archerController)
                archerController.addSteps(playerSide);
            if (null != swordsmanController)
                swordsmanController.addSteps(playerSide);
            if (null != spearmenController)
                spearmenController.addSteps(playerSide);
            if (null != riderController)
                riderController.addSteps(playerSide);
            if (null != catapultController)
                catapultController.addSteps(playerSide);
            if (null != boatController)
                boatController.addSteps(playerSide);
        } else {
            // With the military dialog open the steps are added on the render thread
            Gdx.app.postRunnable(() -> {
                if (null != archerController)
                    archerController.addSteps(playerSide);
                if (null != swordsmanController)
                    swordsmanController.addSteps(playerSide);
                if (null != spearmenController)
                    spearmenController.addSteps(playerSide);
                if (null != riderController)
                    riderController.addSteps(playerSide);
                if (null != catapultController)
                    catapultController.addSteps(playerSide);
                if (null != boatController)
                    boatController.addSteps(playerSide);
            });
        }
    }

    /**
     * The cell argument is not read, so null is accepted. Nothing happens while the interactive
     * step is not -1 or while units are moving.
     */
    public void unSelectedCell(Cell cell) {
        if (interactiveController.getStep() ==  -1 && !isMovingUnits) {
            cloudBorderController.setVisibleCircle(false);
            closeGridController.setVisibleBorder(false);
            closeGridController.removeAllSwordsPicture();
            // The moving flag is cleared only for a player detachment, so a selected bot
            // detachment keeps its state.
            if (selectedDetachments != null && selectedDetachments.getSide() == Side.PLAYER) {
                setMovingUnits(false);
            }

            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null && !isPause && !isEndGame) {
                    Map3DActivity.instance.hideSelectedBlock();
                    Map3DActivity.instance.enabledTurnButton();
                }
            });
        }
    }

    /**
     * Only for a player detachment while a cell is selected.
     */
    public void removeBones() {
        if (selectedDetachments != null) {
            if (selectedDetachments.getSide() ==  Side.PLAYER && cellController.getSelectedCell() != null) {
                selectedDetachments.removeBones(true);
            }
        }
    }

    /**
     * A cell with no detachment index match counts as a deselect.
     */
    public void selectedCell(Cell cell, boolean move) {
        selectedDetachments = getDetachmentByIndex(cell.getIndexDetachment());
        if (selectedDetachments != null) {
            cellController.setSelectedCell(cell);
            if (!isPause) {
                // When an attack is flagged as 1, the projectile is put back at its target for the
                // selected catapult or boat before the selection UI is drawn.
                if (selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon &&
                        catapultController.isAttackBoat == 1) {
                    catapultController.setCorePosition(selectedDetachments, catapultController.target);

                } else if (selectedDetachments.getTypeObjects() == TypeObjects.Boat &&
                        boatController.isAttackBoat == 1) {
                    boatController.setCorePosition(selectedDetachments, boatController.currentTarget);
                }
            }

            if (selectedDetachments.getSide() == Side.PLAYER) {
                cloudBorderController.setVisibleCircle(true);

                // Boats never show the movement border, whatever move is.
                if (selectedDetachments.getTypeObjects() != TypeObjects.Boat) {
                    closeGridController.setVisibleBorder(move);
                } else {
                    closeGridController.setVisibleBorder(false);
                }

                trnCircle(cell);
                Effect effect = selectedDetachments.getEffect();
                TypeObjects typeObjects = selectedDetachments.getTypeObjects();
                BigInteger armyPotential = selectedDetachments.getArmyPotential();
                int totalDestroyedUnits = selectedDetachments.getTotalDestroyedUnits();

                // The stats are copied into locals before posting, but the field is read again
                // when the runnable runs. By then it may point at another detachment or be null,
                // hence the null checks inside.
                GameEngineController.runOnUiThread(() -> {
                    Map3DActivity.instance.enabledTurnButton();
                    Map3DActivity.instance.updateIconEffect(effect, typeObjects);
                    Map3DActivity.instance.setDetachmentPower(armyPotential);
                    Map3DActivity.instance.updateIconDetachment(typeObjects);
                    Map3DActivity.instance.setDamageText(typeObjects, totalDestroyedUnits);

                    // && binds tighter than ||, so the panel shows for archers on a hill, riders
                    // on Nothing ground, or any land unit on Tree ground whose effect is SPY.
                    if (selectedDetachments != null && selectedDetachments.getInfo().size() > 0 &&
                            (selectedDetachments.getTypeObjects() == TypeObjects.Archer &&
                                    selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill ||
                                    selectedDetachments.getTypeObjects() == TypeObjects.Rider &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Nothing ||
                                    (selectedDetachments.getTypeObjects() == TypeObjects.Archer ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Rider ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Swordsman ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Spearmen ||
                                            selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) &&
                                            selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree &&
                                            effect == Effect.SPY)) {
                        Map3DActivity.instance.showEffectPanel();

                    } else {
                        if (selectedDetachments != null) {
                            Map3DActivity.instance.hideEffectPanel();
                        }
                    }
                });

                // The column and row are stored so the selection can be restored later.
                UserSettingsController.saveSelectedCell(cellController.getSelectedCell().getColumn(), cellController.getSelectedCell().getRow());

                // Selecting a player detachment moves the interactive step on from 2 to 3.
                if (interactiveController.getStep() == 2 ) {
                    interactiveController.incStep();
                }
            }

        } else {
            unSelectedCell(cell);
        }
    }

    /**
     * Returns null for any type without a unit controller.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> getBase(TypeObjects typeObjects) {
        EnumMap<Side, CopyOnWriteArrayList<Detachment>> base;
        base = null;
        switch (typeObjects) {
            case Siege_Weapon:
                base = catapultController.baseCollections;
                break;
            case Archer:
                base = archerController.baseCollections;
                break;
            case Swordsman:
                base = swordsmanController.baseCollections;
                break;
            case Spearmen:
                base = spearmenController.baseCollections;
                break;
            case Rider:
                base = riderController.baseCollections;
                break;
            case Boat:
                base = boatController.baseCollections;
                break;
        }
        return base;
    }

    public void addWound (TypeObjects typeObject, WoundObject model) {
        switch (typeObject) {
            case Siege_Weapon:
                catapultController.addWoundObject(model);
                break;
            case Archer:
                archerController.addWoundObject(model);
                break;
            case Swordsman:
                swordsmanController.addWoundObject(model);
                break;
            case Spearmen:
                spearmenController.addWoundObject(model);
                break;
            case Rider:
                riderController.addWoundObject(model);
                break;
            case Boat:
                boatController.addWoundObject(model);
                break;
        }
    }

    /**
     * Only the explosion flag and, while paused, the effects are handled without a finished save.
     * Everything else waits until both the save and the world are reported saved.
     */
    public void stopGame() {
        isExplosion = false;
        if (isPause) {
            if (worldModelsController != null ) {
                worldModelsController.clearEffects();
            }
        }
        if (GameEngineController.getSave3DRepository() != null && GameEngineController.getSave3DRepository().isSaved()
                && GameEngineController.getSave3DRepository().isSavedWorld()) {
            if (isQueuePlayer && isMovingUnits) {
                unSelectedCell(null);
                // -1, -1 is stored as no selection unless the user setting keeps one.
                if (!UserSettingsController.getInstance().isSelected()) {
                    UserSettingsController.saveSelectedCell(-1, -1);
                }
                cellController.setSelectedCell(null);
            }
            // Batches are disposed only while paused and set to null afterwards, so a later call
            // skips them instead of disposing twice.
            if (decalBatch != null && isPause) {
                decalBatch.dispose();
                decalBatch = null;
            }

            // Each unit controller is paused and reset to default speed. Here, unlike in addSteps,
            // all of them must be set.
            if(isPause) {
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
            }

            if (spriteBatch != null && isPause) {
                spriteBatch.dispose();
                spriteBatch = null;
            }
        }
    }

}
