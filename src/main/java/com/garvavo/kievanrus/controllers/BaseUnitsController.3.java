package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WoundObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Resolves fights between detachments and schedules removal of the dead; registered as an
 * animation listener and disposable.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    public boolean isMove = false;
    boolean isFight = false;

    int countAnim = 0;

    private Timer.Task task, fireTask;

    private Timer.Task forFight;

    protected Detachment targetDetachment;

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();

    // Resolves a fight between two detachments: damage, casualties, wounds, effects
    // and the delayed removal of dead units.
    protected void checkedHP(Detachment mainDetachment, Detachment enemyDettachment) {
        // Any pending fight task is dropped before a new fight is resolved.
        if (forFight != null) {
            forFight.cancel();
        }
        forFight = null;

        Detachment defender = null;

        // The unit type is tested before the side, so boats and siege weapons always take their
        // target from their own controller and never use enemyDettachment.
        if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat &&
                mainDetachment.getSide() == Side.BOT) {
            defender = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(),
                    Side.PLAYER);
        } else if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat &&
                    mainDetachment.getSide() == Side.PLAYER) {
            defender = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(),
                    Side.BOT);
        }
        else if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                mainDetachment.getSide() == Side.BOT) {
            defender = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(),
                    Side.PLAYER);
        } else if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                mainDetachment.getSide() == Side.PLAYER) {
            defender = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(),
                    Side.BOT);
        }
        else if (mainDetachment.getSide() == Side.PLAYER) {
            // A step of -1 means no interactive sequence is running; otherwise the interactive
            // controller supplies the bot defender.
            if (GameController.ourInstance().interactiveController.getStep() == -1) {
                defender = getDetachmentByIndex(enemyDettachment.getCellDetachment().getIndexDetachment(), Side.BOT);
            } else {
                defender = GameController.ourInstance().interactiveController.getBot();
            }
        } else if (mainDetachment.getSide() == Side.BOT) {
            defender = getDetachmentByIndex(enemyDettachment.getCellDetachment().getIndexDetachment(), Side.PLAYER);
        }


        GameController.ourInstance().soundManager.stopAttack();
        if (defender != null) {
            fireTask = null;
            float tmpAttFactor = 1;
            if (mainDetachment.getTypeObjects() != defender.getTypeObjects()) {
                GameController.ourInstance().checkAnimCount(mainDetachment);
                GameController.ourInstance().checkAnimCount(defender);
            } else {
                GameController.ourInstance().checkAnimCount(mainDetachment);
            }

            // Riders fighting from a cell whose ground is Nothing get +10% attack.
            if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Rider &&
                    mainDetachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
                tmpAttFactor = 1.1f;
            }
            // Counter damage always gets at least 1.1; a rider defender gets 1.21 (1.1 * 1.1). The
            // ground tested is the attacker's cell, not the defender's.
            float tmpDefFactor = 1.1f;
            if ((defender != null ? defender.getInfo().get(0).getTypeObjects() : null) == TypeObjects.Rider &&
                    mainDetachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
                tmpDefFactor = 1.21f;
            }


            BigDecimal countDeadUnitsAttack;
            BigDecimal countDeadUnitsDefence;
            BigDecimal defencePower;


            // defencePower is the damage dealt to the defender, attPower the counter damage dealt to the attacker
            defencePower = new BigDecimal(ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects())) * tmpAttFactor * 1.1 * mainDetachment.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);


            // Counter damage when a BOT attacks reads the player's strength for the defender's
            // type. The player-attack case below swaps the sources: the player's own strength for
            // the attacker, the default strength times 1.1 for the bot defender.
            BigDecimal attPower = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects())).getStrengthWithLevelAndOfficers().intValue() * tmpDefFactor * defender.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);

            // Example: strength 10, attack factor 1.1, potential 100, defender health 20 gives
            // 10*1.1*100/20 = 55. A bot attacker gets the extra 1.1: 60.5 -> 61, since rounding is
            // UP. Any nonzero damage therefore costs at least 1 potential. A health of 0 makes the
            // quotient infinite or NaN, and new BigDecimal(double) then throws
            // NumberFormatException.
            if (mainDetachment.getSide() == Side.PLAYER) {
                defencePower = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects())).getStrengthWithLevelAndOfficers().intValue() * tmpAttFactor * mainDetachment.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);

                attPower = new BigDecimal(ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects())) * tmpDefFactor * 1.1 * defender.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);
            }

            countDeadUnitsDefence = defencePower;

            // A boat defender takes half damage from anything but siege weapons, boats and
            // archers. Example: 61 / 2 = 30.5 -> 31. Dividing by 2 always terminates, so divide()
            // without a MathContext cannot throw.
            if (defender.getInfo().get(0).getTypeObjects() == TypeObjects.Boat &&
                    (mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer)) {
                countDeadUnitsDefence = countDeadUnitsDefence.divide(new BigDecimal(2)).setScale(0, RoundingMode.UP);
            }

            TypeObjects typeObjects = defender.getInfo().get(0).getTypeObjects();
            WoundObject woundObjectDef = new WoundObject(typeObjects);
            TypeObjects typeObjects2 = mainDetachment.getInfo().get(0).getTypeObjects();
            WoundObject woundObjectAtt = new WoundObject(typeObjects2);

            woundObjectDef.setDamage(countDeadUnitsDefence.toBigInteger());
            // Damage equal to or above the remaining potential, or any interactive step above -1,
            // sends the defender to the destroyed branch whatever the damage.
            if (countDeadUnitsDefence.toBigInteger().compareTo(defender.getArmyPotential()) < 0 &&
                    GameController.ourInstance().interactiveController.getStep() <= -1) {
                GameController.ourInstance().countDefence = countDeadUnitsDefence.toBigInteger().intValue();
                // The subtraction comes before getCountDead, so that call sees the reduced
                // potential. countDefence keeps the potential lost, not the model count.
                defender.setArmyPotential(defender.getArmyPotential().subtract(countDeadUnitsDefence.toBigInteger()));
                countDeadUnitsDefence = getCountDead(defender, GameController.ourInstance().countDefence);
                if (!GameController.ourInstance().isPause) {
                    woundObjectDef.setPosition(defender.getCellDetachment());
                    GameController.ourInstance().addWound(defender.getInfo().get(0).getTypeObjects(), woundObjectDef);
                }
                // No model died: only wound animations play, one per model, and the detachment
                // waits.
                if (countDeadUnitsDefence.compareTo(BigDecimal.ZERO) == 0 &&
                        !GameController.ourInstance().isPause) {
                    GameController.ourInstance().setFlagDead(defender.getInfo().get(0).getTypeObjects());
                    defender.setAct(Act.WAIT);
                    GameController.ourInstance().setOnlyWound(defender.getInfo().get(0).getTypeObjects());
                    GameController.ourInstance().setCountAnimWhenNotDead(defender.getInfo().get(0).getTypeObjects(),
                            defender.getInfo().size());
                    GameController.ourInstance().setAnimation(defender,
                            ConstantsMap.getAnimationWoundId(defender.getInfo().get(0).getTypeObjects()));
                    GameController.ourInstance().setFlagFight(defender.getInfo().get(0).getTypeObjects(), true);
                } else {
                    setDeadAnimationBeforeTimer(defender, countDeadUnitsDefence.intValue(), defender.getInfo().get(0).getTypeObjects());
                }
                // A non-rider defender loses SPY, a rider trades it for POWER. The target index is
                // only written while it is still -1, so an existing target is kept.
                if (defender.getEffect() == Effect.SPY &&
                        defender.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                    defender.setEffect(Effect.NONE);
                    if (defender.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                    }
                    if (defender.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                            defender.getTestDecalActors() != null) {
                        defender.getTestDecalActors().updateUI();
                    }
                } else if (defender.getEffect() == Effect.SPY) {
                    defender.setEffect(Effect.POWER);
                    if (defender.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = defender.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(defender.getCellDetachment().getIndexDetachment());
                    }
                }
            } else {
                // For a destroyed player detachment, the value stored under its index is reset to
                // 0.
                if (defender.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit()
                            .putInt(String.valueOf(defender.getCellDetachment().getIndexDetachment()), 0).apply();
                }
                countDeadUnitsDefence = new BigDecimal(defender.getInfo().size());
                // The remaining potential has to be read before it is zeroed on the next line.
                GameController.ourInstance().countDefence = defender.getArmyPotential().intValue();
                defender.setArmyPotential(BigInteger.ZERO);
                GameController.ourInstance().healthController.removeStatusBar(defender.getKey());
                // The key becomes -1 only after its status bar has been removed, since the removal
                // needs the old key.
                defender.setKey(-1);
                setDeadAnimationBeforeTimer(defender, countDeadUnitsDefence.intValue(), defender.getInfo().get(0).getTypeObjects());
            }

            // Effectively-final copies, which the anonymous Timer.Task below needs in order to
            // capture these values.
            BigDecimal finalCountDeadUnitsDefence = countDeadUnitsDefence;
            // Only a melee attacker hitting a non-boat outside the interactive flow takes counter
            // damage. Archers, boats and siege weapons, or any attack on a boat, cost the attacker
            // nothing; the attacker is simply sent back.
            if (GameController.ourInstance().interactiveController.getStep() == -1 &&
                    (mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon &&
                            defender.getInfo().get(0).getTypeObjects() != TypeObjects.Boat)) {

                woundObjectAtt.setDamage(attPower.toBigInteger());
                // >= matches the defender rule: damage equal to the remaining potential destroys
                // the detachment.
                if (attPower.toBigInteger().compareTo(mainDetachment.getArmyPotential()) >= 0) {
                    if (mainDetachment.getSide() == Side.PLAYER) {
                        GameEngineController.getShared().edit()
                                .putInt(String.valueOf(mainDetachment.getCellDetachment().getIndexDetachment()), 0).apply();
                    }
                    countDeadUnitsAttack = new BigDecimal(mainDetachment.getInfo().size());
                    GameController.ourInstance().countAttack = mainDetachment.getArmyPotential().intValue();
                    mainDetachment.setArmyPotential(BigInteger.ZERO);
                    GameController.ourInstance().healthController.removeStatusBar(mainDetachment.getKey());
                    mainDetachment.setKey(-1);
                    setDeadAnimationBeforeTimer(mainDetachment, countDeadUnitsAttack.intValue(),
                            mainDetachment.getInfo().get(0).getTypeObjects());
                } else {
                    GameController.ourInstance().countAttack = attPower.toBigInteger().intValue();
                    mainDetachment.setArmyPotential(mainDetachment.getArmyPotential().
                            subtract(attPower.toBigInteger()));
                    countDeadUnitsAttack = getCountDead(mainDetachment, GameController.ourInstance().countAttack);
                    if (!GameController.ourInstance().isPause) {
                        woundObjectAtt.setPosition(mainDetachment.getCellDetachment());
                        GameController.ourInstance().addWound(mainDetachment.getInfo().get(0).getTypeObjects(), woundObjectAtt);
                    }
                    if (countDeadUnitsAttack.compareTo(BigDecimal.ZERO) == 0 &&
                            !GameController.ourInstance().isPause) {
                        GameController.ourInstance().setFlagDead(mainDetachment.getInfo().get(0).getTypeObjects());
                        mainDetachment.setAct(Act.WAIT);
                        GameController.ourInstance().setOnlyWound(mainDetachment.getInfo().get(0).getTypeObjects());
                        // On the attacker side the expected wound animations are added to
                        // countAnim, one per model.
                        countAnim += mainDetachment.getInfo().size();
                        GameController.ourInstance().setAnimation(mainDetachment,
                                ConstantsMap.getAnimationWoundId(mainDetachment.getInfo().get(0).getTypeObjects()));
                        isFight = true;
                    } else {
                        setDeadAnimationBeforeTimer(mainDetachment, countDeadUnitsAttack.intValue(),
                                mainDetachment.getInfo().get(0).getTypeObjects());
                    }
                    if (mainDetachment.getEffect() == Effect.SPY &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                        mainDetachment.setEffect(Effect.NONE);
                        if (mainDetachment.getSide() == Side.PLAYER &&
                                !GameController.ourInstance().isCatapultAndBoatLeft() &&
                                GameController.ourInstance().indexTargetDetachment == -1
                        ) {
                            GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                            UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                        }

                        if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                                mainDetachment.getTestDecalActors() != null) {
                            mainDetachment.getTestDecalActors().updateUI();
                        }
                    } else if (mainDetachment.getEffect() == Effect.SPY) {
                        mainDetachment.setEffect(Effect.POWER);
                        if (mainDetachment.getSide() == Side.PLAYER &&
                                !GameController.ourInstance().isCatapultAndBoatLeft() &&
                                GameController.ourInstance().indexTargetDetachment == -1
                        ) {
                            GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                            UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                        }
                    }
                }
            } else {
                mainDetachment.removeBones(true);
                mainDetachment.setAct(Act.WAIT);
                GameController.ourInstance().fighting = false;
                GameController.ourInstance().backPosition(mainDetachment);
                GameController.ourInstance().resetAttackersAndDefence(mainDetachment);
                GameController.ourInstance().resetAttackersAndDefence(defender);
                countDeadUnitsAttack = BigDecimal.ZERO;
                if (mainDetachment.getEffect() == Effect.SPY &&
                        mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                    mainDetachment.setEffect(Effect.NONE);
                    if (mainDetachment.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                    }

                    if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                            mainDetachment.getTestDecalActors() != null) {
                        mainDetachment.getTestDecalActors().updateUI();
                    }
                } else if (mainDetachment.getEffect() == Effect.SPY) {
                    mainDetachment.setEffect(Effect.POWER);
                    if (mainDetachment.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                    }
                }
            }

            BigDecimal finalCountDeadUnitsAttack = countDeadUnitsAttack;
            // Marks a damage calculation in progress; reset to -1 below when nobody died.
            GameController.ourInstance().isCalcDamage = 1;

            if (mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer &&
                    defender.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                // Archers and boat defenders do not move, so their previous cell values are not
                // restored here.
                GameController.ourInstance().comeBackLastCellPrevValues(defender);
            }

            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                defender.setAct(Act.TEST);
                GameController.ourInstance().interactiveController.incStep();
            } else {
                mainDetachment.setCountStep(0);
                mainDetachment.setAllowed(false);
            }

            // When both sides share a type, both registrations are keyed by that one type.
            if (mainDetachment.getTypeObjects() == defender.getTypeObjects()) {
                GameController.ourInstance().setDefence(defender.getTypeObjects(), defender.getCellDetachment().getIndexDetachment());
                GameController.ourInstance().setAttackers(defender.getTypeObjects(), mainDetachment.getCellDetachment().getIndexDetachment());
            } else {
                GameController.ourInstance().setAttackers(mainDetachment.getTypeObjects(), mainDetachment.getCellDetachment().getIndexDetachment());
                GameController.ourInstance().setDefence(defender.getTypeObjects(), defender.getCellDetachment().getIndexDetachment());
            }
            // After this point neither detachment keeps SPY. A destroyed rider that held SPY ends
            // with NONE, not POWER.
            if (defender.getEffect() == Effect.SPY) {
                defender.setEffect(Effect.NONE);
            }

            if (mainDetachment.getEffect() == Effect.SPY) {
                mainDetachment.setEffect(Effect.NONE);
            }

            if (mainDetachment.getSide() == Side.PLAYER) {
                GameController.ourInstance().isPlayerAttack = true;
            }

            if (mainDetachment.isEffectSpy()) {
                if (mainDetachment.getSide() == Side.BOT) {
                    if (mainDetachment.getIdAnim() == null) {
                        mainDetachment.hide();
                    }
                }
            }


            // && binds tighter than ||, so this reads (nobody died on either side and step <= -1)
            // OR isPause; while paused this branch runs even when units died.
            if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) <= 0 &&
                    finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) <= 0 &&
                    Interactive3DController.ourInstance().getStep() <= -1 || GameController.ourInstance().isPause) {
                if (GameController.ourInstance().isPause &&
                        (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 ||
                                finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0)) {
                    removeDeadUnitsOfScene(mainDetachment, defender, -1);
                } else {
                    // Paused with no deaths: both sides are put back on their previous cells
                    // without animation.
                    if (GameController.ourInstance().isPause) {
                        GameController.ourInstance().fighting = false;
                        GameController.ourInstance().comeBackLastCellPrevValues(defender);
                        defender.removeBones(true);
                        GameController.ourInstance().backPosition(defender);
                        GameController.ourInstance().comeBackLastCellPrevValues(mainDetachment);
                        mainDetachment.removeBones(true);
                        GameController.ourInstance().backPosition(mainDetachment);
                    }
                    if (Interactive3DController.ourInstance().getStep() == -1) {
                        mainDetachment.setAllowed(false);
                        mainDetachment.setCountStep(0);
                    }
                    defender.setAct(Act.WAIT);
                    mainDetachment.setAct(Act.WAIT);
                    isMove = false;
                    GameController.ourInstance().isCalcDamage = -1;
                    if (mainDetachment.getSide() == Side.PLAYER) {
                        GameController.ourInstance().setMovingUnits(false);
                    }
                    GameController.ourInstance().setToNullSelectedCell();
                    targetDetachment = null;
                    if (mainDetachment.getArmyPotential().intValue() > 0) {
                        mainDetachment.setAct(Act.WAIT);
                    }
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            }
            else {
                // The wound is shown only if some defender models survive.
                if (finalCountDeadUnitsDefence.compareTo(new BigDecimal(defender.getInfo().size())) < 0) {
                    woundObjectDef.setPosition(defender.getCellDetachment());
                    GameController.ourInstance().addWound(defender.getInfo().get(0).getTypeObjects(), woundObjectDef);
                }
                Detachment finalDefence = defender;
                // Dead models are removed after a 0.5 s delay; the step is read when the task
                // runs, which is after the incStep above, not when it is scheduled.
                Timer.schedule(task = new Timer.Task() {
                    @Override
                    public void run() {
                        // Attacker losses are only applied outside the interactive flow; with a
                        // step above -1 the defender always loses a fixed 3 models here.
                        if (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 &&
                                Interactive3DController.ourInstance().getStep() == -1) {
                            // Bones are restored first when the attacker has no models left to
                            // animate, because setDeadUnits works on them.
                            if (mainDetachment.getModels().size() == 0) {
                                mainDetachment.addBones();
                            }
                            setDeadUnits(mainDetachment.getInfo().get(0).getTypeObjects(),
                                    Interactive3DController.ourInstance().getStep() > -1 ? 3 : finalCountDeadUnitsAttack.intValue(),
                                    mainDetachment);
                        }
                        if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0 ||
                                Interactive3DController.ourInstance().getStep() > -1) {
                            setDeadUnits(finalDefence.getInfo().get(0).getTypeObjects(),
                                    Interactive3DController.ourInstance().getStep() > -1 ? 3
                                            : finalCountDeadUnitsDefence.intValue(), finalDefence);
                        }
                        task = null;
                    }
                }, 0.5f);
            }

            // Kills are credited to the player-side detachment in both branches, and the shared
            // counters are zeroed afterwards, so they never carry over to the next fight.
            if (mainDetachment.getSide() == Side.PLAYER) {
                if (mainDetachment != null) {
                    Map3DActivity.instance.updatePlayerAdapter(mainDetachment.getTypeObjects(), GameController.ourInstance().countAttack);
                }
                if (defender != null) {
                    Map3DActivity.instance.updateEnemyAdapter(defender.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                mainDetachment.setTotalDestroyedUnits(GameController.ourInstance().countDefence);
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }
            else if (mainDetachment.getSide() == Side.BOT) {
                if (defender != null) {
                    Map3DActivity.instance.updatePlayerAdapter(defender.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                if (mainDetachment != null) {
                    Map3DActivity.instance.updateEnemyAdapter(mainDetachment.getTypeObjects(), GameController.ourInstance().countAttack);
                }
                defender.setTotalDestroyedUnits(GameController.ourInstance().countAttack);
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }

            if (mainDetachment != null) {
                if (Interactive3DController.ourInstance().getStep() == -1) {
                    mainDetachment.setAllowed(false);
                    mainDetachment.setCountStep(0);
                }
            }
            GameController.ourInstance().fighting = false;

            if (GameController.ourInstance().rangedUnit) {
                GameController.ourInstance().rangedUnit = false;
            }
            if (mainDetachment != null) {
                changeInstancedRotate(mainDetachment, controlPointOnMap.getDegreesByDirection(mainDetachment.getDirection(),
                        mainDetachment.getTypeObjects()));
            }
        }
        else {
            // No defender was found: the player's pending move and cell selection are cleared so
            // input is not left locked.
            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().unSelectedCell(null);
                GameController.ourInstance().setToNullSelectedCell();
            }
        }
    }

}
