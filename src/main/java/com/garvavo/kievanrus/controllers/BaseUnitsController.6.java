package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Catapult;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.libgdx.model.Rider;
import com.garvavo.kievanrus.models.WoundObject;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {


    public boolean isDead;
    public boolean isMove = false;
    private boolean isAttack = false;
    boolean isFight = false;
    public boolean isArrowShot = false;
    /**
     * Starts at 2 and is set to 4 by updateAnimation.
     */
    public int isAttackBoat = 2;
    public int countCallAnim = 0;


    private CopyOnWriteArrayList<WoundObject> wounds;
    protected Detachment targetDetachment;


    /**
     * Removing inside the for-each is allowed because a CopyOnWriteArrayList iterator walks a
     * snapshot taken when the loop starts. Removals do not throw and do not skip entries, and the
     * loop still visits wounds already removed.
     */
    private void checkForEndManyDamageAnimation(Animation<TextureRegion> animation) {
        for (WoundObject woundObject : wounds) {
            if (animation.isAnimationFinished(woundObject.getStateTime())) {
                wounds.remove(woundObject);
            }
        }
    }

    /**
     * Synchronized because every wound shares the single decal and the batches held by
     * GameController.
     */
    private synchronized void drawAnimation(Animation<TextureRegion> animation, Camera camera, float rotationX, float stateTime, WoundObject woundObject, TypeObjects typeObjects) {

        //если позиция не null
        if (woundObject.getPosition() != null) {
            // x reduces to x2 - 200, and z is the midpoint of z and z2 minus 100. For x=1000,
            // x2=1400, z=0, z2=400 this gives x=1200 and z=100.
            Vector3 position = new Vector3(woundObject.getPosition().getX() + (woundObject.getPosition().getX2() - woundObject.getPosition().getX() - 200), 600, woundObject.getPosition().getZ() + (woundObject.getPosition().getZ2() - woundObject.getPosition().getZ()) / 2 - 100);
            // The stateTime passed in is added on each call, so it acts as a per-frame delta.
            woundObject.setStateTime(woundObject.getStateTime() + stateTime);
            // The damage number rises at 80 units per second regardless of frame rate.
            woundObject.setY(woundObject.getY() + Gdx.graphics.getDeltaTime() * 80);

            GameController.ourInstance().decal.setTextureRegion(animation.getKeyFrame(woundObject.getStateTime()));

            GameController.ourInstance().cameraGroupStrategy.setCamera(camera);
            // Boats and siege weapons are drawn without the 500 lift that other units get.
            if ((typeObjects != TypeObjects.Boat) && (typeObjects != TypeObjects.Siege_Weapon)) {
                GameController.ourInstance().decal.setPosition(position.x, woundObject.getY() + 500, position.z);
            } else
                GameController.ourInstance().decal.setPosition(position.x, woundObject.getY(), position.z);
            GameController.ourInstance().decalBatch.setGroupStrategy(GameController.ourInstance().cameraGroupStrategy);
            GameController.ourInstance().decal.setRotation(0, rotationX, 0);
            GameController.ourInstance().decalBatch.add(GameController.ourInstance().decal);
            // The decal is flushed here so it is drawn before the label batch starts.
            GameController.ourInstance().decalBatch.flush();

            GameController.ourInstance().spriteBatch.setProjectionMatrix(camera.combined);

            // The transform is reset with idt() before translating, so offsets do not build up
            // across calls. The label sits 50 right and 25 forward of the decal.
            GameController.ourInstance().spriteBatch.getTransformMatrix().idt().trn(position.x + 50, woundObject.getY() + 500, position.z + 25).rotate(Vector3.X, rotationX);
            GameController.ourInstance().spriteBatch.begin();
            woundObject.getLabel().setText("- " + woundObject.getDamage());
            woundObject.getLabel().draw(GameController.ourInstance().spriteBatch, 1);
            GameController.ourInstance().spriteBatch.end();
        } else {
            // A wound without a position is dropped. isDead is cleared once no wounds remain.
            removeWoundObject(woundObject);
            stopWoundAnim();
        }

    }

    public void stopWoundAnim() {
        // isDead is reset only when the last wound has gone.
        if (wounds.size() == 0) {
            isDead = false;
        }
    }

    private void updateAnimation(float delta, Detachment detachment, TypeObjects typeObject) {
        Vector3 translation = new Vector3();
        Matrix4 storeNodeRotation = new Matrix4();
        // Counts every call and is never reset here.
        countCallAnim++;

        try {
            for (int i = 0; i < detachment.getModels().size(); i++) {
                // Guns are read with the model index, so a non-empty gun list must be at least as
                // long as the model list.
                if (detachment.getGuns().size() > 0) {

                    // A model that is firing hides its gun. Otherwise the gun is shown and
                    // rendered.
                    if (!detachment.getModels().get(i).isFire) {
                        detachment.getGuns().get(i).setRender(true);
                        detachment.getGuns().get(i).setVisible(true);
                    } else {
                        detachment.getGuns().get(i).setRender(false);
                        detachment.getGuns().get(i).setVisible(false);

                    }

                }
                if ((targetDetachment != null) && (targetDetachment.getInfo().size() > 0)) {
                    // In this branch the controller advances before its current animation is read.
                    // The no-target branch below advances it only after the weapons are placed.
                    detachment.getModels().get(i).getAnimationController().update(delta);
                    // Riders in their death animation also advance their own controller.
                    if ((typeObject == TypeObjects.Rider) && (detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null)) {
                        if ((detachment.getModels().get(i).getAnimationController().current != null)
                                && (detachment.getModels().get(i).getAnimationController().current.animation.id
                                .contains(ConstantsMap.getAnimationDeadId(TypeObjects.Rider)))) {
                            ((Rider) detachment.getModels().get(i)).getController().update(delta);
                        }
                    }

                    // For the first 1.5 seconds of the archer attack, the arrow follows the node
                    // animation at index 14, placed in world space and then lowered by 200.
                    if ((detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains("metarig.005|attck"))) && ((detachment.getModels().get(i).getAnimationController().current.time < 1.5f)) && (typeObject == TypeObjects.Archer)) {
                        storeNodeRotation.set(detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getTranslation(new Vector3()),
                                detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getRotation(new Quaternion(), true));
                        ((Archer) detachment.getModels().get(i)).getArrow().transform.set(detachment.getModels().get(i).transform.getTranslation(new Vector3()), detachment.getModels().get(i).transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
                        translation = ((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(translation);
                        translation.y -= 200;

                        ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(translation);

                        translateGuns(detachment, typeObject);
                    } else if ((detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains("metarig.005|attck"))) && ((detachment.getModels().get(i).getAnimationController().current.time > 1.5f)) && (typeObject == TypeObjects.Archer) && !isArrowShot) {
                        // The arrow is released once, after 1.5 seconds of the attack animation.
                        // isArrowShot stays true, so later frames of the same attack skip this
                        // branch.
                        setEverythingTarget(detachment);
                        setRotateForArrow(detachment);
                        GameController.ourInstance().setOnlyWound(TypeObjects.Archer);
                        setStartPositionArrow(detachment);
                        if (UserSettingsController.isPlayMusic()) {
                            GameController.ourInstance().soundManager.playArchery();
                        }
                        isArrowShot = true;
                    } else if ((isAttack) && ((detachment.getModels().get(i).getAnimationController().current != null)) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((typeObject == TypeObjects.Boat) || (typeObject == TypeObjects.Siege_Weapon))) {

                        // The type passed on comes from the detachment, not from the typeObject
                        // argument, so the two are expected to agree.
                        trnCore(detachment.getModels().get(i), detachment.getTypeObjects());

                    } else if ((detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && (detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains(ConstantsMap.getAnimationAttackId(typeObject, false)) || detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains(ConstantsMap.getAnimationDeadId(typeObject))) && ((typeObject != TypeObjects.Boat) && (typeObject != TypeObjects.Siege_Weapon) && ((targetDetachment == null) || (targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat)))) {

                        // Other units in an attack or death animation keep their weapons on the
                        // hand. This is skipped when the target detachment is a boat.
                        translateGuns(detachment, typeObject);
                    } else if (isAttack && ((typeObject != TypeObjects.Boat) && (typeObject != TypeObjects.Archer) && (typeObject != TypeObjects.Siege_Weapon)) && (detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((targetDetachment == null) || (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat))) {
                        // The outer check guarantees a target here, so this runs only when the
                        // target is a boat. The torch is pinned to the left hand at a fixed
                        // offset.
                        Node node = detachment.getModels().get(i).getNode("hand.L", true, true);

                        storeNodeRotation.set(detachment.getModels().get(i).transform).mul(node.globalTransform);
                        translation = storeNodeRotation.getTranslation(new Vector3());
                        translation.z += 50;
                        translation.x -= 70;
                        translation.y += 5;

                        detachment.getModels().get(i).getUnitsTorch().transform.setTranslation(translation);

                        // At 1.3 seconds the fight and move flags are cleared once. isAttackBoat
                        // becomes 4, which also keeps this block from running again.
                        if ((detachment.getModels().get(i).getAnimationController().current.time >= 1.3f) && (isAttackBoat != 4)) {
                            isAttackBoat = 4;
                            isFight = false;
                            isMove = false;
                        }
                    }
                } else {
                    // With no target, boats and siege weapons carry their core and all other units
                    // carry their weapons.
                    if ((detachment.getModels().get(i).getAnimationController().current != null)) {

                        if ((typeObject == TypeObjects.Boat) || (typeObject == TypeObjects.Siege_Weapon)) {
                            trnCore(detachment.getModels().get(i), detachment.getTypeObjects());

                        } else
                            translateGuns(detachment, typeObject);
                        if ((typeObject == TypeObjects.Rider) && (detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null)) {

                            if ((detachment.getModels().get(i).getAnimationController().current != null)
                                    && (detachment.getModels().get(i).getAnimationController().current.animation.id
                                    .contains(ConstantsMap.getAnimationDeadId(TypeObjects.Rider)))) {
                                ((Rider) detachment.getModels().get(i)).getController().update(delta);
                            }
                        }

                        detachment.getModels().get(i).getAnimationController().update(delta);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown for one model ends the loop, so the remaining models get no
            // animation update this frame. Only the message is logged.
            Gdx.app.log("Error3D", e.getMessage());
        }

    }

    /**
     * The core follows the node animation at index 1 of the current animation, in world space, and
     * is then raised 50 and moved 10 on z. Any type other than Boat is cast to Catapult, so only
     * boat or siege types may reach here.
     */
    private void trnCore(Objects models, TypeObjects typeObject) {
        Vector3 translation = new Vector3();
        Matrix4 storeNodeRotation = new Matrix4();


        if (typeObject == TypeObjects.Boat) {

            storeNodeRotation.set(models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getTranslation(new Vector3()),
                    models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getRotation(new Quaternion(), true));
            ((Boat) models).getCore().transform.set(models.transform.getTranslation(new Vector3()), models.transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
            translation = ((Boat) models).getCore().transform.getTranslation(translation);

        } else {
            storeNodeRotation.set(models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getTranslation(new Vector3()),
                    models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getRotation(new Quaternion(), true));
            ((Catapult) models).getCore().transform.set(models.transform.getTranslation(new Vector3()), models.transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
            translation = ((Catapult) models).getCore().transform.getTranslation(translation);

        }
        translation.y += 50;
        translation.z += 10;

        if (typeObject == TypeObjects.Boat) {
            ((Boat) models).getCore().transform.setTranslation(translation);

        } else
            ((Catapult) models).getCore().transform.setTranslation(translation);
    }

    /**
     * Every call repositions the guns of all models in the detachment. Because updateAnimation
     * calls this from inside its own per-model loop, one frame can recompute all guns once per
     * model.
     */
    private void translateGuns(Detachment detachment, TypeObjects typeObject) {

        for (int i = 0; i < detachment.getModels().size(); i++) {
            if ((typeObject != TypeObjects.Siege_Weapon) && (typeObject != TypeObjects.Boat)) {
                Node node;
                Matrix4 storeNodeRotation = new Matrix4();
                // Riders carry their weapon on the "hl" node, all other units on "hand.L".
                if (typeObject == TypeObjects.Rider) {
                    node = detachment.getModels().get(i).getNode("hl", true, true);
                } else
                    node = detachment.getModels().get(i).getNode("hand.L", true, true);
                // A model without that node keeps its gun where it was.
                if (node != null) {
                    storeNodeRotation.set(detachment.getModels().get(i).transform).mul(node.globalTransform);
                    Vector3 vector = storeNodeRotation.getTranslation(new Vector3());


                    // Archer weapons sit 20 lower and are pushed 25 along z toward the facing when
                    // the unit faces down or top.
                    if (typeObject == TypeObjects.Archer) {
                        vector.y -= 20;
                        if (detachment.getDirection() == Position.DOWN) {
                            vector.z += 25;
                        } else if (detachment.getDirection() == Position.TOP) {
                            vector.z -= 25;
                        }
                    }

                    // Hill ground lowers every weapon by 20. The per-direction shifts apply only
                    // to detachments of exactly three models.
                    if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                        vector.y -= 20;
                        if (detachment.getModels().size() == 3) {
                            if ((detachment.getDirection() == Position.LEFT) && (typeObject != TypeObjects.Rider)) {
                                vector.z += 15;
                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.RIGHT)) {
                                // Only the first two riders are shifted on z. The third keeps its
                                // x shift alone.
                                if (i < 2) {
                                    vector.z -= 15;
                                }
                                vector.x += 10;
                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.LEFT)) {
                                if (i < 2) {
                                    vector.z += 15;
                                }
                                vector.x += 10;
                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.TOP)) {
                                vector.x -= 10;
                                vector.y -= 30;

                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.DOWN)) {
                                vector.x += 10;
                                vector.y -= 30;

                            }
                        }
                    }

                    detachment.getGuns().get(i).setPosition(vector);

                    // Weapons are rotated only outside the walk animation. While walking they keep
                    // the last rotation set. A null animation id skips rotation entirely.
                    if ((detachment.getIdAnim() != null) && (!detachment.getIdAnim().contains(ConstantsMap.getAnimationWalkId(typeObject)))) {

                        storeNodeRotation.set(node.globalTransform.getTranslation(new Vector3()), node.globalTransform.getRotation(new Quaternion(), true));
                        Matrix4 wsTransform = new Matrix4().set(detachment.getModels().get(i).transform.getTranslation(new Vector3()), detachment.getModels().get(i).transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
                        //_________________________Rotate_weapon_____________________________
                        if (detachment.getTypeObjects() != TypeObjects.Rider) {
                            if ((detachment.getIdAnim().contains(ConstantsMap.getAnimationAttackId(typeObject, false)))) {
                                if (((detachment.getTypeObjects() == TypeObjects.Archer) || (detachment.getTypeObjects() == TypeObjects.Swordsman))) {
                                    // Right-facing units use the negated roll. Left-facing ones
                                    // add PI to mirror it, so a roll of 0.5 becomes about 2.64.
                                    if ((detachment.getDirection() == Position.RIGHT) || (detachment.getDirection() == Position.VERTICAL_RIGHT) || (detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT) || (detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT)) {
                                        detachment.getGuns().get(i).setRotate(-wsTransform.getRotation(new Quaternion()).getRollRad(), 0, 0);
                                    } else if ((detachment.getDirection() == Position.LEFT) || (detachment.getDirection() == Position.VERTICAL_LEFT) || (detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) || (detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT)) {
                                        float angle = -wsTransform.getRotation(new Quaternion()).getRollRad();
                                        detachment.getGuns().get(i).setRotate((MathUtils.PI + angle), 0, 0);
                                    } else if ((detachment.getDirection() == Position.DOWN) || (detachment.getDirection() == Position.HORIZONTAL_DOWN)) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            // Archers facing down or top get a fixed quarter turn
                                            // on the third axis, with the sign set by direction.
                                            detachment.getGuns().get(i).setRotate(0, 0, -MathUtils.PI / 2);

                                        } else {
                                            // Only swordsmen reach this branch, so the angle here
                                            // is 0.
                                            float angle = detachment.getTypeObjects() == TypeObjects.Swordsman ? 0 : wsTransform.getRotation(new Quaternion()).getRollRad();
                                            detachment.getGuns().get(i).setRotate(angle, 0, 0);

                                        }
                                    } else if ((detachment.getDirection() == Position.TOP) || (detachment.getDirection() == Position.HORIZONTAL_TOP)) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(i).setRotate(0, 0, MathUtils.PI / 2);

                                        } else {
                                            float angle = wsTransform.getRotation(new Quaternion()).getRollRad();
                                            // For swordsmen facing top the angle is PI/2 minus the
                                            // roll. A roll of 0.3 gives about 1.27.
                                            angle = detachment.getTypeObjects() == TypeObjects.Swordsman ? MathUtils.PI / 2 - angle : angle;
                                            detachment.getGuns().get(i).setRotate(angle, 0, 0);

                                        }
                                    }
                                }
                            } else if (detachment.getIdAnim().contains(ConstantsMap.getAnimationDeadId(typeObject))) {
                                // Spearmen take the negated roll when facing right or down and the
                                // plain roll otherwise. All other units use the opposite signs.
                                float angle = (typeObject == TypeObjects.Spearmen) ?
                                        ((detachment.getDirection() == Position.RIGHT) || (detachment.getDirection() == Position.DOWN)) ? -wsTransform.getRotation(new Quaternion()).getRollRad() : wsTransform.getRotation(new Quaternion()).getRollRad() :
                                        ((detachment.getDirection() == Position.RIGHT) || (detachment.getDirection() == Position.DOWN)) ? wsTransform.getRotation(new Quaternion()).getRollRad() : -wsTransform.getRotation(new Quaternion()).getRollRad();
                                detachment.getGuns().get(i).setRotate(angle, 0, 0);

                            } else
                                detachment.getGuns().get(i).setRotate(wsTransform.getRotation(new Quaternion()).getRollRad(), wsTransform.getRotation(new Quaternion()).getPitchRad(), wsTransform.getRotation(new Quaternion()).getYawRad());
                        } else {
                            // Riders are rotated by pitch only. The axis depends on direction, and
                            // DOWN plus every remaining direction falls to the last case.
                            if (detachment.getDirection() == Position.RIGHT) {
                                detachment.getGuns().get(i).setRotate(wsTransform.getRotation(new Quaternion()).getPitchRad(), 0, 0);
                            } else if (detachment.getDirection() == Position.TOP) {
                                detachment.getGuns().get(i).setRotate(0, wsTransform.getRotation(new Quaternion()).getPitchRad(), 0);
                            } else if (detachment.getDirection() == Position.LEFT) {
                                detachment.getGuns().get(i).setRotate(-wsTransform.getRotation(new Quaternion()).getPitchRad(), 0, 0);
                            } else
                                detachment.getGuns().get(i).setRotate(0, -wsTransform.getRotation(new Quaternion()).getPitchRad(), 0);
                        }
                    }
                }
            }
        }
    }

    public void setAnimation(Detachment detachment, String animName) {
        // The id is stored first because translateGuns reads it to choose the weapon rotation.
        detachment.setIdAnim(animName);
        for (int i = 0; i < detachment.getModels().size(); i++) {
            // Animations other than attack and death play at the unit's speed plus 2, so a speed
            // of 1 becomes 3. Each plays once and reports back to this listener. The first info
            // entry must exist.
            detachment.getModels().get(i).getAnimationController().setAnimation(animName, 1, (!animName.contains(ConstantsMap.getAnimationAttackId(detachment.getTypeObjects(), false)) && !animName.contains(ConstantsMap.getAnimationDeadId(detachment.getTypeObjects()))) ?
                    GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()) + 2 :
                    GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()), this);
        }
    }

}
