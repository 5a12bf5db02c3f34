/*
 * Controls rider detachments on top of the base unit controller: it holds rider movement, UI and
 * animation speeds, starts moves along a path, applies textures, and reacts when rider animations
 * finish. onEnd is the animation callback. It counts finished animations down, and only when the
 * count reaches zero does it run the detachment-level handling for attack, death or wound. Each of
 * those ends by scheduling a delayed call that hides bot detachments. The attackers and defence
 * indices are shared between setters and onEnd, and they are reset to -1 once the death or wound
 * handling completes.
 */
package com.garvavo.kievanrus.controllers;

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
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;

import java.util.ArrayList;
import java.util.Iterator;

public class RiderController extends BaseUnitsController {

    private static RiderController riderController;

    /**
     * Holds -1 and is passed unchanged to removeDeadUnitsOfScene.
     */
    private int deadMan = -1;
    /**
     * Set from outside. When true, the wound branch of onEnd restores the detachment instead of
     * only stopping animations.
     */
    public boolean isOnlyWound = false;
    /**
     * Detachment index, or -1 when unset. It is chosen before defence when picking the detachment
     * removed after a death animation.
     */
    private int attackers;
    private int defence;

    public static RiderController ourInstance() {
        if (riderController == null) {
            riderController = new RiderController();
        }
        return riderController;
    }

    /**
     * Same starting speeds as toDefaultSpeed restores.
     */
    private RiderController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1;
        attackers = -1;
        defence = -1;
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

    public void render(ModelBatch batch, Camera cam, Environment enviroment, float delta, TypeObjects type, TypeObjects typeFromReplace) {
        super.render(batch, delta, cam, enviroment, type, typeFromReplace);
    }

    /**
     * The condition reads as isQueuePlayer or (an interactive controller exists and its step is
     * above -1). The move always uses the last selected detachment, so the selection must not be
     * empty.
     */
    public void moveRider(final ArrayList<Cell> winningPath, boolean isAttack) {
        GameController.ourInstance().setMovingUnits(true);
        if (GameController.ourInstance().isQueuePlayer || GameController.ourInstance().interactiveController != null && GameController.ourInstance().interactiveController.getStep() > -1) {
            GameController.ourInstance().selectedDetachments.addBones();
        }
        super.moveUnits(winningPath, isAttack, selectedDetachment.get(selectedDetachment.size() - 1));
    }

    public void setTexture() {
        TextureFactory textureFactory = TextureFactory.ourInstance();
        for (Side side : baseCollections.keySet()) {
            for (Detachment entry : baseCollections.get(side)) {
                for (Objects instance : entry.getModels()) {
                    instance.setTexture(textureFactory.getRider());
                }
            }
        }
    }

    /**
     * Compounds on every call: the first call gives 0.8, 0.6 and 2, and a second call gives 1.6,
     * 1.2 and 4. Only toDefaultSpeed resets them.
     */
    public void multiplySpeed() {
        moveSpeed *= 2;
        UISpeed *= 2;
        animationSpeed *= 2;
    }

    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 1;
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

    /**
     * Returns true for a detachment with no models. Otherwise it is true only when the first model
     * has an animation controller that has a current animation and is not in an action.
     */
    private boolean isEnd(Detachment detachment) {
        if (detachment.getModels().size() > 0) {
            Iterator<Objects> iterator = detachment.getModels().iterator();
            if (iterator.hasNext()) {
                // only the first model of the detachment is checked
                Objects data = iterator.next();
                return data.getAnimationController() != null && data.getAnimationController().current != null
                        && !data.getAnimationController().inAction;
            }
        }
        return true;
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects instance, InstancedInfo instancedInfo) {
        // Each finished animation of any model lowers the shared counter. The per-branch work
        // below runs once, when the last model's animation ends.
        countAnim--;
        boolean isSea = false;
        if (targetDetachment != null) {
            // The attack animation id depends on whether the target stands on sea ground.
            isSea = targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;
        }
        if (animation.animation.id.contains(ConstantsMap.getAnimationAttackId(TypeObjects.Rider, isSea))) {
            if (countAnim == 0) {
                countCallAnim = 0;
                Detachment detachment = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
                stopAnimation(detachment.getModels());
                // A detachment that moved and attacked finishes its move. Otherwise it is returned
                // to its default position.
                if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
                    stopMove(detachment);
                } else {
                    setDefaultPositionDetachment(detachment);
                }
                detachment.setIdAnim(null);
                isFight = false;
                checkedHP(detachment, targetDetachment);

                // After two seconds the hide call is posted to the application loop and skipped if
                // no GameController is present.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if(GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                }, 2);
            }
        } else if (animation.animation.id.contains(ConstantsMap.getAnimationDeadId(TypeObjects.Rider))) {
            if (countAnim == 0) {
                countCallAnim = 0;
                // The defeated detachment is the attackers index if set, otherwise defence. The
                // opposing detachment is looked up only when both are set. For example, attackers
                // 3 and defence 5 give defeated 3 and opponent 5, while attackers -1 and defence 5
                // give defeated 5 and no opponent.
                Detachment defDetachment = getDetachmentByIndex(attackers > -1 ? attackers : defence);
                targetDetachment = defDetachment;
                Detachment attackDetachment = null;
                if (attackers > -1 && defence > -1) {
                    attackDetachment = getDetachmentByIndex(defence);
                }
                removeDeadUnitsOfScene(defDetachment, attackDetachment, deadMan);
                if (GameController.ourInstance() != null) {
                    GameController.ourInstance().removeSelectedDetachment(TypeObjects.Rider, defDetachment);
                }
                defence = -1;
                attackers = -1;
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if(GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                }, 2);
            }
        } else if (animation.animation.id.contains(ConstantsMap.getAnimationWoundId(TypeObjects.Rider))) {
            // Every wounded model stops its own animation, even when the count has not yet reached
            // zero.
            stopAnimation(instance);
            if (countAnim == 0 && isOnlyWound) {
                isFight = false;
                countCallAnim = 0;
                Detachment detachment = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
                // Restores the detachment's previous cell values and position, clears the bones on
                // it and on every selected detachment, then runs the post-damage callback.
                GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                detachment.removeBones(true);
                if (selectedDetachment.size() > 0) {
                    for (Detachment selDetachment : selectedDetachment) {
                        selDetachment.removeBones(true);
                    }
                }
                GameController.ourInstance().backPosition(detachment);
                GameController.ourInstance().callBackAfterDamageAnimation();
                targetDetachment = null;
                detachment.setIdAnim(null);
                isOnlyWound = false;
                attackers = -1;
                defence = -1;

                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(() -> {
                            if(GameController.ourInstance() != null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }
                        });
                    }
                }, 2);
            }
        }
    }
}
