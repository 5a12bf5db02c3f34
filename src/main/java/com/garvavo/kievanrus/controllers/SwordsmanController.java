/*
 * Controls the swordsman detachments on top of BaseUnitsController, kept as a lazily created
 * singleton that dispose() discards together with its texture factory. It sets movement and
 * animation speeds, gives each model the swordsman texture, moves the last selected detachment
 * along a path, and handles finished animations in onEnd. Callers store the attacking and
 * defending detachment indexes through the setters, with -1 meaning none. onEnd uses them to
 * remove dead units and then clears them. Every completed attack, death or wound sequence ends by
 * scheduling GameController to hide bot detachments two seconds later on the render thread.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Act;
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
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwordsmanController extends BaseUnitsController implements Disposable {

    private static SwordsmanController swordsmanController;
    /**
     * Handed to removeDeadUnitsOfScene; nothing in this class moves it off -1.
     */
    private int deadMan = -1;
    /**
     * Set from outside when a strike only wounds; it makes the final wound animation in onEnd send
     * the detachment back to its cell, and onEnd then clears it.
     */
    public boolean isOnlyWound = false;
    /**
     * Taken when the controller is created; dispose() drops it along with the singleton.
     */
    private TextureFactory textureFactory = TextureFactory.ourInstance();

    /**
     * Swordsmen animate at 2.0, twice the spearman rate, while moving at the same 0.4 and 0.3;
     * toDefaultSpeed restores exactly these values.
     */
    private SwordsmanController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 2.0f;
        attackers = defence = -1;
    }

    /**
     * Builds the controller on first use; once dispose() has cleared the field, the next call
     * creates a new one.
     */
    public static SwordsmanController ourInstance() {
        if (null == swordsmanController) {
            swordsmanController = new SwordsmanController();
        }
        return swordsmanController;
    }

    //region Init

    private int attackers;
    public void setAttackers(int id) {
        attackers = id;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void dispose() {
        super.dispose();
        swordsmanController = null;
        // After this, the instance cannot apply textures, so callers should switch to the new
        // instance from ourInstance().
        textureFactory = null;
    }

    private int defence;
    public void setDefence(int id) {
        defence = id;
    }
    public int getDefence() {
        return defence;
    }

    /**
     * Compounds on repeated calls, so animationSpeed goes 2.0, 4.0, 8.0; only toDefaultSpeed
     * brings it back.
     */
    public void multiplySpeed() {
        moveSpeed *= 2f;
        UISpeed *= 2f;
        animationSpeed *= 2f;
    }

    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 2.0f;
    }

    /**
     * Passes the arguments on in the order the base render expects.
     */
    public void render(final ModelBatch modelBatch, final Camera camera, Environment environment, float delta, TypeObjects types, TypeObjects types2) {
        super.render(modelBatch, delta, camera, environment, types, types2);
    }

    /**
     * Applies one swordsman texture to every model in every detachment of every side.
     */
    public void setTexture() {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet())
            for (Detachment detachment : entry.getValue())
                for (Objects model : detachment.getModels())
                    model.setTexture(textureFactory.getSwordsman());
    }

    /**
     * The last entry of selectedDetachment is moved, so the list must not be empty. The moving
     * flag is raised first, and bones are added only on the player's turn or during an active
     * interactive step.
     */
    public void move(ArrayList<Cell> way, boolean select) {
        GameController.ourInstance().setMovingUnits(true);
        if (GameController.ourInstance().isQueuePlayer ||
                (GameController.ourInstance().interactiveController !=null && GameController.ourInstance().interactiveController.getStep() > -1))
            GameController.ourInstance().selectedDetachments.addBones();
        moveUnits(way, select, selectedDetachment.get(selectedDetachment.size() - 1));
    }

    public void mergeModels() {
        super.mergeModels(TypeObjects.Swordsman);
    }

    private boolean isEnd(Detachment detachment) {
        if (detachment.getModels().size() > 0) {
            for (Objects model : detachment.getModels()) {
                return model.getAnimationController() != null && model.getAnimationController().current != null && !model.getAnimationController().inAction;
            }
        }
        return true;
    }
    //endregion

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, final Objects model, InstancedInfo detachment) {
        // One call arrives per finished model animation; each branch's teardown waits until
        // countAnim reaches zero.
        countAnim--;
        // With a target standing on sea ground the sea attack id is matched; with no target the
        // land id is used.
        boolean isSea = targetDetachment != null && targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;
        if (animation.animation.id.contains(ConstantsMap.getAnimationAttackId(TypeObjects.Swordsman, isSea))) {
            if (countAnim == 0) {
                countCallAnim = 0;
                Detachment actor = getDetachmentByIndex(detachment.getCurrentCell().getIndexDetachment());
                stopAnimation(actor.getModels());
                actor.setIdAnim(null);
                // A move-and-attack ends by stopping the move; a plain attack snaps the detachment
                // back to its default position.
                if (actor.getAct() == Act.MOVE_AND_ATTACK)
                    stopMove(actor);
                else
                    setDefaultPositionDetachment(actor);
                isFight = false;
                checkedHP(actor, targetDetachment);
                // The two-second Timer fires off the render thread, and postRunnable hands the
                // GameController call back to it.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null)
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        });
                    }
                }, 2f);
            }
        } else if (animation.animation.id.contains(ConstantsMap.getAnimationDeadId(TypeObjects.Swordsman))) {
            if (countAnim == 0) {
                countCallAnim = 0;
                // Attacker first: with attackers 2 and defence 4 detachment 2 is removed with 4 as
                // its collision partner; with attackers -1 and defence 4 only detachment 4 is
                // handled.
                Detachment actor = getDetachmentByIndex(attackers > -1 ? attackers : defence);
                Detachment actorsCollision = null;
                // Kept as the target so the next sea-ground check in onEnd refers to this
                // detachment.
                targetDetachment = actor;
                if (attackers > -1 && defence > -1)
                    actorsCollision = getDetachmentByIndex(defence);
                removeDeadUnitsOfScene(actor, actorsCollision, deadMan);
                // With no interactive controller or at step -1 the dead detachment is deselected;
                // during an interactive step only a player-side one is.
                if (GameController.ourInstance() != null &&
                        (GameController.ourInstance().interactiveController == null || GameController.ourInstance().interactiveController.getStep() == -1 || (GameController.ourInstance().interactiveController.getStep() > -1 && actor.getSide() == Side.PLAYER)))
                    GameController.ourInstance().removeSelectedDetachment(TypeObjects.Swordsman, actor);
                // Both indexes return to -1 so the next death uses freshly set values.
                defence = attackers = -1;
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null)
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        });
                    }
                }, 2f);
            }
        } else {
            // Animations other than attack or death, such as a wound reaction, only stop the model
            // that played them.
            stopAnimation(model);
            if (countAnim == 0 && isOnlyWound) {
                isFight = false;
                countCallAnim = 0;
                Detachment actor = getDetachmentByIndex(detachment.getCurrentCell().getIndexDetachment());
                // Restores the actor's cell values, removes bones from it and from each selected
                // detachment, sends it back to position and signals that the damage animation is
                // finished.
                GameController.ourInstance().comeBackLastCellPrevValues(actor);
                actor.removeBones(true);
                if (selectedDetachment.size() > 0) {
                    for (Detachment selectedDetachment : selectedDetachment)
                        selectedDetachment.removeBones(true);
                }
                GameController.ourInstance().backPosition(actor);
                GameController.ourInstance().callBackAfterDamageAnimation();
                actor.setIdAnim(null);
                targetDetachment = null;
                isOnlyWound = false;
                // The cleared target, flag and indexes leave no trace of this fight for the next
                // one.
                attackers = defence = -1;
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null)
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        });
                    }
                }, 2f);
            }
        }
    }
}
