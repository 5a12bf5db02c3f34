package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WoundObject;
import java.math.BigInteger;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared base for the per-type unit controllers. Each controller keeps its own detachments per
 * side in baseCollections, and removeDetachment removes emptied detachments from whichever
 * controller owns their type.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {
    public boolean isMove = false;
    boolean isFight = false;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    /**
     * Interpolation factor for updateUIPosition. It only grows here, by frame time times move
     * speed, and is never reset or clamped in this class.
     */
    private float alpha2 = 0f;
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    /**
     * Pending delayed bot move. It is non-null only while one is scheduled, so a second schedule
     * is skipped until the task runs and clears it.
     */
    private Timer.Task taskBot;
    private CopyOnWriteArrayList<WoundObject> wounds;
    protected Detachment targetDetachment;

    /**
     * Ends an attack: strips DEAD and TEST units from both detachments, removes and disposes
     * emptied detachments, repositions survivors, and then either hands the turn to the bot or
     * ends the battle. isCalcDamage is 2 during this work and is set back to 0 on every path,
     * including a null attacker.
     */
    private void removeDetachment(Detachment attackerVal, Detachment deffenderVal) {
        Detachment firstDetacment = null, secondDetachment = null;

        if (attackerVal != null) {
            attackerVal.setIdAnim(null);

            // Captured before any removal, because the selected detachment's cell index is looked
            // up again later to re-target with getDetachmentByIndex.
            int selectIndex = -1;
            if (GameController.ourInstance().selectedDetachments != null) {
                selectIndex = GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment();
            }
            GameController.ourInstance().isCalcDamage = 2;

            // When the attacker belongs to the side whose turn it is, the defender is handled as
            // the first detachment. Otherwise the attacker is first and the defender, which may be
            // null, is second.
            if (((GameController.ourInstance().isQueuePlayer && attackerVal.getSide() == Side.PLAYER) || (!GameController.ourInstance().isQueuePlayer && attackerVal.getSide() == Side.BOT)) && deffenderVal != null) {
                firstDetacment = deffenderVal;
                secondDetachment = attackerVal;
            } else {
                firstDetacment = attackerVal;
                secondDetachment = deffenderVal;
            }

            if (secondDetachment != null) {
                if (secondDetachment.getInfo().size() > 0) {
                    // After any removal the scan restarts from index 0, so the loop ends only once
                    // a full pass finds no DEAD or TEST entry, or the list is empty.
                    for (int i = 0; i < secondDetachment.getInfo().size(); ) {

                        if (secondDetachment.getInfo().get(i).getAct() == Act.DEAD || secondDetachment.getInfo().get(i).getAct() == Act.TEST) {
                            if (secondDetachment.getModels().size() > 0) {
                                secondDetachment.getModels().remove(0);
                            }
                            if (secondDetachment.getInfo().size() > 0) {

                                // Both persisted records are updated before the in-memory entry is
                                // removed.
                                GameEngineController.getSave3DRepository().update(secondDetachment.getInfo().get(i).deleteData());
                                GameEngineController.getSave3DRepository().update(secondDetachment.getInfo().get(i).deleteInfo());
                                secondDetachment.getInfo().remove(0);

                            }
                            if (secondDetachment.getGuns().size() > 0) {
                                secondDetachment.getGuns().remove(0);
                            }
                            i = 0;
                            continue;
                        }
                        i++;
                    }
                }

                // A detachment with no infos left is taken out of the selection before it is
                // removed from its controller.
                if (secondDetachment.getInfo().size() == 0) {
                    GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                }
            }

            if (secondDetachment != null) {
                if (secondDetachment.getInfo().size() == 0) {
                    // The owning controller is chosen by type. A type not listed here is not
                    // removed from any collection.
                    switch (secondDetachment.getTypeObjects()) {
                        case Archer:
                            GameController.ourInstance().archerController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Spearmen:
                            GameController.ourInstance().spearmenController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Swordsman:
                            GameController.ourInstance().swordsmanController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Rider:
                            GameController.ourInstance().riderController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Siege_Weapon:
                            GameController.ourInstance().catapultController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Boat:
                            GameController.ourInstance().boatController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                    }
                    // The player's target is cleared when the removed detachment is the target, or
                    // when its index is -1.
                    if (secondDetachment.getSide() == Side.PLAYER && (GameController.ourInstance().indexTargetDetachment == secondDetachment.getCellDetachment().getIndexDetachment() || secondDetachment.getCellDetachment().getIndexDetachment() == -1)) {
                        GameController.ourInstance().indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(-1);
                    }

                    // The grid cell is freed only when user detachments are not hidden.
                    if (!GameController.ourInstance().interactiveController.hideUserDetachment) {
                        GameController.ourInstance().cellController.getCells()[secondDetachment.getCellDetachment().getColumn()][secondDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                    }

                    if (secondDetachment.getSide() == Side.PLAYER) {
                        // Resets the stored dead counter for this slot. The key is the detachment
                        // index followed by "totalDead", for example index 3 gives "3totalDead".
                        GameEngineController.getShared().edit().putInt(String.valueOf(secondDetachment.getCellDetachment().getIndexDetachment()).concat("totalDead"), 0).apply();
                    }
                    secondDetachment.dispose();
                    // Nulled after dispose so the reassignment below makes secondDetachment refer
                    // to firstDetacment.
                    secondDetachment = null;
                } else {
                    secondDetachment.setIdAnim(null);
                    setDefaultPositionDetachment(secondDetachment);
                    secondDetachment.removeBones(true);
                    GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                    secondDetachment.setAct(Act.WAIT);
                    updateIndex(secondDetachment);
                }
            }

            if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().setToNullSelectedCell();
            }

            // Same restart-from-zero purge as above, applied to the first detachment.
            for (int i = 0; i < firstDetacment.getInfo().size(); ) {
                if (firstDetacment.getInfo().get(i).getAct() == Act.DEAD || firstDetacment.getInfo().get(i).getAct() == Act.TEST) {
                    if (firstDetacment.getModels().size() > 0) {
                        firstDetacment.getModels().remove(0);
                    }
                    if (firstDetacment.getInfo().size() > 0) {
                        GameEngineController.getSave3DRepository().update(firstDetacment.getInfo().get(i).deleteData());
                        GameEngineController.getSave3DRepository().update(firstDetacment.getInfo().get(i).deleteInfo());
                        firstDetacment.getInfo().remove(0);
                    }
                    if (firstDetacment.getGuns().size() > 0) {
                        firstDetacment.getGuns().remove(0);
                    }
                    i = 0;
                    continue;
                }
                i++;
            }

            if (firstDetacment.getInfo().size() == 0) {
                GameController.ourInstance().removeSelectedDetachment(firstDetacment.getTypeObjects(), firstDetacment);
                switch (firstDetacment.getTypeObjects()) {
                    case Archer:
                        GameController.ourInstance().archerController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Spearmen:
                        GameController.ourInstance().spearmenController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Swordsman:
                        GameController.ourInstance().swordsmanController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Rider:
                        GameController.ourInstance().riderController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Siege_Weapon:
                        GameController.ourInstance().catapultController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Boat:
                        GameController.ourInstance().boatController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                }
                if (firstDetacment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(firstDetacment.getCellDetachment().getIndexDetachment()).concat("totalDead"), 0).apply();
                }
            }

            for (InstancedInfo instancedInfo : firstDetacment.getInfo()) {
                // Recomputes each survivor's slot for the detachment's new size. Riders are lifted
                // 100 units and every other type 150.
                Vector3 newPosition = controlPointOnMap.getControlPointUnits(firstDetacment.getDirection(), instancedInfo.getNumberUnitsOnDetachment(),
                        instancedInfo.getCurrentCell(), firstDetacment.getInfo().size(), instancedInfo.getTypeObjects());
                if (instancedInfo.getTypeObjects() != TypeObjects.Rider) {
                    newPosition.y = newPosition.y + 150f;
                } else {
                    newPosition.y = newPosition.y + 100f;
                }
                instancedInfo.setPosition(newPosition);
            }

            // From here on secondDetachment means firstDetacment unless it is the player's turn,
            // first is a player detachment, and second survived.
            if (!GameController.ourInstance().isQueuePlayer || firstDetacment.getSide() != Side.PLAYER || secondDetachment == null) {
                secondDetachment = firstDetacment;
            }

            boolean isReInitTarget = false;

            // Re-targeting applies only when no interactive step is active (step == -1). Siege
            // weapons, boats and archers never trigger it through the first detachment.
            if (GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && firstDetacment.getInfo().size() > 0 && firstDetacment.getTypeObjects() != TypeObjects.Siege_Weapon && firstDetacment.getTypeObjects() != TypeObjects.Boat && firstDetacment.getTypeObjects() != TypeObjects.Archer && firstDetacment.getTypeObjects() != TypeObjects.Boat) {
                isReInitTarget = true;
            } else if (GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && secondDetachment.getSide() == Side.BOT && secondDetachment.getInfo().size() == 0 && secondDetachment.getTypeObjects() != TypeObjects.Boat) {
                isReInitTarget = true;
            } else if (!GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && secondDetachment.getSide() == Side.PLAYER && secondDetachment.getInfo().size() == 0 && secondDetachment.getTypeObjects() != TypeObjects.Boat) {
                isReInitTarget = true;
            }

            if (isReInitTarget) {
                Detachment detachmentByIndex = getDetachmentByIndex(selectIndex);
                // Only melee types can be re-targeted. The selected detachment is moved into the
                // cell of an emptied detachment on land, once the 3D tutorial has ended.
                if (detachmentByIndex != null && detachmentByIndex.getTypeObjects() != TypeObjects.Boat && detachmentByIndex.getTypeObjects() != TypeObjects.Archer && detachmentByIndex.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    if ((!GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().interactiveController.hideUserDetachment) && secondDetachment.getCellDetachment().getGround() != TypeObjects.Sea && secondDetachment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(detachmentByIndex, secondDetachment.getCellDetachment());
                    } else if (!GameController.ourInstance().interactiveController.hideUserDetachment && firstDetacment.getCellDetachment().getGround() != TypeObjects.Sea && firstDetacment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(detachmentByIndex, firstDetacment.getCellDetachment());
                    }
                    // A detachment that qualifies keeps isReInitTarget true even when neither swap
                    // condition held. A non-qualifying one clears it, so the cell below is freed.
                    isReInitTarget = true;
                } else {
                    if (firstDetacment.getCellDetachment().getGround() == TypeObjects.Hill && firstDetacment.getInfo().size() == 0) {
                        WorldModelsController.ourInstance().showAllEffects(TypeObjects.Hill, false);
                    }

                    isReInitTarget = false;
                }
            }

            if (firstDetacment.getInfo().size() == 0) {
                if (!isReInitTarget && !GameController.ourInstance().interactiveController.hideUserDetachment) {
                    // Skipped after a re-target, because swapPosition may already have written the
                    // moved detachment's index into this cell.
                    GameController.ourInstance().cellController.getCells()[firstDetacment.getCellDetachment().getColumn()][firstDetacment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                if (firstDetacment.getSide() == Side.PLAYER && (GameController.ourInstance().indexTargetDetachment == firstDetacment.getCellDetachment().getIndexDetachment() || firstDetacment.getCellDetachment().getIndexDetachment() == -1)) {
                    GameController.ourInstance().indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(-1);
                }

                if (firstDetacment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(firstDetacment.getCellDetachment().getIndexDetachment()).concat("totalDead"), 0).apply();
                }

                firstDetacment.dispose();
            } else {
                firstDetacment.setIdAnim(null);
                updateIndex(firstDetacment);
                setDefaultPositionDetachment(firstDetacment);
                firstDetacment.removeBones(true);
                GameController.ourInstance().removeSelectedDetachment(firstDetacment.getTypeObjects(), firstDetacment);
                firstDetacment.setAct(Act.WAIT);
            }

            isFight = false;
            isMove = false;
            GameController.ourInstance().isFire = false;

            // While an interactive step is active, the game is saved and the sword markers are
            // cleared after every resolved attack.
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                GameController.ourInstance().saveGame(GameController.ourInstance().isPause);
                GameController.ourInstance().closeGridController.removeAllSwordsPicture();
            }

            if (GameController.ourInstance().interactiveController.getStep() > -1 && GameController.ourInstance().isAllAnimationEnded()) {
                targetDetachment = null;
            }
            if (!GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot() && Map3DActivity.instance != null) {
                // Runs on the Android UI thread. The activity instance is checked again inside,
                // because it can be gone by the time the runnable executes.
                Map3DActivity.instance.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0) {
                            Map3DActivity.instance.enabledTurnButton();
                        }
                    }
                });
            }

            // Both sides still have units, so play continues. Otherwise the winner is decided and
            // the game ends.
            if (!GameController.ourInstance().isAllDeathBot() && !GameController.ourInstance().isAllDeathPlayer(true)) {
                // The bot moves only when the game is not paused, no interactive step is active,
                // all animations are done, no military dialog is open, the bot has not already
                // been called, and the player has taken the turn or has no moves left.
                if (!GameController.ourInstance().isPause && (GameController.ourInstance().interactiveController.getStep() == -1) && GameController.ourInstance().isAllAnimationEnded() && (GameController.ourInstance().isTakeTheTurn || !GameController.ourInstance().isPlayerMovesLeft(true)) && !GameController.ourInstance().dialogMilitary && !GameController.ourInstance().isCallBot) {
                    if (taskBot == null) {
                        taskBot = new Timer.Task() {
                            @Override
                            public void run() {
                                // Conditions are checked again when the task fires, because the
                                // 0.5 s delay lets dialogs or new animations start in between.
                                if (!GameController.ourInstance().dialogMilitary && GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isCallBot) {
                                    GameController.ourInstance().moveBot();
                                }
                                taskBot = null;
                            }
                        };
                        Timer.schedule(taskBot, 0.5f);
                    }
                } else if (GameController.ourInstance().dialogMilitary) {
                    GameController.ourInstance().setMovingUnits(false);
                } else if (GameController.ourInstance().isAllAnimationEnded()) {
                    targetDetachment = null;
                }
            } else {
                // If both sides are wiped out, or the player is the invader and the invasion has
                // no units left, the player wins only when not the invader. Otherwise the player
                // wins exactly when the player still has units.
                if ((GameController.ourInstance().isAllDeathBot() && GameController.ourInstance().isAllDeathPlayer(true)) || (Map3DActivity.instance.current.getInvaderCountryId() == PlayerCountry.getInstance().getId() && !isLiveUnits(Map3DActivity.instance.current))) {
                    if (Map3DActivity.instance.current.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
                        GameController.ourInstance().isPlayerWin = true;
                    } else {
                        GameController.ourInstance().isPlayerWin = false;
                    }
                } else if (!GameController.ourInstance().isAllDeathPlayer(true)) {
                    GameController.ourInstance().isPlayerWin = true;
                } else {
                    GameController.ourInstance().isPlayerWin = false;
                }

                // While paused, the winner is recorded but endGame is not called here.
                if (!GameController.ourInstance().isPause) {
                    GameController.ourInstance().endGame(true);
                }
            }
        }
        if (GameController.ourInstance() != null) {
            GameController.ourInstance().isCalcDamage = 0;
        }
    }

    /**
     * Returns true when the invasion has at least one unit of any kind. A null invasion returns
     * false.
     */
    private boolean isLiveUnits(Invasion current) {
        boolean result = true;
        boolean res = false;
        if (current != null) {
            if (current.getSwordsmen().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getSpearmen().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getArchers().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getHorsemen().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getSiegeWeapon().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getWarships().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            result = res;
        } else {
            result = false;
        }


        return result;
    }

    /**
     * Moves a detachment that still has a living unit into the given cell. The index is moved from
     * the old cell to the new one, and the selection, ring and per-model current cell are updated.
     * If no unit is alive, nothing changes.
     */
    private void swapPosition(Detachment removeable, Cell cell) {
        if (isAliveOneUnit(removeable)) {
            int index = removeable.getCellDetachment().getIndexDetachment();
            GameController.ourInstance().cellController.getCells()[removeable.getCellDetachment().getColumn()][removeable.getCellDetachment().getRow()].setIndexDetachment(-1);
            GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow()].setIndexDetachment(index);
            removeable.setCellDetachment(GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow()]);
            // Tree ground always clears the effect. Other ground gets its effect from setEffect.
            if (cell.getGround() == TypeObjects.Tree) {
                removeable.setEffect(Effect.NONE);
            } else {
                setEffect(removeable);
            }

            // A detachment whose models were all purged gets bones back so it can be placed and
            // drawn.
            if (removeable.getModels().size() == 0) {
                removeable.addOnlyBones();
            }
            setDetachmentOnDefaultSide(removeable, removeable.getDirection(), cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(removeable.getDirection(), removeable.getTypeObjects()));
            GameController.ourInstance().cellController.setSelectedCell(GameController.ourInstance().cellController.getCells()[removeable.getCellDetachment().getColumn()][removeable.getCellDetachment().getRow()]);
            removeable.updatePosition();
            GameController.ourInstance().trnCircle(removeable.getCellDetachment());

            for (Objects model : removeable.getModels()) {
                model.getAnimationController().info.setCurrentCell(removeable.getCellDetachment());
            }
            if (removeable.getTestDecalActors() != null) {
                // Centres the decal over the cell at height 400, for example X=100 and X2=300 give
                // x=200.
                removeable.getTestDecalActors().translate(new Vector3(removeable.getCellDetachment().getX() + (removeable.getCellDetachment().getX2() - removeable.getCellDetachment().getX()) / 2,
                        400f, removeable.getCellDetachment().getZ()
                        + (removeable.getCellDetachment().getZ2() - removeable.getCellDetachment().getZ()) / 2));
            }
        }
    }

    /**
     * True when at least one info is not DEAD. An empty info list gives false.
     */
    private boolean isAliveOneUnit(Detachment secondDetachment) {
        boolean res = false;
        boolean deadAll = true;
        for (InstancedInfo info : secondDetachment.getInfo()) {
            if (info.getAct() != Act.DEAD) {
                deadAll = false;
                break;
            }
        }
        res = !deadAll;
        return res;
    }

    /**
     * Requires selectedDetachment to be non-empty, with info in its first detachment. Speed is
     * taken from that first unit's type. Every selected decal is lerped toward newPosition by the
     * shared alpha2.
     */
    private void updateUIPosition(Vector3 newPosition, float deltaTime) {
        alpha2 += deltaTime * GameController.ourInstance().getmoveSpeed(selectedDetachment.get(0).getInfo().get(0).getTypeObjects());
        for (Detachment detachment : selectedDetachment) {
            if (detachment.getTestDecalActors() != null) {
                detachment.getTestDecalActors().translate(new Vector3(detachment.getTestDecalActors().getPositionBase().lerp(newPosition, alpha2)));
            }
        }
    }


    /**
     * Draws each pending wound effect and drops finished ones. Removing during the loop is allowed
     * because a CopyOnWriteArrayList iterator walks a snapshot.
     */
    public void renderWoundAnimation(Camera camera, float deltaTime, TypeObjects typeObjects) {
        for (WoundObject woundObject : wounds) {
            // Depth is tested but not written, so effects are hidden by scene geometry without
            // hiding each other.
            Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl20.glDepthMask(false);
            // Siege weapons and boats use the bang animation, advanced at 0.1 of frame time. All
            // other types use the wound animation at 0.2.
            if (typeObjects == TypeObjects.Siege_Weapon || typeObjects == TypeObjects.Boat) {
                if (!GameController.ourInstance().bangAnimation.isAnimationFinished(woundObject.getStateTime())) {
                    float deltaTime2 = Gdx.graphics.getDeltaTime() * 0.1f;
                    drawAnimation(GameController.ourInstance().bangAnimation, camera, deltaTime, deltaTime2, woundObject, typeObjects);
                } else {
                    wounds.remove(woundObject);
                    checkForEndManyDamageAnimation(GameController.ourInstance().bangAnimation);
                    stopWoundAnim();
                }
            } else {
                if (!GameController.ourInstance().woundAnimation.isAnimationFinished(woundObject.getStateTime())) {
                    float deltaTime2 = Gdx.graphics.getDeltaTime() * 0.2f;
                    drawAnimation(GameController.ourInstance().woundAnimation, camera, deltaTime, deltaTime2, woundObject, typeObjects);
                } else {
                    wounds.remove(woundObject);
                    checkForEndManyDamageAnimation(GameController.ourInstance().woundAnimation);
                    stopWoundAnim();
                }
            }
        }
    }

}
