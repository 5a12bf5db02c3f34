/*
 * Drives the spearmen detachments of the 3D battle through one shared instance built on
 * BaseUnitsController. It sets their speeds, textures and moves, and reacts when their animations
 * finish. Each onEnd call counts down one model's animation. Only the call that brings countAnim
 * to zero closes the attack, death or wound phase for the whole detachment. The indexes stored by
 * setAttackers and setDefence are read when a death animation ends and are then reset to -1. Each
 * closed phase asks GameController, two seconds later, to hide detachments with the effect tree.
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

public class SpearmenController extends BaseUnitsController implements Disposable {

    /**
     * Lazily created shared instance. dispose sets it back to null, so the next ourInstance call
     * builds a new one with default speeds.
     */
    private static SpearmenController spearmenController;

    private TextureFactory textureFactory;
    private int deadMan = -1;

    /**
     * When true, the end of an animation that is neither an attack nor a death closes a wound-only
     * exchange once every model has finished. That branch clears it again.
     */
    public boolean isOnlyWound = false;
    /**
     * Detachment indexes used by the death branch, where -1 means unset. When attackers is set, it
     * names the detachment that died and defence names its opponent.
     */
    private int attackers;
    private int defence;

    private SpearmenController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1;
        attackers = -1;
        defence = -1;
        // Doubles the defaults immediately when the low-FPS flag is set, so 0.4, 0.3 and 1 become
        // 0.8, 0.6 and 2.
        isLowFPS();
    }

    public static SpearmenController ourInstance() {
        if (spearmenController == null) {
            spearmenController = new SpearmenController();
        }
        return spearmenController;
    }

    @Override
    public void clear() {
        super.clear();
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }

    public void render(ModelBatch modelBatch, Camera camera, Environment environment,
                       float delta, TypeObjects attackMessage, TypeObjects defenceMessage) {
        super.render(modelBatch, camera,
                environment, attackMessage, defenceMessage);
    }

    private void isLowFPS() {
        if (Map3DConstants.isLowFPS) {
            multiplySpeed();
        }
    }

    public void setDefence(int defence) {
        this.defence = defence;
    }

    public int getDefence() {
        return defence;
    }

    /**
     * Each call doubles again, so two calls starting from the defaults give 1.6, 1.2 and 4.
     */
    public void multiplySpeed() {
        moveSpeed *= 2;
        UISpeed *= 2;
        animationSpeed *= 2;
    }

    /**
     * Restores the constructor values and reapplies only the low-FPS doubling, which drops any
     * extra multiplySpeed calls.
     */
    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1;
        isLowFPS();
    }

    public void setTexture() {
        // The factory is looked up on each call rather than kept from construction.
        textureFactory = TextureFactory.ourInstance();

        // Gives every model in every detachment on every side the spearman texture.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> map :baseCollections.entrySet()) {
            for (Detachment detachment : map.getValue()) {
                CopyOnWriteArrayList<Objects> model = detachment.getModels();
                for (Objects mod : model) {
                    mod.setTexture(textureFactory.getSpearman());
                }
            }
        }
    }

    public void moveSpearman(ArrayList<Cell> path, boolean getUnit) {
        // Units are flagged as moving first. Bones are added to selectedDetachments only on the
        // player's queue turn or when the interactive controller's step is above -1.
        GameController.ourInstance().setMovingUnits(true);
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().selectedDetachments.addBones();
        } else if (GameController.ourInstance().interactiveController != null && GameController.ourInstance().interactiveController.getStep() > -1) {
            GameController.ourInstance().selectedDetachments.addBones();
        }
        // The last entry of selectedDetachment is the one moved along path, so at least one
        // detachment must be selected.
        super.moveUnits(path, getUnit,
                selectedDetachment.get(selectedDetachment.size()-1));
    }

    @Override
    public void dispose() {
        super.dispose();
        spearmenController = null;
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects model, InstancedInfo instancedInfo) {
        // Runs once per model whose animation ends. countAnim counts the models still playing, so
        // the detachment-wide work below happens only on the call that reaches zero.
        countAnim--;
        // The ground of the target's cell decides which attack animation id is matched. With no
        // target the flag is false.
        boolean isTown = targetDetachment != null && targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;
        boolean attack = animation.animation.id.contains(Map3DConstants.getAnimationAttackId(TypeObjects.Spearmen, isTown));
        Detachment defender = null;

        if (attack) {
            if (countAnim == 0) {
                countCallAnim = 0;
                Detachment attacker = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
                stopAnimation(attacker.getModels());
                // A detachment that moved and then attacked ends its move. One that attacked in
                // place is returned to its default position.
                if (attacker.getAct() == Act.MOVE_AND_ATTACK) {
                    stopMove(attacker);
                } else {
                    setDefaultPositionDetachment(attacker);
                }
                attacker.setIdAnim(null);
                isFight = false;
                // isFight is cleared before checkedHP compares the attacker with the current
                // target.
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
                // Two seconds after the phase closes, the hide call is posted to the render
                // thread. It is skipped if GameController is null by then.
                Timer.schedule(hideEffectTask, 2f);
            }
        } else if (animation.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Spearmen))){
            if (countAnim == 0) {
                countCallAnim = 0;
                // Example: attackers 3 and defence 5 make detachment 3 the dead one and 5 its
                // opponent. attackers -1 and defence 5 make 5 the dead one, with a null opponent.
                defender = getDetachmentByIndex(attackers > -1 ? attackers : defence);
                targetDetachment = defender;
                Detachment attacker = null;
                if (attackers > -1 && defence > -1) {
                    attacker = getDetachmentByIndex(defence);
                }
                // Removal needs targetDetachment already pointing at the dead detachment, which
                // the line above sets.
                removeDeadUnitsOfScene(defender, attacker, deadMan);
                if (GameController.ourInstance() != null) {
                    GameController.ourInstance().removeSelectedDetachment(TypeObjects.Spearmen, defender);
                }
                // Both indexes are reset so a later death animation cannot reuse stale values.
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
            // Any other animation is treated as a wound reaction. Each model is stopped as it
            // finishes, but cleanup waits for the last one and for isOnlyWound.
            stopAnimation(model);
            if (countAnim == 0 && isOnlyWound) {
                isFight = false;
                countCallAnim = 0;
                Detachment defenderIndex = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());

                // The defender's previous cell values are restored and bones are removed before
                // backPosition and the damage callback run.
                GameController.ourInstance().comeBackLastCellPrevValues(defenderIndex);
                defenderIndex.removeBones(true);
                if (selectedDetachment.size() > 0) {
                    for (Detachment detachment : selectedDetachment) {
                        detachment.removeBones(true);
                    }
                }
                GameController.ourInstance().backPosition(defenderIndex);
                GameController.ourInstance().callBackAfterDamageAnimation();
                // targetDetachment and both indexes are cleared so the next exchange starts from
                // unset state.
                targetDetachment = null;

                defenderIndex.setIdAnim(null);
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
