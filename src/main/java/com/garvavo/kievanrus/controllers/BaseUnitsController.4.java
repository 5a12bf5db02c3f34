package com.garvavo.kievanrus.controllers;

import android.content.SharedPreferences;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.libgdx.model.Rider;
import com.garvavo.kievanrus.models.ArmyUnit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    private int indexPath = -1;
    private float alpha = 0f;
    protected Detachment targetDetachment;
    boolean isFight = false;
    private Timer.Task taskNotDead;
    private Timer.Task taskNotDead2;
    private Timer.Task taskBot;
    int countAnim = 0;
    private float alpha2 = 0f;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();

    /**
     * Cancels and nulls all three tasks. Calling it repeatedly or with no tasks scheduled does
     * nothing further.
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


    /**
     * The first count entries take the dead animation and the rest take the wound animation. count
     * must not exceed getInfo().size(). A count of 0 or less does nothing.
     */
    public void setAnimationDeadBeforeTimer(Detachment detachment, int count, TypeObjects type) {
        if (count > 0) {
            // countAnim grows only while the game is not paused. Every animation started here
            // while running adds one, dead or wounded.
            if (!GameController.ourInstance().isPause) {
                countAnim += count;
            }
            detachment.setIdAnim(ConstantsMap.getAnimationDeadId(type));
            // Models are built before indexing so that getModels().get(i) has entries to return.
            if (detachment.getModels().size() == 0) {
                detachment.addBones();
            }

            for (int i = 0; i < count; i++) {
                // A detachment in TEST mode keeps TEST on its entries instead of being marked
                // DEAD.
                if (detachment.getAct() != com.garvavo.kievanrus.enums.Act.TEST) {
                    detachment.getInfo().get(i).setAct(Act.DEAD);
                } else {
                    detachment.getInfo().get(i).setAct(Act.TEST);
                }
                setAnimation(detachment.getModels().get(i), ConstantsMap.getAnimationDeadId(type), type);
            }

            for (int i = count; i < detachment.getInfo().size(); i++) {
                if (!GameController.ourInstance().isPause) {
                    countAnim += 1;
                }
                setAnimation(detachment.getModels().get(i), ConstantsMap.getAnimationWoundId(type), type);
            }
        }
    }

    /**
     * Returns 0, 1 or 2, derived from the starting army and the per-side baseline stored in
     * SharedPreferences. It returns 0 when there is no starting army, no unit type matches, or the
     * detachment has neither 2 nor 3 entries.
     */
    private BigDecimal getCountDead(Detachment detachment, int count) {
        int countDetachment = detachment.getInfo().size();
        String side = "enemy";
        if (detachment.getSide() == Side.PLAYER) {
            side = "player";
        }
        BigDecimal xCount = BigDecimal.ZERO;

        // Keys are the side prefix plus the type, e.g. "playerwarship". Each key is written only
        // while it is still 0, so the first call for a side and type fixes its baseline at
        // armyPotential + count. At most one branch of this chain writes per call.
        if (GameEngineController.getShared().getInt(side + "warship", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Boat) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "warship", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "siegeweapon", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "siegeweapon", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "swordsman", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Swordsman) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "swordsman", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "spearman", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Spearmen) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "spearman", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "archer", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Archer) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "archer", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "horseman", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Rider) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "horseman", value + count).apply();
        }

        // First pass: potential = starting amount / stored baseline, rounded half-up, taken from
        // the first unit whose type matches this detachment. For example, 900 / 30 gives 30. If
        // nothing matches, potential stays 1.
        List<ArmyUnit> army = Map3DActivity.instance.getStartStateArmy(side);
        if (army != null) {
            int potential = 1;
            for (ArmyUnit unit : army) {
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.WARSHIP) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "warship", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.SIEGE_WEAPON) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "siegeweapon", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.SWORDSMAN) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "swordsman", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.SPEARMAN) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "spearman", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.ARCHER) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "archer", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.HORSEMAN) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "horseman", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
            }
            for (ArmyUnit unit : army) {
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()))) {

                    // A rounded-down result of 0 is raised to 1 so the divisions below never
                    // divide by zero.
                    if (potential == 0) {
                        potential = 1;
                    }
                    // maxCount is a third of amount/potential, with each step rounded half-up.
                    // With amount 900 and potential 30, this is 30 / 3 = 10.
                    int maxCount = new BigDecimal(unit.getAmount()).divide(new BigDecimal(potential), 0, BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(3), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    // For three models with armyPotential 8: 30 - 10 = 20 > 8, and 10 > 8, so the
                    // result is 2. With 15 it is 1, and with 25 it is 0.
                    if (countDetachment == 3 && new BigDecimal(unit.getAmount()).divide(new BigDecimal(potential), 0, BigDecimal.ROUND_HALF_UP).intValue() - maxCount > detachment.getArmyPotential().intValue()) {
                        if (maxCount > detachment.getArmyPotential().intValue()) {
                            xCount = new BigDecimal(2);
                        } else {
                            xCount = BigDecimal.ONE;
                        }
                        break;
                    } else if (countDetachment == 2 && new BigDecimal(unit.getAmount()).divide(new BigDecimal(potential), 0, BigDecimal.ROUND_HALF_UP).intValue() - maxCount * 2 > detachment.getArmyPotential().intValue()) {
                        xCount = BigDecimal.ONE;
                        break;
                    }
                }
            }
        }
        return xCount;
    }

    private void setDeadAnimationBeforeTimer(Detachment detachment, int count, TypeObjects type) {
        // Types other than these six are ignored without any effect.
        switch (type) {
            case Archer:
                GameController.ourInstance().archerController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Archer);
                break;
            case Spearmen:
                GameController.ourInstance().spearmenController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Spearmen);
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Swordsman);
                break;
            case Rider:
                GameController.ourInstance().riderController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Rider);
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Siege_Weapon);
                break;
            case Boat:
                GameController.ourInstance().boatController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Boat);
                break;
        }
    }

    private void setDeadUnits(TypeObjects type, int count, Detachment detachment) {
        switch (type) {
            case Archer:
                GameController.ourInstance().archerController.addDeadUnits(detachment, count, TypeObjects.Archer, detachment.getCellDetachment());
                break;
            case Spearmen:
                GameController.ourInstance().spearmenController.addDeadUnits(detachment, count, TypeObjects.Spearmen, detachment.getCellDetachment());
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.addDeadUnits(detachment, count, TypeObjects.Swordsman, detachment.getCellDetachment());
                break;
            case Rider:
                GameController.ourInstance().riderController.addDeadUnits(detachment, count, TypeObjects.Rider, detachment.getCellDetachment());
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.addDeadUnits(detachment, count, TypeObjects.Siege_Weapon, detachment.getCellDetachment());
                break;
            case Boat:
                GameController.ourInstance().boatController.addDeadUnits(detachment, count, TypeObjects.Boat, detachment.getCellDetachment());
                break;
        }

    }

    /**
     * A tree cell gives SPY to any unit type. A hill gives ATTACK only to archers. Riders get
     * POWER anywhere except a hill. Every other case gets NONE.
     */
    private void setEffect(Detachment detachment) {
        if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
            detachment.setEffect(Effect.SPY);
        } else if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer) {
            detachment.setEffect(Effect.ATTACK);
        } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getCellDetachment().getGround() != TypeObjects.Hill) {
            detachment.setEffect(Effect.POWER);
        } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
            detachment.setEffect(Effect.NONE);
        } else {
            detachment.setEffect(Effect.NONE);
        }
        // Tree-cell marks are cleared only on the player's turn, and only when the detachment is
        // not hidden in a tree.
        if (detachment.getEffect() != Effect.SPY && GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().setTreeCellUnChecked();
        }
        // effectSpy always mirrors whether the effect is SPY.
        if (detachment.getEffect() != Effect.SPY) {
            detachment.setEffectSpy(false);
        } else {
            detachment.setEffectSpy(true);
        }
    }

    /**
     * pathTo must be non-empty. Its first cell is the origin and its last cell is the destination.
     */
    public void setInfoAfterMove(Detachment detachment) {
        int row;
        int column;
        // The index is read before the cells are rewritten, then moved from the origin to the
        // destination. The origin is marked empty with -1.
        int indexDetachment = detachment.getCellDetachment().getIndexDetachment();
        column = pathTo.get(pathTo.size() - 1).getColumn();
        row = pathTo.get(pathTo.size() - 1).getRow();
        GameController.ourInstance().cellController.getCells()[column][row].setIndexDetachment(indexDetachment);
        GameController.ourInstance().cellController.getCells()[pathTo.get(0).getColumn()][pathTo.get(0).getRow()].setIndexDetachment(-1);
        for (Objects objects : detachment.getModels()) {
            column = pathTo.get(pathTo.size() - 1).getColumn();
            row = pathTo.get(pathTo.size() - 1).getRow();
            objects.getAnimationController().info.setCurrentCell(GameController.ourInstance().cellController.getCells()[column][row]);
        }

        column = pathTo.get(pathTo.size() - 1).getColumn();
        row = pathTo.get(pathTo.size() - 1).getRow();
        detachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[column][row]);
        detachment.getCellDetachment().setIndexDetachment(indexDetachment);

        // The destination's facing comes from finishCellTree when it is set, otherwise from the
        // target detachment.
        if (GameController.ourInstance().finishCellTree != null || targetDetachment != null) {
            detachment.getCellDetachment().setPosition(GameController.ourInstance().finishCellTree != null ? GameController.ourInstance().finishCellTree.getPosition() : targetDetachment.getDirection());
        }
    }

    /**
     * indexPath starts at -1, so the first call heads for pathTo.get(0). Both interpolation
     * factors restart at 0 for each new segment.
     */
    private void nextCellForMove(Detachment detachment) {
        indexPath += 1;
        switchDirection(pathTo.get(indexPath), detachment);
        alpha = 0f;
        alpha2 = 0f;
    }

    private void updateFightingAnimation(float deltaTime, TypeObjects typeObjects) {
        // CopyOnWriteArrayList iterates over a snapshot, so detachments can be added or removed
        // during this loop without an exception.
        for (Detachment detachment : selectedDetachment) {
            updateAnimation(deltaTime, detachment, typeObjects);
        }
    }

    /**
     * During tutorial step 5, when not stopped or paused, removal is deferred by 4 seconds.
     * Otherwise the counters are pushed to the adapters and the detachment is removed at once.
     */
    public void removeDeadUnitsOfScene(final Detachment targetDetachment, Detachment detachment, final int deadUnitsDefendingArmy) {
        if (Interactive3DController.ourInstance().getStep() == 5 && !Interactive3DController.ourInstance().isStop && !GameController.ourInstance().isPause) {
            // The task handle is kept in fourSecondDead and reset to null when the task runs, so a
            // non-null value means a removal is still pending.
            GameController.ourInstance().interactiveController.fourSecondDead = new Timer.Task() {
                @Override
                public void run() {
                    stopAnimation(targetDetachment.getModels());
                    GameController.ourInstance().closeGridController.removeAllSwordsPicture();
                    GameEngineController.runOnUiThread(() -> {
                        if (Map3DActivity.instance != null) {
                            // Once the target has no entries left, its type is no longer used and
                            // Boat is shown instead.
                            Map3DActivity.instance.setDamageText(targetDetachment.getInfo().size() > 0
                                    ? targetDetachment.getTypeObjects() : TypeObjects.Boat, 3);
                        }
                    });
                    removeDetachment(targetDetachment, detachment);
                    GameController.ourInstance().interactiveController.fourSecondDead = null;
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            };
            Timer.schedule(GameController.ourInstance().interactiveController.fourSecondDead, 4f);
        } else {
            // When the player attacks, the player's adapter gets countAttack and the enemy's gets
            // countDefence. The opposite holds when the bot attacks. Both counters are zeroed
            // afterwards, and the attack flags are cleared only when the player attacked.
            if (GameController.ourInstance().isPlayerAttack) {
                if (detachment != null) {

                    Map3DActivity.instance.updatePlayerAdapter(detachment.getTypeObjects(), GameController.ourInstance().countAttack);

                    detachment.setTotalDestroyedUnits(GameController.ourInstance().countDefence);
                }
                if (targetDetachment != null) {
                    Map3DActivity.instance.updateEnemyAdapter(targetDetachment.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
                GameController.ourInstance().isPlayerAttack = false;
                GameController.ourInstance().isGoPlayer = false;
            } else {
                if (targetDetachment != null) {
                    Map3DActivity.instance.updateEnemyAdapter(targetDetachment.getTypeObjects(), GameController.ourInstance().countAttack);
                }
                if (detachment != null) {
                    Map3DActivity.instance.updatePlayerAdapter(detachment.getTypeObjects(), GameController.ourInstance().countDefence);
                    detachment.setTotalDestroyedUnits(GameController.ourInstance().countAttack);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }

            if (GameController.ourInstance().interactiveController.getStep() != -1) {
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null && targetDetachment != null) {
                        Map3DActivity.instance.setDamageText(targetDetachment.getInfo().size() > 0
                                ? targetDetachment.getTypeObjects() : TypeObjects.Boat, 3);
                    }
                });
            }
            removeDetachment(targetDetachment, detachment);
            if (GameController.ourInstance() != null && GameController.ourInstance().interactiveController.getStep() == -1) {
                // In the normal game (step -1), a removed target loses its remaining steps when it
                // is a bot on the player's turn or a player unit on the bot's turn.
                if (targetDetachment != null && ((GameController.ourInstance().isQueuePlayer && targetDetachment.getSide() == Side.BOT) || (targetDetachment.getSide() == Side.PLAYER && !GameController.ourInstance().isQueuePlayer))) {
                    targetDetachment.setAllowed(false);
                    targetDetachment.setCountStep(0);
                }
            }
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }
        }
        // This is cleared immediately even when removal is still waiting on the 4-second task.
        isFight = false;
    }
}
