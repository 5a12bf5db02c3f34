/*
 * Drives boat detachments as a lazily created singleton on top of BaseUnitsController. attack
 * marks units as moving, disables the turn button, stores the target cell and starts the attack
 * animation. That animation runs on a target detachment or, if the cell is empty, on the cell
 * itself. When the animation ends, onEnd applies the hit through attackBoat using the stored cell.
 * Later death or wound ends remove dead units or restore positions and reset the defence and
 * attackers indices to -1. Rendering uses a lighting environment built on the first frame and kept
 * afterwards.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoatController extends BaseUnitsController implements Disposable {

    /**
     * Set by attack and read when the attack animation ends, so the hit lands on the cell chosen
     * at attack time.
     */
    public Cell currentTarget;

    /**
     * Boat lighting, built on the first render call and reused; the environment the caller passes
     * in is not used.
     */
    private Environment environment;
    private static BoatController boatController;
    public boolean isOnlyWound = false;
    /**
     * Detachment indices for the defending and attacking boats; -1 means none.
     */
    private int defence, attackers;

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

    private BoatController() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        // The default animationSpeed of 3 is also restored by toDefaultSpeed.
        animationSpeed = 3;
        attackers = -1;
        defence = -1;
    }

    /**
     * Doubles on every call: one call gives 0.8, 0.6 and 6.
     */
    public void multiplySpeed() {
        moveSpeed *= 2;
        UISpeed *= 2;
        animationSpeed *= 2;
    }

    public void toDefaultSpeed() {
        moveSpeed = 0.4f;
        UISpeed = 0.3f;
        animationSpeed = 3;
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

    /**
     * Starts a boat attack on a cell. Shared game flags are set before the animation starts
     * because its end callback reads them.
     */
    public void attack(Cell currentTarget) {
        GameController.ourInstance().setMovingUnits(true);

        // During a queued player turn the selection gets bones, stops being allowed and has its
        // step count set to 0.
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().selectedDetachments.addBones();
            GameController.ourInstance().selectedDetachments.setAllowed(false);
            GameController.ourInstance().selectedDetachments.setCountStep(0);
        }
        // The button change runs on the UI thread and is skipped if no map activity instance
        // exists.
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null) {
                Map3DActivity.instance.disabledTurnButton();
            }
        });
        this.currentTarget = currentTarget;
        // The branch depends on whether the target cell's detachment index resolves to a
        // detachment.
        Detachment detachment = getDetachmentByIndex(currentTarget.getIndexDetachment());
        if (detachment != null) {// Attack
            setDefaultPositionDetachment(detachment);

            // isCalcDamage is set to 0 for a detachment target and -2 for an empty cell; the
            // interactive step advances only when it is already above -1.
            GameController.ourInstance().isCalcDamage = 0;
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                GameController.ourInstance().interactiveController.incStep();
            }

            detachment.addBones();
            startAnimationCatapult(getDetachmentByIndex(currentTarget.getIndexDetachment()));
        } else {// Attack
            GameController.ourInstance().isCalcDamage = -2;
            // With an empty target no detachment is tracked, and the cell overload of
            // startAnimationCatapult is used.
            targetDetachment = null;
            startAnimationCatapult(currentTarget);
        }
    }

    public void setTexture() {

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {

            for (Iterator<Detachment> detachment = entry.getValue().iterator(); detachment.hasNext(); ) {
                for (Objects units : detachment.next().getModels()) {
                    units.setTexture(TextureFactory.ourInstance().getBoat());
                }
            }

        }
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, final Objects objects, InstancedInfo instancedInfo) {
        // Every end, attack ends included, lowers countAnim and resets countCallAnim.
        countAnim--;
        countCallAnim = 0;

        if (animation.animation.id.contains(ConstantsMap.getAnimationAttackId(TypeObjects.Boat, false))) {// Attack
            stopAnimation(objects);

            // The attacker is found from the cell of the model whose attack finished, and its
            // index is stored in attackers before attackBoat applies the hit to currentTarget.
            Detachment attack = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());

            setAttackers(attack.getCellDetachment().getIndexDetachment());
            attackBoat(attack, currentTarget);
        } else if (animation.animation.id.contains(ConstantsMap.getAnimationDeadId(TypeObjects.Boat))) {

            isFight = false;

            // The dead boat is found by the defence index and becomes targetDetachment so
            // removeDeadUnitsOfScene and the selection removal act on it.
            Detachment detachment = getDetachmentByIndex(defence);
            targetDetachment = detachment;
            removeDeadUnitsOfScene(detachment, null, -1);
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().removeSelectedDetachment(TypeObjects.Boat, detachment);
            }
            defence = -1;
            attackers = -1;
        } else {
            stopAnimation(objects);

            // The wound cleanup runs once, on the end that brings countAnim to 0, and only for
            // wound-only hits.
            if (countAnim == 0 && isOnlyWound) {
                isFight = false;

                Detachment detachment = getDetachmentByIndex(instancedInfo.getCurrentCell().getIndexDetachment());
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
            }
        }
    }

    public void render(final ModelBatch modelBatch, final Camera camera, final Environment environment, float resize, TypeObjects type, TypeObjects typeOld) {
        // Built once: ambient light 2,2,2 with alpha 0.2, plus a white directional light along the
        // camera direction at that first frame. Later camera turns do not change it.
        if (this.environment == null) {
            this.environment = new Environment();
            this.environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 2.f, 2.f, 2.f, 0.2f));
            this.environment.add(new DirectionalLight().set(1.f, 1.f, 1.f, camera.direction));
        }
        super.render(modelBatch, resize, camera, this.environment, type, typeOld);
    }

    @Override
    public void dispose() {
        // Drops the singleton and releases the boat model through disposeBoatModel.
        boatController = null;
        disposeBoatModel();
    }
}
