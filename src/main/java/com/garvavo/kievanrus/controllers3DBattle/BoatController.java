/*
 * Drives boat detachments in the 3D battle through one lazily created shared instance that tracks
 * the target cell, the attacking and defending indices and a wound-only flag. attack prepares the
 * strike at a cell and starts the catapult-style animation. It leaves the result to onEnd. When an
 * attack animation ends, GameController's isAttackCore lets a single ending fire a ground
 * explosion and call attackBoat. A death ending removes the defending detachment, and other
 * endings restore positions after the last wound-only animation. render builds its own lighting on
 * first use, and dispose drops the shared instance and the boat model.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoatController extends BaseUnitsController implements Disposable {

    /**
     * Null until ourInstance first runs and again after dispose.
     */
    private static BoatController boatController;
    /**
     * Kept so that onEnd can pass the cell chosen in attack on to attackBoat once the animation
     * has played.
     */
    public Cell currentTarget;
    public boolean isOnlyWound = false;
    private int attackers;
    private int defence;
    /**
     * Created on the first render call and reused on every later call.
     */
    private Environment environment;

    private BoatController() {
        // Uses toDefaultSpeed, so the low-FPS doubling applies from the start: 0.4, 0.5 and 9.0
        // become 0.8, 1.0 and 18.0.
        toDefaultSpeed();
        attackers = -1;
        defence = -1;
    }

    public static BoatController ourInstance() {
        if (boatController == null) {
            boatController = new BoatController();
        }
        return boatController;
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Doubles on each call, so repeated calls compound; toDefaultSpeed restores the base values.
     */
    public void multiplySpeed() {
        this.moveSpeed *= 2;
        this.UISpeed *= 2;
        this.animationSpeed *= 2;
    }

    public void toDefaultSpeed() {
        this.moveSpeed = 0.4f;
        this.UISpeed = 0.5f;
        this.animationSpeed = 9.0f;
        isLowFPS();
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

    public int getAttackers() {
        return attackers;
    }

    public void setAttackers(int attackers) {
        this.attackers = attackers;
    }

    public void attack(Cell target) {
        GameController.ourInstance().setMovingUnits(true);
        // On the player's turn the selected detachments get bones, are marked not allowed and have
        // their step count reset to 0 before the strike.
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().selectedDetachments.addBones();
            GameController.ourInstance().selectedDetachments.setAllowed(false);
            GameController.ourInstance().selectedDetachments.setCountStep(0);
        }

        // The turn button is disabled on the UI thread; this is skipped when no Map3DActivity
        // instance exists.
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.disabledTurnButton();
            }
        });

        currentTarget = target;
        Detachment detachment = getDetachmentByIndex(target.getIndexDetachment());

        // With a detachment on the target cell, isCalcDamage is set to 0 and an active interactive
        // step advances. The target then gets bones, is posed against the selected detachments and
        // is turned toward its cell before the animation starts.
        if (detachment != null) {
            GameController.ourInstance().isCalcDamage = 0;
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                GameController.ourInstance().interactiveController.incStep();
            }
            detachment.addBones();

            setDetachmentToFightPosition(GameController.ourInstance().selectedDetachments, detachment);

            switchDirection(detachment.getCellDetachment(), detachment);

            startAnimationCatapult(getDetachmentByIndex(target.getIndexDetachment()));
        } else {
            // An empty cell is struck as a plain cell: isCalcDamage becomes -2 and no target
            // detachment is kept.
            GameController.ourInstance().isCalcDamage = -2;
            targetDetachment = null;
            startAnimationCatapult(target);
        }
    }

    /**
     * Gives every boat model on each side in baseCollections the boat texture from TextureFactory.
     */
    public void setTexture() {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> sideBaseDetachments : baseCollections.entrySet()) {
            for (Detachment detachment : sideBaseDetachments.getValue()) {
                for (Objects boat : detachment.getModels()) {
                    boat.setTexture(TextureFactory.ourInstance().getBoat());
                }
            }
        }
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animationDesc, Objects boat, InstancedInfo ownedInstances) {
        // countAnim is decremented and countCallAnim reset on every ending, whatever kind of
        // animation it was.
        countAnim--;
        countCallAnim = 0;
        if (animationDesc.animation.id.contains(Map3DConstants.getAnimationAttackId(TypeObjects.Boat, false))) {
            stopAnimation(boat);

            int index = ownedInstances.getCurrentCell().getIndexDetachment();
            Detachment detachment = getDetachmentByIndex(index);

            // attackers is taken from the attacking detachment's own cell index, so it names the
            // shooter whichever way the attack was started.
            setAttackers(detachment.getCellDetachment().getIndexDetachment());

            // If more than one model ends its attack animation, isAttackCore lets only the first
            // add the explosion and apply attackBoat. Later endings skip the block until the flag
            // is set back to false.
            if (!GameController.ourInstance().isAttackCore) {
                GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                attackBoat(detachment, currentTarget);
                GameController.ourInstance().isAttackCore = true;
            }
        } else if (animationDesc.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Boat))) {
            // A death ending clears isFight at once without waiting for countAnim to reach zero.
            // It then removes the detachment found through defence, which setDefence must have
            // set.
            isFight = false;
            Detachment defenceDetachment = getDetachmentByIndex(defence);
            targetDetachment = defenceDetachment;
            removeDeadUnitsOfScene(defenceDetachment, null, -1);
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().removeSelectedDetachment(TypeObjects.Boat, defenceDetachment);
            }
            defence = -1;
            attackers = -1;
        } else {
            stopAnimation(boat);

            // Cleanup runs only on the ending that brings countAnim to zero and only while
            // isOnlyWound is set. It removes bones, returns the detachment to its position,
            // reports the damage animation done and resets the indices and the flag.
            if (countAnim == 0 && isOnlyWound) {
                isFight = false;

                int index = ownedInstances.getCurrentCell().getIndexDetachment();
                Detachment detachment = getDetachmentByIndex(index);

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
            }
        }
    }

    /**
     * The lighting is a bright ambient light plus a white directional light that points along
     * camera.direction as it was on the first call. This code does not update it when the camera
     * turns later.
     */
    public void render(ModelBatch batch, Camera camera, TypeObjects attacker, TypeObjects defence) {
        if (environment == null) {
            environment = new Environment();
            environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 2.0f, 2.0f, 2.0f, 0.2f));
            environment.add(new DirectionalLight().set(1.0f, 1.0f, 1.0f, camera.direction));
        }
        super.render(batch, camera, environment, attacker, defence);
    }

    /**
     * Clears the shared instance so the next ourInstance call builds a new one, then disposes the
     * boat model.
     */
    @Override
    public void dispose() {
        boatController = null;
        disposeBoatModel();
    }
}
