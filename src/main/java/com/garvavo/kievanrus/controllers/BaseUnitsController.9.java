package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Catapult;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.libgdx.model.Rider;
import com.garvavo.kievanrus.libgdx.model.WorldObjects;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws every detachment of one unit type as two instanced meshes, a body mesh and a gun mesh, and
 * moves and animates only the detachments in selectedDetachment.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    private FloatBuffer offset;
    private FloatBuffer gunsOffset;
    public boolean isMove = false;
    private float alpha = 0;
    private boolean isAttack = false;
    boolean isFight = false;
    public boolean isArrowShot = false;
    private ShaderProgram shaderProgram;
    // 1 -- core shot in flight
    // 2 -- move to cell
    // 4 -- torch animation
    public int isAttackBoat = 2;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();

    boolean isPlayerQueue;

    /**
     * Rebuilds both instance buffers from all sides. Each instance takes 7 floats: 3 for i_offset
     * and 4 for rt. For example, detachments of 3 and 2 units give size 5 and 35 floats. Each
     * getData() must therefore hold 7 floats, and no detachment may have more guns than units, or
     * the arrays overflow.
     */
    public void mergeModels(TypeObjects type) {
        Mesh mesh = ModelsCreatorByTypeController.ourInstance().getMeshByType(type, null);
        Mesh mesh2 = ModelsCreatorByTypeController.ourInstance().getMeshByType(type, ConstantsMap.getGunByModel(type));
        int size = 0;

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : this.baseCollections.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                size += entry.getValue().get(i).getInfo().size();
            }
        }
        mesh.enableInstancedRendering(true, size, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt"));
        // The Boat gun mesh is never made instanced, transformed or given instance data.
        if (type != TypeObjects.Boat) {
            mesh2.enableInstancedRendering(true, size, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt"));
        }

        offset = BufferUtils.newFloatBuffer(size * 7);
        gunsOffset = BufferUtils.newFloatBuffer(size * 7);
        int counter = 0;
        int counter2 = 0;
        float[] array = new float[size * 7];
        float[] array2 = new float[size * 7];
        Matrix4 matrix = new Matrix4();
        Matrix4 matrix2 = new Matrix4();
        if (type == TypeObjects.Swordsman) {
            matrix.scale(41.25f, 41.25f, 32.25f);
            matrix2.scale(26.25f, 26.25f, 17.25f);
        } else if (type == TypeObjects.Siege_Weapon) {
            // These work out to 37.8, 31.5 and 6.3.
            matrix.scale(57.6f - 19.8f, 42.5f - 11f, 6.2999997f);
            // These work out to 42.0, 33.0 and 6.7.
            matrix2.scale(51.9f - 9.9f, 41.2f - 8.2f, 2.8f + 3.9f);
        } else if (type == TypeObjects.Boat) {
            matrix.scale(97.5f, 102f, 97.5f);
            matrix2.scale(62f + 70f, 48f + 82f, 64f + 196f);
        } else if (type == TypeObjects.Archer) {
            matrix.scale(34.807503f, 33.247498f, 33.54f);
            matrix2.scale(43.875f, 39f, 36.074997f);
        } else if (type == TypeObjects.Rider) {
            matrix.scale(32.175f, 26.324999f, 26.324999f);
            matrix2.scale(43.875f, 39.0f, 36.074997f);
        } else {
            matrix.scale(33.75f, 34.5f, 33f);
            matrix2.scale(33.75f, 34.5f, 33f);
        }
        // transform() writes the scale into the mesh's vertex data.
        mesh.transform(matrix);
        if (type != TypeObjects.Boat) {
            mesh2.transform(matrix2);
        }
        // The bounding sphere is centred on the box, with half the box diagonal as radius. For
        // example, dimensions 3, 4, 0 give a radius of 2.5.
        WorldObjects worldObjects = ModelsCreatorByTypeController.ourInstance().getWorldByType(type);
        BoundingBox bb = mesh.calculateBoundingBox();
        worldObjects.setCenter(bb.getCenter(new Vector3()));
        Vector3 vect = new Vector3();
        bb.getDimensions(vect);
        worldObjects.setRadius(vect.len() / 2f);
        // Gun bounds are set only for types whose gun mesh receives instance data below.
        if (type != TypeObjects.Boat && type != TypeObjects.Siege_Weapon) {
            WorldObjects worldObjects2 = ModelsCreatorByTypeController.ourInstance().getWorldByType(ConstantsMap.getGunByModel(type));
            BoundingBox bb2 = mesh2.calculateBoundingBox();
            worldObjects2.setCenter(bb2.getCenter(new Vector3()));
            Vector3 vect2 = new Vector3();
            bb2.getDimensions(vect2);
            worldObjects2.setRadius(vect2.len() / 2f);
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : this.baseCollections.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                for (InstancedInfo info : entry.getValue().get(i).getInfo()) {
                    // Every instance shares this one box, taken from the scaled body mesh.
                    info.setBoundingBox(bb);
                    if (entry.getValue().get(i).getSide() == Side.BOT) {
                        // Outside pause, bot siege weapons snap to their cell corner plus 180 on x
                        // and z on every rebuild.
                        if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Siege_Weapon && !GameController.ourInstance().isPause) {
                            Vector3 vector = new Vector3(info.getPosition());
                            vector.z = entry.getValue().get(i).getCellDetachment().getZ() + 180f;
                            vector.x = entry.getValue().get(i).getCellDetachment().getX() + 180f;
                            info.setPosition(vector);
                        }
                        if (info.getTypeObjects() != TypeObjects.Boat) {
                            // Bot rotations are (0, -π/2, -π/2), or (3π/2, 0, 0) for siege
                            // weapons.
                            info.setRotate(type != TypeObjects.Siege_Weapon ? 0f : (float) (Math.PI * 3f / 2f),  type != TypeObjects.Siege_Weapon ? (float) (-Math.PI / 2f) : 0f, type != TypeObjects.Siege_Weapon ? (float) (-Math.PI / 2f) : 0f);
                        } else {
                            // Bot boats are turned -3π/4 on the third axis.
                            info.setRotate(0f, (float) (-Math.PI / 2f), (float) (-3f / 4f * Math.PI));
                        }
                    } else {
                        if (info.getTypeObjects() != TypeObjects.Boat) {
                            // Player rotations are (0, -π/2, π/2), or (3π/2, π, 0) for siege
                            // weapons.
                            info.setRotate(type != TypeObjects.Siege_Weapon ? 0f : (float) (Math.PI * 3f / 2f), type != TypeObjects.Siege_Weapon ? (float) (-Math.PI / 2f) : (float) Math.PI, type != TypeObjects.Siege_Weapon ? (float) (Math.PI / 2f) : 0f);
                        } else {
                            // 1.134464 rad is 65 degrees.
                            info.setRotate(0f, (float) (-Math.PI / 2f), 1.134464f);
                        }
                    }

                    // Siege weapons and boats keep their own positions. Every other unit is placed
                    // at a formation point worked out from direction, slot index, cell and
                    // detachment size.
                    if (info.getTypeObjects() != TypeObjects.Siege_Weapon && info.getTypeObjects() != TypeObjects.Boat) {

                        Vector3 vector = controlPointOnMap.getControlPointUnits(entry.getValue().get(i).getDirection(), info.getNumberUnitsOnDetachment(), info.getCurrentCell(), entry.getValue().get(i).getInfo().size(), info.getTypeObjects());
                        // A copy, so the offsets below change the gun only when it is written
                        // back.
                        Vector3 vector2 = new Vector3(entry.getValue().get(i).getGuns().get(info.getNumberUnitsOnDetachment()).getPosition());
                        // On a hill the height depends on detachment size: rider slot 2 gets +150,
                        // fewer than 3 units get +150 for riders and +180 for others, and 3 or
                        // more units get +130. The gun offsets also depend on the pause state and
                        // the start button.
                        if (entry.getValue().get(i).getCellDetachment().getGround() == TypeObjects.Hill) {
                            if (info.getNumberUnitsOnDetachment() == 2 && entry.getValue().get(i).getTypeObjects() == TypeObjects.Rider) {
                                vector.y += 150f;
                            } else if (entry.getValue().get(i).getInfo().size() < 3) {
                                if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Rider) {
                                    vector.y += 150f;
                                    if (!GameController.ourInstance().isPause
                                            && !UserSettingsController.getInstance().getButtonPressStart()) {
                                        if (entry.getValue().get(i).getInfo().size() == 2) {
                                            vector2.y += 20f;
                                        }
                                    }
                                } else {
                                    vector.y += 180f;

                                    if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Archer) {
                                        if (!GameController.ourInstance().isPause) {
                                            vector2.y += 20f;
                                        }
                                    }
                                    if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Spearmen
                                            && entry.getValue().get(i).getDirection() == Position.DOWN
                                            && entry.getValue().get(i).getInfo().size() == 2) {
                                        vector2.y += 20f;
                                    }
                                }
                            } else {
                                vector.y += 130f;

                                if (info.getTypeObjects() == TypeObjects.Rider && UserSettingsController.getInstance().
                                        getButtonPressStart()) {
                                    vector2.y -= 30f;
                                }

                                if (!GameController.ourInstance().isPause) {
                                    if (info.getTypeObjects() == TypeObjects.Archer) {
                                        vector2.y -= 30f;
                                    }
                                    if (info.getTypeObjects() == TypeObjects.Rider) {
                                        if (!UserSettingsController.getInstance().getButtonPressStart()) {
                                            vector2.y -= 20f;
                                        }
                                    }
                                }

                                if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Spearmen) {
                                    if (!GameController.ourInstance().isPause && UserSettingsController.getInstance().getButtonPressStart()) {
                                        vector2.y -= 20f;
                                    }
                                }
                            }

                        } else if (entry.getValue().get(i).getInfo().size() == 3 &&
                                entry.getValue().get(i).getTypeObjects() != TypeObjects.Rider) {
                            vector.y += 130f;
                        } else if (entry.getValue().get(i).getInfo().size() == 3 &&
                                entry.getValue().get(i).getTypeObjects() == TypeObjects.Rider) {
                            vector.y += 130f;
                        } else {
                            if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Spearmen) {
                                if (!GameController.ourInstance().isPause) {
                                    vector2.y -= 20f;
                                }
                            }
                        }

                        entry.getValue().get(i).getGuns().get(info.getNumberUnitsOnDetachment()).setPosition(vector2);
                        info.setPosition(vector);
                    }

                    // Copied only after setRotate and setPosition above, so the buffer holds this
                    // pass's pose.
                    for (int j = 0; j < info.getData().length; j++) {
                        array[counter] = info.getData()[j];
                        counter++;
                    }

                }

                // Guns are copied after the unit loop because that loop writes new gun positions.
                for (InstancedInfo info : entry.getValue().get(i).getGuns()) {
                    for (int j = 0; j < info.getData().length; j++) {
                        array2[counter2] = info.getData()[j];
                        counter2++;
                    }
                }

                changeInstancedRotate(entry.getValue().get(i), ControlPointOnMap.ourInstance().getDegreesByDirection(entry.getValue().get(i).getDirection(), entry.getValue().get(i).getTypeObjects()));
                if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Archer
                        && entry.getValue().get(i).getCellDetachment().getGround() == TypeObjects.Hill) {
                    entry.getValue().get(i).setEffect(Effect.ATTACK);
                }

                // The label is shown only for a positive army potential. Otherwise it is cleared.
                if (entry.getValue().get(i).getArmyPotential().compareTo(BigInteger.ZERO) > 0) {
                    TestDecalActor font = new TestDecalActor(entry.getValue().get(i), String.valueOf(entry.getValue().get(i).getArmyPotential()), entry.getValue().get(i).getCountStep());
                    entry.getValue().get(i).setTestDecalActor(font);

                } else {
                    entry.getValue().get(i).setTestDecalActor(null);
                }
            }
        }

        // put() moves the position to the end, so it is set back to 0 before the mesh reads the
        // buffer. The cast to Buffer keeps the position(int) call resolving to the Buffer method
        // on every Java runtime.
        offset.put(array);
        ((Buffer) offset).position(0);

        gunsOffset.put(array2);
        ((Buffer) gunsOffset).position(0);

        mesh.setInstanceData(offset);
        if (type != TypeObjects.Boat && type != TypeObjects.Siege_Weapon) {
            mesh2.setInstanceData(gunsOffset);
        }
    }

    /**
     * Moves the boat or catapult core toward the centre of its target cell, at height 1. alpha
     * grows once per selected detachment per frame, and the flight ends once it passes 0.4.
     * Because delta is capped at 0.1, that takes at least 5 frames.
     */
    private void translateCore(float delta) {

        for (Detachment detachment : selectedDetachment) {

            alpha += 1f * delta;
            if (detachment.getTypeObjects() == TypeObjects.Boat) {
                // The target centre is x + (x2 - x) / 2. For example, x 100 and x2 300 give 200.
                if (((Boat) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Boat) detachment.getModels().get(0)).getCore().transform.setTranslation(((Boat) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(new Vector3(GameController.ourInstance().boatController.currentTarget.getX() + (GameController.ourInstance().boatController.currentTarget.getX2() - GameController.ourInstance().boatController.currentTarget.getX()) / 2f, 1f, GameController.ourInstance().boatController.currentTarget.getZ() + (GameController.ourInstance().boatController.currentTarget.getZ2() - GameController.ourInstance().boatController.currentTarget.getZ()) / 2f), alpha));
                }
            } else {
                if (((Catapult) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Catapult) detachment.getModels().get(0)).getCore().transform.setTranslation(((Catapult) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(new Vector3(GameController.ourInstance().catapultController.target.getX() + (GameController.ourInstance().catapultController.target.getX2() - GameController.ourInstance().catapultController.target.getX()) / 2f, 1f, GameController.ourInstance().catapultController.target.getZ() + (GameController.ourInstance().catapultController.target.getZ2() - GameController.ourInstance().catapultController.target.getZ()) / 2f), alpha));
                }
            }

            // The reset always uses the first selected detachment, not the loop variable.
            if (alpha > (0.4f)) {
                if (isAttackBoat == 1) {
                    resetAfterCoreShot(selectedDetachment.get(0));
                }
                alpha = 0;
                isAttack = false;

            }
        }
    }

    /**
     * Ends a core shot. It clears the animation, puts the detachment into WAIT and places the
     * explosion. When the player has the turn, it also clears the selected cell and its saved
     * value.
     */
    public void resetAfterCoreShot(Detachment detachment) {
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        isPlayerQueue = true;

        // When currentBehavior is neither 0 nor 2, the explosion goes to finishCellTree. Otherwise
        // it goes to the boat or catapult target.
        GameController.ourInstance().setExplosionBang((GameController.ourInstance().currentBehavior != 0
                && GameController.ourInstance().currentBehavior != 2)
                ? GameController.ourInstance().finishCellTree : detachment.getTypeObjects() == TypeObjects.Boat
                ? GameController.ourInstance().boatController.currentTarget : GameController.ourInstance().catapultController.target);
        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playBang();
        }
        // With 0, translateCore stops running, but render still draws the core while the attack
        // animation is active.
        isAttackBoat = 0;

        removeCore(detachment);
        GameController.ourInstance().isGoPlayer = false;
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().unSelectedCell(null);
            GameController.ourInstance().setToNullSelectedCell();

            GameController.ourInstance().cellController.setSelectedCell(null);
            UserSettingsController.saveSelectedCell(-1, -1);

        }
    }

    /**
     * Hides bot detachments under the SPY effect, including their labels. If there is no BOT list,
     * nothing happens.
     */
    public void hideDetachmentsBot() {
        if (baseCollections.get(Side.BOT) != null) {
            for (Detachment detachment : baseCollections.get(Side.BOT)) {
                if (detachment.getEffect() == Effect.SPY) {
                    for (InstancedInfo i : detachment.getInfo()) {
                        i.setRender(false);
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setRender(false);
                    }
                }
            }
        }
    }

    /**
     * Reverses hideDetachmentsBot for SPY-affected bot detachments.
     */
    public void showDetachmentsBot() {
        if (baseCollections.get(Side.BOT) != null) {
            for (Detachment detachment : baseCollections.get(Side.BOT)) {
                if (detachment.getEffect() == Effect.SPY) {
                    for (InstancedInfo i : detachment.getInfo()) {
                        i.setRender(true);
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setRender(true);
                    }
                }
            }
        }
    }

    /**
     * Each frame runs in this order: movement and animation, culling, cache rebuild, the instanced
     * body and gun passes, and then the full models of the selected detachments. Any exception is
     * logged and the frame goes on.
     */
    public void render(ModelBatch modelBatch, float positionX, Camera camera, Environment environment, TypeObjects type, TypeObjects gunType) {

        try {
            if (GameController.ourInstance().isGameRunning()) {

                // The cap keeps a long stall from producing one large jump in movement or alpha.
                float delta = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
                if (isMove) {
                    if (GameController.ourInstance().isQueuePlayer) {
                       GameController.ourInstance().isGoPlayer = isMove;
                    }
                    if (!isAttack) {
                        // The finish-cell marker is drawn only during a plain move that is not an
                        // attack.
                        if (isAttackBoat == 2) {
                            modelBatch.render(GameController.ourInstance().getFinishCellModel());
                        }
                    }
                    if (isAttackBoat == 2) {
                        translate(delta);
                    }

                    for (Detachment detachment : selectedDetachment) {
                        updateAnimation(delta, detachment, type);
                    }
                }
                if (isArrowShot) {
                    translateArrow(delta);
                }
                // core shot of a boat or catapult
                if (isAttackBoat == 1) {
                    translateCore(delta);
                }
                if (isFight) {
                    updateFightingAnimation(delta, type);
                }
                if (isAttackBoat == 4) {
                    translateTorch(delta);
                }
                FrustumCullingWorld(camera);
                reBuildVisibleCache(type);

                // offset stays null until mergeModels has run, so nothing is drawn before that.
                if (baseCollections.size() > 0 && offset != null) {
                    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                    Gdx.gl.glDepthMask(true);

                    shaderProgram.begin();
                    if (type != TypeObjects.Boat) {
                        shaderProgram.setUniformf("light", 0.8f, 0.8f, 0.8f, 1.0f);
                    } else {
                        shaderProgram.setUniformf("light", 0.7f, 0.7f, 0.7f, 1.0f);
                    }

                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(type, null).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(type, null).render(shaderProgram, GL20.GL_TRIANGLES);

                    shaderProgram.end();
                    Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
                }
                if (baseCollections.size() > 0 && gunsOffset != null) {

                    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                    Gdx.gl.glDepthMask(true);

                    shaderProgram.begin();
                    if (type != TypeObjects.Boat) {
                        shaderProgram.setUniformf("light", 0.8f, 0.8f, 0.8f, 1.0f);
                    } else {
                        shaderProgram.setUniformf("light", 0.7f, 0.7f, 0.7f, 1.0f);
                    }

                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(type, null).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(type, gunType).render(shaderProgram, GL20.GL_TRIANGLES);

                    shaderProgram.end();
                    Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
                }

                if (selectedDetachment.size() > 0 && !GameController.ourInstance().isPause) {

                    if (type != TypeObjects.Boat && type != TypeObjects.Siege_Weapon) {

                        for (Detachment detachment : selectedDetachment) {
                            for (Objects object : detachment.getModels()) {
                                modelBatch.render(object);
                            }
                        }
                        // Ending and restarting the batch flushes the models queued so far before
                        // the blend and depth-mask changes for torches.
                        modelBatch.end();
                        modelBatch.begin(camera);
                        for (Detachment det : selectedDetachment) {

                            for (Objects object : det.getModels()) {
                                if (object.isFire) {
                                    Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
                                    Gdx.gl.glEnable(GL20.GL_BLEND);
                                    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                                    // The depth mask is turned off so the translucent torch does
                                    // not hide what is behind it. It is not restored in this
                                    // method.
                                    Gdx.gl20.glDepthMask(false);
                                    modelBatch.render(object.getUnitsTorch(), GameController.ourInstance().getFireShader());
                                    modelBatch.render(object);
                                } else if (object instanceof Archer) {

                                    if (det.getIdAnim() != null && det.getIdAnim().contains(ConstantsMap.getAnimationAttackId(type, false))) {
                                        modelBatch.render(((Archer) object).getArrow());
                                    }
                                    modelBatch.render(object);
                                }
                            }
                        }
                    } else {

                        for (Detachment detachment : selectedDetachment) {
                            for (Objects object : detachment.getModels()) {
                                // boat or catapult
                                if (detachment.getTestDecalActors() != null) {
                                    detachment.getTestDecalActors().setRender(true);
                                }
                                // The core is drawn only in flight (1) or just after impact (0),
                                // and only while the attack animation is playing.
                                if ((isAttackBoat == 1) || isAttackBoat == 0) {

                                    if (detachment.getIdAnim() != null && detachment.getIdAnim().contains(ConstantsMap.getAnimationAttackId(type, false))) {
                                        modelBatch.render(type == TypeObjects.Boat ?((Boat) object).getCore() : ((Catapult) object).getCore());
                                    }
                                }
                                modelBatch.render(object);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage());
        }
    }
}
