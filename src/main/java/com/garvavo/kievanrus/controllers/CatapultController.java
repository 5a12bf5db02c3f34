/*
 * Drives siege weapon detachments as a lazily created singleton on top of BaseUnitsController.
 * move records the last path cell as target and moves the last selected detachment. When the
 * attack animation ends, onEnd applies the hit to that target through attackBoat. onEnd also keeps
 * GameController.showCatapult, a list of detachment indices for catapults on Tree ground, in step
 * with attacks, deaths and wounds. Every branch schedules a hide of bot detachments after 3
 * seconds on the UI thread, but only once the 3D tutorial has ended.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;

import java.util.ArrayList;

public class CatapultController extends BaseUnitsController implements Disposable {

    /**
     * Taken from the last cell of the move path and used by attackBoat when the attack animation
     * ends.
     */
    public Cell target;
    private static CatapultController catapultController;
    /**
     * Set outside this class and returned to false by the wound branch of onEnd.
     */
    public boolean isOnlyWound = false;
    /**
     * Detachment indices for the defender and attacker; -1 means none.
     */
    private int defence, attackers;

    public static CatapultController ourInstance() {
        if (catapultController == null) {
            catapultController = new CatapultController();
        }
        return catapultController;
    }

    public void render(final ModelBatch modelBatch, final Camera camera, final Environment environment, float resize,
                       TypeObjects type, TypeObjects typeOld) {
        super.render(modelBatch, resize, camera, environment, type, typeOld);
    }

    private CatapultController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        // The default animationSpeed of 4 is also restored by toDefaultSpeed.
        animationSpeed = 4;
        attackers = -1;
        defence = -1;
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Doubles on every call, so two calls give moveSpeed 1.6, UISpeed 1.2 and animationSpeed 16.
     */
    public void multiplySpeed() {
        moveSpeed *= 2;
        UISpeed *= 2;
        animationSpeed *= 2;
    }

    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 4;
    }

    public void setDefence(int defence) {
        this.defence = defence;
    }

    public int getDefence() {
        return defence;
    }

    /**
     * Both path and selectedDetachment must be non-empty, because each is read at index size - 1.
     */
    public void move(ArrayList<Cell> path, boolean isSet) {
        GameController.ourInstance().setMovingUnits(true);

        if (GameController.ourInstance().isQueuePlayer || (GameController.ourInstance().interactiveController != null &&
                (GameController.ourInstance().interactiveController.getStep() > -1))) {
            GameController.ourInstance().selectedDetachments.addBones();
        }

        target = path.get(path.size() - 1).cloneCurrentCell();

        super.moveUnits(path, isSet, selectedDetachment.get(selectedDetachment.size() - 1));
    }

    @Override
    public void dispose() {
        // The singleton is cleared before the base cleanup runs.
        catapultController = null;
        super.dispose();
    }

    private boolean isEnd(Detachment detachment) {
        if (detachment.getModels().size() > 0) {
            for (Objects next : detachment.getModels()) {
                return next.getAnimationController() != null && next.getAnimationController().current != null &&
                        !next.getAnimationController().inAction;
            }
        }
        return true;
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, final Objects objects,
                         InstancedInfo instancedInfo) {
        // Every animation end lowers countAnim, whichever branch follows.
        countAnim--;

        // Chooses between the sea and land attack animation ids; it is false when no target
        // detachment is tracked.
        boolean isSea = targetDetachment != null &&
                targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;

        countCallAnim = 0;

        if (animation.animation.id.contains(ConstantsMap.getAnimationAttackId(TypeObjects.Siege_Weapon, isSea))) {// Attack
            stopAnimation(objects);

            // The attacker is resolved from the cell of the model whose attack finished; its index
            // becomes attackers before the hit is applied.
            final Detachment attack = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
            setAttackers(attack.getCellDetachment().getIndexDetachment());
            attackBoat(attack, target);

            // A catapult on Tree ground is listed in showCatapult only after the 3D tutorial ends;
            // the list is created on first use. add does not check for an existing entry.
            if (attack.getCellDetachment().getGround() == TypeObjects.Tree) {
                if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                    if (GameController.ourInstance().showCatapult == null) {
                        GameController.ourInstance().showCatapult = new ArrayList<Integer>();
                    }
                    GameController.ourInstance().showCatapult.add(attack.getCellDetachment().getIndexDetachment());
                }
            }
            // After 3 seconds the hide runs on the UI thread and returns early if GameController
            // is gone.
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    GameEngineController.runOnUiThread(() -> {
                        if (GameController.ourInstance() == null) {
                            return;
                        }
                        if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                            GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        }
                    });
                }
            }, 3f);
        } else if (animation.animation.id.contains(ConstantsMap.getAnimationDeadId(TypeObjects.Siege_Weapon))) {
            // The dead detachment is found by the defence index.
            final Detachment detachment = getDetachmentByIndex(defence);

            if (GameController.ourInstance().showCatapult != null) {
                if (GameController.ourInstance().showCatapult.size() > 0) {
                    if (GameController.ourInstance().showCatapult.contains(detachment.getCellDetachment().getIndexDetachment())) {
                        // Wrapping in Integer.valueOf makes remove work by value instead of by
                        // position, deleting one matching index from showCatapult.
                        GameController.ourInstance().showCatapult.remove(Integer.valueOf(detachment.getCellDetachment().
                                getIndexDetachment()));
                    }
                }
            }

            targetDetachment = detachment;
            // countAnim is forced to 0 here, whatever other models still have pending.
            countAnim = 0;
            removeDeadUnitsOfScene(detachment, null, -1);

            if (GameController.ourInstance() != null) {
                GameController.ourInstance().removeSelectedDetachment(TypeObjects.Siege_Weapon, detachment);
            }
            defence = -1;
            attackers = -1;

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    GameEngineController.runOnUiThread(() -> {
                        if (GameController.ourInstance() == null) {
                            return;
                        }

                        if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                            GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        }
                    });
                }
            }, 3f);
        } else {
            // Unlike the other controllers, this wound branch runs on every non-attack, non-death
            // end, with no countAnim or isOnlyWound check.
            stopAnimation(objects);

            final Detachment detachment = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());

            if (GameController.ourInstance().showCatapult != null) {
                if (GameController.ourInstance().showCatapult.size() > 0) {
                    if (GameController.ourInstance().showCatapult.contains(detachment.getCellDetachment().getIndexDetachment())) {
                        GameController.ourInstance().showCatapult.remove(Integer.valueOf(detachment.getCellDetachment().
                                getIndexDetachment()));
                    }
                }
            }
            detachment.removeBones(true);

            // A wounded catapult on Tree ground is listed again after its old entry is removed;
            // this re-add does not depend on the tutorial flag.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                if (GameController.ourInstance().showCatapult == null) {
                    GameController.ourInstance().showCatapult = new ArrayList<Integer>();
                }
                GameController.ourInstance().showCatapult.add(detachment.getCellDetachment().getIndexDetachment());
            }
            if (selectedDetachment.size() > 0) {
                for (Detachment next : selectedDetachment) {
                    next.removeBones(true);
                }
            }
            // Bones are removed before backPosition, and the damage callback follows the move
            // back.
            GameController.ourInstance().backPosition(detachment);
            GameController.ourInstance().callBackAfterDamageAnimation();
            detachment.setIdAnim(null);

            // Resetting the indices and flags ends the exchange, so the next attack starts with no
            // defender, attacker or target detachment.
            attackers = -1;
            defence = -1;

            isFight = false;

            targetDetachment = null;
            isOnlyWound = false;

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    GameEngineController.runOnUiThread(() -> {
                        if (GameController.ourInstance() == null) {
                            return;
                        }
                        if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                            GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        }
                    });
                }
            }, 3f);
        }
    }
}
