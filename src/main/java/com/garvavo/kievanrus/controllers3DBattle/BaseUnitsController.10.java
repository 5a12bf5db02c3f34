package com.garvavo.kievanrus.controllers3DBattle;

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
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Archer;
import com.garvavo.kievanrus.libgdx.model3DBattle.Boat;
import com.garvavo.kievanrus.libgdx.model3DBattle.Catapult;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Rider;
import com.garvavo.kievanrus.libgdx.model3DBattle.WorldObjects;
import com.garvavo.kievanrus.utils.KievanLog;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Manages the battle units: their instanced meshes, animations and rendering.
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);

    private FloatBuffer offset;
    private FloatBuffer gunsOffset;

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();

    private ShaderProgram shaderProgram;
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();

    public void mergeModels(TypeObjects typeObjects) {
        Mesh instancedMesh = ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, null);
        Mesh instancedMeshGun = ModelsCreatorByTypeController.ourInstance()
                .getMeshByType(typeObjects, Map3DConstants.getGunByModel(typeObjects));

        // Counts instances across both sides, because every side is packed into one instanced mesh
        // per type.
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                count += detachment.getInfo().size();
            }
        }

        instancedMesh.enableInstancedRendering(true, count, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt")
        );

        // Boats get no instanced gun mesh; siege weapons get one, but its data is never uploaded
        // and gunsOffset is nulled at the end.
        if (typeObjects != TypeObjects.Boat) {
            instancedMeshGun.enableInstancedRendering(true, count, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt")
            );
        }

        // Each instance takes 3 floats for "i_offset" plus 4 for "rt", matching the two attributes
        // above; 6 units give 6 * 7 = 42 floats. Each InstancedInfo.getData() must hold exactly
        // those 7 floats, or the copy loops below run past the arrays.
        offset = BufferUtils.newFloatBuffer(count * (3 + 4));
        // The gun buffer is sized from the unit count, so a detachment's guns must not hold more
        // data than its units.
        gunsOffset = BufferUtils.newFloatBuffer(count * (3 + 4));

        float[] full = new float[count * (3 + 4)];
        float[] gunsFull = new float[count * (3 + 4)];

        int index = 0;
        int indexGun = 0;

        Matrix4 matrix4 = new Matrix4();
        Matrix4 matrixMeshGun = new Matrix4();

        if (typeObjects == TypeObjects.Swordsman) {
            matrix4.scale(41.25f, 41.25f, 32.25f);
            matrixMeshGun.scale(26.25f, 26.25f, 17.25f);

        } else if (typeObjects == TypeObjects.Siege_Weapon) {
            matrix4.scale(37.8f, 31.5f, 6.2999997f);
            matrixMeshGun.scale(42, 33, 6.7f);

        } else if (typeObjects == TypeObjects.Boat) {
            matrix4.scale(97.5f, 102f, 97.5f);
            matrixMeshGun.scale(132, 130, 260f);
        } else if (typeObjects == TypeObjects.Rider) {
            matrix4.scale(32.175f, 26.324999f, 26.324999f);
            matrixMeshGun.scale(43.875f, 39f, 36.074997f);
        } else if (typeObjects == TypeObjects.Archer) {
            matrix4.scale(34.8075f, 33.247498f, 33.54f);
            matrixMeshGun.scale(43.875f, 39f, 36.074997f);
        } else {
            matrix4.scale(33.75f, 34.5f, 33);
            matrixMeshGun.scale(33.75f, 34.5f, 33);
        }

        // Mesh.transform rewrites the vertex data, so the bounding box below is measured on the
        // scaled mesh.
        instancedMesh.transform(matrix4);

        if (typeObjects != TypeObjects.Boat) {
            instancedMeshGun.transform(matrixMeshGun);
        }

        WorldObjects worldObjects = ModelsCreatorByTypeController.ourInstance().getWorldByType(typeObjects);
        BoundingBox bb = instancedMesh.calculateBoundingBox();
        worldObjects.setCenter(bb.getCenter(new Vector3()));
        Vector3 dims = new Vector3();
        bb.getDimensions(dims);
        // The radius is half the box diagonal, e.g. dimensions (2, 2, 1) give a length of 3 and a
        // radius of 1.5.
        worldObjects.setRadius(dims.len() / 2f);

        if (typeObjects != TypeObjects.Boat && typeObjects != TypeObjects.Siege_Weapon) {
            WorldObjects worldObjectsGun = ModelsCreatorByTypeController.ourInstance()
                    .getWorldByType(Map3DConstants.getGunByModel(typeObjects));
            BoundingBox bbGun = instancedMeshGun.calculateBoundingBox();
            worldObjectsGun.setCenter(bbGun.getCenter(new Vector3()));
            Vector3 dimsGun = new Vector3();
            bbGun.getDimensions(dimsGun);
            worldObjectsGun.setRadius(dimsGun.len() / 2f);
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {
            for (int ii = 0; ii < entry.getValue().size(); ii++) {
                for (InstancedInfo info : entry.getValue().get(ii).getInfo()) {
                    // Every instance gets the box of the scaled base mesh, which is measured
                    // before any instance offset is applied.
                    info.setBoundingBox(bb);

                    if (entry.getValue().get(ii).getSide() == Side.BOT) {

                        // Enemy siege weapons are moved to their cell corner plus 180 on x and z,
                        // but only while the game is not paused.
                        if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Siege_Weapon
                                && !GameController.ourInstance().isPause) {

                            Vector3 vector3 = new Vector3(info.getPosition());
                            vector3.z = entry.getValue().get(ii).getCellDetachment().getZ() + 180f;
                            vector3.x = entry.getValue().get(ii).getCellDetachment().getX() + 180f;
                            info.setPosition(vector3);
                        }

                        if (info.getTypeObjects() != TypeObjects.Boat) {

                            // Angles are in radians; enemy and player units get different turns so
                            // each side faces the other.
                            info.setRotate(typeObjects == TypeObjects.Siege_Weapon ? (float) (Math.PI * 1.5f) : 0,
                                    typeObjects == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI * -0.5f,
                                    typeObjects == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI * -0.5f);
                        } else {
                            info.setRotate(0, (float) Math.PI * -0.5f, (float) Math.PI * -0.75f);
                        }

                    } else {

                        if (info.getTypeObjects() != TypeObjects.Boat) {
                            info.setRotate(typeObjects == TypeObjects.Siege_Weapon ? (float) (Math.PI * 1.5f) : 0,
                                    typeObjects == TypeObjects.Siege_Weapon ? (float) Math.PI * 1f : (float) Math.PI * -0.5f,
                                    typeObjects == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI * 0.5f);
                        } else {
                            info.setRotate(0, (float) Math.PI * -0.5f, 1.134464f);
                        }
                    }

                    if (info.getTypeObjects() != TypeObjects.Siege_Weapon && info.getTypeObjects() != TypeObjects.Boat) {
                        // The unit position comes from the control point for its direction and
                        // slot; the gun at the same slot index is repositioned to match.
                        Vector3 unitVector3 = controlPointOnMap.getControlPointUnits(entry.getValue().get(ii).getDirection(),
                                info.getNumberUnitsOnDetachment(),
                                info.getCurrentCell(), entry.getValue().get(ii).getInfo().size(), info.getTypeObjects());

                        // Guns are looked up by the unit's slot number, so every detachment needs
                        // a gun entry for each slot its units use.
                        Vector3 vector3 = new Vector3(entry.getValue().get(ii).getGuns().get(info.getNumberUnitsOnDetachment()).getPosition());


                        // On hills the unit height depends on type and detachment size, and the
                        // gun height is also changed by pause and start state. Rider slot 2 is
                        // always raised by 150, whatever the detachment size.
                        if (entry.getValue().get(ii).getCellDetachment().getGround() == TypeObjects.Hill) {

                            if (info.getNumberUnitsOnDetachment() == 2 && entry.getValue().get(ii).getTypeObjects() == TypeObjects.Rider) {
                                unitVector3.y += 150;

                            } else if (entry.getValue().get(ii).getInfo().size() < 3) {
                                if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Rider) {
                                    unitVector3.y += 150;

                                    if (!GameController.ourInstance().isPause && !UserSettingsController.getInstance().getButtonPressStart()
                                            && entry.getValue().get(ii).getInfo().size() == 2) {
                                        vector3.y += 20;
                                    }

                                } else {
                                    unitVector3.y += 170f;

                                    if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Archer
                                            && !GameController.ourInstance().isPause) {
                                        vector3.y += 10f;
                                    }
                                    if (!GameController.ourInstance().isPause && entry.getValue().get(ii).getInfo().size() == 1
                                            && (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Swordsman
                                            || entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen)) {
                                        vector3.y -= 10;
                                    }
                                    if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Swordsman
                                            && !GameController.ourInstance().isPause && entry.getValue().get(ii).getInfo().size() == 2) {
                                        vector3.y -= 10;
                                    }
                                    if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen
                                            && entry.getValue().get(ii).getDirection() == Position.DOWN && entry.getValue().get(ii).getInfo().size() == 2) {
                                        vector3.y += 40f;
                                    }
                                }
                            } else {
                                unitVector3.y += 130;

                                if (info.getTypeObjects() == TypeObjects.Rider
                                        && UserSettingsController.getInstance().getButtonPressStart()) {
                                    vector3.y -= 30;
                                }
                                if (!GameController.ourInstance().isPause &&
                                        info.getTypeObjects() == TypeObjects.Archer) {
                                    vector3.y -= 30;
                                }
                                if (!GameController.ourInstance().isPause &&
                                        info.getTypeObjects() == TypeObjects.Swordsman) {
                                    vector3.y -= 20;
                                }
                                if (!GameController.ourInstance().isPause &&
                                        info.getTypeObjects() == TypeObjects.Rider
                                        && !UserSettingsController.getInstance().getButtonPressStart()) {
                                    vector3.y -= 20;
                                }

                                if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen
                                        && !GameController.ourInstance().isPause
                                        && UserSettingsController.getInstance().getButtonPressStart()) {
                                    vector3.y -= 20f;
                                }
                            }

                        } else {

                            if (entry.getValue().get(ii).getInfo().size() == 3 &&
                                    entry.getValue().get(ii).getTypeObjects() != TypeObjects.Rider) {
                                unitVector3.y += 130;
                            } else if (entry.getValue().get(ii).getInfo().size() == 3 &&
                                    entry.getValue().get(ii).getTypeObjects() == TypeObjects.Rider) {
                                unitVector3.y += 100;
                            } else if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen
                                    && !GameController.ourInstance().isPause) {
                                vector3.y -= 20f;
                            } else if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Archer
                                    && !GameController.ourInstance().isPause) {
                                vector3.y += 20f;
                            }
                        }

                        // Both positions are written before the data copy below, so the packed
                        // floats come after these updates.
                        entry.getValue().get(ii).getGuns().get(info.getNumberUnitsOnDetachment()).setPosition(vector3);
                        info.setPosition(unitVector3);


                    }

                    // index runs across every detachment of every side in map order, which fixes
                    // the order of instances in the buffer.
                    for (int i = 0; i < info.getData().length; i++) {
                        full[index] = info.getData()[i];
                        index++;
                    }
                }

                for (InstancedInfo info : entry.getValue().get(ii).getGuns()) {
                    for (int i = 0; i < info.getData().length; i++) {
                        gunsFull[indexGun] = info.getData()[i];
                        indexGun++;
                    }
                }

                changeInstancedRotate(
                        entry.getValue().get(ii), ControlPointOnMap.ourInstance().getDegreesByDirection(entry.getValue().get(ii).getDirection(),
                                entry.getValue().get(ii).getTypeObjects()));


                // Archers on a hill are given the attack effect here.
                if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Archer &&
                        entry.getValue().get(ii).getCellDetachment().getGround() == TypeObjects.Hill) {
                    entry.getValue().get(ii).setEffect(Effect.ATTACK);
                }

                // A label is made only for a positive army potential; otherwise it is set to null,
                // which is why readers of getTestDecalActors check for null.
                if (entry.getValue().get(ii).getArmyPotential().compareTo(BigInteger.ZERO) > 0) {
                    TestDecalActor testDecalActor = new TestDecalActor(entry.getValue().get(ii),
                            String.valueOf(entry.getValue().get(ii).getArmyPotential()), entry.getValue().get(ii).getCountStep());
                    entry.getValue().get(ii).setTestDecalActor(testDecalActor);
                } else {
                    entry.getValue().get(ii).setTestDecalActor(null);
                }
            }
        }

        // put leaves the position at the end, so it is reset to 0 for setInstanceData to read from
        // the start. The cast to Buffer keeps the call binary-compatible with Java 8 and Android,
        // where FloatBuffer does not override position(int).
        offset.put(full);
        ((Buffer) offset).position(0);

        gunsOffset.put(gunsFull);
        ((Buffer) gunsOffset).position(0);

        instancedMesh.setInstanceData(offset);

        // Boats and siege weapons draw no instanced guns; a null gunsOffset makes render skip the
        // gun pass.
        if (typeObjects != TypeObjects.Boat && typeObjects != TypeObjects.Siege_Weapon) {
            instancedMeshGun.setInstanceData(gunsOffset);
        } else {
            gunsOffset = null;
        }
    }

    public boolean isMove = false;
    private float alpha = 0;
    private boolean isAttack = false;

    boolean isFight = false;
    public boolean isArrowShot = false;
    /**
     * Values used in this class: 2 = moving (finish marker and translate), 1 = projectile in
     * flight, 0 = shot finished, 4 = torch in flight.
     */
    public int isAttackBoat = 2;

    /**
     * Moves the boat or catapult projectile toward the centre of the current target cell at height
     * 1.
     */
    private void translateCore(float deltaTime) {
        for (Detachment detachment : selectedDetachment) {
            // alpha grows once per selected detachment each frame, so with several selected it
            // reaches the limit sooner.
            alpha += (1 * deltaTime);
            if (detachment.getTypeObjects() == TypeObjects.Boat) {
                if (((Boat) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Boat) detachment.getModels().get(0)).getCore().transform.setTranslation(((Boat) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(
                            new Vector3(GameController.ourInstance().boatController.currentTarget.getX() +
                                    ((GameController.ourInstance().boatController.currentTarget.getX2() - GameController.ourInstance().boatController.currentTarget.getX()) / 2f), 1,
                                    GameController.ourInstance().boatController.currentTarget.getZ() +
                                            ((GameController.ourInstance().boatController.currentTarget.getZ2() - GameController.ourInstance().boatController.currentTarget.getZ()) / 2f)), alpha)
                    );
                }
            } else {
                if (((Catapult) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Catapult) detachment.getModels().get(0)).getCore().transform.setTranslation(((Catapult) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(
                            new Vector3(GameController.ourInstance().catapultController.target.getX() +
                                    ((GameController.ourInstance().catapultController.target.getX2() - GameController.ourInstance().catapultController.target.getX()) / 2f), 1,
                                    GameController.ourInstance().catapultController.target.getZ() +
                                            ((GameController.ourInstance().catapultController.target.getZ2() - GameController.ourInstance().catapultController.target.getZ()) / 2f)), alpha)
                    );
                }
            }


            // With one detachment and 0.1 s frames the flight ends after five frames. Only the
            // first selected detachment is reset.
            if (alpha > 0.4f) {
                if (isAttackBoat == 1) {
                    resetAfterCoreShot(selectedDetachment.get(0));
                }
                alpha = 0;
                isAttack = false;
            }
        }
    }

    /**
     * Ends a projectile shot: the detachment waits, the explosion is placed and the projectile is
     * removed; isAttackBoat becomes 0.
     */
    public void resetAfterCoreShot(Detachment detachment) {
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        isPlayerQueue = true;

        if (!GameController.ourInstance().isPause) {
            // When currentBehavior is neither 0 nor 2, the explosion goes to finishCellTree;
            // otherwise it goes to the boat or catapult target.
            GameController.ourInstance().setExplosionBang(GameController.ourInstance().currentBehavior != 0 && GameController.ourInstance().currentBehavior != 2 ?
                    GameController.ourInstance().finishCellTree :
                    (detachment.getTypeObjects() == TypeObjects.Boat ? GameController.ourInstance().boatController.currentTarget : GameController.ourInstance().catapultController.target));
        }

        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playBang();
        }

        isAttackBoat = 0;

        removeCore(detachment);

        // The cell selection is cleared and the saved cell set to -1, -1 only on the player's
        // turn.
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().unSelectedCell(null);
            GameController.ourInstance().setToNullSelectedCell();
            GameController.ourInstance().cellController.setSelectedCell(null);
            UserSettingsController.saveSelectedCell(-1, -1);
        }
    }


    boolean isPlayerQueue;

    /**
     * Makes visible only the enemy detachments that carry the SPY effect, together with their
     * labels.
     */
    public void showDetachmentsBot() {
        // The enemy side may have no list at all, so it is checked for null.
        if (baseCollections.get(Side.BOT) != null) {
            for (Detachment detachment : baseCollections.get(Side.BOT)) {
                if (detachment.getEffect() == Effect.SPY) {
                    for (InstancedInfo info : detachment.getInfo()) {
                        info.setRender(true);
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setRender(true);
                    }
                }
            }
        }
    }

    public void render(ModelBatch modelBatch, Camera camera, Environment environment, TypeObjects typeObjects, TypeObjects typeGunObjects) {
        try {
            if (GameController.ourInstance().isGameRunning()) {

                // Delta is capped at 0.1 s so a long frame, such as one after a stall, does not
                // jump animations or projectiles.
                float delta = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);

                if (isMove) {

                    if (!isAttack) {
                        if (isAttackBoat == 2) {
                            modelBatch.render(GameController.ourInstance().getFinishCellModel());
                        }
                    }

                    if (isAttackBoat == 2) {
                        translate(delta);
                    }

                    for (Detachment detachment : selectedDetachment) {
                        updateAnimation(delta, detachment, typeObjects);
                    }
                }

                if (isArrowShot) {
                    translateArrow(delta);
                }

                if (isAttackBoat == 1) {
                    translateCore(delta);
                }

                if (isFight) {
                    updateFightingAnimation(delta, typeObjects);
                }

                if (isAttackBoat == 4) {
                    translateTorch(delta);
                }

                // In low-FPS mode culling and the visible cache are skipped; guns are still
                // rebuilt every frame.
                if (!Map3DConstants.isLowFPS) {
                    FrustumCullingWorld(camera);
                    reBuildVisibleCache(typeObjects);
                }

                reBuildGuns(typeObjects);

                // Depth writes are turned back on because the torch pass below switches the depth
                // mask off.
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthMask(true);

                // An instance buffer is needed here, since mergeModels creates it; before that,
                // nothing is drawn.
                if (baseCollections.size() > 0 && offset != null) {
                    shaderProgram.begin();

                    // Boats are lit at 0.7, all other types at 0.8.
                    shaderProgram.setUniformf("light",
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            1f);
                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(typeObjects).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, null).render(shaderProgram,
                            GL20.GL_TRIANGLES);
                    shaderProgram.end();
                }

                if (baseCollections.size() > 0 && gunsOffset != null) {
                    shaderProgram.begin();

                    shaderProgram.setUniformf("light",
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            1f);
                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    // Guns are drawn with the same texture as their unit type.
                    TextureFactory.ourInstance().getTextureByType(typeObjects).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, typeGunObjects).render(shaderProgram,
                            GL20.GL_TRIANGLES);
                    shaderProgram.end();
                }

                if (selectedDetachment.size() > 0) {
                    if (!GameController.ourInstance().isPause) {

                        if (typeObjects != TypeObjects.Boat && typeObjects != TypeObjects.Siege_Weapon) {

                            for (Detachment detachment : selectedDetachment) {
                                for (Objects objects : detachment.getModels()) {
                                    modelBatch.render(objects);
                                }
                            }
                            // Ending and restarting the batch draws the opaque models before the
                            // blended fire pass.
                            modelBatch.end();
                            modelBatch.begin(camera);

                            for (Detachment detachment : selectedDetachment) {
                                for (Objects objects : detachment.getModels()) {
                                    if (objects.isFire) {
                                        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);

                                        Gdx.gl.glEnable(GL20.GL_BLEND);
                                        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                                        // Torches are alpha-blended and do not write depth, so
                                        // they do not hide what lies behind them.
                                        Gdx.gl20.glDepthMask(false);
                                        modelBatch.render(objects.getUnitsTorch(), GameController.ourInstance().getFireShader());

                                    } else {
                                        // An arrow is drawn only while the detachment plays its
                                        // attack animation.
                                        if (objects instanceof Archer && detachment.getIdAnim() != null
                                                && detachment.getIdAnim().contains(Map3DConstants.getAnimationAttackId(typeObjects, false))) {
                                            modelBatch.render(((Archer) objects).getArrow());
                                        }
                                    }
                                }
                            }

                        } else {
                            for (Detachment detachment : selectedDetachment) {
                                for (Objects objects : detachment.getModels()) {
                                    if (detachment.getTestDecalActors() != null) {
                                        detachment.getTestDecalActors().setRender(true);
                                    }

                                    // The projectile is drawn during flight or after the shot,
                                    // while the attack animation is still playing.
                                    if ((isAttackBoat == 1 || isAttackBoat == 0) && detachment.getIdAnim() != null
                                            && detachment.getIdAnim().contains(Map3DConstants.getAnimationAttackId(typeObjects, false))) {
                                        // Siege weapons are cast to Catapult, so their models must
                                        // be Catapult instances.
                                        modelBatch.render(typeObjects == TypeObjects.Boat ? ((Boat) objects).getCore() :
                                                ((Catapult) objects).getCore());
                                    }

                                    modelBatch.render(objects);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception skips the rest of this frame and is only logged; getMessage may be
            // null.
            Gdx.app.log("Error3D", e.getMessage() + "   " + KievanLog.getJumpMethod());
        }
    }
}
