package com.garvavo.kievanrus.controllers;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Catapult;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared move and attack animation state for the detachments in selectedDetachment. One move or
 * attack is in progress at a time, since alpha, pathTo and targetDetachment are single fields.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    public boolean isMove = false;
    public boolean isDead;
    boolean isPlayerQueue;
    public boolean isArrowShot = false;
    public int isAttackBoat = 2;
    public int countCallAnim = 0;

    private boolean isAttack = false;
    boolean isFight = false;
    int countAnim = 0;
    protected Detachment targetDetachment;
    private float alpha2 = 0.0f;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    private int indexPath = -1;
    private float alpha = 0.0f;
    private Timer.Task fireTask;

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();

    /**
     * Copy-on-write, so loops over it keep a snapshot while the list is reordered.
     */
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();

    private Vector3 center = new Vector3();
    private Timer.Task forFight;
    private Timer.Task move;

    public void renderDamageAnimation(Camera camera, TypeObjects typeObjects) {
        // The wound animation is drawn only after isDead is set.
        if (isDead) {
            renderWoundAnimation(camera, GameController.ourInstance().getCurrentAxis(), typeObjects);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    /// MOVE UNITS AND ATTACK ANIMATION
    /////////////////////////////////////////////////////////////////////////////////
    private void translateTorch(float delta) {
        alpha += 1 * delta;
        for (final Detachment detachment : selectedDetachment) {
            if (targetDetachment != null) {
                Cell cell = targetDetachment.getCellDetachment();
                Vector3 position = new Vector3();
                for (Objects model : detachment.getModels()) {
                    position.set(model.getUnitsTorch().transform.getTranslation(new Vector3()));
                    // The target X works out to cell.getX2() - 400, the height is 100, and Z is
                    // the middle of the cell.
                    model.getUnitsTorch().transform.setTranslation(position.lerp(new Vector3(cell.getX() + (cell.getX2() - cell.getX()) - 400, 100f,
                            cell.getZ() + (cell.getZ2() - cell.getZ()) / 2), alpha));
                }
                // alpha grows by one per second of frame time, so the torch flies for about 0.7
                // seconds. Each frame lerps from the current position by a growing alpha, so the
                // motion speeds up rather than being linear.
                if (alpha >= 0.7f) {

                    removeTorch(detachment);

                    GameController.ourInstance().setPositionFire(new Vector3(cell.getX() - 100, 20.0f, cell.getZ() + 450));
                    GameController.ourInstance().isFire = true;

                    // This block runs on every frame once alpha passes 0.7. The null check
                    // schedules the fire task only once.
                    if (fireTask == null) {
                        fireTask = new Timer.Task() {
                            @Override
                            public void run() {
                                GameController.ourInstance().isFire = false;
                                GameController.ourInstance().timeFire = 0;

                                if (isAttack) {
                                    checkedHP(detachment, targetDetachment);
                                    stopAnimation(detachment.getModels());
                                    detachment.setIdAnim(null);
                                    if (!GameController.ourInstance().isQueuePlayer) {
                                        // switch direction for player
                                        switchDirection(detachment.getCellDetachment(), detachment);
                                        if (detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen) {
                                            // default position rider to Attack
                                            for (InstancedInfo instancedInfo : detachment.getInfo()) {
                                                instancedInfo.setPosition(new Vector3(instancedInfo.getPosition().x, instancedInfo.getPosition().y + 120, instancedInfo.getPosition().z));
                                            }
                                        }
                                    }
                                }
                                isAttack = false;
                            }
                        };
                        // The fire burns for 5 seconds before damage is checked.
                        Timer.schedule(fireTask, 5);
                    }
                }
            }
        }
    }

    private void removeTorch(Detachment detachment) {
        for (Objects model : detachment.getModels()) {
            model.isFire = false;
        }
        // The attacker's turn is spent: no steps are left and it may not act again.
        countAnim = 0;
        detachment.setAllowed(false);
        detachment.setCountStep(0);
        isAttackBoat = 2;
        isMove = false;
    }

    private void translateArrow(float delta) {
        alpha += 0.8f * delta;
        for (final Detachment detachment : selectedDetachment) {
            Vector3 position = new Vector3();
            for (int i = 0; i < detachment.getModels().size(); ++i) {
                position.set(((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(position));
                position.y = ConstantsMap.YArrow;
                // Arrows head for the middle of the archer controller's target cell at height 1,
                // not for this controller's target.
                if (GameController.ourInstance().archerController.targetDetachment != null) {
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(new Vector3()).lerp(new Vector3(GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX()) / 2, 1.0f,
                            GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ()) / 2), alpha));
                }
            }
            // At 0.8 per second of frame time, the 0.23 threshold means arrows fly for about 0.29
            // seconds.
            if (alpha >= 0.23) {
                // resetAfterArrowShot runs once, for the first detachment, because it clears
                // isArrowShot. The arrows of every detachment are still removed.
                if (isArrowShot) {
                    resetAfterArrowShot(selectedDetachment.get(0));
                }
                removeArrowFromTheScene(detachment);
                setDefaultPositionDetachment(detachment);
            }
        }
    }

    public void resetAfterArrowShot(Detachment detachment) {
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        stopAnimation(detachment.getModels());
        isArrowShot = false;
        isFight = false;
        countCallAnim = 0;
        checkedHP(detachment, targetDetachment);
    }

    // Puts the detachment of the side whose turn it is first in selectedDetachment.
    private void setToFirstPositionDetachmentWhoNowMove() {
        // Lists with 0 or 1 entry are left as they are. With two entries the reverse is a swap.
        if (selectedDetachment.size() > 1) {
            // The first detachment belongs to the side that is not moving now: reverse the order
            if (GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.BOT
                    || !GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.PLAYER) {
                ArrayList<Detachment> data = new ArrayList<>(selectedDetachment);
                Collections.reverse(data);
                selectedDetachment.clear();
                selectedDetachment.addAll(data);
                data.clear();
            }
        }
    }

    protected void moveUnits(final ArrayList<Cell> path, boolean isAttack, Detachment detachment1) {
        // Every move starts from the first path index, with alpha and the animation counter reset.
        indexPath = 0;
        pathTo.clear();
        alpha = 0;
        countAnim = 0;

        // Reorder before anything reads selectedDetachment.get(0).
        setToFirstPositionDetachmentWhoNowMove();

        if (path.size() > 0) {
            // Only the parameter is lowered below when there is no enemy. This field keeps the
            // caller's value, and the fire task reads the field when it runs.
            this.isAttack = isAttack;

            if (!isAttack) {
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }

            // A step of -1 takes the detachment registered on the last path cell. Any other step
            // takes the interactive controller's bot as the target.
            targetDetachment = GameController.ourInstance().interactiveController.getStep() == -1
                    ?
                    getDetachmentByIndex(path.get(path.size() - 1).getIndexDetachment())
                    :
                    GameController.ourInstance().interactiveController.getBot();

            if (targetDetachment != null) {
                GameController.ourInstance().isCalcDamage = 0;
                // The target's cell becomes the last path cell, and its detachment index is copied
                // along.
                targetDetachment.setCellDetachment(path.get(path.size() - 1));
                targetDetachment.getCellDetachment().setIndexDetachment(path.get(path.size() - 1).getIndexDetachment());
            } else {
                // add finish position in case if bot select tree
                GameController.ourInstance().finishCellTree = path.get(path.size() - 1);
            }

            // Only siege weapons and boats may attack a cell without an enemy
            if (detachment1.getTypeObjects() != TypeObjects.Siege_Weapon && detachment1.getTypeObjects() != TypeObjects.Boat) {
                // For swordsmen, riders, spearmen and archers this guarantees targetDetachment is
                // non-null whenever the attack branches below run, so they use it without checks.
                // Siege weapons and boats may keep isAttack with a null target, which is a tree
                // cell.
                if (targetDetachment == null || detachment1 == targetDetachment) {
                    // no enemy to attack, or the detachment itself
                    isAttack = false;
                }
            }

            if (isAttack) {
                if (detachment1.getTypeObjects() == TypeObjects.Swordsman || detachment1.getTypeObjects() == TypeObjects.Rider || detachment1.getTypeObjects() == TypeObjects.Spearmen) {
                    if (path.size() > 2) {
                        // Fallback: if the move has not ended after 12 seconds, jump to the last
                        // path cell and end it. startAttackTorch cancels this task for boat
                        // targets.
                        Timer.schedule(move = new Timer.Task() {
                            @Override
                            public void run() {
                                indexPath = path.size() - 1;
                                isEnd(true, detachment1);
                            }
                        }, 12);

                        // Drop the target's own cell so the attacker stops on the cell next to it.
                        // The timer above reads path.size() only when it runs, so it sees the
                        // shortened path.
                        path.remove(path.size() - 1);

                        pathTo.addAll(path);
                        alpha = 0;
                        alpha2 = 0;

                        // Center of the attacker's current cell, raised to a height of 400.
                        center.set(detachment1.getCellDetachment().getX() + (detachment1.getCellDetachment().getX2() - detachment1.getCellDetachment().getX()) / 2, 400
                                , detachment1.getCellDetachment().getZ() + (detachment1.getCellDetachment().getZ2() - detachment1.getCellDetachment().getZ()) / 2);

                        if (detachment1.getSide() == Side.PLAYER) {
                            detachment1.setAct(Act.MOVE_AND_ATTACK);
                        }

                        if (GameController.ourInstance().currentBehavior != 2) {
                            setDetachmentOnDefaultSide(detachment1, detachment1.getDirection(), GameController.ourInstance().cellController.getSelectedCell(), Vector3.Y, controlPointOnMap.getDegreesByDirection(path.get(indexPath).getPosition(), detachment1.getTypeObjects()));
                        }
                        changeInstancedRotate(detachment1, controlPointOnMap.getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                        // For boat targets the unit does not walk. startAttackTorch below also
                        // sets isMove to false for them.
                        isMove = targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat;

                        startAttackTorch(detachment1);

                        // Subtracted after the target cell was removed and without clamping, so
                        // only an exact zero disables the detachment. Example: 3 steps and a
                        // 4-cell path shortened to 3 leaves 0.
                        detachment1.setCountStep(detachment1.getCountStep() - path.size());

                        if (detachment1.getCountStep() == 0) {
                            detachment1.setAllowed(false);
                        }
                    } else {
                        if (detachment1.getTypeObjects() != TypeObjects.Siege_Weapon) {
                            targetDetachment.addBones();
                        }
                        setDetachmentToFightPosition(detachment1, targetDetachment);

                        //  switch direction for player
                        switchDirection(detachment1.getCellDetachment(), detachment1);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment1, controlPointOnMap.getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                        isMove = false;
                        countAnim = detachment1.getInfo().size();
                        isFight = true;
                        isPlayerQueue = true;
                        detachment1.setAct(Act.ATTACK);
                        if (UserSettingsController.isPlayMusic() && targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat)
                            GameController.ourInstance().soundManager.playMelee();

                        startAttackTorch(detachment1);
                        setAnimation(detachment1, ConstantsMap.getAnimationAttackId(detachment1.getTypeObjects(), targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));

                        // Melee fights end after 7 seconds. The animation is stopped and positions
                        // restored before damage is checked.
                        Timer.schedule(forFight = new Timer.Task() {
                            @Override
                            public void run() {
                                stopAnimation(detachment1.getModels());
                                detachment1.setIdAnim(null);
                                isFight = false;
                                countAnim = 0;
                                countCallAnim = 0;
                                setDefaultPositionDetachment(detachment1);
                                forFight = null;
                                checkedHP(detachment1, targetDetachment);
                            }
                        }, 7);
                    }
                } else if (detachment1.getTypeObjects() == TypeObjects.Archer) {
                    targetDetachment.addBones();

                    //set tree render
                    if (detachment1 != null && detachment1.getTestDecalActors() != null && detachment1.getSide() == Side.BOT && detachment1.getCellDetachment().getGround() == TypeObjects.Tree) {
                        detachment1.getTestDecalActors().setRender(true);
                    }

                    setDetachmentToFightPosition(detachment1, targetDetachment);
                    //  switch direction for player
                    switchDirection(detachment1.getCellDetachment(), detachment1);
                    switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                    changeInstancedRotate(detachment1, controlPointOnMap
                            .getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                    changeInstancedRotate(targetDetachment, controlPointOnMap
                            .getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                    stopAnimation(detachment1.getModels());
                    isMove = false;
                    isPlayerQueue = true;
                    addArrowToScene(detachment1);
                    detachment1.setAct(Act.ATTACK);

                    setAnimation(detachment1, ConstantsMap.getAnimationAttackId(detachment1.getTypeObjects(), false));
                    isFight = true;
                } else if (detachment1.getTypeObjects() == TypeObjects.Siege_Weapon) {
                    if (targetDetachment != null) {
                        targetDetachment.addBones();
                        setDetachmentToFightPosition(detachment1, targetDetachment);
                        //  switch direction for player
                        switchDirection(detachment1.getCellDetachment(), detachment1);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment1, controlPointOnMap.getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                    }

                    if (UserSettingsController.isPlayMusic())
                        GameController.ourInstance().soundManager.playCatapult();

                    stopAnimation(detachment1.getModels());

                    alpha = 0.0f;
                    alpha2 = 0.0f;

                    countAnim = detachment1.getInfo().size();

                    setAnimation(detachment1, ConstantsMap.getAnimationAttackId(detachment1.getTypeObjects(), false));

                    detachment1.setAct(Act.ATTACK);

                    // The first model must be a Catapult. The core aims at the center of the
                    // target cell at height 1, or at the center of finishCellTree when attacking a
                    // tree.
                    if (targetDetachment != null) {
                        ((Catapult) detachment1.getModels().get(0)).setTargetCore(new Vector3(targetDetachment.getCellDetachment().getX() + (targetDetachment.getCellDetachment().getX2() - targetDetachment.getCellDetachment().getX()) / 2
                                , 1.0f, targetDetachment.getCellDetachment().getZ() + (targetDetachment.getCellDetachment().getZ2() - targetDetachment.getCellDetachment().getZ()) / 2));

                    } else {
                        // set direction by detachment --> to tree
                        ((Catapult) detachment1.getModels().get(0)).setTargetCore(new Vector3(GameController.ourInstance().finishCellTree.getX() + (GameController.ourInstance().finishCellTree.getX2() - GameController.ourInstance().finishCellTree.getX()) / 2
                                , 1.0f, GameController.ourInstance().finishCellTree.getZ() + (GameController.ourInstance().finishCellTree.getZ2() - GameController.ourInstance().finishCellTree.getZ()) / 2));
                    }

                    Vector3 targetCore = ((Catapult) detachment1.getModels().get(0)).getTargetCore();
                    setDirection(detachment1.getModels().get(0), targetCore);
                    // change sides on player
                    switchDirection(detachment1.getCellDetachment(), detachment1);
                    isMove = false;
                    isFight = true;
                }
            } else {

                // The finish marker goes on the last cell of the path.
                GameController.ourInstance().setPositionFinishCellModel(new Vector3(path.get(path.size() - 1).getX(), path.get(path.size() - 1).getY(), path.get(path.size() - 1).getZ()));

                center.set(detachment1.getCellDetachment().getX() + (detachment1.getCellDetachment().getX2() - detachment1.getCellDetachment().getX()) / 2
                        , 400, detachment1.getCellDetachment().getZ() + (detachment1.getCellDetachment().getZ2() - detachment1.getCellDetachment().getZ()) / 2);
                pathTo.addAll(path);
                alpha = 0;
                alpha2 = 0;

                isAttackBoat = 2;

                detachment1.setAct(Act.MOVE);
                // Unlike the attack branch, one cell of the path is not charged and the result is
                // clamped at 0. Example: 2 steps with a 4-cell path gives max(2 - 3, 0) = 0, so
                // the detachment is disabled.
                detachment1.setCountStep(Math.max(detachment1.getCountStep() - (path.size() - 1), 0));

                if (detachment1.getCountStep() == 0) {
                    detachment1.setAllowed(false);
                }

                detachment1.setIdAnim(ConstantsMap.getAnimationWalkId(detachment1.getInfo().get(0).getTypeObjects()));
                for (Objects model : detachment1.getModels()) {
                    // A loop count of -1 keeps the walk animation repeating until it is replaced.
                    model.getAnimationController().setAnimation(ConstantsMap.getAnimationWalkId(detachment1.getInfo().get(0).getTypeObjects()), -1, GameController.ourInstance().getAnimSpeed(detachment1.getInfo().get(0).getTypeObjects()), null);
                }

                if (detachment1.getTypeObjects() == TypeObjects.Siege_Weapon) {
                    // siege weapon turns toward the first cell of the path
                    setDetachmentOnDefaultSide(detachment1, path.get(0).getPosition(), detachment1.getCellDetachment(), Vector3.Y, controlPointOnMap.getDegreesByDirection(path.get(0).getPosition(), detachment1.getTypeObjects()));
                }

                isMove = true;
                Timer.schedule(move = new Timer.Task() {
                    @Override
                    public void run() {
                        indexPath = path.size() - 1;
                        isEnd(true, detachment1);
                    }
                }, 12);
            }
        } else {
            // Empty path: nothing moves and the selection is cleared. On the player's turn the
            // turn button is re-enabled on the UI thread.
            detachment1.removeBones(true);
            GameController.ourInstance().setMovingUnits(false);
            GameController.ourInstance().setToNullSelectedCell();
            if (GameController.ourInstance().isQueuePlayer) {
                GameEngineController.runOnUiThread(() -> {
                    // The activity may be gone by the time the runnable runs.
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
        }
    }

    public void startAttackTorch(Detachment detachment) {
        // Does nothing unless the target's first instance is a boat, so callers can invoke it for
        // every attack. targetDetachment must be non-null.
        if (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            targetDetachment.addBones();

            // A player's detachment with the spy effect records its own index. Otherwise the first
            // recorded target index is kept until it is reset to -1.
            if (detachment.getSide() == Side.PLAYER && detachment.getEffect() == Effect.SPY) {
                GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
            } else if (GameController.ourInstance().indexTargetDetachment == -1) {
                GameController.ourInstance().indexTargetDetachment = targetDetachment.getCellDetachment().getIndexDetachment();
            }

            // setDetachmentToFightPosition and switchDirection may change the direction, so it is
            // saved here and restored afterwards.
            Position position = detachment.getDirection();
            setDetachmentToFightPosition(detachment, targetDetachment);
            //  switch direction for player
            switchDirection(detachment.getCellDetachment(), detachment);

            detachment.setDirection(position);

            isMove = false;
            isFight = true;
            detachment.setAct(Act.ATTACK);

            if (UserSettingsController.isPlayMusic())
                GameController.ourInstance().soundManager.playArchery();

            GameController.ourInstance().setMovingUnits(true);

            for (InstancedInfo instancedInfo : detachment.getGuns()) {
                instancedInfo.setRender(false);
                instancedInfo.setVisible(false);
            }

            // Cancel the 12-second move fallback so isEnd is not called while the boat fight runs.
            if (move != null) {
                move.cancel();
            }
            move = null;
            GameController.ourInstance().boatController.setAttackers(detachment.getCellDetachment().getIndexDetachment());
            countAnim = detachment.getInfo().size();
            for (Objects model : detachment.getModels()) {
                // Plays the boat attack animation and turns every model toward the first model of
                // the target.
                setAnimation(detachment, ConstantsMap.getAnimationAttackId(detachment.getInfo().get(0).getTypeObjects(), true));
                model.isFire = true;
                setDirection(model, targetDetachment.getModels().get(0).transform.getTranslation(new Vector3()));
            }
        }
    }

}
