package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Catapult;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.models.WoundObject;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared base for the per-unit-type controllers. baseCollections holds each side's detachments in
 * copy-on-write lists, so a loop over them keeps working while another path adds or removes
 * entries.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {
    public boolean isMove = false;
    private float alpha = 0;
    private boolean isAttack = false;
    boolean isFight = false;
    int countAnim = 0;
    /**
     * Attack phase flag. It starts at 2, attackBoat sets it to 1 and both startAnimationCatapult
     * overloads set it to 0.
     */
    public int isAttackBoat = 2;
    public int countCallAnim = 0;

    private Timer.Task forFight;
    boolean isPlayerQueue;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private float alpha2 = 0;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    protected Detachment targetDetachment;
    private Vector3 center = new Vector3();
    private CopyOnWriteArrayList<WoundObject> wounds;

    /**
     * Sets model rotation in radians. Boats ignore rotateDegree and only rotate their first
     * InstancedInfo, to a fixed pose chosen by side. Siege weapons put the heading on the second
     * axis with a 90 degree offset. All other types put it on the third axis.
     */
    public void changeInstancedRotate(Detachment detachment, float rotateDegree) {
        if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.PLAYER) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2, (float) Math.PI / 4);
        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.BOT) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2, (float) (-3 * Math.PI / 4));
        } else {
            for (InstancedInfo instancedInfo : detachment.getInfo()) {
                instancedInfo.setRotate(detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? 4.71238898f : 0,
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? (90 + rotateDegree) * MathUtils.degreesToRadians : -(float) (Math.PI / 2),
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? 0 : rotateDegree * MathUtils.degreesToRadians);
            }
        }
    }

    /**
     * Turns attacker and target toward each other using their cells. Example: attacker row 2 and
     * target row 5 in the same column, so the attacker faces RIGHT and the target faces LEFT. The
     * final else also catches a column to the left and any diagonal. With no selectedDetachment,
     * the selected cell and GameController.selectedDetachments are used instead.
     */
    private void FaceToFace() {
        Detachment detachment = targetDetachment;
        if (selectedDetachment.size() > 0) {
            for (Detachment selected : selectedDetachment) {
                if (selected.getCellDetachment().getRow() < detachment.getCellDetachment().getRow() && selected.getCellDetachment().getColumn() == detachment.getCellDetachment().getColumn()) {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.RIGHT, selected.getTypeObjects()));
                    // The target is rotated through changeInstancedRotate here, but through
                    // setDegrees in the branch below.
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
                } else if (selected.getCellDetachment().getRow() > detachment.getCellDetachment().getRow() && selected.getCellDetachment().getColumn() == detachment.getCellDetachment().getColumn()) {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.LEFT, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
                } else if (selected.getCellDetachment().getRow() == detachment.getCellDetachment().getRow() && selected.getCellDetachment().getColumn() > detachment.getCellDetachment().getColumn()) {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.DOWN, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
                } else {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.TOP, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
                }
            }
        } else {
            if (GameController.ourInstance().cellController.getSelectedCell().getRow() < detachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == detachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.RIGHT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() > detachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == detachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.LEFT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() == detachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() > detachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.TOP, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            } else {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.DOWN, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            }
        }
    }

    /**
     * Every model must be an Archer or the cast throws. The arrow is aimed at the target for the
     * detachment's direction, then rotated 90 degrees about X.
     */
    private void setRotateForArrow(Detachment detachment) {
        for (Objects renderer : detachment.getModels()) {
            Archer model = (Archer) renderer;
            setDirection(model.getArrow(), model.getTarget(detachment.getDirection()));
            model.getArrow().transform.rotate(Vector3.X, 90);
        }
    }

    /**
     * Each archer gets the position of a random unit in targetDetachment. targetDetachment must be
     * set and have at least one InstancedInfo, or the random index has no valid range. One Vector3
     * is reused on every pass.
     */
    public void setEverythingTarget(Detachment detachment) {
        Vector3 vector = new Vector3();
        for (Objects objects : detachment.getModels()) {
            vector.set(targetDetachment.getInfo().get(MathUtils.random(0, targetDetachment.getInfo().size() - 1)).getPosition());
            ((Archer) objects).setTarget(vector);
        }
    }

    /**
     * Replaces only the rotation of the model's transform. Translation and scale are read first
     * and put back afterwards.
     */
    private void setDirection(Objects model, Vector3 target) {
        Vector3 start = new Vector3();
        Vector3 translation = new Vector3();
        Vector3 scale = new Vector3();
        Vector3 direction = new Vector3();

        start.set(model.transform.getTranslation(new Vector3()));
        translation.set(model.transform.getTranslation(new Vector3()));
        scale.set(model.transform.getScale(new Vector3()));

        // Vector3.sub works in place, so the caller's target vector is changed by this call.
        direction.set(target.sub(start).nor());

        // Negated before setToLookAt, then turned 180 degrees about Z below, so the model faces
        // the target with (0, -1, 0) as up.
        direction.set(-direction.x, -direction.y, -direction.z);

        Quaternion q = new Quaternion();

        final Matrix4 lookAtMatrix = new Matrix4();
        lookAtMatrix.setToLookAt(direction, new Vector3(0, -1, 0));

        lookAtMatrix.rotate(0, 0, 1, 180);
        lookAtMatrix.getRotation(q);

        model.transform.set(translation, q).
                scale(scale.x, scale.y, scale.z);
    }

    /**
     * Only resets the interpolation factor. The arrow models stay where they are.
     */
    public void addArrowToScene(Detachment detachment) {
        alpha = 0;
    }

    /**
     * The arrow starts at the archer's own translation, then is scaled 1.2 x 1.5 x 1.5.
     */
    public void setStartPositionArrow(Detachment detachment) {
        for (Objects objects : detachment.getModels())
            ((Archer) objects).getArrow().transform.setTranslation(objects.transform.getTranslation(new Vector3())).scale(1.2f, 1.5f, 1.5f);
    }

    /**
     * Arrows are moved to x = -2000 rather than deleted, so setStartPositionArrow can reuse the
     * same instances.
     */
    private void removeArrowFromTheScene(Detachment detachment) {
        for (Objects objects : detachment.getModels()) {
            ((Archer) objects).getArrow().transform.setTranslation(-2000, 0, 0);
        }
    }

    /**
     * After this, each unit's number matches its list position, so it must run again after units
     * are removed or reordered.
     */
    public void updateIndex(Detachment detachment) {
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            detachment.getInfo().get(i).setNumberUnitsOnDetachment(i);
        }
    }

    /**
     * Only these four cell/position pairs change anything: column 0 TOP, column 9 DOWN, row 0 LEFT
     * and row 17 RIGHT. Any other cell leaves the detachment as it was.
     */
    private void setOppositeSide(Cell cell, Detachment detachment) {
        if (cell.getColumn() == 0 && cell.getPosition() == Position.TOP) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.DOWN, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            detachment.setDirection(Position.DOWN);
        } else if (cell.getColumn() == 9 && cell.getPosition() == Position.DOWN) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.TOP, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            detachment.setDirection(Position.TOP);
        } else if (cell.getRow() == 0 && cell.getPosition() == Position.LEFT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.RIGHT, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            detachment.setDirection(Position.RIGHT);
        } else if (cell.getRow() == 17 && cell.getPosition() == Position.RIGHT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.LEFT, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            detachment.setDirection(Position.LEFT);
        }
    }

    /**
     * Replaces every collection with a fresh one. clear() runs last, so it sees the new instances.
     */
    public void init() {
        baseCollections = new EnumMap<>(Side.class);
        alpha2 = 0;
        pathTo = new ArrayList<>();
        controlPointOnMap = ControlPointOnMap.ourInstance();
        selectedDetachment = new CopyOnWriteArrayList<>();
        center = new Vector3();
        wounds = new CopyOnWriteArrayList<>();
        clear();
    }

    public void stopAnimation(List<Objects> objects) {
        for (Objects object : objects) {
            // Clearing the animation only takes effect on the next update, so update(1f) is called
            // right away to apply it.
            object.getAnimationController().setAnimation(null);
            object.getAnimationController().update(1f);
        }
    }

    public void stopAnimation(Objects objects) {
        objects.getAnimationController().setAnimation(null);
        objects.getAnimationController().update(1f);
    }

    /**
     * The detachment waits while its shot is in flight. Non-boat units also turn their first model
     * toward the cell centre. A boat only stores the target.
     */
    public void attackBoat(final Detachment detachment, final Cell finishCellTree) {
        alpha = 0;
        GameController.ourInstance().finishCellTree = finishCellTree;
        detachment.setAct(Act.WAIT);
        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
            GameController.ourInstance().setOnlyWound(TypeObjects.Siege_Weapon);
        if (detachment.getTypeObjects() != TypeObjects.Boat) {
            setDirection(detachment.getModels().get(0), setCorePosition(detachment, finishCellTree));
        } else {
            setCorePosition(detachment, finishCellTree);
        }
        isAttackBoat = 1;


        // On the bot's turn a boat attack gets no animation callback to end it. Instead, a libGDX
        // Timer task resets the fight state after 10 seconds and then checks HP.
        if (!isPlayerQueue && detachment.getTypeObjects() == TypeObjects.Boat) {
            forFight = new Timer.Task() {
                @Override
                public void run() {
                    stopAnimation(detachment.getModels());
                    detachment.setIdAnim(null);
                    isFight = false;
                    countAnim = 0;
                    countCallAnim = 0;
                    setDefaultPositionDetachment(detachment);
                    // Cleared before checkedHP, so forFight is null once the task has run.
                    forFight = null;
                    checkedHP(detachment, targetDetachment);
                }
            };
            Timer.schedule(forFight, 10);

        }
    }

    /**
     * Stores the centre of the cell at height 1 as the core target. Example: X = 10 and X2 = 30
     * give 10 + 20 / 2 = 20. The first model must be a Boat or a Catapult, or the cast throws.
     */
    public Vector3 setCorePosition(final Detachment detachment, Cell finishCellTree) {
        final Vector3 targetCore;

        if (detachment.getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, (finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2)));
            targetCore = ((Boat) detachment.getModels().get(0)).getTargetCore();
        } else {
            ((Catapult) detachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, (finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2)));
            targetCore = ((Catapult) detachment.getModels().get(0)).getTargetCore();
        }
        return targetCore;
    }

    public void startAnimationCatapult(Detachment detachment) {
        // The attacker is the detachment on GameController's selected cell. The parameter is the
        // target.
        Detachment detachmentAttacked = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;
        targetDetachment = detachment;
        countAnim = 1;
        setAnimation(detachmentAttacked, ConstantsMap.getAnimationAttackId(detachmentAttacked.getInfo().get(0).getTypeObjects(), false));
        if (UserSettingsController.isPlayMusic()) GameController.ourInstance().soundManager.playCatapult();
        // The core is reset to scale 20 and parked at x = -2000 before the shot animation moves
        // it.
        if (detachmentAttacked.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachmentAttacked.getModels().get(0)).getCore().transform.setToScaling(20f, 20f, 20f);
            ((Boat) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) detachmentAttacked.getModels().get(0)).getCore().transform.setToScaling(20f, 20f, 20f);
            ((Catapult) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        }
        isFight = true;
        isMove = false;
        isAttack = true;
    }

    /**
     * Fires at a cell instead of a detachment. It sets finishCellTree, leaves targetDetachment
     * alone and does not reset the core's scale.
     */
    public void startAnimationCatapult(Cell finishCellTree) {
        Detachment detachmentAttacked = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;
        GameController.ourInstance().finishCellTree = finishCellTree;

        countAnim = 1;
        setAnimation(detachmentAttacked, ConstantsMap.getAnimationAttackId(detachmentAttacked.getInfo().get(0).getTypeObjects(), false));
        if (UserSettingsController.isPlayMusic()) GameController.ourInstance().soundManager.playCatapult();
        if (detachmentAttacked.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        }
        isFight = true;
        isMove = false;
        isAttack = true;
    }

    /**
     * Searches only the given side, in the order archer, swordsman, spearmen, boat, rider,
     * catapult. The first match wins. A side with no list is skipped. Returns null if nothing
     * matches.
     */
    public Detachment getDetachmentByIndex(int index, Side side) {
        if (GameController.ourInstance().archerController.baseCollections.get(side) != null)
            for (Detachment det : GameController.ourInstance().archerController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().swordsmanController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().swordsmanController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().spearmenController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().spearmenController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().boatController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().boatController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().riderController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().riderController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().catapultController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().catapultController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }
        return null;
    }

    public Detachment getDetachmentByIndex(int index) {
        // -1 means no detachment and returns null without searching.
        if (index != -1) {
            // Searches every side in the order archer, swordsman, spearmen, rider, boat, catapult.
            // The first match wins, and the null checks made by the side-specific overload are not
            // made here.
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().archerController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index) {
                        return det;
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().swordsmanController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().spearmenController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().riderController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().boatController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().catapultController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }
        }
        return null;
    }

}
