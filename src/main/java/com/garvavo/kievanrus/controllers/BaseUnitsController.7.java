package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.libgdx.model.Rider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the live detachments of each side and builds their unit and gun models, either fresh or
 * from saved records. It also receives animation callbacks for the animations started in
 * setAnimation.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * Lists are created lazily per side, so a side that never got units has no entry.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();


    /**
    * Module for add animate units in 3D model.
    * Creating a general detachment, arranging into sub-detachments, placing cells for battle formation, guns
    *
    * In the first cycle created 3 sub-detachments or fewer. In EnumMap add new detachment.
    * In the second cycle, if the common potential of detachment is less than 3.
    * The potential of each department must be greater than 0, so we create only 3 sub-detachments.
    * The following is the recording of the initial characteristics of the detachment -
    * potential, effects, etc.
    * Third cycle - review of all units in the sub-detachment. Add guns for each unit
    *
    */
    public void addUnits(Side side, float angle, Vector3 enemyTrainCargoPosition, TypeObjects typeObjects, int count, BigInteger armyPotential, boolean render) {
        BigInteger countBattleUnitsIncomingDetachmentCopy = armyPotential;

        // A bot with a positive potential and no requested count gets 1 to 3 sub-detachments, both
        // ends inclusive.
        if (side == Side.BOT && countBattleUnitsIncomingDetachmentCopy.compareTo(BigInteger.ZERO) > 0 && count == 0)
            count = MathUtils.random(1, 3);

        // Clamp the number of sub-detachments so that each can get a share of at least 1. A
        // potential of 2 allows two, and below 2 only one. This must run before the second clamp,
        // which can lower the count again.
        if (countBattleUnitsIncomingDetachmentCopy.compareTo(new BigInteger(String.valueOf(3))) < 0 && count > 2) {
            count = 2;
        }

        if (countBattleUnitsIncomingDetachmentCopy.compareTo(new BigInteger(String.valueOf(2))) < 0 && count > 1) {
            count = 1;
        }

        for (int r = 0; r < count; r++) {
            Detachment d = new Detachment();
                Cell cell;
                if (typeObjects != TypeObjects.Boat) {
                     cell = GameController.ourInstance().worldModelsController.getFreeCell(side);
                } else {
                     cell = GameController.ourInstance().worldModelsController.getFreeCellForBoat(side, count);
                }
                d.setSide(side);
                d.setTypeObjects(typeObjects);
                // The three-way split always sums back to the whole potential. For 10 (remainder
                // 1) the shares are 3, 3, 4. For 11 (remainder 2) they are 3, 4, 4. For 9 they are
                // 3, 3, 3. Changing one rounding mode breaks that sum.
                if(count == 3) {
                    if (r == 2) {
                        d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, RoundingMode.UP).toBigInteger());
                    } else if (armyPotential.intValue() % 3 == 1) {
                        d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, RoundingMode.DOWN).toBigInteger());
                    } else {
                        RoundingMode roundingMode = r == 0 ? RoundingMode.DOWN : RoundingMode.UP;
                        d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, roundingMode).toBigInteger());
                    }
                } else if(count == 2) {
                    // Two sub-detachments round down, then up, so 7 becomes 3 + 4 and nothing is
                    // lost.
                    RoundingMode roundingMode = r == 0 ? RoundingMode.DOWN : RoundingMode.UP;
                    d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, roundingMode).toBigInteger());
                } else {
                    // One sub-detachment keeps the whole potential.
                    d.setArmyPotential(armyPotential);
                }

                // Only boats use z. It is the middle of the cell's z range, pushed 100 back for
                // the player and 70 forward for the bot.
                float z = 0;
                if (typeObjects == TypeObjects.Boat && side == Side.PLAYER) {
                    z = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 - 100;
                } else if (typeObjects == TypeObjects.Boat && side == Side.BOT) {
                    z = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 + 70;
                }

                // Siege weapons and boats are always a single model. Other types get one model per
                // point of potential, up to 3.
                BigInteger countBattleUnitsPerDetachment = BigInteger.ONE;
                if (typeObjects == TypeObjects.Siege_Weapon || typeObjects == TypeObjects.Boat) {
                    countBattleUnitsPerDetachment = BigInteger.ONE;
                } else {
                    if (d.getArmyPotential().compareTo(BigInteger.valueOf(3)) >= 0) {
                        countBattleUnitsPerDetachment = BigInteger.valueOf(3);
                    } else if (d.getArmyPotential().compareTo(BigInteger.valueOf(2)) < 0) {
                        countBattleUnitsPerDetachment = BigInteger.ONE;
                    } else if (d.getArmyPotential().compareTo(BigInteger.valueOf(3)) < 0) {
                        countBattleUnitsPerDetachment = BigInteger.valueOf(2);
                    } else {
                        countBattleUnitsPerDetachment = countBattleUnitsIncomingDetachmentCopy;
                    }
                }

                for (int j = 0; j < countBattleUnitsPerDetachment.intValue(); j++) {
                    if (typeObjects != TypeObjects.Boat) {
                        // Bots are placed facing LEFT and players facing RIGHT. When the share is
                        // above 3, the formation is laid out for 3 slots.
                        d.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeObjects, controlPointOnMap.getControlPointUnits(side == Side.BOT ? Position.LEFT : Position.RIGHT, j, cell, d.getArmyPotential().compareTo(BigInteger.valueOf(3)) > 0 ? 3 : countBattleUnitsPerDetachment.intValue(), typeObjects), cell, angle, enemyTrainCargoPosition, j));
                    } else {
                        // Boats ignore the control points and sit 80 past the cell's x middle, at
                        // height 5.
                        d.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeObjects, new Vector3(cell.getX2() - (cell.getX2() - cell.getX()) / 2 + 80, 5, z), cell, angle, enemyTrainCargoPosition, j));
                    }
                }

                BigInteger potenialCount = BigInteger.ONE;
                // Each unit carries an equal share of the detachment potential, kept to 10
                // decimals. For example, 10 over 3 units gives 3.3333333333 each.
                // addUnitsAfterSave sums these shares and rounds HALF_UP, so 9.9999999999 restores
                // 10.
                final BigDecimal divDetachmentPotential = new BigDecimal(d.getArmyPotential())
                                                       .divide(BigDecimal.valueOf(d.getInfo().size()),
                                                               10, RoundingMode.HALF_UP);
                final BigDecimal startArmyPotential = new BigDecimal(d.getArmyPotential());

                for (final InstancedInfo instancedInfo : d.getInfo()) {
                    instancedInfo.setPartDetachmentPotential(divDetachmentPotential);
                    instancedInfo.setPartStartArmyPotential(startArmyPotential);
                    instancedInfo.setAct(Act.LIVE);
                }

                if (!baseCollections.containsKey(side)) {
                    CopyOnWriteArrayList<Detachment> collectionDetachments = new CopyOnWriteArrayList<>();
                    collectionDetachments.add(d);
                    baseCollections.put(side, collectionDetachments);
                } else {
                    baseCollections.get(side).add(d);
                }

                // Terrain bonus: any land unit in a tree cell gets SPY. Archers on a hill get
                // ATTACK. Riders anywhere but a hill get POWER.
                if (typeObjects != TypeObjects.Boat) {
                    if (cell.getGround() == TypeObjects.Tree) {
                        d.setEffect(Effect.SPY);
                    } else if (cell.getGround() == TypeObjects.Hill && typeObjects == TypeObjects.Archer) {
                        d.setEffect(Effect.ATTACK);
                    } else if (d.getTypeObjects() == TypeObjects.Rider && cell.getGround() != TypeObjects.Hill) {
                        d.setEffect(Effect.POWER);
                    } else if (d.getTypeObjects() == TypeObjects.Rider && cell.getGround() == TypeObjects.Hill) {
                        d.setEffect(Effect.NONE);
                    } else {
                        d.setEffect(Effect.NONE);
                    }
                } else {
                    d.setEffect(Effect.NONE);
                }

                d.setCellDetachment(cell);
                d.setCountStep(ConstantsMap.getStepsByType(typeObjects));
                d.setDirection(side == Side.BOT ? Position.LEFT : Position.RIGHT);
                d.updateHpDetachment();

                // Weapon tilt per unit type. Archer bows are also lifted 15 above the hand point.
                float offsetHeight = 0;
                float angleGun = 0;
                if (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider) {
                    angleGun = 30f;
                } else if (typeObjects == TypeObjects.Spearmen) {
                    angleGun = 90f;
                } else if (typeObjects == TypeObjects.Archer) {
                    angleGun = -90f;
                    offsetHeight = 15f;
                }

                Vector3 group1;

                Vector3 gun;

                if (!(typeObjects == TypeObjects.Siege_Weapon) && !(typeObjects == TypeObjects.Boat)) {
                    for (int k = 0; k < d.getInfo().size(); k++) {
                        // The hand point follows each unit's own direction. Any direction other
                        // than RIGHT, LEFT or TOP uses the bottom hand.
                        group1 = d.getInfo().get(k).getDirection() == Position.RIGHT ? controlPointOnMap.getPositionRightHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size()) :
                                d.getInfo().get(k).getDirection() == Position.LEFT ? controlPointOnMap.getPositionLeftHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size()) :
                                        d.getInfo().get(k).getDirection() == Position.TOP ? controlPointOnMap.getPositionTopHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size()) :
                                                controlPointOnMap.getPositionBottomHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size());
                        gun = group1;
                        d.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody(ConstantsMap.getGunByModel(typeObjects), gun, cell, offsetHeight, 0, angleGun));

                        // The rotation uses the first unit's type, which is the same for the whole
                        // detachment.
                        rotateGuns(d.getGuns().get(k), d.getDirection(), d.getInfo().get(0).getTypeObjects());
                    }
                }

                // This tests the incoming total potential, not this sub-detachment's share. Siege
                // units are moved onto their control points and raised by 10 only when the whole
                // army is 3 or less.
                if (armyPotential.compareTo(BigInteger.valueOf(3)) <= 0) {
                    if (typeObjects == TypeObjects.Siege_Weapon) {
                        for (final InstancedInfo instancedInfo : d.getInfo()) {
                            final Vector3 offsetUnits = controlPointOnMap.getControlPointUnits(d.getDirection(),
                                                                                            instancedInfo.getNumberUnitsOnDetachment(),
                                                                                            instancedInfo.getCurrentCell(), d.getInfo().size(), instancedInfo.getTypeObjects());
                            offsetUnits.y += 10;
                            instancedInfo.setPosition(offsetUnits);
                        }
                    }
                }

                // Full 3-unit infantry or rider formations need the weapons lifted. Swordsmen are
                // also pushed 5 along z.
                if (d.getInfo().size() == 3 && !(d.getTypeObjects() == TypeObjects.Siege_Weapon) && !(d.getTypeObjects() == TypeObjects.Boat)) {
                    for (final InstancedInfo instancedInfo : d.getInfo()) {
                        // Guns are looked up by each unit's number in the detachment, so unit
                        // numbers must equal gun indices. Both are filled in the same order above.
                        final Vector3 offsetGun = new Vector3(d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).getPosition());
                        if (d.getTypeObjects() == TypeObjects.Rider) {
                            offsetGun.y += 20;
                        }

                        if (d.getTypeObjects() == TypeObjects.Swordsman) {
                            offsetGun.z += 5;
                            offsetGun.y += 20;
                        }

                        d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).setPosition(offsetGun);
                    }
                }

                // On a hill, smaller formations lift swordsman weapons and lower rider weapons.
                // Full formations lower spear weapons by 20, and sword and rider weapons by 40.
                if (!(d.getTypeObjects() == TypeObjects.Siege_Weapon) && !(d.getTypeObjects() == TypeObjects.Boat) && d.getCellDetachment().getGround() == TypeObjects.Hill) {
                    // fix position guns in ground hill
                    for (final InstancedInfo instancedInfo : d.getInfo()) {
                        final Vector3 offsetGun = new Vector3(d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).getPosition());
                        if (d.getInfo().size() < 3) {
                            if (d.getTypeObjects() == TypeObjects.Swordsman) {
                                offsetGun.y += 10;
                            } else if (d.getTypeObjects() == TypeObjects.Rider) {
                                offsetGun.y -= 10;
                            }
                        } else {
                            if (d.getTypeObjects() == TypeObjects.Spearmen) {
                                offsetGun.y -= 20;
                            } else if (d.getTypeObjects() == TypeObjects.Swordsman || d.getTypeObjects() == TypeObjects.Rider) {
                                offsetGun.y -= 40;
                            }
                        }

                        d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).setPosition(offsetGun);
                    }
                }

                // Units added without rendering are hidden and the detachment is marked TEST.
                if (!render) {
                    for (int mi = 0; mi < d.getInfo().size(); mi++) {
                        d.getInfo().get(mi).setVisible(false);
                        d.getInfo().get(mi).setRender(false);

                        // Siege weapons and boats have no guns, so only their units are hidden.
                        if (d.getGuns().size() > 0) {
                            d.getGuns().get(mi).setVisible(false);
                            d.getGuns().get(mi).setRender(false);
                        }

                        d.setAct(Act.TEST);
                    }
                }
        }
    }

    /**
     * Rotates a gun model according to the facing direction and the unit type.
     * */
    private void rotateGuns(InstancedInfo gun, Position position, TypeObjects typeObjects) {
        if (position == Position.TOP && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gun.setRotate(0, 30 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.DOWN && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gun.setRotate(0, -30 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.LEFT && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gun.setRotate(-30 * MathUtils.degreesToRadians, 0, 0);
        } else if (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider) {
            gun.setRotate(30 * MathUtils.degreesToRadians, 0, 0);
        } else if (position == Position.TOP && typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(0, 90 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.DOWN && typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(0, -90 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.LEFT && typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(-90 * MathUtils.degreesToRadians, 0, 0);
        } else if (typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(90 * MathUtils.degreesToRadians, 0, 0);
        } else if ((position == Position.TOP || position == Position.DOWN)
                && typeObjects == TypeObjects.Archer) {
            gun.setRotate(-90 * MathUtils.degreesToRadians,
                    90 * MathUtils.degreesToRadians, 0);
        } else if (typeObjects == TypeObjects.Archer) {
            gun.setRotate(-90 * MathUtils.degreesToRadians,
                    0, 5 * MathUtils.degreesToRadians);
        }
    }



    /**
     * Rebuilds one detachment from saved unit records. Every record is taken to belong to the same
     * detachment, and the first one supplies the cell, side, steps, type, act and direction. An
     * empty list does nothing.
     */
    public void addUnitsAfterSave(CopyOnWriteArrayList<InstancedInfo> instancedInfoArrayList) {
        if (instancedInfoArrayList.size() > 0) {
            BigDecimal armyPotential = BigDecimal.ZERO;
            for (int i = 0; i < instancedInfoArrayList.size(); i++) {
                // Renumber the units 0..n-1 so that gun k, added below, lines up with unit k.
                instancedInfoArrayList.get(i).setNumberUnitsOnDetachment(i);
                instancedInfoArrayList.get(i).setRender(true);
                instancedInfoArrayList.get(i).setVisible(true);
                armyPotential = armyPotential.add(instancedInfoArrayList.get(i).getPartDetachmentPotential());
            }

            // Only the integer part is tested, so a saved share total of 0.6 counts as zero and
            // the records are deleted, even though HALF_UP below would round it to 1.
            if (armyPotential.toBigInteger().compareTo(BigInteger.ZERO) > 0) {

                Detachment detachment = new Detachment();
                detachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[instancedInfoArrayList.get(0).getCurrentCell().getColumn()][instancedInfoArrayList.get(0).getCurrentCell().getRow()]);
                detachment.setSide(instancedInfoArrayList.get(0).getSide());
                detachment.addUnitsToDetachment(instancedInfoArrayList);

                detachment.setCountStep(instancedInfoArrayList.get(0).getSteps());
                detachment.setTypeObjects(instancedInfoArrayList.get(0).getTypeObjects());
                // The rebuilt detachment stays in TEST only if its first record was saved in TEST.
                // Otherwise it waits.
                if(instancedInfoArrayList.get(0).getAct() != Act.TEST) {
                    detachment.setAct(Act.WAIT);
                } else {
                    detachment.setAct(Act.TEST);
                }

                detachment.setDirection(instancedInfoArrayList.get(0).getDirection());
                detachment.setArmyPotential(armyPotential.setScale(0, RoundingMode.HALF_UP).toBigInteger());

                if (!baseCollections.containsKey(detachment.getSide())) {
                    CopyOnWriteArrayList<Detachment> collectionDetachments = new CopyOnWriteArrayList<>();
                    collectionDetachments.add(detachment);
                    baseCollections.put(detachment.getSide(), collectionDetachments);
                } else {
                    baseCollections.get(detachment.getSide()).add(detachment);
                }

                // The same terrain bonus rules as in addUnits. A rider on a hill ends in NONE.
                if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                    detachment.setEffect(Effect.SPY);
                } else if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer) {
                    detachment.setEffect(Effect.ATTACK);
                } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getCellDetachment().getGround() != TypeObjects.Hill) {
                    detachment.setEffect(Effect.POWER);
                } else {
                    detachment.setEffect(Effect.NONE);
                }

                float offsetHeight = 0;
                float angleGun = 0;
                if (instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Swordsman || instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Rider) {
                    angleGun = 30f;
                } else if (instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Spearmen) {
                    angleGun = 90f;
                } else if (instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Archer) {
                    // After a load, archer bows are lifted 5, not the 15 used when units are first
                    // added.
                    offsetHeight = 5f;
                    angleGun = -90f;
                }

                Vector3 group1;

                Vector3 gun;
                if (!(detachment.getTypeObjects() == TypeObjects.Siege_Weapon) && !(detachment.getTypeObjects() == TypeObjects.Boat)) {
                    for (int k = 0; k < detachment.getInfo().size(); k++) {
                        group1 = detachment.getDirection() == Position.RIGHT ? controlPointOnMap.getPositionRightHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                                detachment.getDirection() == Position.LEFT ? controlPointOnMap.getPositionLeftHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                                        detachment.getDirection() == Position.TOP ? controlPointOnMap.getPositionTopHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                                                controlPointOnMap.getPositionBottomHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                        gun = group1;
                        detachment.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody
                                (ConstantsMap.getGunByModel(detachment.getInfo().get(k).getTypeObjects()), gun,
                                        detachment.getInfo().get(k).getCurrentCell(), offsetHeight, 0, angleGun));

                        // Guns are shown right away only when the interaction step is -1.
                        if (GameController.ourInstance().interactiveController.getStep() == -1) {
                            detachment.getGuns().get(k).setRender(true);
                            detachment.getGuns().get(k).setVisible(true);
                        }

                        // This runs once for every unit inside the loop, not once per detachment.
                        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                        final Vector3 offsetUnits = controlPointOnMap.getControlPointUnits(detachment.getDirection(), k, detachment.getCellDetachment(), detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects());
                        // Restored units are placed on their control point and raised 110.
                        offsetUnits.y += 110;
                        detachment.getInfo().get(k).setPosition(offsetUnits);

                        rotateGuns(detachment.getGuns().get(k), detachment.getDirection(), detachment.getInfo().get(0).getTypeObjects());
                    }
                }

                detachment.updateHpDetachment();
            } else {
                for (final InstancedInfo instancedInfo : instancedInfoArrayList) {
                    GameEngineController.getSave3DRepository().update(instancedInfo.deleteInfo());
                    GameEngineController.getSave3DRepository().update(instancedInfo.deleteData());
                }
                GameEngineController.getSave3DRepository().removeDetachmentByType(instancedInfoArrayList.get(0).getTypeObjects(), instancedInfoArrayList);
            }
        }
    }

    /**
     * Plays an animation once with a 0.2 blend, reporting back to this controller. Attack and
     * death play at normal speed unless speed mode is on. Every other animation always plays at
     * double speed.
     */
    public void setAnimation(Objects model, String animAttack, TypeObjects typeObjects) {
        model.getAnimationController().animate(animAttack,
                1,

                (animAttack.contains(ConstantsMap.getAnimationAttackId(typeObjects, false)) ||
                        animAttack.contains(ConstantsMap.getAnimationDeadId(typeObjects))) && !GameController.ourInstance().isSpeedActive ?
                        1f :
                        2f,

                this, 0.2f);

        // A dying rider also plays the death animation on its mount's controller, without a
        // listener, at the same speed rule.
        if (typeObjects == TypeObjects.Rider && animAttack.contains(ConstantsMap.getAnimationDeadId(typeObjects))) {
            ((Rider) model).getController().animate("character|death_character",
                    1,
                    !GameController.ourInstance().isSpeedActive ? 1f : 2f,
                    null, 0.2f);
        }
    }
}
