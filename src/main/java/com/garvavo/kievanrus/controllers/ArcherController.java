/*
 * Drives archer detachments as a lazily created singleton on top of BaseUnitsController, which
 * owns the detachment collections, selection and animation counters used here. Moves go through
 * moveArcher to the base moveUnits, and animation end callbacks arrive in onEnd. onEnd picks a
 * branch from the animation id: an attack end resets the shot, a death end removes dead units once
 * every pending animation has finished, and any other end stops that model and, for wound-only
 * hits, restores positions. The defence and attackers detachment indices are shared with the
 * caller through setters and are reset to -1 after each exchange.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArcherController extends BaseUnitsController {

    /**
     * Created on the first ourInstance call; dispose sets it back to null, so the next call builds
     * a fresh controller with default speeds.
     */
    private static ArcherController archerController;

    /**
     * When true, the last non-attack, non-death animation end triggers the wound cleanup in onEnd,
     * which then sets it back to false.
     */
    public boolean isOnlyWound = false;
    /**
     * Detachment indices resolved through getDetachmentByIndex; -1 means none, and onEnd returns
     * both to -1 after a death or a finished wound.
     */
    private int defence, attackers;

    public static ArcherController ourInstance() {
        if (archerController == null) {
            archerController = new ArcherController();
        }
        return archerController;
    }

    private ArcherController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1;

        attackers = -1;
        defence = -1;
    }

    public void setDefence(int defence) {
        this.defence = defence;
    }

    public int getDefence() {
        return defence;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Clearing the singleton after the base cleanup stops ourInstance from handing out a
        // disposed controller.
        archerController = null;
    }

    /**
     * Doubles the current values on each call, so two calls give moveSpeed 1.6, UISpeed 1.2 and
     * animationSpeed 4; only toDefaultSpeed restores them.
     */
    public void multiplySpeed() {
        moveSpeed *= 2;
        UISpeed *= 2;
        animationSpeed *= 2;
    }

    /**
     * These values must match the constructor, or a reset would leave speeds different from a
     * fresh instance.
     */
    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1;
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }

    /**
     * Reorders the arguments into the base render order (batch, resize, camera, environment);
     * archers use the caller's environment unchanged.
     */
    public void render(final ModelBatch modelBatch, final Camera camera, final Environment environment, float resize, TypeObjects type, TypeObjects typeOld) {
        super.render(modelBatch, resize, camera, environment, type, typeOld);
    }

    @Override
    public void onLoop(ExtendAnimationController.AnimationDesc animation) {

    }

    /**
     * Applies the archer texture to every model of every detachment in every side's list of
     * baseCollections.
     */
    public void setTexture() {
        final TextureFactory textureFactory = TextureFactory.ourInstance();

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {

            for (Iterator<Detachment> detachment = entry.getValue().iterator(); detachment.hasNext(); ) {
                for (Objects units : detachment.next().getModels()) {
                    units.setTexture(textureFactory.getArcher());
                }
            }

        }
    }

    /**
     * Marks units as moving before the move starts. Bones go on the selected detachments only
     * during a queued player turn or while the interactive controller exists with a step above -1.
     */
    public void moveArcher(ArrayList<Cell> path, boolean isSet) {
        GameController.ourInstance().setMovingUnits(true);

        if (GameController.ourInstance().isQueuePlayer || (GameController.ourInstance().interactiveController != null &&
                (GameController.ourInstance().interactiveController.getStep() > -1))) {
            GameController.ourInstance().selectedDetachments.addBones();
        }

        // Moves the most recently selected detachment, so selectedDetachment must not be empty;
        // get(size - 1) on an empty list throws IndexOutOfBoundsException.
        super.moveUnits(path, isSet, selectedDetachment.get(selectedDetachment.size() - 1));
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

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, final Objects objects, InstancedInfo instancedInfo) {
        // An attack end resets the shot for the detachment on the animating model's cell and does
        // not decrement countAnim.
        if (animation.animation.id.contains(ConstantsMap.getAnimationAttackId(TypeObjects.Archer, false))) {
            resetAfterArrowShot(getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment()));
        } else {

            // countAnim counts animations still running; each non-attack end lowers it, and the
            // cleanup below runs only on the end that brings it to zero.
            countAnim--;

            if (animation.animation.id.contains(ConstantsMap.getAnimationDeadId(TypeObjects.Archer))) {
                if (countAnim == 0) {
                    countCallAnim = 0;

                    // The dead detachment is found by the defence index. If none resolves, the
                    // grid cell under the animated model, indexed [column][row], is marked empty
                    // with -1.
                    Detachment detachment = getDetachmentByIndex(defence);
                    if (detachment == null) {
                        GameController.ourInstance().cellController.getCells()[instancedInfo.getCurrentCell().getColumn()][instancedInfo.getCurrentCell().getRow()].setIndexDetachment(-1);
                    }
                    targetDetachment = detachment;
                    removeDeadUnitsOfScene(detachment, null, -1);

                    if (GameController.ourInstance() != null) {
                        GameController.ourInstance().removeSelectedDetachment(TypeObjects.Archer, detachment);
                    }

                    attackers = -1;
                    defence = -1;

                    // After 2 seconds the timer thread posts the hide back to the libGDX render
                    // thread; the null check covers a GameController disposed in the meantime.
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(() -> {
                                if (GameController.ourInstance() != null) {
                                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                                }
                            });
                        }
                    }, 2f);
                }
            } else {
                // Each model's wound animation is stopped as it ends, but shared state is cleaned
                // up only once, after the last one.
                stopAnimation(objects);

                if (countAnim == 0 && isOnlyWound) {
                    isFight = false;
                    countCallAnim = 0;

                    // Restores the last cell values and removes the bones before backPosition,
                    // then fires the damage callback so the game can continue.
                    Detachment detachment = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
                    GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                    detachment.removeBones(true);

                    if (selectedDetachment.size() > 0) {
                        for (Detachment next : selectedDetachment) {
                            next.removeBones(true);
                        }
                    }
                    GameController.ourInstance().backPosition(detachment);
                    GameController.ourInstance().callBackAfterDamageAnimation();
                    attackers = -1;
                    detachment.setIdAnim(null);
                    defence = -1;

                    targetDetachment = null;
                    isOnlyWound = false;

                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(() -> {
                                if (GameController.ourInstance() != null) {
                                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                                }
                            });
                        }
                    }, 2f);
                }
            }
        }
    }
}
