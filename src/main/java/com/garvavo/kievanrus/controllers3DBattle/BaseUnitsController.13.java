package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import com.garvavo.kievanrus.utils.KievanLog;
import java.math.BigInteger;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one controller's detachments per side and packs their visible instances into per-instance
 * float buffers of 7 floats each, one buffer for bodies and one for guns.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {
    private ShaderProgram shaderProgram;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private CopyOnWriteArrayList<WoundObject> wounds;
    public int isAttackBoat = 2;
    public int countCallAnim = 0;
    private int indexPath = -1;
    public boolean isMove = false;
    private float alpha = 0f;
    private float alpha2 = 0f;
    int countAnim = 0;
    protected Detachment targetDetachment;
    public boolean isDead;

    private FloatBuffer offset;
    private FloatBuffer gunsOffset;

    private ArrayList<Cell> pathTo = new ArrayList<>();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();

    boolean isFight = false;

    /**
     * Searches the archer, swordsman, spearmen, rider, boat and catapult controllers in that order
     * and returns the first detachment whose cell index matches, not only this controller's own
     * ones. An index of -1 returns null without searching, and null is also returned when nothing
     * matches.
     */
    public Detachment getDetachmentByIndex(int index) {
        if (index != -1) {
            Iterator it = GameController.ourInstance().archerController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().swordsmanController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().spearmenController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().riderController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().boatController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().catapultController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Numbers this side's detachments one after another, starting at indexDetachment + 1, and
     * returns the last number given so the next caller can continue the sequence. For example,
     * input 4 with three detachments gives 5, 6, 7 and returns 7. A side with no list returns the
     * input unchanged.
     */
    public int setIndex(int indexDetachment, Side side) {
        if (baseCollections.get(side) != null) {
            for (Detachment detachment : baseCollections.get(side)) {
                detachment.getCellDetachment().setIndexDetachment(++indexDetachment);
                // The grid cell under the detachment and each instance's current cell must carry
                // the same index, or index lookups by cell disagree.
                GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()]
                        .setIndexDetachment(indexDetachment);
                for (InstancedInfo instancedInfo : detachment.getInfo()) {
                    instancedInfo.getCurrentCell().setIndexDetachment(indexDetachment);
                    // Instance ids are only rewritten for a world that is not yet saved, so loaded
                    // ids are kept; every instance is still written to the repository.
                    if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                        instancedInfo.setIdDetachment(instancedInfo.getCurrentCell().getIndexDetachment());
                    }
                    GameEngineController.getSave3DRepository().insertInstancedInfo(instancedInfo);
                }
            }
        }
        // After renumbering, the target takes the index now stored in the grid cell it stands on.
        // A target whose index is below 0 is left alone.
        if (targetDetachment != null && targetDetachment.getCellDetachment().getIndexDetachment() > -1) {
            targetDetachment.getCellDetachment().setIndexDetachment(GameController.ourInstance().cellController.getCells()
                    [targetDetachment.getCellDetachment().getColumn()][targetDetachment.getCellDetachment().getRow()].getIndexDetachment());
        }
        return indexDetachment;
    }

    /**
     * Resets the fight and move state and then settles each selected detachment so no
     * half-finished move or animation is left running.
     */
    public void pause() {
        isAttackBoat = 2;
        countAnim = 0;
        alpha = 0f;
        alpha2 = 0f;
        resetTimer();
        isDead = false;
        isMove = false;
        wounds.clear();
        cancelTimerFight();
        for (Detachment model : selectedDetachment) {
            // A move that is interrupted jumps to the last path cell so isEnd finishes it at the
            // destination. The cells left behind are then freed.
            if ((model.getAct() == Act.MOVE || model.getAct() == Act.MOVE_AND_ATTACK) && pathTo.size() > 0) {
                indexPath = pathTo.size() - 1;
                isEnd(true, model);
                setFreeCellAfterPause();
            } else if (model.getAct() == Act.MOVE && pathTo.size() == 0) {
                model.removeBones(true);
            } else {
                model.removeBones(GameController.ourInstance().isCalcDamage == -1);
            }
            for (Objects k : model.getModels()) {
                if (k.getAnimationController() != null) {
                    model.setIdAnim(null);
                    stopAnimation(k);
                }
            }
        }
        isFight = false;
    }

    /**
     * Frees every path cell except the last one, which the detachment now occupies. An empty or
     * one-cell path frees nothing.
     */
    private void setFreeCellAfterPause() {
        for (int i = 0; i < pathTo.size() - 1; i++) {
            GameController.ourInstance().cellController.getCells()[pathTo.get(i).getColumn()]
                    [pathTo.get(i).getRow()].setIndexDetachment(-1);
        }
    }

    /**
     * Puts every detachment back to its previous cell values and position; always returns false.
     */
    public boolean resume() {
        GameController.ourInstance().fighting = false;
        Iterator it = baseCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
            for (Detachment d : pair.getValue()) {
                GameController.ourInstance().comeBackLastCellPrevValues(d);
                GameController.ourInstance().backPosition(d);
            }
        }
        return false;
    }

    @Override
    public void onLoop(ExtendAnimationController.AnimationDesc animation) {
    }

    /**
     * Any loss marks a fight. isDead is set only when fewer models are removed than the detachment
     * has, e.g. 3 of 10, and is left untouched when all 10 go.
     */
    public void addDeadUnits(Detachment detachment, int countRemove) {
        isFight = true;
        if (countRemove < detachment.getModels().size()) {
            isDead = true;
        }
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects objects, InstancedInfo instance) {
    }

    /**
     * Ends the current attack or move. When the interactive step is -1, the detachment also loses
     * its remaining steps and its permission to act.
     */
    public void removeCore(Detachment currentDetachment) {
        if (GameController.ourInstance().interactiveController.getStep() == -1) {
            currentDetachment.setCountStep(0);
            currentDetachment.setAllowed(false);
        }
        indexPath = -1;
        isFight = false;
        GameController.ourInstance().isAttackCore = false;
        // A target still holding potential above zero goes to checkedHP; otherwise a finished move
        // toward finishCellTree is settled.
        if (targetDetachment != null && targetDetachment.getArmyPotential().compareTo(BigInteger.ZERO) > 0) {
            checkedHP(currentDetachment, targetDetachment);
        } else if (GameController.ourInstance().finishCellTree != null) {
            currentDetachment.removeBones(true);
            changeInstancedRotate(currentDetachment, GameController.ourInstance().getCorrectDegrees(currentDetachment));
            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                // The turn button belongs to the activity, so it is enabled on the UI thread, and
                // only while the activity exists.
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null)
                        Map3DActivity.instance.enabledTurnButton();
                });
            }
            GameController.ourInstance().isCalcDamage = 0;
            // Ending on a tree cell removes spying and any effect, and the decal is refreshed to
            // show it.
            if (currentDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                currentDetachment.setEffectSpy(false);
                currentDetachment.setEffect(Effect.NONE);
                currentDetachment.getTestDecalActors().updateUI();
            }
            if (!GameController.ourInstance().isPlayerMovesLeft(false)) {
                // The next turn is picked after 0.5 s, and only if the game is not paused and no
                // military dialog is open at that moment.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        if (!GameController.ourInstance().isPause && !GameController.ourInstance().dialogMilitary)
                            GameController.ourInstance().whoseMove();
                    }
                }, 0.5f);
            }
        }
        // These resets run on every branch, including the checkedHP one.
        alpha = 0f;
        alpha2 = 0f;
        isMove = false;
        countCallAnim = 0;
    }

    /**
     * Detachments are disposed before the map is cleared, because after clearing they can no
     * longer be reached. Buffer clear() only resets position and limit; the contents stay.
     */
    @Override
    public void dispose() {
        Iterator it = baseCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            for (Detachment o : (CopyOnWriteArrayList<Detachment>) pair.getValue()) {
                o.dispose();
            }
        }
        baseCollections.clear();
        if (offset != null) offset.clear();
        if (gunsOffset != null) gunsOffset.clear();
        shaderProgram.dispose();

        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    /**
     * Same reset as dispose but nothing is disposed, so detachments and the shader stay usable
     * elsewhere.
     */
    public void clear() {
        baseCollections.clear();
        if (offset != null) offset.clear();
        if (gunsOffset != null) gunsOffset.clear();
        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    /**
     * Frees models and decals but keeps the detachments in baseCollections; gunsOffset is not
     * touched.
     */
    public void disposeModels() {
        if (offset != null) offset.clear();
        Iterator it = baseCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
            for (Detachment o : pair.getValue()) {
                o.removeModels();
                if (o.getTestDecalActors() != null)
                    o.getTestDecalActors().dispose();
            }
        }
    }

    public void disposeBoatModel() {
        baseCollections.clear();
    }

    /**
     * Uses the same visible-or-render test as the copy loop in reBuildVisibleCache, so the array
     * size matches what gets copied.
     */
    private int getVisibleObjectCount() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
            for (Detachment detachment : allUnitsIterator.getValue()) {
                for (InstancedInfo instancedInfo : detachment.getInfo()) {
                    if (instancedInfo.isVisible() || instancedInfo.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private int getVisibleGuns() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
            for (Detachment detachment : allUnitsIterator.getValue()) {
                for (InstancedInfo instancedInfo : detachment.getGuns()) {
                    if (instancedInfo.isVisible() || instancedInfo.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Packs 7 floats per gun that is visible or marked for render; 3 such guns give 21 floats.
     * Flags must not change between counting and copying, or the array is too small.
     */
    public void reBuildGuns(TypeObjects model) {
        int countOfVisibleUnits = getVisibleGuns();
        if (countOfVisibleUnits > 0) {
            float[] returnedValues = new float[(countOfVisibleUnits * 7)];
            gunsOffset = BufferUtils.newFloatBuffer(countOfVisibleUnits * 7);
            int i = 0;
            int k = 0;
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
                for (int ik = 0; ik < allUnitsIterator.getValue().size(); ik++) {
                    for (int im = 0; im < allUnitsIterator.getValue().get(ik).getGuns().size(); im++) {
                        if (allUnitsIterator.getValue().get(ik).getGuns().get(im).isVisible()
                                || allUnitsIterator.getValue().get(ik).getGuns().get(im).isRender()) {
                            k = 0;
                            while (k < 7) {
                                returnedValues[i] = allUnitsIterator.getValue().get(ik).getGuns().get(im).getData()[k];
                                k++;
                                i++;
                            }
                        }
                    }
                }
            }

            if (gunsOffset != null) {
                try {
                    gunsOffset.put(returnedValues);
                    // put leaves the position at the end, so it is moved back to 0 before the mesh
                    // reads the buffer.
                    gunsOffset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(model, Map3DConstants.getGunByModel(model))
                            .setInstanceData(gunsOffset);
                } catch (Exception e) {
                    KievanLog.error("BaseUnitsController - " + e);
                }
            }
        } else {
            // With no visible guns the buffer is dropped and the mesh keeps its previous instance
            // data.
            gunsOffset = null;
        }
    }

    /**
     * In low FPS mode culling runs first so the flags are current before counting. Any failure is
     * logged, not thrown.
     */
    public void reBuildVisibleCache(TypeObjects model) {
        try {
            if (Map3DConstants.isLowFPS) FrustumCullingWorld(GameController.ourInstance().camera);
            int countOfVisibleUnits = getVisibleObjectCount();
            if (countOfVisibleUnits > 0) {
                float[] returnedValues = new float[(countOfVisibleUnits * 7)];
                offset = BufferUtils.newFloatBuffer(countOfVisibleUnits * 7);
                int i = 0;
                int k = 0;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
                    for (int ik = 0; ik < allUnitsIterator.getValue().size(); ik++) {
                        for (int im = 0; im < allUnitsIterator.getValue().get(ik).getInfo().size(); im++) {
                            if (allUnitsIterator.getValue().get(ik).getInfo().get(im).isVisible() || allUnitsIterator.getValue().get(ik).getInfo().get(im).isRender()) {
                                k = 0;
                                while (k < 7) {
                                    returnedValues[i] = allUnitsIterator.getValue().get(ik).getInfo().get(im).getData()[k];
                                    k++;
                                    i++;
                                }
                            }
                        }
                    }
                }
                if (offset != null) {
                    offset.put(returnedValues);
                    offset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(model, null).setInstanceData(offset);
                }
            } else {
                // With nothing visible the mesh keeps its previous instance data.
                offset = null;
            }
        } catch (Exception e) {
            KievanLog.error("BaseUnitsController - " + e);
        }
    }

    /**
     * Tests each instance marked for render against the camera frustum and returns how many are
     * inside.
     */
    public int FrustumCullingWorld(Camera camera) {
        Iterator it = baseCollections.entrySet().iterator();
        int count = 0;
        while (it.hasNext()) {
            Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
            for (Detachment u : pair.getValue()) {
                // Decals are hidden only outside low FPS mode, for a detachment without bones
                // whose units are all behind the camera.
                if (u.getTestDecalActors() != null && !Map3DConstants.isLowFPS) {
                    if (!u.isAddBones() && (GameController.ourInstance().isAllUnitsBehindTheCamera(u))) {
                        u.getTestDecalActors().setRender(false);
                    } else {
                        u.getTestDecalActors().setRender(true);
                    }
                }
                for (int i = 0; i < u.getInfo().size(); i++) {
                    if (u.getInfo().get(i).isRender()) {
                        Vector3 center = new Vector3();
                        // The bounding sphere is the first world model of the instance's type,
                        // moved to the instance position.
                        center.set(u.getInfo().get(i).getPosition()).add(
                                ModelsCreatorByTypeController.ourInstance().getWorlds().get(u.getInfo().get(i).getTypeObjects()).get(0).getCenter());
                        float radius = ModelsCreatorByTypeController.ourInstance().getWorlds().get(u.getInfo().get(i).getTypeObjects()).get(0).getRadius();
                        if (camera.frustum.sphereInFrustum(center, radius)) {
                            count++;
                            u.getInfo().get(i).setVisible(true);
                            u.getInfo().get(i).setRender(true);
                            // Guns are read at the instance's index, so a non-empty gun list must
                            // line up with getInfo one to one.
                            if (u.getGuns().size() > 0) {
                                u.getGuns().get(i).setVisible(true);
                                u.getGuns().get(i).setRender(true);
                            }
                        } else {
                            // Only visibility is cleared; render stays set, so the instance is
                            // tested again on the next pass.
                            u.getInfo().get(i).setVisible(false);
                        }
                    } else if (u.getGuns().size() > 0 && u.getGuns().get(i).isVisible()) {
                        if (GameController.ourInstance().interactiveController.getStep() == -1) {
                            u.getGuns().get(i).setVisible(true);
                        }
                    }
                }
            }
        }
        return count;
    }
}
