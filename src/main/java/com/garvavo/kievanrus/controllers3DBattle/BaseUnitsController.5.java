package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.models.ArmyUnit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    private Timer.Task taskBot;
    private Timer.Task taskNotDead;
    private Timer.Task taskNotDead2;

    /**
     * Cancels and drops all three tasks. Null tasks are skipped, so calling this repeatedly has no
     * further effect.
     */
    public void resetTimer() {
        if (taskBot != null) {
            taskBot.cancel();
        }
        taskBot = null;
        if (taskNotDead != null) {
            taskNotDead.cancel();
        }
        taskNotDead = null;
        if (taskNotDead2 != null) {
            taskNotDead2.cancel();
        }
        taskNotDead2 = null;
    }

    public void setAnimationDeadBeforeTimer(Detachment detachment2, int countDeadBuffer, TypeObjects typeObjects) {
        if (countDeadBuffer > 0) {
            stopAnimation(detachment2.getModels());

            if (!GameController.ourInstance().isPause) {
                // countAnim counts started animations, one per dying entry plus one per wounded
                // entry. It is only raised while the game is not paused.
                countAnim = countAnim + countDeadBuffer;
            }
            detachment2.setIdAnim(Map3DConstants.getAnimationDeadId(typeObjects));
            // With no models present, bones are added first, because the loops below index
            // getModels() by info position.
            if (detachment2.getModels().size() == 0) {
                detachment2.addBones();
            }
            // The first countDeadBuffer entries get the dead animation and the rest get the wound
            // animation. This requires countDeadBuffer to be no larger than the info list, and
            // models to cover every info entry.
            for (int i = 0; i < countDeadBuffer; i++) {
                // A detachment in Act.TEST keeps TEST on its dying entries instead of DEAD.
                if (detachment2.getAct() != Act.TEST) {
                    detachment2.getInfo().get(i).setAct(Act.DEAD);
                } else {
                    detachment2.getInfo().get(i).setAct(Act.TEST);
                }
                setAnimation(detachment2.getModels().get(i), Map3DConstants.getAnimationDeadId(typeObjects), typeObjects);
            }
            for (int i = countDeadBuffer; i < detachment2.getInfo().size(); i++) {
                if (!GameController.ourInstance().isPause) {
                    countAnim = countAnim + 1;
                }
                setAnimation(detachment2.getModels().get(i), Map3DConstants.getAnimationWoundId(typeObjects), typeObjects);
            }
        }
    }

    // Stores the initial unit count per type on first use, then derives from the start army how many groups are lost
    private BigDecimal getCountDead(Detachment detachment2, int countBuffer) {
        int countGroup = detachment2.getInfo().size();
        String prefix = "enemy";
        if (detachment2.getSide() == Side.PLAYER) {
            prefix = "player";
        }
        // The initial count, potential plus countBuffer, is written only while the key for this
        // side and type is still 0, so only the first call per type records it. The else-if chain
        // writes at most one key per call.
        if (GameEngineController.getShared().getInt(prefix + "warship", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Boat) {
            GameEngineController.getShared().edit().putInt(prefix + "warship", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "siegeweapon", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Siege_Weapon) {
            GameEngineController.getShared().edit().putInt(prefix + "siegeweapon", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "swordsman", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Swordsman) {
            GameEngineController.getShared().edit().putInt(prefix + "swordsman", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "spearman", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Spearmen) {
            GameEngineController.getShared().edit().putInt(prefix + "spearman", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "archer", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Archer) {
            GameEngineController.getShared().edit().putInt(prefix + "archer", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "horseman", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Rider) {
            GameEngineController.getShared().edit().putInt(prefix + "horseman", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        }
        List<ArmyUnit> armyUnits = Map3DActivity.instance.getStartStateArmy(prefix);
        if (armyUnits != null) {
            // Stays 1 when no start unit matches one of the six types.
            int amountStart = 1;
            for (ArmyUnit a : armyUnits) {
                if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.WARSHIP) {
                    // amountStart is the start amount divided by the stored initial count for this
                    // type, rounded to a whole number with rounding mode 4 (half up). For example,
                    // an amount of 300 with a stored count of 100 gives 3. Only the first start
                    // unit matching both the detachment's type and the branch type is used.
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "warship", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.SIEGE_WEAPON) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "siegeweapon", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.SWORDSMAN) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "swordsman", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.SPEARMAN) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "spearman", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.ARCHER) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "archer", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.HORSEMAN) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "horseman", 0)), 0, 4).intValue();
                    break;
                }
            }
            // second calculation: count for the current detachments
            for (ArmyUnit a : armyUnits) {
                if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))) {
                    // A start amount that rounded down to 0 is raised to 1, so the divisions below
                    // never divide by zero.
                    if (amountStart == 0) {
                        amountStart = 1;
                    }
                    // Each group's share is a third of amount/amountStart, rounded half up. For
                    // example, 300/3 = 100, and 100/3 = 33.33, which rounds to 33.
                    int amountDtach = new BigDecimal(a.getAmount()).divide(new BigDecimal(amountStart), 0, 4).intValue();
                    amountDtach = new BigDecimal(amountDtach).divide(new BigDecimal(3), 0, 4).intValue();

                    // amountOut is what remains after one group's share. In the example, 100 - 33
                    // = 67.
                    int amountOut = new BigDecimal(a.getAmount()).divide(new BigDecimal(amountStart), 0, 4).intValue() - amountDtach;
                    //all out?
                    if (countGroup == 3 && amountOut >= detachment2.getArmyPotential().intValue()) {
                        if (amountDtach >= detachment2.getArmyPotential().intValue()) {
                            return new BigDecimal(2);
                        } else {
                            return new BigDecimal(1);
                        }
                    } else if (countGroup == 2
                            && new BigDecimal(a.getAmount()).divide(new BigDecimal(amountStart), 0, 4).intValue() - (amountDtach * 2) > detachment2.getArmyPotential().intValue()) {
                        return new BigDecimal(1);
                    }
                }
            }
        }
        return new BigDecimal(0);
    }

    /**
     * Delegates to the controller for the type. Types without a case are ignored.
     */
    private void setDeadAnimationBeforeTimer(Detachment detachment2, int countDeadBuffer, TypeObjects typeObjects) {
        switch (typeObjects) {
            case Spearmen:
                GameController.ourInstance().spearmenController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Spearmen);
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Swordsman);
                break;
            case Rider:
                GameController.ourInstance().riderController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Rider);
                break;
            case Boat:
                GameController.ourInstance().boatController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Boat);
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Siege_Weapon);
                break;
            case Archer:
                GameController.ourInstance().archerController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Archer);
                break;
        }
    }

    /**
     * Adds dead units through the type's controller. Types without a case are ignored.
     */
    private void setDeadUnits(TypeObjects typeObjects, int countDead, Detachment attackerDetachment) {
        switch (typeObjects) {
            case Archer:
                GameController.ourInstance().archerController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Spearmen:
                GameController.ourInstance().spearmenController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Rider:
                GameController.ourInstance().riderController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Boat:
                GameController.ourInstance().boatController.addDeadUnits(attackerDetachment, countDead);
                break;
        }
    }

    /**
     * Tree ground is checked first, so any type on a tree, archers included, gets SPY. The tree
     * cells are unchecked only on the player's turn and only when the detachment was not already
     * SPY.
     */
    private void setEffect(Detachment detachmentSrc) {
        if (detachmentSrc.getCellDetachment().getGround() == TypeObjects.Tree) {
            if (detachmentSrc.getEffect() != Effect.SPY
                    && GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setTreeCellUnChecked();
            }
            detachmentSrc.setEffect(Effect.SPY);
        } else if (detachmentSrc.getCellDetachment().getGround() == TypeObjects.Hill
                && detachmentSrc.getTypeObjects() == TypeObjects.Archer) {
            detachmentSrc.setEffect(Effect.ATTACK);
        } else if (detachmentSrc.getTypeObjects() == TypeObjects.Rider
                && detachmentSrc.getCellDetachment().getGround() != TypeObjects.Hill) {
            detachmentSrc.setEffect(Effect.POWER);
        } else if (detachmentSrc.getTypeObjects() == TypeObjects.Rider
                && detachmentSrc.getCellDetachment().getGround() == TypeObjects.Hill) {
            detachmentSrc.setEffect(Effect.NONE);
        } else {
            detachmentSrc.setEffect(Effect.NONE);
        }
        // effectSpy always mirrors whether the effect is SPY.
        if (detachmentSrc.getEffect() != Effect.SPY) {
            detachmentSrc.setEffectSpy(false);
        } else {
            detachmentSrc.setEffectSpy(true);
        }
    }

    boolean isFight = false;

    public void setInfoAfterMove(Detachment entryDetach) {

        // The index is read from the old cell before the detachment is moved, because the old cell
        // is cleared to -1 below.
        int indexDetachment = entryDetach.getCellDetachment().getIndexDetachment();

        // The last cell of pathTo is the destination and the first is the origin. The destination
        // receives the detachment index and the origin is cleared.
        GameController.ourInstance().cellController.getCells()[pathTo.get(pathTo.size() - 1).getColumn()][pathTo.get(pathTo.size() - 1).getRow()]
                .setIndexDetachment(indexDetachment);
        GameController.ourInstance().cellController.getCells()[pathTo.get(0).getColumn()][pathTo.get(0).getRow()]
                .setIndexDetachment(-1);

        for (Objects model : entryDetach.getModels()) {
            model.getAnimationController().info.setCurrentCell(GameController.ourInstance().cellController.getCells()
                    [pathTo.get(pathTo.size() - 1).getColumn()][pathTo.get(pathTo.size() - 1).getRow()]);
        }
        entryDetach.setCellDetachment(GameController.ourInstance().cellController.getCells()[pathTo.
                get(pathTo.size() - 1).getColumn()][pathTo.get(pathTo.size() - 1).getRow()]);
        entryDetach.getCellDetachment().setIndexDetachment(indexDetachment);
        // finishCellTree takes precedence over targetDetachment's direction when setting the
        // facing. With neither set, the position is left unchanged.
        if (GameController.ourInstance().finishCellTree != null || targetDetachment != null) {
            entryDetach.getCellDetachment().setPosition(GameController.ourInstance().finishCellTree != null
                    ? GameController.ourInstance().finishCellTree.getPosition() : targetDetachment.getDirection());
        }
    }

    private void nextCellForMove(Detachment entryDetach) {
        // indexPath starts at -1, so the first call moves toward pathTo.get(0). Resetting alpha
        // and alpha2 restarts interpolation for the new cell.
        indexPath = indexPath + 1;
        switchDirection(pathTo.get(indexPath), entryDetach);

        alpha = 0;
        alpha2 = 0;
    }

    private int indexPath = -1;
    private float alpha = 0;

    private void updateFightingAnimation(float dt, TypeObjects typeObjects) {
        // selectedDetachment is copy-on-write, so detachments can be added or removed while this
        // loop runs without breaking the iteration.
        for (Detachment d : selectedDetachment) {
            updateAnimation(dt, d, typeObjects);
        }
    }

    public void removeDeadUnitsOfScene(final Detachment attackerDetachment, final Detachment attackerDetach, int countDead) {
        // At interactive step 5, when neither stopped nor paused, removal waits 4 seconds in a
        // task. The task clears its own reference after running. Counters and adapters are not
        // updated on this path.
        if (Interactive3DController.ourInstance().getStep() == 5
                && !Interactive3DController.ourInstance().isStop
                && !GameController.ourInstance().isPause) {
            GameController.ourInstance().interactiveController.fourSecondDead = new Timer.Task() {
                @Override
                public void run() {
                    stopAnimation(attackerDetachment.getModels());
                    removeDetachment(attackerDetachment, attackerDetach);
                    GameController.ourInstance().closeGridController.removeAllSwordsPicture();
                    GameController.ourInstance().interactiveController.fourSecondDead = null;
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            };
            Timer.schedule(GameController.ourInstance().interactiveController.fourSecondDead, 4f);
        } else {
            // When the player attacked, countAttack goes to the player adapter and countDefence to
            // the enemy adapter. The branch below swaps them. Both branches reset the counters to
            // 0.
            if (GameController.ourInstance().isPlayerAttack) {
                if (attackerDetach != null && attackerDetachment != null) {
                    Detachment player_;
                    Detachment enemy_;
                    //i attack
                    if (attackerDetach.getSide() == Side.PLAYER) {
                        player_ = attackerDetach;
                        enemy_ = attackerDetachment;
                        //i defend
                    } else {
                        player_ = attackerDetachment;
                        enemy_ = attackerDetach;
                    }
                    Map3DActivity.instance.updatePlayerAdapter(player_.getTypeObjects(), GameController.ourInstance().countAttack);
                    player_.setTotalDestroyedUnits(GameController.ourInstance().countDefence);
                    Map3DActivity.instance.updateEnemyAdapter(enemy_.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
                GameController.ourInstance().isPlayerAttack = false;
            } else {
                if (attackerDetach != null && attackerDetachment != null) {
                    Detachment player_;
                    Detachment enemy_;
                    //enemy attack
                    if (attackerDetach.getSide() == Side.PLAYER) {
                        player_ = attackerDetach;
                        enemy_ = attackerDetachment;
                    } else {
                        player_ = attackerDetachment;
                        enemy_ = attackerDetach;
                    }
                    Map3DActivity.instance.updateEnemyAdapter(enemy_.getTypeObjects(), GameController.ourInstance().countAttack);
                    Map3DActivity.instance.updatePlayerAdapter(player_.getTypeObjects(), GameController.ourInstance().countDefence);
                    player_.setTotalDestroyedUnits(GameController.ourInstance().countAttack);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }
            if (GameController.ourInstance().interactiveController.getStep() != -1) {
                // The damage text is posted to the UI thread. The activity instance is checked
                // again there because it may be gone by the time the post runs. The type defaults
                // to Boat when the selected detachment has no info entries.
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        if (attackerDetachment != null && GameController.ourInstance().selectedDetachments != null) {
                            TypeObjects typeObjects = TypeObjects.Boat;
                            if (GameController.ourInstance().selectedDetachments.getInfo().size() > 0) {
                                typeObjects = GameController.ourInstance().selectedDetachments.getTypeObjects();
                            }
                            Map3DActivity.instance.setDamageText(typeObjects, 3);
                        }
                    }
                });
            }
            removeDetachment(attackerDetachment, attackerDetach);
            if (GameController.ourInstance() != null) {
                if (GameController.ourInstance().interactiveController.getStep() == -1) {
                    // Outside the interactive steps, a detachment whose side is not the one in
                    // turn loses its remaining steps and permission to act.
                    if (attackerDetachment != null &&
                            ((GameController.ourInstance().isQueuePlayer && attackerDetachment.getSide() == Side.BOT) ||
                                    ((attackerDetachment.getSide() == Side.PLAYER) && !GameController.ourInstance().isQueuePlayer))
                    ) {
                        attackerDetachment.setAllowed(false);
                        attackerDetachment.setCountStep(0);
                    }
                }
            }
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }
        }
        // Cleared on both paths, including the delayed one, before its timer fires.
        isFight = false;
    }

    private float alpha2 = 0;
    int countAnim = 0;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    protected Detachment targetDetachment;
}
