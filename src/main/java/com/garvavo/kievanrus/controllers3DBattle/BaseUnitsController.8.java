package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds each side's detachments for the 3D battle and keeps each detachment's gun models aligned
 * with the hands of its animated unit models.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {
    /**
     * One list per side, created the first time addUnits runs for that side. CopyOnWriteArrayList
     * iterators work on a snapshot, so adding a detachment does not break a loop already walking
     * the list.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();

    /**
     * Moves every gun to its model's hand node and, outside the walk animation, turns it to follow
     * the hand. Expects getGuns() to have at least as many entries as getModels(), because the two
     * lists are matched by index.
     */
    private void translateGuns(Detachment detachment, TypeObjects typeUnit){
        for (int index = 0; index < detachment.getModels().size(); index++) {
            // Siege weapons and boats carry no gun models.
            if (typeUnit != TypeObjects.Siege_Weapon && typeUnit != TypeObjects.Boat) {

                Node node;
                Matrix4 model = new Matrix4();
                // Riders use the "hl" node and all other units use "hand.L". A model without that
                // node is skipped and its gun keeps its last position.
                if(typeUnit == TypeObjects.Rider){
                    node = detachment.getModels().get(index).getNode("hl", true, true);
                }else {
                    node = detachment.getModels().get(index).getNode("hand.L", true, true);
                }
                if (node != null) {
                    // Model transform times the node's global transform gives the hand's world
                    // position.
                    model.set(detachment.getModels().get(index).transform).mul(node.globalTransform);
                    Vector3 position = model.getTranslation(new Vector3());
                    // Archer guns sit 20 lower and are pushed 25 along z when facing DOWN (+) or
                    // TOP (-).
                    if(typeUnit == TypeObjects.Archer){
                        position.y = position.y - 20;
                        if(detachment.getDirection() == Position.DOWN) {
                            position.z += 25;
                        }else if(detachment.getDirection() == Position.TOP) {
                            position.z -= 25;
                        }
                    }

                    // Hill offsets are skipped for TEST detachments, which get their own offset
                    // below.
                    if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getAct() != Act.TEST) {
                        position.y = position.y - 20;
                        // These per-direction corrections apply only to three-model detachments.
                        // Rider models 0 and 1 also shift 15 along z, while model 2 only shifts
                        // along x.
                        if (detachment.getModels().size() == 3) {
                            if (detachment.getDirection() == Position.LEFT && typeUnit != TypeObjects.Rider) {
                                position.z += 15;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.RIGHT) {
                                if (index < 2) {
                                    position.z -= 15;
                                }
                                position.x += 10;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.LEFT) {
                                if (index < 2) {
                                    position.z += 15;
                                }
                                position.x += 10;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.TOP) {
                                position.x -= 10;
                                position.y -= 30;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.DOWN) {
                                position.x += 10;
                                position.y -= 30;
                            }
                        }
                    }

                    // TEST is the act given to hidden detachments in addUnits.
                    if(detachment.getAct() == Act.TEST){
                        position.y -= 40;
                        position.x -= 10;
                    }
                    detachment.getGuns().get(index).setPosition(position);

                    // Rotation is left unchanged while walking or when no animation id has been
                    // set.
                    if (detachment.getIdAnim() != null && !detachment.getIdAnim().contains(Map3DConstants.getAnimationWalkId(typeUnit))) {
                        // Rebuilds the hand and root matrices from translation and normalized
                        // rotation only, so model scale does not skew the extracted angles.
                        model.set(node.globalTransform.getTranslation(new Vector3()), node.globalTransform.getRotation(new Quaternion(), true));
                        Matrix4 nodeRoot = detachment.getModels().get(index).transform;
                        Matrix4 nodeAxisY = new Matrix4().set(nodeRoot.getTranslation(new Vector3()), nodeRoot.getRotation(new Quaternion(), true)).mul(model);
                        Quaternion rotation = nodeAxisY.getRotation(new Quaternion());

                        // Rider guns are never rotated here.
                        if (detachment.getTypeObjects() != TypeObjects.Rider) {
                            if (detachment.getIdAnim().contains(Map3DConstants.getAnimationAttackId(typeUnit, false))) {
                                if (detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Swordsman) {
                                    if (detachment.getDirection() == Position.RIGHT || detachment.getDirection() == Position.VERTICAL_RIGHT
                                            || detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT || detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad(), 0, 0);
                                    } else if (detachment.getDirection() == Position.LEFT || detachment.getDirection() == Position.VERTICAL_LEFT
                                            || detachment.getDirection() == Position.DIAGONAL_TOP_LEFT || detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT) {
                                        // Left-facing units need the same roll flipped by π.
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad() + (float) Math.PI, 0, 0);
                                    } else if (detachment.getDirection() == Position.DOWN || detachment.getDirection() == Position.HORIZONTAL_DOWN) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(index).setRotate(0, 0, -(float) Math.PI / 2);
                                        } else {
                                            detachment.getGuns().get(index).setRotate(detachment.getTypeObjects() == TypeObjects.Swordsman ? 0 : rotation.getRollRad(), 0, 0);
                                        }
                                    } else if (detachment.getDirection() == Position.TOP || detachment.getDirection() == Position.HORIZONTAL_TOP) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(index).setRotate(0, 0, (float) Math.PI / 2);
                                        } else {
                                            detachment.getGuns().get(index).setRotate(detachment.getTypeObjects() == TypeObjects.Swordsman ? (float) Math.PI / 2 - rotation.getRollRad() : rotation.getRollRad(), 0, 0);
                                        }
                                    }
                                } else if (detachment.getTypeObjects() == TypeObjects.Spearmen) {
                                    // spear tilted by 50 degrees while attacking
                                    if (detachment.getDirection() == Position.DOWN || detachment.getDirection() == Position.HORIZONTAL_DOWN) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad() + -0.87266463F, 0, 0);
                                    } else if (detachment.getDirection() == Position.TOP || detachment.getDirection() == Position.HORIZONTAL_TOP) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad() + 0.87266463F, 0, 0);
                                    }
                                } else if (detachment.getIdAnim().contains(Map3DConstants.getAnimationDeadId(typeUnit))) {
                                    detachment.getGuns().get(index).setRotate(typeUnit == TypeObjects.Spearmen ?
                                            detachment.getDirection() == Position.RIGHT || detachment.getDirection() == Position.DOWN ?
                                                    -rotation.getRollRad() : rotation.getRollRad() :
                                            detachment.getDirection() == Position.RIGHT || detachment.getDirection() == Position.DOWN ?
                                                    rotation.getRollRad() : -rotation.getRollRad(), 0, 0);
                                } else {
                                    detachment.getGuns().get(index).setRotate(rotation.getRollRad(), rotation.getPitchRad(), rotation.getYawRad());
                                }
                            } else {
                                // For non-attack animations, the hand's pitch goes on the x axis
                                // when facing RIGHT/LEFT and on the y axis when facing TOP or any
                                // other direction, with the sign flipped for LEFT and the
                                // fallback.
                                if (detachment.getDirection() == Position.RIGHT) {
                                    detachment.getGuns().get(index).setRotate(rotation.getPitchRad(), 0, 0);
                                } else if (detachment.getDirection() == Position.TOP) {
                                    detachment.getGuns().get(index).setRotate(0, rotation.getPitchRad(), 0);
                                } else if (detachment.getDirection() == Position.LEFT) {
                                    detachment.getGuns().get(index).setRotate(-rotation.getPitchRad(), 0, 0);
                                } else {
                                    detachment.getGuns().get(index).setRotate(0, -rotation.getPitchRad(), 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the id first, so translateGuns sees the new animation, then plays it once on every
     * model of the detachment.
     */
    public void setAnimation(Detachment detachment, String id) {
        detachment.setIdAnim(id);

        for (int index = 0; index < detachment.getModels().size(); index++) {
            // Attack and death play at the type's base speed, and any other animation plays 2
            // faster. The speed comes from the first unit, so getInfo() must not be empty.
            detachment.getModels().get(index).getAnimationController().setAnimation(
                    id,
                    1,
                    (id.contains(Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), false))
                            || id.contains(Map3DConstants.getAnimationDeadId(detachment.getTypeObjects())))
                            ? GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects())
                            : GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()) + 2,
                    this
            );
        }
    }

    /**
     * Creates countUnits detachments on free cells of the side, splitting startPotential between
     * them. Each detachment gets up to three models, hand-held guns, a terrain effect and a
     * facing. A countUnits of 0 creates nothing, except for a bot with positive potential.
     */
    public void addUnits(Side side, float rotate, Vector3 position, TypeObjects typeUnit, int countUnits, BigInteger startPotential, boolean visible) {
        // MathUtils.random(int, int) includes both ends, so a bot gets 1 to 3 detachments.
        if (side == Side.BOT && startPotential.compareTo(BigInteger.ZERO) > 0 && countUnits == 0) {
            countUnits = MathUtils.random(1, 3);
        }
        // Limits the count so that each detachment gets at least 1 potential. For example, a
        // potential of 2 allows at most 2 detachments, and a potential of 0 or 1 allows 1.
        if(startPotential.compareTo(new BigInteger(String.valueOf(3))) < 0 && countUnits > 2){
            countUnits = 2;
        }
        if(startPotential.compareTo(new BigInteger(String.valueOf(2))) < 0 && countUnits > 1){
            countUnits = 1;
        }
        for (int k = 0; k < countUnits; k++) {
            Detachment detachment = new Detachment();
            Cell cell = typeUnit != TypeObjects.Boat
                            ? GameController.ourInstance().worldModelsController.getFreeCell(side)
                            : GameController.ourInstance().worldModelsController.getFreeCellForBoat(side, countUnits);
            detachment.setSide(side);
            detachment.setTypeObjects(typeUnit);

            // Three-way split sums to startPotential. For 10 (remainder 1) it gives 3, 3, 4; for
            // 11 it gives 3, 4, 4; for 9 it gives 3, 3, 3.
            if (countUnits == 3) {
                if (k == 2) {
                    detachment.setArmyPotential(new BigDecimal(startPotential)
                            .divide(BigDecimal.valueOf(countUnits), 0, RoundingMode.UP).toBigInteger());
                } else if (startPotential.intValue() % 3 == 1) {
                    detachment.setArmyPotential(new BigDecimal(startPotential)
                            .divide(BigDecimal.valueOf(countUnits), 0, RoundingMode.DOWN).toBigInteger());
                } else {
                    detachment.setArmyPotential(new BigDecimal(startPotential)
                            .divide(BigDecimal.valueOf(countUnits), 0, k == 0 ? RoundingMode.DOWN : RoundingMode.UP).toBigInteger());
                }
            } else if (countUnits == 2) {
                // Two-way split: floor for the first and ceiling for the second, so 7 becomes 3
                // and 4.
                detachment.setArmyPotential(new BigDecimal(startPotential)
                        .divide(BigDecimal.valueOf(countUnits), 0, k == 0 ? RoundingMode.DOWN : RoundingMode.UP).toBigInteger());
            } else {
                detachment.setArmyPotential(startPotential);
            }

            float p1 = 0;
            // Boats sit at the middle of the cell's z range, moved -100 for the player and +70 for
            // the bot. For z 0..400 that gives 100 or 270.
            if (typeUnit == TypeObjects.Boat) {
                if (side == Side.PLAYER) {
                    p1 = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 - 100;
                } else if (side == Side.BOT) {
                    p1 = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 + 70;
                }
            }

            int countUnit = 0;

            // Models per detachment: 3 when its potential is at least 3, 1 below 2, and 2 for
            // exactly 2. Siege weapons and boats always get one model.
            if (typeUnit != TypeObjects.Siege_Weapon && typeUnit != TypeObjects.Boat) {
                if (detachment.getArmyPotential().compareTo(BigInteger.valueOf(3)) >= 0) {
                    countUnit = 3;
                } else if (detachment.getArmyPotential().compareTo(BigInteger.valueOf(2)) < 0) {
                    countUnit = 1;
                } else if (detachment.getArmyPotential().compareTo(BigInteger.valueOf(3)) < 0) {
                    countUnit = 2;
                } else {
                    countUnit = startPotential.intValue();
                }
            } else {
                countUnit = 1;
            }

            for (int index = 0; index < countUnit; index++) {
                if (typeUnit != TypeObjects.Boat) {
                    detachment.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeUnit,
                            controlPointOnMap.getControlPointUnits(
                                    side == Side.BOT ? Position.LEFT : Position.RIGHT,
                                    index,
                                    cell,
                                    detachment.getArmyPotential().compareTo(BigInteger.valueOf(3)) > 0 ? 3 : countUnit,
                                    typeUnit), cell, rotate, position, index));
                } else {
                    detachment.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeUnit,
                            new Vector3(cell.getX2() - ((cell.getX2() - cell.getX()) / 2) + 80, 5, p1), cell, rotate, position, index));
                }
            }

            // Each model carries an equal share of the detachment potential, kept to 10 decimals,
            // so 10 over 3 models gives 3.3333333333. Dividing by an empty getInfo() would throw
            // ArithmeticException.
            BigDecimal potential = new BigDecimal(detachment.getArmyPotential()).divide(BigDecimal.valueOf(detachment.getInfo().size()), 10, RoundingMode.HALF_UP);
            BigDecimal startArmyPotential = new BigDecimal(detachment.getArmyPotential());

            for (InstancedInfo info : detachment.getInfo()) {
                info.setPartDetachmentPotential(potential);
                info.setPartStartArmyPotential(startArmyPotential);
                info.setAct(Act.LIVE);
            }

            if (!baseCollections.containsKey(side)) {
                CopyOnWriteArrayList<Detachment> detachments = new CopyOnWriteArrayList<>();
                detachments.add(detachment);
                baseCollections.put(side, detachments);
            } else {
                baseCollections.get(side).add(detachment);
            }

            // Forest gives SPY to any unit, a hill gives ATTACK to archers, and riders get POWER
            // anywhere except on a hill. Boats always get NONE.
            if (typeUnit != TypeObjects.Boat) {
                if (cell.getGround() == TypeObjects.Tree) {
                    detachment.setEffect(Effect.SPY);
                } else if (cell.getGround() == TypeObjects.Hill && typeUnit == TypeObjects.Archer) {
                    detachment.setEffect(Effect.ATTACK);
                } else if (detachment.getTypeObjects() == TypeObjects.Rider && cell.getGround() != TypeObjects.Hill) {
                    detachment.setEffect(Effect.POWER);
                } else if (detachment.getTypeObjects() == TypeObjects.Rider && cell.getGround() == TypeObjects.Hill) {
                    detachment.setEffect(Effect.NONE);
                } else {
                    detachment.setEffect(Effect.NONE);
                }
            } else {
                detachment.setEffect(Effect.NONE);
            }

            detachment.setCellDetachment(cell);
            detachment.setCountStep(Map3DConstants.getStepsByType(typeUnit));
            // Bots face LEFT and every other side faces RIGHT.
            detachment.setDirection(side == Side.BOT ? Position.LEFT : Position.RIGHT);
            detachment.setEffectSpy(cell.getGround() == TypeObjects.Tree);

            detachment.updateHpDetachment();
            float yy = 0;
            float zz = 0;

            // Per-type rotation offsets for the gun model. Units not listed here use zero.
            if(typeUnit == TypeObjects.Swordsman || typeUnit == TypeObjects.Rider){
                zz = 30;
            }else if(typeUnit == TypeObjects.Spearmen){
                zz = 90;
            }else if(typeUnit == TypeObjects.Archer){
                zz = -90;
                yy = 15;
            }

            if (typeUnit != TypeObjects.Siege_Weapon && typeUnit != TypeObjects.Boat) {
                // Guns are added in getInfo() order, so gun i belongs to model i.
                for (int index = 0; index < detachment.getInfo().size(); index++) {
                    // The hand point is picked from each model's own direction, and any direction
                    // other than RIGHT, LEFT or TOP uses the bottom hand.
                    Vector3 cpGunHand = detachment.getInfo().get(index).getDirection() == Position.RIGHT ?
                        controlPointOnMap.getPositionRightHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size()) :
                        detachment.getInfo().get(index).getDirection() == Position.LEFT ?
                        controlPointOnMap.getPositionLeftHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size()) :
                        detachment.getInfo().get(index).getDirection() == Position.TOP ?
                        controlPointOnMap.getPositionTopHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size()) :
                        controlPointOnMap.getPositionBottomHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size());

                    detachment.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody(Map3DConstants.getGunByModel(typeUnit), cpGunHand, cell, yy, 0, zz));
                    rotateGuns(detachment.getGuns().get(index), detachment.getDirection(), detachment.getInfo().get(0).getTypeObjects());
                }
            }

            if (typeUnit == TypeObjects.Siege_Weapon) {
                for (InstancedInfo unit : detachment.getInfo()) {
                    Vector3 position2 = controlPointOnMap.getControlPointUnits(
                            detachment.getDirection(),
                            unit.getNumberUnitsOnDetachment(),
                            unit.getCurrentCell(),
                            detachment.getInfo().size(),
                            unit.getTypeObjects());

                    // Siege models are raised 10 when the potential is at most 3 or the cell is a
                    // hill, and bots get another 10, making 20.
                    if (startPotential.compareTo(BigInteger.valueOf(3)) <= 0
                            || detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                        position2.y += 10;
                        if (side == Side.BOT) {
                            position2.y = position2.y + 10;
                        }
                    }

                    unit.setPosition(position2);
                }
            }

            if (detachment.getInfo().size() == 3 && detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat) {
                for (InstancedInfo unit : detachment.getInfo()) {
                    Vector3 newPosition = new Vector3(detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).getPosition());

                    if (detachment.getTypeObjects() == TypeObjects.Rider) {
                        newPosition.y += 0f;
                    }

                    detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).setPosition(newPosition);
                }
            }

            // On a hill, guns are corrected by type. With fewer than 3 models, swordsmen move up
            // 10 and riders down 10. With 3 models, spearmen move down 20 and swordsmen and riders
            // move down 40.
            if(detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat
                    && detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                for (InstancedInfo unit : detachment.getInfo()) {
                    // Guns are looked up by the unit's number in the detachment, which must match
                    // its position in getGuns().
                    Vector3 newPosition = new Vector3(detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).getPosition());

                    if(detachment.getInfo().size() < 3) {
                        if (detachment.getTypeObjects() == TypeObjects.Swordsman) {
                            newPosition.y += 10;
                        } else if(detachment.getTypeObjects() == TypeObjects.Rider) {
                            newPosition.y -= 10;
                        }
                    }else{
                        if(detachment.getTypeObjects() == TypeObjects.Spearmen) {
                            newPosition.y -= 20;
                        }else if(detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider) {
                            newPosition.y -= 40;
                        }
                    }

                    detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).setPosition(newPosition);
                }
            }

            // Hidden detachments are neither shown nor rendered, and are marked TEST so
            // translateGuns applies its TEST offset.
            if (!visible) {
                for (int j1 = 0; j1 < detachment.getInfo().size(); j1++) {
                    detachment.getInfo().get(j1).setVisible(false);
                    detachment.getInfo().get(j1).setRender(false);
                    // Siege weapons and boats have no guns, so there is nothing to hide for them.
                    if (detachment.getGuns().size() > 0) {
                        detachment.getGuns().get(j1).setVisible(false);
                        detachment.getGuns().get(j1).setRender(false);
                    }
                    detachment.setAct(Act.TEST);
                }
            }
        }
    }
}
