package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import com.garvavo.kievanrus.models.PlayerCountry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Shared fight resolution for 3D battle unit controllers, and an animation listener for the
 * resulting death and wound animations.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * Pending task that applies the delayed death animations. It is null when none is scheduled.
     */
    private Timer.Task task;

    protected Detachment targetDetachment;

    /**
     * Set to false whenever a fight ends with nothing left to animate.
     */
    public boolean isMove = false;
    boolean isFight = false;
    /**
     * Number of models whose wound animation is expected to finish.
     */
    int countAnim = 0;
    private Timer.Task fireTask;

    // Resolves a fight: computes the damage both sides take, applies casualties,
    // schedules the death animations and updates the battle state afterwards.
    protected void checkedHP( Detachment detachment, Detachment cellDetachment) {
        cancelTimerFight();
        Detachment defenceDetachment = null;
        // Boats and siege weapons attack the target held by their own controller, not the clicked
        // cell. The defender is looked up on the opposite side.
        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                && detachment.getSide() == Side.BOT) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(), Side.PLAYER);
        } else if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                && detachment.getSide() == Side.PLAYER) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(), Side.BOT);
        } else if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon
                && detachment.getSide() == Side.BOT) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(), Side.PLAYER);
        } else if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon
                && detachment.getSide() == Side.PLAYER) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(), Side.BOT);
        } else if (detachment.getSide() == Side.PLAYER) {
            // Step -1 means no interactive sequence. During one, the player always fights the
            // interactive bot.
            if (GameController.ourInstance().interactiveController.getStep() == -1) {
                defenceDetachment = getDetachmentByIndex(cellDetachment.getCellDetachment().getIndexDetachment(), Side.BOT);
            } else {
                defenceDetachment = GameController.ourInstance().interactiveController.getBot();
            }
        } else if (detachment.getSide() == Side.BOT) {
            defenceDetachment = getDetachmentByIndex(cellDetachment.getCellDetachment().getIndexDetachment(), Side.PLAYER);
        }
        GameController.ourInstance().soundManager.stopAttack();
        // With no defender the fight is abandoned. Selection is cleared only on the player's turn.
        if (defenceDetachment == null) {

            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().unSelectedCell(null);
                GameController.ourInstance().setToNullSelectedCell();
            }

            return;
        }

        // Any pending fire task is dropped once a defender is found.
        fireTask = null;

        // Same-type fights are counted once so the animation counter is not raised twice.
        if (detachment.getTypeObjects() == defenceDetachment.getTypeObjects()) {
            GameController.ourInstance().checkAnimCount(detachment);
        } else {
            GameController.ourInstance().checkAnimCount(detachment);
            GameController.ourInstance().checkAnimCount(defenceDetachment);
        }

        float powerDamagePercent = 1f;

        // Riders attacking from plain ground deal 10% more.
        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Rider && detachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
            powerDamagePercent = 1.1f;
        }

        // Defenders get 1.1 by default. A defending rider gets 1.21 (1.1 × 1.1) when the attacker
        // stands on plain ground.
        float powerDamagePercentDefence = 1.1f;
        if (defenceDetachment != null && defenceDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Rider) {
            if (detachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
                powerDamagePercentDefence = 1.21f;
            }
        }
        // Bot attack damage is default strength × terrain bonus × 1.1 × attacker potential ÷
        // defender unit health, rounded up. With strength 10, potential 50 and health 20: 10 × 1.1
        // × 50 / 20 = 27.5, which becomes 28.
        double power = ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) * powerDamagePercent;
        double playerArmyPotential = detachment.getArmyPotential().intValue();
        // The defender side uses unit health only. Its own potential does not reduce incoming
        // damage.
        double defenceArmyPotential = ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects()));

        BigDecimal attackFormula = new BigDecimal(power * 1.1 * playerArmyPotential / defenceArmyPotential);

        attackFormula = attackFormula.setScale(0, RoundingMode.UP);
        // Counter damage to a bot attacker uses the player's stats for the defending unit type,
        // since the defender is then the player. It is divided to 5 decimals and then rounded up,
        // so any fraction costs one more unit.
        BigDecimal defenceCountDead = PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects()))
                .getStrengthWithLevelAndOfficers().multiply(new BigDecimal(defenceDetachment.getArmyPotential().intValue() * powerDamagePercentDefence)).divide(new BigDecimal(ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()))), 5, RoundingMode.HALF_UP);

        defenceCountDead = defenceCountDead.setScale(0, RoundingMode.UP);
        // When the player attacks, the two formulas swap: the player's side always uses its
        // levelled and officered strength, and the bot side always uses the default strength times
        // 1.1.
        if (detachment.getSide() == Side.PLAYER) {
            attackFormula = PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()))
                    .getStrengthWithLevelAndOfficers().multiply(new BigDecimal(detachment.getArmyPotential().intValue() * powerDamagePercent)).divide(new BigDecimal(ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects()))), 5, RoundingMode.HALF_UP);

            attackFormula = attackFormula.setScale(0, RoundingMode.UP);

            double defencePower = ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects())) * powerDamagePercentDefence;
            double defencePotential = defenceDetachment.getArmyPotential().intValue();
            double attackHealth = ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()));
            defenceCountDead = new BigDecimal(defencePower * 1.1 * defencePotential / attackHealth);

            defenceCountDead = defenceCountDead.setScale(0, RoundingMode.UP);
            // Destroyed units are capped at what the defender actually had.
            if (attackFormula.toBigInteger().compareTo(defenceDetachment.getArmyPotential()) >= 0) {
                detachment.setTotalDestroyedUnits(defenceDetachment.getArmyPotential().intValue());
            } else {
                detachment.setTotalDestroyedUnits(attackFormula.intValue());
            }
        } else if (detachment.getTypeObjects() != TypeObjects.Archer && detachment.getTypeObjects() != TypeObjects.Boat && detachment.getTypeObjects() != TypeObjects.Siege_Weapon && defenceDetachment.getTypeObjects() != TypeObjects.Boat) {
            if (defenceCountDead.toBigInteger().compareTo(detachment.getArmyPotential()) >= 0) {
                defenceDetachment.setTotalDestroyedUnits(detachment.getArmyPotential().intValue());
            } else {
                defenceDetachment.setTotalDestroyedUnits(defenceCountDead.intValue());
            }
        }
        // Melee units hitting a boat deal half damage, rounded up: 27 becomes 14. Archers, boats
        // and siege weapons keep full damage.
        if (defenceDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat && (detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer)) {
            attackFormula = attackFormula.divide(new BigDecimal(2)).setScale(0, RoundingMode.UP);
        }

        TypeObjects typeAttack = defenceDetachment.getInfo().get(0).getTypeObjects();
        WoundObject woundObject = new WoundObject(typeAttack);
        TypeObjects typeDefence = detachment.getInfo().get(0).getTypeObjects();
        WoundObject woundDefenceObject = new WoundObject(typeDefence);
        woundObject.setDamage(attackFormula.toBigInteger());
        BigDecimal countDefence;
        // In an interactive step the defender is always wiped out, whatever the damage.
        if (attackFormula.toBigInteger().compareTo(defenceDetachment.getArmyPotential()) >= 0 || GameController.ourInstance().interactiveController.getStep() > -1) {
            if (defenceDetachment.getSide() == Side.PLAYER) {
                // A player detachment that is wiped out has its stored count, keyed by detachment
                // index, set to 0.
                GameEngineController.getShared().edit().putInt(String.valueOf(defenceDetachment.getCellDetachment().getIndexDetachment()), 0).apply();
            }
            countDefence = new BigDecimal(defenceDetachment.getInfo().size());
            // Records the losses actually taken, which is the remaining potential and not the
            // overkill damage.
            GameController.ourInstance().countDefence = defenceDetachment.getArmyPotential().intValue();
            defenceDetachment.setArmyPotential(BigInteger.ZERO);
            defenceDetachment.getTestDecalActors().setRender(false);
            defenceDetachment.setKey(-1);
            // Every model in the detachment is passed to the death animation.
            setDeadAnimationBeforeTimer(defenceDetachment, countDefence.intValue(), defenceDetachment.getInfo().get(0).getTypeObjects());
        } else {
            GameController.ourInstance().countDefence = attackFormula.toBigInteger().intValue();
            defenceDetachment.setArmyPotential(defenceDetachment.getArmyPotential().subtract(attackFormula.toBigInteger()));
            // Turns lost potential into the number of models to remove. Zero means the unit only
            // gets wounded and none dies.
            countDefence = getCountDead(defenceDetachment, GameController.ourInstance().countDefence);
            if (!GameController.ourInstance().isPause) {
                woundObject.setPosition(defenceDetachment.getCellDetachment());
                GameController.ourInstance().addWound(defenceDetachment.getInfo().get(0).getTypeObjects(), woundObject);
            }
            // When no model dies, a wound animation plays instead of a death. This is skipped
            // while paused.
            if (countDefence.compareTo(BigDecimal.ZERO) == 0 && !GameController.ourInstance().isPause) {
                GameController.ourInstance().setFlagDead(defenceDetachment.getInfo().get(0).getTypeObjects());
                defenceDetachment.setAct(Act.WAIT);
                GameController.ourInstance().setOnlyWound(defenceDetachment.getInfo().get(0).getTypeObjects());
                GameController.ourInstance().setCountAnimWhenNotDead(defenceDetachment.getInfo().get(0).getTypeObjects(), defenceDetachment.getInfo().size());
                GameController.ourInstance().setAnimation(defenceDetachment, Map3DConstants.getAnimationWoundId(defenceDetachment.getInfo().get(0).getTypeObjects()));
                GameController.ourInstance().setFlagFight(defenceDetachment.getInfo().get(0).getTypeObjects(), true);
            } else {
                setDeadAnimationBeforeTimer(defenceDetachment, countDefence.intValue(), defenceDetachment.getInfo().get(0).getTypeObjects());
            }
            // After being hit, a spy effect is dropped. Non-riders lose it entirely, while riders
            // switch to POWER. A player-side detachment records a bot target only if none is set
            // and catapults or boats remain.
            if (defenceDetachment.getEffect() != null && defenceDetachment.getEffect() == Effect.SPY
                    && defenceDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                defenceDetachment.setEffect(Effect.NONE);
                if (defenceDetachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                }
                if (defenceDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                    if (defenceDetachment.getTestDecalActors() != null) {
                        defenceDetachment.getTestDecalActors().updateUI();
                    }
                }
            } else if (defenceDetachment.getEffect() != null && defenceDetachment.getEffect() == Effect.SPY) {
                defenceDetachment.setEffect(Effect.POWER);
                defenceDetachment.setEffectSpy(false);
                if (defenceDetachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = defenceDetachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(defenceDetachment.getCellDetachment().getIndexDetachment());
                }
            }
        }

        BigDecimal countAttack;
        // Counter damage only applies outside interactive steps, to a melee attacker, and never
        // against a boat. Ranged, boat and siege attackers take no losses.
        if ((GameController.ourInstance().interactiveController.getStep() == -1 && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon) && defenceDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
            woundDefenceObject.setDamage(defenceCountDead.toBigInteger());
            if (defenceCountDead.toBigInteger().compareTo(detachment.getArmyPotential()) >= 0) {
                if (detachment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                }
                countAttack = new BigDecimal(detachment.getInfo().size());
                GameController.ourInstance().countAttack = detachment.getArmyPotential().intValue();
                detachment.setArmyPotential(BigInteger.ZERO);
                detachment.getTestDecalActors().setRender(false);
                detachment.setKey(-1);
                setDeadAnimationBeforeTimer(detachment, countAttack.intValue(), detachment.getInfo().get(0).getTypeObjects());
            } else {
                GameController.ourInstance().countAttack = defenceCountDead.toBigInteger().intValue();
                detachment.setArmyPotential(detachment.getArmyPotential().subtract(defenceCountDead.toBigInteger()));
                countAttack = getCountDead(detachment, GameController.ourInstance().countAttack);
                if (!GameController.ourInstance().isPause) {
                    woundDefenceObject.setPosition(detachment.getCellDetachment());
                    GameController.ourInstance().addWound(detachment.getInfo().get(0).getTypeObjects(), woundDefenceObject);
                }
                if (countAttack.compareTo(BigDecimal.ZERO) == 0 && !GameController.ourInstance().isPause) {
                    GameController.ourInstance().setFlagDead(detachment.getInfo().get(0).getTypeObjects());
                    detachment.setAct(Act.WAIT);
                    GameController.ourInstance().setOnlyWound(detachment.getInfo().get(0).getTypeObjects());
                    // The attacker's wound-only models are added to countAnim, and isFight is set
                    // for the animation listener.
                    countAnim = countAnim + detachment.getInfo().size();
                    GameController.ourInstance().setAnimation(detachment, Map3DConstants.getAnimationWoundId(detachment.getInfo().get(0).getTypeObjects()));
                    isFight = true;
                } else {
                    setDeadAnimationBeforeTimer(detachment, countAttack.intValue(), detachment.getInfo().get(0).getTypeObjects());
                }
                if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY
                        && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                    detachment.setEffect(Effect.NONE);
                    if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                        GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                    }
                    if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                        if (detachment.getTestDecalActors() != null) {
                            detachment.getTestDecalActors().updateUI();
                        }
                    }
                } else if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY) {
                    detachment.setEffect(Effect.POWER);
                    detachment.setEffectSpy(false);
                    if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                        GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                    }
                }
            }
        } else {
            detachment.removeBones(true);
            detachment.setAct(Act.WAIT);
            GameController.ourInstance().fighting = false;
            GameController.ourInstance().backPosition(detachment);
            GameController.ourInstance().resetAttackersAndDefence(detachment);
            GameController.ourInstance().resetAttackersAndDefence(defenceDetachment);
            countAttack = BigDecimal.ZERO;

            if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY
                    && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                detachment.setEffect(Effect.NONE);
                if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                }
                if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().updateUI();
                    }
                }
            } else if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY) {
                detachment.setEffect(Effect.POWER);
                detachment.setEffectSpy(false);
                if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                }
            }
        }

        // Copies are needed because the timer task below can only capture effectively final
        // locals.
        BigDecimal finalCountDeadUnitsDefence = countDefence;
        BigDecimal finalCountDeadUnitsAttack = countAttack;
        // 1 marks damage as applied. It is reset to -1 when nothing is left to animate.
        GameController.ourInstance().isCalcDamage = 1;
        // Archers and attacks on boats do not restore the defender's last cell values.
        if (detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer
                && defenceDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
            GameController.ourInstance().comeBackLastCellPrevValues(defenceDetachment);
        }

        // Interactive steps advance after every exchange. Normal fights end the attacker's move
        // instead.
        if (GameController.ourInstance().interactiveController.getStep() > -1) {
            defenceDetachment.setAct(Act.TEST);
            GameController.ourInstance().interactiveController.incStep();
        } else {
            detachment.setCountStep(0);
            detachment.setAllowed(false);
        }

        // Call order depends on whether the types match. Both calls are keyed by type, so keep the
        // order as it is.
        if (detachment.getTypeObjects() == defenceDetachment.getTypeObjects()) {
            GameController.ourInstance().setDefence(defenceDetachment.getTypeObjects(), defenceDetachment.getCellDetachment().getIndexDetachment());
            GameController.ourInstance().setAttackers(detachment.getTypeObjects(), detachment.getCellDetachment().getIndexDetachment());
        } else {
            GameController.ourInstance().setAttackers(detachment.getTypeObjects(), detachment.getCellDetachment().getIndexDetachment());
            GameController.ourInstance().setDefence(defenceDetachment.getTypeObjects(), defenceDetachment.getCellDetachment().getIndexDetachment());
        }
        // Any spy effect still present is removed from both sides once the fight resolves.
        if (defenceDetachment.getEffect() == Effect.SPY) {
            defenceDetachment.setEffect(Effect.NONE);
        }
        if (detachment.getEffect() == Effect.SPY) {
            detachment.setEffect(Effect.NONE);
        }
        if (detachment.getSide() == Side.PLAYER) {
            GameController.ourInstance().isPlayerAttack = true;
        }
        // A bot spy with no running animation is hidden again after attacking.
        if (detachment.isEffectSpy() && detachment.getSide() == Side.BOT && detachment.getIdAnim() == null) {
            detachment.hide();
        }
        // && binds tighter than ||, so a paused game always takes this branch; otherwise it is
        // taken only when neither side lost a model outside interactive steps.
        if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) <= 0 && finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) <= 0 && Interactive3DController.ourInstance().getStep() <= -1 || GameController.ourInstance().isPause) {
            // While paused, dead models are removed immediately, without the delayed animation.
            if (GameController.ourInstance().isPause && (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 || finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0)) {
                removeDeadUnitsOfScene(detachment, defenceDetachment, -1);
            } else {
                // Paused with no losses: both detachments return to their previous cells and
                // positions.
                if (GameController.ourInstance().isPause) {
                    GameController.ourInstance().fighting = false;
                    GameController.ourInstance().comeBackLastCellPrevValues(defenceDetachment);
                    defenceDetachment.removeBones(true);
                    GameController.ourInstance().backPosition(defenceDetachment);
                    GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                    detachment.removeBones(true);
                    GameController.ourInstance().backPosition(detachment);
                }
                // isMove, isCalcDamage, the selected cell and the target are reset only on this
                // path, because nothing remains to animate.
                if (Interactive3DController.ourInstance().getStep() == -1) {
                    detachment.setAllowed(false);
                    detachment.setCountStep(0);
                }
                defenceDetachment.setAct(Act.WAIT);
                detachment.setAct(Act.WAIT);
                isMove = false;
                GameController.ourInstance().isCalcDamage = -1;
                if (detachment.getSide() == Side.PLAYER) {
                    GameController.ourInstance().setMovingUnits(false);
                }
                GameController.ourInstance().setToNullSelectedCell();
                targetDetachment = null;
                if (detachment.getArmyPotential().intValue() > 0) {
                    detachment.setAct(Act.WAIT);
                }
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }
        } else {
            // A wound marker is placed only if some models of the defender survive.
            if (finalCountDeadUnitsDefence.compareTo(new BigDecimal(defenceDetachment.getInfo().size())) < 0) {
                woundObject.setPosition(defenceDetachment.getCellDetachment());
                GameController.ourInstance().addWound(defenceDetachment.getInfo().get(0).getTypeObjects(), woundObject);
            }

            Detachment finalDefenceDetachment = defenceDetachment;
            // Deaths play 0.5 s later so they follow the attack. In an interactive step each side
            // loses 3 models instead of the computed count.
            Timer.schedule(this.task = new Timer.Task() {
                @Override
                public void run() {
                    if (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 && Interactive3DController.ourInstance().getStep() == -1) {
                        // A detachment that dropped its bones needs its models back before dead
                        // ones can be removed.
                        if(detachment.getModels().size() == 0 ){
                           detachment.addBones();
                        }
                        setDeadUnits(detachment.getInfo().get(0).getTypeObjects(), Interactive3DController.ourInstance().getStep() > -1 ? 3 : finalCountDeadUnitsAttack.intValue(), detachment);
                    }

                    if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0 || Interactive3DController.ourInstance().getStep() > -1) {
                        setDeadUnits(finalDefenceDetachment.getInfo().get(0).getTypeObjects(), Interactive3DController.ourInstance().getStep() > -1 ? 3 : finalCountDeadUnitsDefence.intValue(), finalDefenceDetachment);
                    }
                    // Clears the reference once the task has run.
                    task = null;
                }
            }, 0.50f);
        }
        // Adapters receive this fight's losses mapped by side. The counters are then zeroed so the
        // next fight starts from 0.
        if (detachment.getSide() == Side.PLAYER) {

            if (detachment != null)
                Map3DActivity.instance.updatePlayerAdapter(detachment.getTypeObjects(), GameController.ourInstance().countAttack);

            if (defenceDetachment != null)
                Map3DActivity.instance.updateEnemyAdapter(defenceDetachment.getTypeObjects(), GameController.ourInstance().countDefence);
            GameController.ourInstance().countAttack = 0;
            GameController.ourInstance().countDefence = 0;
        } else if (detachment.getSide() == Side.BOT) {
            if (defenceDetachment != null)
                Map3DActivity.instance.updatePlayerAdapter(defenceDetachment.getTypeObjects(), GameController.ourInstance().countDefence);

            if (detachment != null)
                Map3DActivity.instance.updateEnemyAdapter(detachment.getTypeObjects(), GameController.ourInstance().countAttack);

            GameController.ourInstance().countAttack = 0;
            GameController.ourInstance().countDefence = 0;
        }
        // Outside interactive steps the attacker always ends its turn, whatever path was taken
        // above.
        if (detachment != null && Interactive3DController.ourInstance().getStep() == -1) {
            detachment.setAllowed(false);
            detachment.setCountStep(0);
        }

        GameController.ourInstance().fighting = false;
        if (GameController.ourInstance().rangedUnit) {
            GameController.ourInstance().rangedUnit = false;
        }
        if (detachment != null) {
            // Turns the attacker back to its resting heading after the fight.
            changeInstancedRotate(detachment, GameController.ourInstance().getCorrectDegrees(detachment));
        }
    }

}
