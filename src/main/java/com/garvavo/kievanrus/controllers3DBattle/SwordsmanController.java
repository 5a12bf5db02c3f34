/*
 * Controls the swordsman detachments of the 3D battle as one shared instance built on
 * BaseUnitsController. It sets speeds, applies textures, starts moves and handles finished
 * animations. onEnd decrements countAnim for each model. Only the call that reaches zero closes
 * the attack, death or wound phase for the whole detachment. The death branch picks the dead
 * detachment from the indexes given to setAttackers and setDefence, and it drops it from the
 * selection only under interactive-step rules. Every closed phase schedules a delayed
 * GameController hide call on the render thread.
 */
package com.garvavo.kievanrus.controllers3DBattle;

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
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwordsmanController extends BaseUnitsController implements Disposable {

    /**
     * Lazily created shared instance. dispose nulls it so the next ourInstance call builds a fresh
     * controller.
     */
    private static SwordsmanController swordsmanController;

    private int deadMan = -1;
    /**
     * Set true when the coming non-attack, non-death animation is only a wound. The wound branch
     * resets it after the last model ends.
     */
    public boolean isOnlyWound = false;
    private TextureFactory textureFactory;
    /**
     * Indexes of the dead detachment (attackers) and its opponent (defence), with -1 meaning
     * unset. The death branch prefers attackers and falls back to defence.
     */
    private int attackers;
    private int defence;

    private SwordsmanController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 2;
        attackers = -1;
        defence = -1;
        // Kept from construction, so setTexture relies on the factory obtained here until dispose
        // clears it.
        textureFactory = TextureFactory.ourInstance();
        // Under low FPS the defaults 0.4, 0.3 and 2 become 0.8, 0.6 and 4.
        isLowFPS();
    }

    public static SwordsmanController ourInstance() {
        if (swordsmanController == null) {
            swordsmanController = new SwordsmanController();
        }
        return swordsmanController;
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }

    @Override
    public void clear() {
        super.clear();
    }
    
    @Override
    public void dispose() {
        super.dispose();
        swordsmanController = null;
        textureFactory = null;
    }

    public void setDefence(int defence) {
        this.defence = defence;
    }

    public int getDefence() {
        return defence;
    }

    /**
     * Stacks with every call: twice from the defaults gives 1.6, 1.2 and 8.
     */
    public void multiplySpeed() {
        moveSpeed *= 2;
        UISpeed *= 2;
        animationSpeed *= 2;
    }

    private void isLowFPS() {
        if (Map3DConstants.isLowFPS) {
            multiplySpeed();
        }
    }

    /**
     * Resets to the constructor values, then doubles once more only if the low-FPS flag is set.
     */
    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 2;
        isLowFPS();
    }

    public void render(ModelBatch modelBatch, Camera camera, Environment environment, float delta, TypeObjects attackMessage, TypeObjects defenceMessage) {
        super.render(modelBatch, camera, environment, attackMessage, defenceMessage);
    }

    public void setTexture() {
        // Assigns the swordsman texture to every model of every detachment on each side. It uses
        // the factory stored by the constructor, which dispose sets to null.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> map :baseCollections.entrySet()) {
            for (Detachment detachment: map.getValue()) {
                for (Objects model : detachment.getModels()) {
                    model.setTexture(textureFactory.getSwordsman());
                }
            }
        }
    }

    public void move(ArrayList<Cell> path, boolean getUnit) {
        // The moving flag is raised first. Bones go to selectedDetachments only on the player's
        // queue turn or when the interactive step is above -1.
        GameController.ourInstance().setMovingUnits(true);
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().selectedDetachments.addBones();
        } else if (GameController.ourInstance().interactiveController != null && GameController.ourInstance().interactiveController.getStep() > -1) {
            GameController.ourInstance().selectedDetachments.addBones();
        }
        // Moves the last selected detachment along path, so the selection must hold at least one
        // entry.
        super.moveUnits(path, getUnit, selectedDetachment.get(selectedDetachment.size()-1));
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects model, InstancedInfo instancedInfo) {
        // One call per model whose animation ends. The detachment-level work runs only once
        // countAnim drops to zero.
        countAnim--;
        // The cell ground of the target selects the attack animation id to match. Without a target
        // the flag is false.
        boolean isTown = targetDetachment != null && targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;
        boolean attack = animation.animation.id.contains(Map3DConstants.getAnimationAttackId(TypeObjects.Swordsman, isTown));
        Detachment defender = null;

        if (attack) {
            if (countAnim == 0) {
                countCallAnim = 0;
                Detachment attacker = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
                stopAnimation(attacker.getModels());
                attacker.setIdAnim(null);
                // After attacking, a detachment that moved first stops its move. Otherwise it
                // snaps back to its default position.
                if (attacker.getAct() == Act.MOVE_AND_ATTACK) {
                    stopMove(attacker);
                } else {
                    setDefaultPositionDetachment(attacker);
                }
                isFight = false;
                // checkedHP runs after isFight is cleared, against the target set before the
                // attack.
                checkedHP(attacker, targetDetachment);

                Timer.Task hideEffectTask = new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                };
                // Two seconds later, the hide call runs on the render thread if GameController
                // still exists.
                Timer.schedule(hideEffectTask, 2f);
            }
        } else if (animation.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Swordsman))){
            if (countAnim == 0) {
                countCallAnim = 0;
                // Example: attackers 2 and defence 7 give defender 2 and attacker 7. attackers -1
                // and defence 7 give defender 7 and no attacker.
                defender = getDetachmentByIndex(attackers > -1 ? attackers : defence);
                targetDetachment = defender;
                Detachment attacker = null;
                if (attackers > -1 && defence > -1) {
                    attacker = getDetachmentByIndex(defence);
                }
                removeDeadUnitsOfScene(defender, attacker, deadMan);
                if (GameController.ourInstance() != null) {
                    // With no interactive step (-1) the dead detachment is always deselected.
                    // During a step it is deselected only if it belongs to the player.
                    if (GameController.ourInstance().interactiveController.getStep() == -1
                            || (GameController.ourInstance().interactiveController.getStep() > -1 && defender.getSide() == Side.PLAYER)) {
                        GameController.ourInstance().removeSelectedDetachment(TypeObjects.Swordsman, defender);
                    }
                }
                // Clearing both indexes keeps a later death animation from reusing them.
                defence = -1;
                attackers = -1;

                Timer.Task hideEffectTask = new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                };
                Timer.schedule(hideEffectTask, 2f);
            }
        } else {
            // Remaining animations are wound reactions. Each model stops as it ends, and cleanup
            // runs only after the last one when isOnlyWound is set.
            stopAnimation(model);
            if (countAnim == 0 && isOnlyWound) {
                isFight = false;
                countCallAnim = 0;
                Detachment defenderIndex = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());

                // Restoring the defender's previous cell values and removing bones come before
                // backPosition and the after-damage callback.
                GameController.ourInstance().comeBackLastCellPrevValues(defenderIndex);
                defenderIndex.removeBones(true);
                if (selectedDetachment.size() > 0) {
                    for (Detachment detachment: selectedDetachment) {
                        detachment.removeBones(true);
                    }
                }
                GameController.ourInstance().backPosition(defenderIndex);
                GameController.ourInstance().callBackAfterDamageAnimation();
                defenderIndex.setIdAnim(null);
                targetDetachment = null;

                // All per-exchange state returns to unset so the next fight starts clean.
                isOnlyWound = false;
                attackers = -1;
                defence = -1;

                Timer.Task hideEffectTask = new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if (GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                };
                Timer.schedule(hideEffectTask, 2f);
            }
        }
    }
}
