package com.garvavo.kievanrus.controllers3DBattle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Archer;
import com.garvavo.kievanrus.libgdx.model3DBattle.Boat;
import com.garvavo.kievanrus.libgdx.model3DBattle.Catapult;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared base for the per-unit-type controllers. It holds the move and fight state for one battle
 * turn and looks up detachments across every unit controller.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    private Timer.Task move;
    private Timer.Task forFight;
    protected Detachment targetDetachment;
    public boolean isMove = false;
    boolean isFight = false;
    int countAnim = 0;
    public int isAttackBoat = 2; // 0 attack catapult, 1 attack boat, 2 idle
    public int countCallAnim = 0;
    boolean isPlayerQueue;
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();

    // boat
    public void startAttackTorch(Detachment attackDetachment) {

        // Only a boat target starts this attack. Both the target and the attacker must have at
        // least one info entry, because index 0 is read directly.
        if (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {

            targetDetachment.addBones();

            // A player spy records its own index. Otherwise the target index is written only while
            // it is still unset (-1), so an index set earlier in the turn is kept.
            if (attackDetachment.getSide() == Side.PLAYER && attackDetachment.getEffect() == Effect.SPY) {
                GameController.ourInstance().indexTargetDetachment = attackDetachment.getCellDetachment().getIndexDetachment();
            } else if (GameController.ourInstance().indexTargetDetachment == -1) {
                GameController.ourInstance().indexTargetDetachment = targetDetachment.getCellDetachment().getIndexDetachment();
            }

            setDetachmentToFightPosition(attackDetachment, targetDetachment);

            switchDirection(attackDetachment.getCellDetachment(), attackDetachment);

            isMove = false;
            isFight = true;

            attackDetachment.setAct(Act.ATTACK);

            if (UserSettingsController.isPlayMusic()) {
                GameController.ourInstance().soundManager.playArchery();
            }

            GameController.ourInstance().setMovingUnits(true);

            for (InstancedInfo info : attackDetachment.getGuns()) {
                info.setRender(false);
                info.setVisible(false);
            }

            // Any pending move task is cancelled and cleared before the fight starts, so it cannot
            // fire during the attack.
            if (move != null) {
                move.cancel();
            }
            move = null;

            GameController.ourInstance().boatController.setAttackers(attackDetachment.getCellDetachment().getIndexDetachment());
            // One attack animation is expected per unit in the attacking detachment.
            countAnim = attackDetachment.getInfo().size();

            for (Objects objects : attackDetachment.getModels()) {
                setAnimation(attackDetachment, Map3DConstants.getAnimationAttackId(attackDetachment.getInfo().get(0).getTypeObjects(), true));
                objects.isFire = true;
                // Each attacking model is aimed at the first target model. A fresh vector is
                // passed because setDirection changes its target argument.
                setDirection(objects, targetDetachment.getModels().get(0).transform.getTranslation(new Vector3()));
            }

        }
    }

    /**
     * Boats ignore degrees and rotate only their first info entry by fixed angles for each side.
     * Siege weapons get 270° on the first axis and 90 + degrees on the second; for example,
     * degrees = 90 gives π on the second axis. All other units get -π/2 on the second axis and
     * degrees on the third.
     */
    public void changeInstancedRotate(Detachment detachment, float degrees) {
        if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.PLAYER) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2f, 0.75049156f);
        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.BOT) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2f, -2.3561945f);
        } else {
            for (InstancedInfo info : detachment.getInfo()) {
                info.setRotate(detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? (float) Math.PI / 180 * 270 : 0,
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? (float) Math.PI / 180 * (90 + degrees) : (float) -Math.PI / 2,
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI / 180 * degrees);
            }
        }
    }

    /**
     * Turns the attacker and the defender toward each other, based on their relative row and
     * column. The last branch also covers every pair whose row and column both differ.
     */
    private void FaceToFace() {

        Detachment defenceDetachment = targetDetachment;

        if (selectedDetachment.size() > 0) {
            // With several selected detachments, the defender is turned once per attacker, so the
            // last attacker in the list decides its final facing.
            for (Detachment detachment : selectedDetachment) {

                if (detachment.getCellDetachment().getRow() < defenceDetachment.getCellDetachment().getRow() &&
                        detachment.getCellDetachment().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, defenceDetachment.getTypeObjects()));
                } else if (detachment.getCellDetachment().getRow() > defenceDetachment.getCellDetachment().getRow() &&
                        detachment.getCellDetachment().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, defenceDetachment.getTypeObjects()));
                } else if (detachment.getCellDetachment().getRow() == defenceDetachment.getCellDetachment().getRow() &&
                        detachment.getCellDetachment().getColumn() > defenceDetachment.getCellDetachment().getColumn()) {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.TOP, defenceDetachment.getTypeObjects()));
                } else {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, defenceDetachment.getTypeObjects()));
                }
            }
        } else {
            // With no multi-selection, the selected cell and the single selected detachment give
            // the attacker's position.
            if (GameController.ourInstance().cellController.getSelectedCell().getRow() < defenceDetachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.RIGHT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, defenceDetachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() > defenceDetachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.LEFT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, defenceDetachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() == defenceDetachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() > defenceDetachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.TOP, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, defenceDetachment.getTypeObjects()));
            } else {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.DOWN, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.TOP, defenceDetachment.getTypeObjects()));
            }
        }
    }

    private void setRotateForArrow(Detachment defenceDetachment) {

        for (Objects objects : defenceDetachment.getModels()) {
            // Every model in the detachment must be an Archer, or the cast throws
            // ClassCastException.
            objects = (Archer) objects;
            setDirection(((Archer) objects).getArrow(), ((Archer) objects).getTarget(defenceDetachment.getDirection()));
            ((Archer) objects).getArrow().transform.rotate(Vector3.X, 90);
        }
    }

    public void setEverythingTarget(Detachment detachment) {
        Vector3 target = new Vector3();
        for (Objects objects : detachment.getModels()) {
            // MathUtils.random(int, int) includes both ends, so any target unit can be picked. A
            // different unit is drawn for each archer.
            target.set(targetDetachment.getInfo().get(MathUtils.random(0, targetDetachment.getInfo().size() - 1)).getPosition());
            ((Archer) objects).setTarget(target);
        }
    }

    /**
     * Replaces only the model's rotation and keeps its position and scale. target is changed in
     * place by sub(), so callers that still need it must pass a copy.
     */
    private void setDirection(Objects model, Vector3 target) {

        Vector3 tempPosition = new Vector3(), temPos = new Vector3(), tempScale = new Vector3(), destination = new Vector3();
        tempPosition.set(model.transform.getTranslation(new Vector3()));
        temPos.set(model.transform.getTranslation(new Vector3()));

        tempScale.set(model.transform.getScale(new Vector3()));

        destination.set(target.sub(tempPosition).nor());
        // The direction is reversed and an up vector of (0, -1, 0) is used, then a 180° turn about
        // Z. This set of steps is what orients the models, so changing any one step changes the
        // facing.
        destination.set(-destination.x, -destination.y, -destination.z);

        Quaternion myQuaternion = new Quaternion();
        Matrix4 matrix4 = new Matrix4();
        matrix4.setToLookAt(destination, new Vector3(0, -1, 0));
        matrix4.rotate(0, 0, 1, 180);
        matrix4.getRotation(myQuaternion);

        // set(translation, quaternion) resets scale, so the saved scale has to be applied again
        // afterwards.
        model.transform.set(temPos, myQuaternion).scale(tempScale.x, tempScale.y, tempScale.z);
    }

    private float alpha = 0;

    public void addArrowToScene() {
        alpha = 0;
    }

    public void setStartPositionArrow(Detachment defenceDetachment) {
        for (Objects objects : defenceDetachment.getModels()) {
            ((Archer) objects).getArrow().transform.setTranslation(objects.transform.getTranslation(new Vector3()))
                    .scale(1.2f, 1.5f, 1.5f);
        }
    }

    private boolean isAttack = false;

    /**
     * Arrows are parked far off-screen at x = -2000 instead of being removed, so the same arrow
     * models can be reused.
     */
    private void removeArrowFromTheScene(Detachment defenceDetachment) {
        for (Objects objects : defenceDetachment.getModels()) {
            ((Archer) objects).getArrow().transform.setTranslation(-2000, 0, 0);
        }
    }

    /**
     * Renumbers units as 0..n-1 in list order. Call this after units are added to or removed from
     * the detachment.
     */
    public void updateIndex(Detachment detachment) {
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            detachment.getInfo().get(i).setNumberUnitsOnDetachment(i);
        }
    }

    /**
     * On a board edge (column 0 or 9, row 0 or 17), a detachment facing off the board is turned to
     * face back onto it. A detachment facing any other way is left unchanged.
     */
    private void setOppositeSide(Cell cell, Detachment detachment) {
        if (cell.getColumn() == 0 && detachment.getDirection() == Position.TOP) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.DOWN, cell, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            detachment.setDirection(Position.DOWN);
        } else if (cell.getColumn() == 9 && detachment.getDirection() == Position.DOWN) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.TOP, cell, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            detachment.setDirection(Position.TOP);
        } else if (cell.getRow() == 0 && detachment.getDirection() == Position.LEFT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.RIGHT, cell, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            detachment.setDirection(Position.RIGHT);
        } else if (cell.getRow() == 17 && detachment.getDirection() == Position.RIGHT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.LEFT, cell, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            detachment.setDirection(Position.LEFT);
        }
    }

    public void stopAnimation(List<Objects> modelList) {
        for (Objects objects : modelList) {
            // update(1f) applies the cleared animation right away instead of waiting for the next
            // frame.
            objects.getAnimationController().setAnimation(null);
            objects.getAnimationController().update(1f);
        }
    }

    public void stopAnimation(Objects objects) {
        objects.getAnimationController().setAnimation(null);
        objects.getAnimationController().update(1f);
    }

    /**
     * Fires a projectile at the centre of finishCellTree. The cell is stored on GameController.
     */
    public void attackBoat(Detachment attackDetachment, Cell finishCellTree) {
        alpha = 0;

        GameController.ourInstance().finishCellTree = finishCellTree;

        attackDetachment.setAct(Act.WAIT);

        if (attackDetachment.getTypeObjects() == TypeObjects.Siege_Weapon)
            GameController.ourInstance().setOnlyWound(TypeObjects.Siege_Weapon);

        // Non-boat attackers aim their first model at the target cell centre. Against a siege
        // weapon they aim at the catapult's stored core target instead.
        if (attackDetachment.getTypeObjects() != TypeObjects.Boat) {
            if (targetDetachment.getTypeObjects() != TypeObjects.Siege_Weapon)
                setDirection(attackDetachment.getModels().get(0), setCorePosition(attackDetachment, finishCellTree));
            else
                setDirection(attackDetachment.getModels().get(0), ((Catapult) attackDetachment.getModels().get(0)).getTargetCore());

        } else {
            setCorePosition(attackDetachment, finishCellTree);
        }

        // Marks the attack in progress as a boat attack (see the isAttackBoat codes).
        isAttackBoat = 1;

        // Only a boat attacking outside the player's turn gets this timer. It ends the fight on
        // its own: animations stop, counters reset, the detachment is repositioned and HP is
        // checked.
        if (!isPlayerQueue && attackDetachment.getTypeObjects() == TypeObjects.Boat)
            Timer.schedule(forFight = new Timer.Task() {
                // метод сработает через 10 сек
                @Override
                public void run() {
                    stopAnimation(attackDetachment.getModels());
                    attackDetachment.setIdAnim(null);
                    isFight = false;
                    countAnim = 0;
                    countCallAnim = 0;

                    setDefaultPositionDetachment(attackDetachment);
                    forFight = null;
                    checkedHP(attackDetachment, targetDetachment);
                }
            }, 10);
    }

    public Vector3 setCorePosition(Detachment attackDetachment, Cell finishCellTree) {
        Vector3 targetVector;
        if (attackDetachment.getTypeObjects() == TypeObjects.Boat) {
            ((Boat) attackDetachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2));
            targetVector = ((Boat) attackDetachment.getModels().get(0)).getTargetCore();
        } else {
            ((Catapult) attackDetachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2));
            targetVector = ((Catapult) attackDetachment.getModels().get(0)).getTargetCore();
        }
        return targetVector;
    }

    public void startAnimationCatapult(Detachment targetDetachment) {

        // The attacker is the currently selected detachment. This overload also records the target
        // detachment.
        Detachment detachment = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;

        this.targetDetachment = targetDetachment;

        // Only one attack animation is expected, from the single catapult or boat model.
        countAnim = 1;
        setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getInfo().get(0).getTypeObjects(), false));

        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playCatapult();
        }

        // The projectile core is parked off-screen until it is launched.
        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) detachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);

        }
        isFight = true;
        isMove = false;
        isAttack = true;

    }

    /**
     * Same as the overload above, but the target is a cell, which is stored on GameController.
     * targetDetachment is left unchanged.
     */
    public void startAnimationCatapult(Cell finishCellTree) {

        Detachment attackDetachment = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;

        GameController.ourInstance().finishCellTree = finishCellTree;

        countAnim = 1;
        setAnimation(attackDetachment, Map3DConstants.getAnimationAttackId(attackDetachment.getInfo().get(0).getTypeObjects(), false));

        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playCatapult();
        }

        if (attackDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) attackDetachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) attackDetachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);

        }
        isFight = true;
        isMove = false;
        isAttack = true;

    }

    /**
     * Searches the archer, swordsman, spearmen, boat, rider and catapult collections in that order
     * and returns the first detachment with a matching index. Returns null if there is no match or
     * a controller has no collection for this side.
     */
    public Detachment getDetachmentByIndex(int ind, Side side) {

        if (GameController.ourInstance().archerController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().archerController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind)
                    return detachment;
            }
        }

        if (GameController.ourInstance().swordsmanController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().swordsmanController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind)
                    return detachment;
            }
        }

        if (GameController.ourInstance().spearmenController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().spearmenController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        if (GameController.ourInstance().boatController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().boatController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        if (GameController.ourInstance().riderController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().riderController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        if (GameController.ourInstance().catapultController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().catapultController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        return null;
    }

}
