package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.models.WoundObject;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    public boolean isMove = false;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    public boolean isDead;
    protected Detachment targetDetachment;
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<WoundObject> wounds;
    private FloatBuffer offset;
    private FloatBuffer gunsOffset;
    private ShaderProgram shaderProgram;
    private Timer.Task fireTask;
    private Timer.Task move;
    private int indexPath = -1;
    int countAnim = 0;
    public int isAttackBoat = 2;
    public int countCallAnim = 0;
    private float alpha2 = 0;
    private ArrayList<Cell> pathTo = new ArrayList<>();

    public void insertFirstDataToDb() {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment detachment : side.getValue()) {
                for (InstancedInfo info : detachment.getInfo()) {
                    GameEngineController.getSave3DRepository().insertInstancedInfo(info);
                }
            }
        }
    }

    /**
     * Numbers the detachments of one side in order and stores each number in the detachment's
     * cell, in its instances' cells and in the save repository. The index is pre-incremented, so
     * starting from 0 with three detachments assigns 1, 2, 3 and returns 3. Passing the result in
     * for the next side continues the sequence; a side with no entry returns the input unchanged.
     */
    public int setIndex(int index, Side side) {
        if (baseCollections.get(side) != null) {
            for (Detachment detachment : baseCollections.get(side)) {
                detachment.getCellDetachment().setIndexDetachment(++index);
                for (InstancedInfo info : detachment.getInfo()) {
                    info.getCurrentCell().setIndexDetachment(index);
                    // Instance ids are taken from the cell only when the world was not loaded from
                    // a save, so loaded ids are kept.
                    if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                        info.setIdDetachment(info.getCurrentCell().getIndexDetachment());
                    }
                    GameEngineController.getSave3DRepository().insertInstancedInfo(info);
                }
            }
        }
        if (targetDetachment != null) {
            // A target that holds an index is re-read from the cell grid so it follows the
            // renumbering above.
            if (targetDetachment.getCellDetachment().getIndexDetachment() > -1) {
                targetDetachment.getCellDetachment().setIndexDetachment(GameController.ourInstance().cellController.getCells()[targetDetachment.getCellDetachment().getColumn()][targetDetachment.getCellDetachment().getRow()].getIndexDetachment());
            }
        }
        return index;
    }

    private Timer.Task forFight;

    /**
     * Stops every pending timer task and animation and resets the move and fight flags. Each task
     * is set to null after cancel so later null checks see no pending task.
     */
    public void pause() {
        isAttackBoat = 2;
        countAnim = 0;
        alpha = 0;
        alpha2 = 0;
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (forFight != null) {
            forFight.cancel();
            forFight = null;
        }
        if (fireTask != null) {
            fireTask.cancel();
            fireTask = null;
        }
        if (move != null) {
            move.cancel();
            move = null;
        }
        resetTimer();
        isDead = false;
        isMove = false;
        wounds.clear();
        for (Detachment detachment : selectedDetachment) {
            if ((detachment.getAct() == Act.MOVE || detachment.getAct() == Act.MOVE_AND_ATTACK) && pathTo.size() > 0) {
                // Setting the path index to the last cell makes isEnd finish the move as though
                // the detachment had reached its destination.
                indexPath = pathTo.size() - 1;
                isEnd(true, detachment);
                setFreeCellAfterPause();
            } else if (detachment.getAct() == Act.MOVE && pathTo.size() == 0) {
                detachment.removeBones(true);
            } else {
                detachment.removeBones(GameController.ourInstance().isCalcDamage == -1);
            }
            for (Objects o : detachment.getModels()) {
                if (o.getAnimationController() != null) {
                    detachment.setIdAnim(null);
                    stopAnimation(o);
                }
            }
        }
        isFight = false;
    }

    /**
     * Clears the detachment index from every path cell except the last one, which stays occupied
     * as the destination.
     */
    private void setFreeCellAfterPause() {
        for (int i = 0; i < pathTo.size() - 1; i++) {
            GameController.ourInstance().cellController.getCells()[pathTo.get(i).getColumn()][pathTo.get(i).getRow()].setIndexDetachment(-1);
        }
    }

    /**
     * Restores every detachment's previous cell values and position. It always returns false.
     */
    public boolean resume() {
        GameController.ourInstance().fighting = false;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment d : side.getValue()) {
                GameController.ourInstance().comeBackLastCellPrevValues(d);
                GameController.ourInstance().backPosition(d);
            }
        }
        return false;
    }

    public void addDeadUnits(Detachment attackDetachment, int i, TypeObjects typeObjects, Cell cell) {
        isFight = true;
        // The detachment is flagged dead only when i is below its model count.
        if (i < attackDetachment.getModels().size()) {
            isDead = true;
        }
    }

    public void removeCore(Detachment attackDetachment) {
        if (GameController.ourInstance().interactiveController.getStep() == -1) {
            attackDetachment.setCountStep(0);
            attackDetachment.setAllowed(false);
        }
        indexPath = -1;
        isFight = false;
        if (targetDetachment != null) {
            checkedHP(attackDetachment, targetDetachment);
        } else if (GameController.ourInstance().finishCellTree != null) {
            attackDetachment.removeBones(true);
            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                // Map3DActivity.instance may be null here, so the button is enabled only while the
                // activity exists, and the call is made on the UI thread.
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
            GameController.ourInstance().isCalcDamage = 0;
            // The turn passes on only when all animations have ended, nothing is active, the game
            // is not paused and no military dialog is open.
            if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isPause && !GameController.ourInstance().dialogMilitary) {
                GameController.ourInstance().whoseMove();
            }
        }
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
    }

    private Timer.Task task;

    private float alpha = 0;
    boolean isFight = false;

    @Override
    public void onLoop(ExtendAnimationController.AnimationDesc animation) {

    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects o, InstancedInfo info) {

    }

    /**
     * Unlike clear(), this also disposes each detachment and the shader program.
     */
    @Override
    public void dispose() {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entryS : baseCollections.entrySet()) {
            for (Detachment d : entryS.getValue()) {
                d.dispose();
            }
        }
        baseCollections.clear();
        if (offset != null) {
            offset.clear();
        }
        if (gunsOffset != null) {
            gunsOffset.clear();
        }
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
     * Resets state and empties the collections without disposing detachments or the shader
     * program.
     */
    public void clear() {
        baseCollections.clear();
        if (offset != null) {
            offset.clear();
        }
        if (gunsOffset != null) {
            gunsOffset.clear();
        }
        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    /**
     * Frees the models and decal actors while the detachments stay in baseCollections.
     */
    public void disposeModels() {
        if (offset != null) {
            offset.clear();
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entryS : baseCollections.entrySet()) {
            for (Detachment d : entryS.getValue()) {
                d.removeModels();
                if (d.getTestDecalActors() != null) {
                    d.getTestDecalActors().dispose();
                }
            }
        }
    }

    public void disposeBoatModel() {
        baseCollections.clear();
    }

    /**
     * Counts instances that reBuildVisibleCache packs into the instance buffer; the visibility
     * test here must stay identical to the one used there.
     */
    private int getVisibleObjectCount() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment detachment : side.getValue()) {
                for (InstancedInfo info : detachment.getInfo()) {
                    if (info.isVisible() || info.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private int getVisibleGuns() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment detachment : side.getValue()) {
                for (InstancedInfo info : detachment.getGuns()) {
                    if (info.isVisible() || info.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public void reBuildVisibleCache(TypeObjects typeObjects) {
        try {
            int count = getVisibleObjectCount();
            int countGuns = getVisibleGuns();
            int childrenCount = 0;
            // each visible instance contributes 7 floats of instance data
            if (count > 0) {
                // The fill loops below must use the same isVisible() || isRender() test as
                // getVisibleObjectCount() and getVisibleGuns(), or the arrays sized from those
                // counts will not match the number of floats copied. For example, 3 visible
                // instances give a 21-float array and buffer.
                float[] objects = new float[(count * 7)];
                offset = BufferUtils.newFloatBuffer(count * 7);
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> army : baseCollections.entrySet()) {
                    for (int j = 0; j < army.getValue().size(); j++) {
                        for (int v = 0; v < army.getValue().get(j).getInfo().size(); v++) {
                            if (army.getValue().get(j).getInfo().get(v).isVisible() || army.getValue().get(j).getInfo().get(v).isRender()) {
                                for (int i = 0; i < 7; i++) {
                                    objects[childrenCount] = army.getValue().get(j).getInfo().get(v).getData()[i];
                                    childrenCount++;
                                }
                            }
                        }
                    }
                }
                if (offset != null) {
                    offset.put(objects);
                    // Rewinds after put() so the mesh reads the instance data from the first float
                    // rather than from the end of the buffer.
                    offset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, null).setInstanceData(offset);
                }
            } else {
                // With nothing visible no buffer is built and setInstanceData is not called for
                // this type.
                offset = null;
            }
            //BUILD GUNS
            if (countGuns > 0) {
                // The counter is reset because the gun array is filled from index 0, separately
                // from the unit array.
                childrenCount = 0;
                float[] gunsArray = new float[(countGuns * 7)];
                gunsOffset = BufferUtils.newFloatBuffer(countGuns * 7);
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> army : baseCollections.entrySet()) {
                    for (int j = 0; j < army.getValue().size(); j++) {
                        for (int v = 0; v < army.getValue().get(j).getGuns().size(); v++) {
                            if (army.getValue().get(j).getGuns().get(v).isVisible() || army.getValue().get(j).getGuns().get(v).isRender()) {
                                for (int i = 0; i < 7; i++) {
                                    gunsArray[childrenCount] = army.getValue().get(j).getGuns().get(v).getData()[i];
                                    childrenCount++;
                                }
                            }
                        }
                    }
                }
                if (gunsOffset != null) {
                    gunsOffset.put(gunsArray);
                    gunsOffset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, ConstantsMap.getGunByModel(typeObjects)).setInstanceData(gunsOffset);
                }
            } else {
                gunsOffset = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks each rendered instance visible or not by testing a bounding sphere against the camera
     * frustum, and returns how many passed. Instances whose isRender() is false are not tested.
     */
    public int FrustumCullingWorld(Camera cam) {
        int visibleInstances = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> d : baseCollections.entrySet()) {
            for (Detachment detachment : d.getValue()) {
                for (int g = 0; g < detachment.getInfo().size(); g++) {
                    if (detachment.getInfo().get(g).isRender()) {
                        Vector3 center2 = new Vector3();
                        // The sphere centre is the instance position plus the centre of the first
                        // world model registered for that type; the radius comes from the same
                        // model.
                        center2.set(detachment.getInfo().get(g).getPosition()).add(ModelsCreatorByTypeController.ourInstance().getWorlds().get(detachment.getInfo().get(g).getTypeObjects()).get(0).getCenter());
                        if (cam.frustum.sphereInFrustum(center2, ModelsCreatorByTypeController.ourInstance().getWorlds().get(detachment.getInfo().get(g).getTypeObjects()).get(0).getRadius())) {
                            visibleInstances++;
                            InstancedInfo info = detachment.getInfo().get(g);
                            info.setVisible(true);
                            info.setRender(true);
                            if (detachment.getTestDecalActors() != null) {
                                detachment.getTestDecalActors().setRender(true);
                            }
                            // Guns are read with the unit's index g, so when a detachment has guns
                            // its gun list is expected to line up with its info list.
                            if (detachment.getGuns().size() > 0) {
                                detachment.getGuns().get(g).setVisible(true);
                                detachment.getGuns().get(g).setRender(true);
                            }
                        } else {
                            detachment.getInfo().get(g).setVisible(false);
                            // A detachment that is adding bones keeps its decal actors rendered
                            // even when this instance is off screen.
                            if (detachment.getTestDecalActors() != null && !detachment.isAddBones()) {
                                detachment.getTestDecalActors().setRender(false);
                            }
                        }
                    } else if (detachment.getGuns().size() > 0 && detachment.getGuns().get(g).isVisible() && GameController.ourInstance().interactiveController.getStep() == -1) {
                        detachment.getGuns().get(g).setVisible(true);
                    }
                }
            }
        }

        return visibleInstances;
    }

}
