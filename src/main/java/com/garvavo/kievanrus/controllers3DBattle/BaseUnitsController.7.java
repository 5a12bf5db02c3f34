package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Archer;
import com.garvavo.kievanrus.libgdx.model3DBattle.Boat;
import com.garvavo.kievanrus.libgdx.model3DBattle.Catapult;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Rider;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * This lerp factor only grows, and it keeps growing across calls to updateUIPosition.
     */
    private float alpha2 = 0;
    public boolean isDead;
    public boolean isMove = false;
    private boolean isAttack = false;
    boolean isFight = false;
    public boolean isArrowShot = false;
    public int isAttackBoat = 2;
    public int countCallAnim = 0;
    /**
     * CopyOnWriteArrayList iterators walk a snapshot, so loops here can remove entries without a
     * ConcurrentModificationException. The rest of that pass still visits the removed items.
     */
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<WoundObject> wounds;
    protected Detachment targetDetachment;

    private void updateUIPosition(Vector3 end, float deltaTime) {
        // Needs at least one selected detachment with at least one info entry. The first one's
        // move speed drives every detachment's interpolation.
        alpha2 += deltaTime * GameController.ourInstance().getmoveSpeed(selectedDetachment.get(0).getInfo().get(0).getTypeObjects());
        for(Detachment detachment : selectedDetachment){
            if(detachment.getTestDecalActors()!=null) {
                detachment.getTestDecalActors().translate(new Vector3(detachment.getTestDecalActors().getPositionBase().lerp(end, alpha2)));
            }
        }
    }

    /**
     * Draws the wound (or bang, for boats and siege weapons) animation with the damage text
     */
    public void renderWoundAnimation(Camera camera, float angleRadY, TypeObjects typeObjects) {
        for (WoundObject wounds : wounds) {
            // Boats and siege weapons show the bang animation. It advances at 0.1 per delta
            // instead of 0.2, so it lasts twice as long as the wound animation.
            if((typeObjects!=TypeObjects.Siege_Weapon && typeObjects!=TypeObjects.Boat)) {
                if (!GameController.ourInstance().woundAnimation.isAnimationFinished(wounds.getStateTime())) {
                    drawAnimation(GameController.ourInstance().woundAnimation, camera, angleRadY, Gdx.graphics.getDeltaTime() * 0.2f, wounds, typeObjects);
                } else {
                    this.wounds.remove(wounds);
                    // After one effect ends, any others that have also finished are swept out.
                    // isDead is cleared only when the list becomes empty.
                    checkForEndManyDamageAnimation(GameController.ourInstance().woundAnimation);
                    stopWoundAnim();
                }
            } else {
                if (!GameController.ourInstance().bangAnimation.isAnimationFinished(wounds.getStateTime())) {
                    drawAnimation(GameController.ourInstance().bangAnimation, camera, angleRadY, Gdx.graphics.getDeltaTime() * 0.1f, wounds, typeObjects);
                } else {
                    this.wounds.remove(wounds);
                    checkForEndManyDamageAnimation(GameController.ourInstance().bangAnimation);
                    stopWoundAnim();
                }
            }
        }
    }

    private void checkForEndManyDamageAnimation(Animation<TextureRegion> texture) {
        for (WoundObject wounds : wounds) {
            if (texture.isAnimationFinished(wounds.getStateTime())) {
                this.wounds.remove(wounds);
            }
        }
    }

    /**
     * This is synchronized on this controller, so concurrent draws for the same controller are
     * serialized.
     */
    private synchronized void drawAnimation(Animation<TextureRegion> texture, Camera camera, float angleRadY, float speedCh, WoundObject wounds, TypeObjects typeObjects ) {
        if(wounds.getPosition()!=null) {
            // Wound point: x works out to X2 - 200, and z to the Z..Z2 midpoint minus 100. For
            // example, X=1000, X2=1600 gives x=1400, and Z=0, Z2=400 gives z=100. Height is fixed
            // at 600 but is not used below.
            Vector3 pointWound = new Vector3(wounds.getPosition().getX() + (wounds.getPosition().getX2() - wounds.getPosition().getX() - 200f), 600f, wounds.getPosition().getZ() + ((wounds.getPosition().getZ2() - wounds.getPosition().getZ()) / 2f) - 100f);
            wounds.setStateTime(wounds.getStateTime() + speedCh);
            // The effect rises 80 units per second. The decal and the damage label are both drawn
            // 500 above this value.
            wounds.setY(wounds.getY() + Gdx.graphics.getDeltaTime() * (80f));
            GameController.ourInstance().decal.setTextureRegion(texture.getKeyFrame(wounds.getStateTime()));
            GameController.ourInstance().cameraGroupStrategy.setCamera(camera);
            GameController.ourInstance().decal.setPosition(pointWound.x, wounds.getY() + 500f, pointWound.z);
            GameController.ourInstance().decalBatch.setGroupStrategy(GameController.ourInstance().cameraGroupStrategy);
            GameController.ourInstance().decal.setRotation(0f, angleRadY, 0f);
            GameController.ourInstance().decalBatch.add(GameController.ourInstance().decal);
            // Flushing here draws the decal before the sprite batch begins, so the two batches
            // never overlap.
            GameController.ourInstance().decalBatch.flush();

            GameController.ourInstance().spriteBatch.setProjectionMatrix(camera.combined);
            // The label sits 50 units right of the decal and 25 units toward +z, and it faces the
            // same way.
            GameController.ourInstance().spriteBatch.getTransformMatrix().idt().trn(pointWound.x + 50f, wounds.getY() + 500f, pointWound.z + 25f).rotate(Vector3.X, angleRadY);
            GameController.ourInstance().spriteBatch.begin();
            wounds.getLabel().setText("- " + wounds.getDamage());
            wounds.getLabel().draw(GameController.ourInstance().spriteBatch, 1f);
            GameController.ourInstance().spriteBatch.end();
        }else{
            // A wound without a position is dropped without being drawn.
            removeWoundObject(wounds);
            stopWoundAnim();
        }
    }

    public void stopWoundAnim() {
        // This is the only place shown that clears isDead, and it does so only once no wounds
        // remain.
        if (wounds.size() == 0) {
            isDead = false;
        }
    }

    /**
     * update Animation
     * @param deltaTime
     * @param detachment
     */
    private void updateAnimation(float deltaTime, Detachment detachment, TypeObjects typeObjects) {
        // position bow
        Vector3 location = new Vector3();
        Matrix4 startpoint = new Matrix4();

        countCallAnim++;

        // Guns are indexed by model index, so a non-empty gun list must be at least as long as the
        // model list.
        for (int i = 0; i < detachment.getModels().size(); i++) {
            // guns are hidden while the unit is firing
            if (detachment.getGuns().size() > 0) {
                if (!detachment.getModels().get(i).isFire) {
                    detachment.getGuns().get(i).setRender(true);
                    detachment.getGuns().get(i).setVisible(true);
                } else {
                    detachment.getGuns().get(i).setRender(false);
                    detachment.getGuns().get(i).setVisible(false);
                }
            }

            // With a live target the animation controller is updated before the attachments are
            // placed. Without a target it is updated after them.
            if(targetDetachment!=null && targetDetachment.getInfo().size()>0) {
                detachment.getModels().get(i).getAnimationController().update(deltaTime);
                // A rider's second controller advances only while its death clip plays.
                if(typeObjects == TypeObjects.Rider && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation!=null && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Rider))){
                    ((Rider) detachment.getModels().get(i)).getController().update(deltaTime);
                }
                // ARROW
                if (detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains("metarig.005|attck") && detachment.getModels().get(i).getAnimationController().current.time < 1.5f && typeObjects == TypeObjects.Archer) {
                    startpoint.set(detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getTranslation(new Vector3()), detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getRotation(new Quaternion(), true));
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.set(detachment.getModels().get(i).transform.getTranslation(new Vector3()), detachment.getModels().get(i).transform.getRotation(new Quaternion(), true)).mul(startpoint);
                    location = ((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(location);
                    // lower the arrow to the archer's hand
                    location.y = location.y - 200f;
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(location);
                    translateGuns(detachment, typeObjects);
                } else if (detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains("metarig.005|attck") && detachment.getModels().get(i).getAnimationController().current.time > 1.5f && typeObjects == TypeObjects.Archer && !isArrowShot) {
                    setEverythingTarget(detachment);// just shot
                    setRotateForArrow(detachment);
                    GameController.ourInstance().setOnlyWound(TypeObjects.Archer);
                    setStartPositionArrow(detachment);
                    if (UserSettingsController.isPlayMusic()) {
                        GameController.ourInstance().soundManager.playArchery();
                    }
                    isArrowShot = true;
                } else if(isAttack && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation!=null && (typeObjects == TypeObjects.Boat || typeObjects == TypeObjects.Siege_Weapon)){

                    if(detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), false))) {
                        // Impact fires once per shot: siege weapons after 1.7s of the attack clip,
                        // boats after 2.0s. The shared isAttackCore flag stops a second explosion,
                        // and until it is set the core keeps following the launcher bone.
                        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getModels().get(i).getAnimationController().current.time > 1.7f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().catapultController.target);
                            GameController.ourInstance().isAttackCore = true;
                        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getModels().get(i).getAnimationController().current.time > 2.0f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().boatController.currentTarget);
                            GameController.ourInstance().isAttackCore = true;
                        } else {
                            if(!GameController.ourInstance().isAttackCore){
                                trnCore(detachment.getModels().get(i), detachment.getTypeObjects());
                            }
                        }
                    }
                } else if ((detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && (detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationAttackId(typeObjects, false)) || detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationDeadId(typeObjects)))) && !(typeObjects == TypeObjects.Boat || typeObjects == TypeObjects.Siege_Weapon) && !(targetDetachment != null && targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                    translateGuns(detachment, typeObjects);
                } else if (isAttack && !(typeObjects == TypeObjects.Boat || typeObjects == TypeObjects.Archer || typeObjects == TypeObjects.Siege_Weapon) && detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && (targetDetachment == null || targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                    // keep the torch in the unit's left hand
                    Node node = detachment.getModels().get(i).getNode("hand.L", true, true);
                    // startpoint is reused here as scratch: the model's world transform times the
                    // left-hand bone transform.
                    Matrix4 multiply = startpoint.set(detachment.getModels().get(i).transform).mul(node.globalTransform);
                    location = multiply.getTranslation(new Vector3());
                    // Fixed torch offset from the hand: +50 z, -70 x, +5 y.
                    location.z = location.z + 50;
                    location.x = location.x - 70;
                    location.y = location.y + 5;
                    detachment.getModels().get(i).getUnitsTorch().transform.setTranslation(location);

                    // Once the torch clip passes 1.3s, isAttackBoat moves to 4 exactly once, and
                    // fighting and moving stop.
                    if (detachment.getModels().get(i).getAnimationController().current.time >= 1.3f && isAttackBoat != 4) {
                        isAttackBoat = 4;
                        isFight = false;
                        isMove = false;
                    }
                }
            } else if(detachment.getModels().get(i).getAnimationController().current!=null){
                // Even with no target, boats and siege weapons still move and fire their core.
                if(typeObjects== TypeObjects.Boat || typeObjects==TypeObjects.Siege_Weapon){
                    // TRN CORE
                    if(detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(),false))) {
                        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getModels().get(i).getAnimationController().current.time > 1.7f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().catapultController.target);
                            GameController.ourInstance().isAttackCore = true;
                        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getModels().get(i).getAnimationController().current.time > 2.0f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().boatController.currentTarget);
                            GameController.ourInstance().isAttackCore = true;
                        }else{
                            if(!GameController.ourInstance().isAttackCore){
                                trnCore(detachment.getModels().get(i), detachment.getTypeObjects());
                            }
                        }
                    }
                } else {
                    translateGuns(detachment, typeObjects);
                }
                if(typeObjects == TypeObjects.Rider && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation != null && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Rider))){
                    ((Rider) detachment.getModels().get(i)).getController().update(deltaTime);
                }
                detachment.getModels().get(i).getAnimationController().update(deltaTime);
            }
        }
    }

    /**
     * Places the projectile at bone "Bone.006" in world space, using the model's translation and
     * rotation only.
     */
    private void trnCore(Objects detachment, TypeObjects typeObjects) {
        Vector3 location = new Vector3();
        Matrix4 startpoint = new Matrix4();
        if(typeObjects == TypeObjects.Boat) {
            startpoint.set(detachment.getNode("Bone.006").globalTransform.getTranslation(new Vector3()), detachment.getNode("Bone.006").globalTransform.getRotation(new Quaternion(), true));
            ((Boat) detachment).getCore().transform.set(detachment.transform.getTranslation(new Vector3()), detachment.transform.getRotation(new Quaternion(), true)).mul(startpoint);
            location = ((Boat) detachment).getCore().transform.getTranslation(location);
            // On the player's turn the boat core is shifted by -120 x and +170 z.
            if (GameController.ourInstance().isQueuePlayer) {
                location.x = location.x - 120f;
                location.z = location.z + 170f;
            }
        } else {
            startpoint.set(detachment.getNode("Bone.006").globalTransform.getTranslation(new Vector3()), detachment.getNode("Bone.006").globalTransform.getRotation(new Quaternion(), true));
            ((Catapult) detachment).getCore().transform.set(detachment.transform.getTranslation(new Vector3()), detachment.transform.getRotation(new Quaternion(), true)).mul(startpoint);
            location = ((Catapult) detachment).getCore().transform.getTranslation(location);
            // The catapult core is lifted 300 units above the bone.
            location.y = location.y + 300f;
        }
        if(typeObjects == TypeObjects.Boat){
            ((Boat) detachment).getCore().transform.setTranslation(location).rotate(Vector3.X, -90f);
        } else {
            ((Catapult) detachment).getCore().transform.setTranslation(location);
        }
    }
}
