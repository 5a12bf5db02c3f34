/*
 * Singleton controller for rider detachments that builds on BaseUnitsController for rendering and
 * movement and handles the end of rider attack, death and wound animations. Speed fields start at
 * fixed defaults and are doubled when Map3DConstants reports low FPS. The indices set through
 * setAttackers and setDefence, together with isOnlyWound, carry state from the start of a fight to
 * onEnd. onEnd resolves the fight once the last running animation finishes and then resets them to
 * -1.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RiderController extends BaseUnitsController {
    private static RiderController riderController;

    /**
     * Passed to removeDeadUnitsOfScene; it is private and never reassigned here, so it is always
     * -1.
     */
    private int deadMan = -1;

    /**
     * When set, the wound branch of onEnd treats the fight as over and sends the attacker back;
     * that branch resets it to false.
     */
    public boolean isOnlyWound = false;
    /**
     * Detachment indices of the current fight, with -1 meaning none.
     */
    private int attackers;
    private int defence;

    private RiderController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1.0f;

        attackers = -1;
        defence = -1;
        // Applies the low-FPS doubling once, on creation.
        isLowFPS();
    }

    public static RiderController ourInstance() {

        if (riderController == null) {
            riderController = new RiderController();
        }
        return riderController;
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }

    public void setDefence(int defence) {
        this.defence = defence;
    }

    public int getDefence() {
        return defence;
    }

    /**
     * deltaTime is not passed on; the base render gets the other arguments unchanged.
     */
    public void render(ModelBatch modelBatch, Camera cam, Environment environment, float deltaTime, TypeObjects type, TypeObjects subType) {
        super.render(modelBatch, cam, environment, type, subType);
    }


    /**
     * Marks units as moving and adds bones to the selected detachments when it is the player's
     * turn or an interactive step is active. It then moves the last selected detachment along the
     * path, so selectedDetachment must not be empty.
     */
    public void moveRider(ArrayList<Cell> path, boolean isBreak) {
        GameController.ourInstance().setMovingUnits(true);

        if (GameController.ourInstance().isQueuePlayer || (GameController.ourInstance().interactiveController != null &&
                GameController.ourInstance().interactiveController.getStep() > -1)) {
            GameController.ourInstance().selectedDetachments.addBones();
        }

        super.moveUnits(path, isBreak, selectedDetachment.get(selectedDetachment.size() - 1));
    }

    private void isLowFPS() {
        if (Map3DConstants.isLowFPS) {
            multiplySpeed();
        }
    }

    public void setTexture() {
        TextureFactory obj = TextureFactory.ourInstance();

        // Every model of every detachment on every side receives the rider texture.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {
            for (Detachment d : entry.getValue()) {
                for (Objects mi : d.getModels()) {
                    mi.setTexture(obj.getRider());
                }
            }
        }
    }

    /**
     * Doubles all three speeds on each call, so 0.4, 0.3 and 1.0 become 0.8, 0.6 and 2.0; a second
     * call would quadruple them, which is why toDefaultSpeed resets before reapplying.
     */
    public void multiplySpeed() {
        moveSpeed = moveSpeed * 2;
        UISpeed = UISpeed * 2;
        animationSpeed = animationSpeed * 2;
    }

    /**
     * Restores the defaults and then reapplies the low-FPS doubling, so repeated calls give the
     * same result.
     */
    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1.0f;
        isLowFPS();
    }


    @Override
    public void dispose() {
        super.dispose();
        riderController = null;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects instance, InstancedInfo cell) {
        // onEnd fires once per finished animation and countAnim counts those still running; each
        // branch below settles the fight only when the count reaches zero.
        --countAnim;

        // The sea variant of the attack animation id is matched when the target stands on Sea
        // ground.
        boolean isSea = targetDetachment != null &&
                targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;

        if (animation.animation.id.contains(Map3DConstants.getAnimationAttackId(TypeObjects.Rider, isSea))) {

            if (countAnim == 0) {
                countCallAnim = 0;

                // attacker
                Detachment attacker = getDetachmentByIndex(cell.getCurrentCell().getIndexDetachment());
                stopAnimation(attacker.getModels());

                // An attacker that moved before attacking stops its movement; any other attacker
                // returns to its default position.
                if (attacker.getAct() == Act.MOVE_AND_ATTACK) {
                    stopMove(attacker);
                } else {
                    setDefaultPositionDetachment(attacker);
                }

                attacker.setIdAnim(null);

                isFight = false;

                checkedHP(attacker, targetDetachment);

                // After two seconds the bot hide call is posted through postRunnable, guarded by a
                // null check on GameController.ourInstance().
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                }, 2.0f);
            }

        } else if (animation.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Rider))) {


            if (countAnim == 0) {
                countCallAnim = 0;

                Detachment attacker, defence = null;

                // The attacker index is used when set, otherwise the defence index. With attackers
                // -1 and defence 3 this picks detachment 3; with attackers 2 and defence 5 it
                // picks 2 and also looks up 5 as the defender.
                attacker = getDetachmentByIndex(this.attackers <= -1 ? this.defence : this.attackers);
                targetDetachment = attacker;

                if (this.attackers > -1) {
                    if (this.defence > -1) {
                        defence = getDetachmentByIndex(this.defence);
                    }
                }

                removeDeadUnitsOfScene(attacker, defence, deadMan);

                if (GameController.ourInstance() != null) {
                    GameController.ourInstance().removeSelectedDetachment(TypeObjects.Rider, attacker);
                }
                // Both indices go back to -1 so the next fight starts with none recorded.
                this.defence = -1;
                this.attackers = -1;

                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                }, 2.0f);
            }

        } else if (animation.animation.id.contains(Map3DConstants.getAnimationWoundId(TypeObjects.Rider))) {

            // Each wounded instance stops as soon as its own animation ends; the rest runs only
            // for the last one, and only when isOnlyWound is set.
            stopAnimation(instance);

            if (countAnim == 0 && isOnlyWound) {
                isFight = false;
                countCallAnim = 0;
                Detachment attacker = getDetachmentByIndex(cell.getCurrentCell().getIndexDetachment());

                // The attacker's last cell values are restored, and bones are removed from it and
                // from every selected detachment before it is moved back.
                GameController.ourInstance().comeBackLastCellPrevValues(attacker);

                attacker.removeBones(true);

                if (selectedDetachment.size() > 0) {
                    for (Detachment d : selectedDetachment) {
                        d.removeBones(true);
                    }
                }

                GameController.ourInstance().backPosition(attacker);

                GameController.ourInstance().callBackAfterDamageAnimation();

                targetDetachment = null;
                attacker.setIdAnim(null);

                isOnlyWound = false;
                this.attackers = -1;
                this.defence = -1;

                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                }, 2.0f);
            }
        }
    }

}
