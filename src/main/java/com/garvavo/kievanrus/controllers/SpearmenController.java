/*
 * Controls the spearman detachments on top of BaseUnitsController, as a lazily created singleton
 * that dispose() discards. It holds speed presets, applies the spearman texture to each model,
 * starts movement along a path of cells, and reacts to finished animations in onEnd. The attackers
 * and defence fields hold detachment indexes, with -1 meaning unset; callers fill them through the
 * setters, and onEnd reads them to resolve deaths and then resets them. Each completed attack,
 * death or wound sequence schedules GameController to hide bot detachments two seconds later on
 * the render thread.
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

public class SpearmenController extends BaseUnitsController implements Disposable {

    private static SpearmenController spearmenController;
    private TextureFactory textureFactory;
    /**
     * Passed to removeDeadUnitsOfScene; nothing in this class changes it from -1.
     */
    private int deadMan = -1;
    /**
     * Callers set this when a hit wounds without killing; only then does the last non-attack,
     * non-death animation run the return-to-cell teardown in onEnd, which clears it again.
     */
    public boolean isOnlyWound = false;

    /**
     * Uses the same speeds that toDefaultSpeed restores; both indexes start at -1, so no
     * detachment is chosen yet.
     */
    private SpearmenController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1.0f;
        attackers = defence = -1;
    }

    /**
     * Creates the controller on the first call; after dispose() the next call builds a fresh one
     * with default speeds.
     */
    public static SpearmenController ourInstance() {
        if (null == spearmenController) {
            spearmenController = new SpearmenController();
        }
        return spearmenController;
    }

    @Override
    public void clear() {
        super.clear();
    }

    private int attackers;
    public void setAttackers(int id) {
        attackers = id;
    }
    /**
     * Reorders the arguments into the order the base render takes.
     */
    public void render(final ModelBatch modelBatch, final Camera camera, Environment environment, float delta, TypeObjects types, TypeObjects types2) {
        super.render(modelBatch, delta, camera, environment, types, types2);
    }
   private int defence;
    public void setDefence(int id) {
        defence = id;
    }
    public int getDefence() {
        return defence;
    }

    /**
     * Each call doubles again, so two calls take moveSpeed from 0.4 to 1.6; toDefaultSpeed undoes
     * any number of calls.
     */
    public void multiplySpeed() {
        moveSpeed *= 2f;
        UISpeed *= 2f;
        animationSpeed *= 2f;
    }

    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1.0f;
    }

    /**
     * Fetches the factory on each call and gives every model of every detachment on every side the
     * same spearman texture.
     */
    public void setTexture() {
        textureFactory = TextureFactory.ourInstance();
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet())
            for (Detachment detachment : entry.getValue())
                for (Objects model : detachment.getModels())
                    model.setTexture(textureFactory.getSpearman());
    }

    /**
     * The mover is the last entry of selectedDetachment, so at least one detachment must be
     * selected. Bones are added only when the player has the turn or an interactive step is
     * active, and both this and the moving flag are set before movement begins.
     */
    public void moveSpearman(ArrayList<Cell> way, boolean select) {
        GameController.ourInstance().setMovingUnits(true);
        if (GameController.ourInstance().isQueuePlayer || (GameController.ourInstance().interactiveController !=null && GameController.ourInstance().interactiveController.getStep() > -1))
            GameController.ourInstance().selectedDetachments.addBones();
        moveUnits(way, select, selectedDetachment.get(selectedDetachment.size() - 1));
    }

    @Override
    public void dispose() {
        super.dispose();
        spearmenController = null;
    }

    //region Merge models
    public void mergeModels() {
        super.mergeModels(TypeObjects.Spearmen);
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
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects model, InstancedInfo detachment) {
        // countAnim counts animations still running; the detachment-level cleanup in each branch
        // runs only when the last one ends.
        countAnim--;
        // A target on a sea cell switches the attack id to its sea variant; with no target the
        // land id is used.
        boolean isSea = targetDetachment != null && targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;
        if (animation.animation.id.contains(ConstantsMap.getAnimationAttackId(TypeObjects.Spearmen, isSea))) {
            if (countAnim == 0) {
                countCallAnim = 0;
                Detachment actor = getDetachmentByIndex(detachment.getCurrentCell().getIndexDetachment());
                stopAnimation(actor.getModels());
                // Attacks made as part of a move end through stopMove; any other attack puts the
                // detachment back in its default position.
                if (actor.getAct() == Act.MOVE_AND_ATTACK)
                    stopMove(actor);
                else
                    setDefaultPositionDetachment(actor);
                actor.setIdAnim(null);
                isFight = false;
                checkedHP(actor, targetDetachment);
                // Timer runs the task off the render thread, so postRunnable moves the
                // GameController call back onto it after the two-second delay.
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
        } else if (animation.animation.id.contains(ConstantsMap.getAnimationDeadId(TypeObjects.Spearmen))) {
            if (countAnim == 0) {
                countCallAnim = 0;
                // The attacker index wins: attackers 3 and defence 5 make detachment 3 the actor
                // and 5 the collision partner, while attackers -1 and defence 5 make 5 the actor
                // with no partner.
                Detachment actor = getDetachmentByIndex(attackers > -1 ? attackers : defence);
                Detachment actorsCollision = null;
                // Stored as the target, so the next onEnd call tests the ground under this
                // detachment.
                targetDetachment = actor;
                if (attackers > -1 && defence > -1)
                    actorsCollision = getDetachmentByIndex(defence);
                removeDeadUnitsOfScene(actor, actorsCollision, deadMan);
                if (GameController.ourInstance() != null)
                    GameController.ourInstance().removeSelectedDetachment(TypeObjects.Spearmen, actor);
                // Cleared after removal so a later death is not resolved against these
                // detachments.
                defence = attackers = -1;
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null)
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        });
                    }
                }, 2);
            }
        } else {
           // Any other animation, such as a wound reaction, stops only the model that finished it.
           stopAnimation(model);
           if (countAnim == 0 && isOnlyWound) {
               isFight = false;
               countCallAnim = 0;
               Detachment actor = getDetachmentByIndex(detachment.getCurrentCell().getIndexDetachment());
               // Restores the actor's cell values, strips bones from it and from every selected
               // detachment, returns it to its position, then tells GameController the damage
               // animation is over.
               GameController.ourInstance().comeBackLastCellPrevValues(actor);
               actor.removeBones(true);
               if (selectedDetachment.size() > 0) {
                   for (Detachment selectedDetachment : selectedDetachment)
                       selectedDetachment.removeBones(true);
               }
               GameController.ourInstance().backPosition(actor);
               GameController.ourInstance().callBackAfterDamageAnimation();
               targetDetachment = null;
               actor.setIdAnim(null);
               isOnlyWound = false;
               // Resetting target, flag and indexes leaves the controller ready for the next
               // fight.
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
