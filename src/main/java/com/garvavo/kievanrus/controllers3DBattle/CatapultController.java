/*
 * Drives siege-weapon detachments in the 3D battle through one lazily created shared instance that
 * holds speeds, the defending index and the last move target. move stores a copy of the final path
 * cell and moves the most recently selected detachment; onEnd handles each finished animation. An
 * attack ending on tree ground records the shooter's cell index in GameController.showCatapult. A
 * death ending drops that index and removes the dead detachment. Other endings restore the
 * detachment's position and record it again if it stands on trees. Each branch schedules a hide
 * request three seconds later, which runs only after the 3D tutorial has ended.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

import java.util.ArrayList;

public class CatapultController extends BaseUnitsController implements Disposable {
    /**
     * Null until ourInstance first runs and again after dispose.
     */
    private static CatapultController catapultController;

    public static CatapultController ourInstance() {
        if (catapultController == null) {
            catapultController = new CatapultController();
        }
        return catapultController;
    }

    /**
     * delta is not forwarded; the base render takes only the other arguments.
     */
    public void render(ModelBatch batch, Camera camera, Environment environment, float delta, TypeObjects attacker, TypeObjects defence) {
        super.render(batch, camera, environment, attacker, defence);
    }

    @Override
    public void clear() {
        super.clear();
    }

    private CatapultController() {
        this.moveSpeed = 0.4f;
        this.UISpeed = 0.3f;
        this.animationSpeed = 4.0f;
        // defence starts at -1, meaning no defending detachment is assigned yet.
        defence = -1;
        isLowFPS();
    }

    /**
     * Doubles on each call; toDefaultSpeed resets to 0.4, 0.3 and 4.0 and doubles once more only
     * when isLowFPS is set.
     */
    public void multiplySpeed() {
        this.moveSpeed *= 2;
        this.UISpeed *= 2;
        this.animationSpeed *= 2;
    }


    public void toDefaultSpeed() {
        this.moveSpeed = 0.4f;
        this.UISpeed = 0.3f;
        this.animationSpeed = 4.0f;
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

    private int defence;

    /**
     * A copy, made by cloneCurrentCell, of the last cell of the path given to move.
     */
    public Cell target;

    public void move(ArrayList<Cell> cells, boolean isPlayer) {
        GameController.ourInstance().setMovingUnits(true);
        // Bones are added only on the player's turn or while an interactive step is active (step
        // above -1).
        if (GameController.ourInstance().isQueuePlayer || (GameController.ourInstance().interactiveController != null && GameController.ourInstance().interactiveController.getStep() > -1)) {
            GameController.ourInstance().selectedDetachments.addBones();
        }

        // cells must not be empty, because the target is its last element.
        target = cells.get(cells.size() - 1).cloneCurrentCell();

        // At least one detachment must be selected; the last one is moved, and an empty list
        // throws IndexOutOfBoundsException.
        super.moveUnits(cells, isPlayer, selectedDetachment.get(selectedDetachment.size() - 1));
    }

    @Override
    public void dispose() {
        catapultController = null;
        super.dispose();
    }


    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animationDesc, final Objects catapult, final InstancedInfo ownedInstances) {
        countAnim--;
        // The attack animation id depends on whether the current target detachment stands on sea;
        // with no targetDetachment, isSea stays false.
        boolean isSea = false;
        if (targetDetachment != null) {
            isSea = targetDetachment.getCellDetachment().getGround() == TypeObjects.Sea;
        }
        countCallAnim = 0;
        if (animationDesc.animation.id.contains(Map3DConstants.getAnimationAttackId(TypeObjects.Siege_Weapon, isSea))) {
            stopAnimation(catapult);

            int index = ownedInstances.getCurrentCell().getIndexDetachment();
            Detachment detachment = getDetachmentByIndex(index);

            // A shooter standing on Tree ground is recorded in showCatapult by its cell index, but
            // only after the 3D tutorial has ended; the list is created on first use.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Tree && UserSettingsController.getInstance().is3DTutorialEnd()) {
                if (GameController.ourInstance().showCatapult == null) {
                    GameController.ourInstance().showCatapult = new ArrayList<>();
                }
                GameController.ourInstance().showCatapult.add(detachment.getCellDetachment().getIndexDetachment());
            }

            // Three seconds later the hide request goes to the UI thread. It runs only if
            // GameController still exists and the tutorial has ended.
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    GameEngineController.runOnUiThread(() -> {
                        if (GameController.ourInstance() != null && UserSettingsController.getInstance().is3DTutorialEnd()) {
                            GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        }
                    });
                }
            }, 3);
        } else if (animationDesc.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Siege_Weapon))) {


            // The dead detachment comes from defence, so setDefence must have named it first.
            Detachment detachment = getDetachmentByIndex(defence);

            if (GameController.ourInstance().showCatapult != null && GameController.ourInstance().showCatapult.size() > 0
                    && GameController.ourInstance().showCatapult.contains(detachment.getCellDetachment().getIndexDetachment())) {
                // The Integer cast selects List.remove(Object). With showCatapult [5, 2] and index
                // 2, the value 2 is removed, leaving [5]; remove(int) would instead look for
                // position 2 and throw.
                GameController.ourInstance().showCatapult.remove((Integer) detachment.getCellDetachment().getIndexDetachment());
            }

            targetDetachment = detachment;
            // countAnim is set straight to 0 rather than counted down, so the death ending settles
            // the fight on its own.
            countAnim = 0;

            removeDeadUnitsOfScene(detachment, null, -1);

            if (GameController.ourInstance() != null) {
                GameController.ourInstance().removeSelectedDetachment(TypeObjects.Siege_Weapon, detachment);
            }
            defence = -1;
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    GameEngineController.runOnUiThread(() -> {
                        if (GameController.ourInstance() != null && UserSettingsController.getInstance().is3DTutorialEnd()) {
                            GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        }
                    });
                }
            }, 3);
        } else {
            // Other endings run this cleanup on every model's ending, with no countAnim or
            // isOnlyWound check.
            stopAnimation(catapult);

            int index = ownedInstances.getCurrentCell().getIndexDetachment();
            Detachment detachment = getDetachmentByIndex(index);

            // The index is removed here and added back below if the detachment stands on trees, so
            // repeated endings do not pile up copies. Unlike the attack branch, that add does not
            // depend on the tutorial state.
            if (GameController.ourInstance().showCatapult != null && GameController.ourInstance().showCatapult.size() > 0
                    && GameController.ourInstance().showCatapult.contains(detachment.getCellDetachment().getIndexDetachment())) {
                GameController.ourInstance().showCatapult.remove((Integer) detachment.getCellDetachment().getIndexDetachment());
            }

            detachment.removeBones(true);

            if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                if (GameController.ourInstance().showCatapult == null) {
                    GameController.ourInstance().showCatapult = new ArrayList<>();
                }
                GameController.ourInstance().showCatapult.add(detachment.getCellDetachment().getIndexDetachment());
            }

            if (selectedDetachment.size() > 0) {
                for (Detachment selectedDetachment1 : selectedDetachment) {
                    selectedDetachment1.removeBones(true);
                }
            }

            // Returns the detachment to its position and reports the damage animation done. It
            // then clears the animation id, defence, isFight and targetDetachment.
            GameController.ourInstance().backPosition(detachment);
            GameController.ourInstance().callBackAfterDamageAnimation();
            detachment.setIdAnim(null);
            defence = -1;
            isFight = false;
            targetDetachment = null;

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    GameEngineController.runOnUiThread(() -> {
                        if (GameController.ourInstance() != null && UserSettingsController.getInstance().is3DTutorialEnd()) {
                            GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                        }
                    });
                }
            }, 3);
        }
    }
}
