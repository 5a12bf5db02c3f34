/*
 * Drives archer detachments in the 3D battle through one lazily created shared instance that keeps
 * speed settings, the attacking and defending detachment indices and a wound-only flag. moveArcher
 * starts a move for the most recently selected detachment, the base class plays the animations,
 * and onEnd settles the outcome as each animation finishes. An attack ending resets the shooter
 * after its arrow. A death ending removes the defending detachment once the pending-animation
 * counter reaches zero. Any other ending restores positions when only wounds were dealt. Both
 * settling paths put the indices back to -1 and, two seconds later, ask GameController to hide bot
 * detachments.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.utils.Timer;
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

public class ArcherController extends BaseUnitsController {


    /**
     * Null until ourInstance first runs and again after dispose, so the next ourInstance call
     * builds a fresh controller with default speeds.
     */
    private static ArcherController archerController;

    private ArcherController() {
        this.moveSpeed = 0.4f;
        this.UISpeed = 0.3f;
        this.animationSpeed = 1.0f;
        // -1 means no detachment index is assigned; onEnd puts both indices back to -1 after a
        // fight settles.
        attackers = -1;
        defence = -1;
        isLowFPS();
    }

    public static ArcherController ourInstance() {
        if (archerController == null) {
            archerController = new ArcherController();
        }
        return archerController;
    }

    /**
     * Must be true before a wound-only exchange, because the non-death branch of onEnd does its
     * cleanup only while it is set and clears it afterwards.
     */
    public boolean isOnlyWound = false;
    private int attackers;
    private int defence;

    public void setDefence(int defence) {
        this.defence = defence;
    }

    public int getDefence() {
        return defence;
    }

    /**
     * Doubles the default speeds once when Map3DConstants.isLowFPS is set, so moveSpeed starts at
     * 0.8 instead of 0.4.
     */
    private void isLowFPS() {
        if (Map3DConstants.isLowFPS) {
            multiplySpeed();
        }
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void dispose() {
        super.dispose();
        archerController = null;
    }

    /**
     * Each call doubles again, so two calls turn moveSpeed 0.4 into 1.6; toDefaultSpeed restores
     * the base values.
     */
    public void multiplySpeed() {
        this.moveSpeed *= 2;
        this.UISpeed *= 2;
        this.animationSpeed *= 2;
    }


    /**
     * Resets to 0.4, 0.3 and 1.0 and then reapplies the low-FPS doubling, giving 0.8, 0.6 and 2.0
     * when isLowFPS is set.
     */
    public void toDefaultSpeed() {
        this.moveSpeed = 0.4f;
        this.UISpeed = 0.3f;
        this.animationSpeed = 1.0f;
        isLowFPS();
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }


    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animationDesc, final Objects archer, final InstancedInfo ownedInstances) {
        // An attack ending is looked up from the shooting archer's own cell index, not from
        // attackers, and it does not touch countAnim.
        if (animationDesc.animation.id.contains(Map3DConstants.getAnimationAttackId(TypeObjects.Archer, false))) {
            int index = ownedInstances.getCurrentCell().getIndexDetachment();
            Detachment detachment = getDetachmentByIndex(index);
            resetAfterArrowShot(detachment);
        } else {
            // Only non-attack endings count down countAnim, so the cleanup below runs just on the
            // ending that brings it to zero.
            countAnim--;
            if (animationDesc.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Archer))) {

                if (countAnim == 0) {
                    countCallAnim = 0;

                    // The dead detachment is found through defence, so setDefence must have been
                    // called with its index before the death animation ends.
                    Detachment detachment = getDetachmentByIndex(defence);

                    // If no detachment is found, the cell under this archer model is marked empty
                    // with -1 in GameController's cell grid, looked up by column and row.
                    if (detachment == null) {
                        GameController.ourInstance().cellController.getCells()[ownedInstances.getCurrentCell().getColumn()][ownedInstances.getCurrentCell().getRow()].setIndexDetachment(-1);
                    }
                    targetDetachment = detachment;

                    // targetDetachment is set to the dead detachment before removal, and it may be
                    // null when the lookup above failed.
                    removeDeadUnitsOfScene(detachment, null, -1);

                    if (GameController.ourInstance() != null) {
                        GameController.ourInstance().removeSelectedDetachment(TypeObjects.Archer, detachment);
                    }
                    attackers = -1;
                    defence = -1;

                    // Two seconds later the hide request is posted with Gdx.app.postRunnable, so
                    // it runs on the libGDX render thread. The null check covers the case where
                    // GameController no longer exists by then.
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(() -> {
                                if (GameController.ourInstance() != null) {
                                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                                }
                            });
                        }
                    }, 2);
                }
            } else {
                // Any other ending stops this archer model's animation at once, even while other
                // models are still animating.
                stopAnimation(archer);

                // Only the last ending of a wound-only exchange restores the scene. The targeted
                // detachment gets back its previous cell values and position, its bones and those
                // of the selected detachments are removed, GameController is told the damage
                // animation is over, and the fight state is reset.
                if (countAnim == 0 && isOnlyWound) {
                    isFight = false;
                    countCallAnim = 0;

                    int index = ownedInstances.getCurrentCell().getIndexDetachment();
                    Detachment detachment = getDetachmentByIndex(index);
                    GameController.ourInstance().comeBackLastCellPrevValues(detachment);

                    detachment.removeBones(true);

                    if (selectedDetachment.size() > 0) {
                        for (Detachment selectedDetachment1 : selectedDetachment) {
                            selectedDetachment1.removeBones(true);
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
                    }, 2);
                }
            }
        }
    }

    @Override
    public void onLoop(ExtendAnimationController.AnimationDesc animationDesc) {
        //EMPTY
    }

    /**
     * delta is not forwarded; the base render takes only the other arguments.
     */
    public void render(ModelBatch batch, Camera camera, Environment environment, float delta, TypeObjects attacker, TypeObjects defence) {
       super.render(batch, camera, environment, attacker, defence);
    }

    /**
     * Applies the archer texture from TextureFactory to every model of every detachment on each
     * side in baseCollections.
     */
    public void setTexture() {
        TextureFactory textureFactory = TextureFactory.ourInstance();
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> sideBaseDetachments : baseCollections.entrySet()) {
            for (Detachment detachment : sideBaseDetachments.getValue()) {
                for (Objects archer : detachment.getModels()) {
                    archer.setTexture(textureFactory.getArcher());
                }
            }
        }
    }

    /**
     * Bones are added only on the player's turn or while an interactive step is active (step above
     * -1).
     */
    public void moveArcher(ArrayList<Cell> cells, boolean isPlayer) {
        GameController.ourInstance().setMovingUnits(true);
        if (GameController.ourInstance().isQueuePlayer || (GameController.ourInstance().interactiveController != null && GameController.ourInstance().interactiveController.getStep() > -1)) {
            GameController.ourInstance().selectedDetachments.addBones();
        }

        // Moves the last entry of selectedDetachment along cells, so at least one detachment must
        // be selected; an empty list throws IndexOutOfBoundsException.
        super.moveUnits(cells, isPlayer, selectedDetachment.get(selectedDetachment.size() - 1));
    }
}
