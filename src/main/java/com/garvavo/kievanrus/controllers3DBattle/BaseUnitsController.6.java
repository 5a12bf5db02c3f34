package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import java.math.BigInteger;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    public boolean isMove = false;
    private Timer.Task taskBot;
    boolean isFight = false;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    protected Detachment targetDetachment;

    private void removeDetachment(Detachment targetDetachmentTemp, Detachment userDetachmentTemp) {
        if (targetDetachmentTemp != null) {

            Detachment d;
            // The index stays -1 when nothing is selected, so getDetachmentByIndex below is then
            // called with -1. It is read here, before any removal changes the detachments.
            int index = -1;
            boolean needUpdateModels = false;
            targetDetachmentTemp.setIdAnim(null);
            if (GameController.ourInstance().selectedDetachments != null) {
                d = GameController.ourInstance().selectedDetachments;
                index = d.getCellDetachment().getIndexDetachment();
            } else if (GameController.ourInstance().interactiveController.getStep() == -1 && GameController.ourInstance().isQueuePlayer) {
                d = GameController.ourInstance().getSelectedDetachments().get(0);
                index = d.getCellDetachment().getIndexDetachment();
            }

            // isCalcDamage stays 2 while this removal runs. It is put back to 0 at the end on
            // every path, including a null target.
            GameController.ourInstance().isCalcDamage = 2;
            Detachment firstDetachment;
            Detachment secondDetachment;

            // secondDetachment is never null after this choice. When userDetachmentTemp is null,
            // the else branch puts the target second and firstDetachment becomes null.
            if ((GameController.ourInstance().isQueuePlayer && targetDetachmentTemp.getSide() == Side.PLAYER ||
                    !GameController.ourInstance().isQueuePlayer && targetDetachmentTemp.getSide() == Side.BOT)
                    && userDetachmentTemp != null) {
                firstDetachment = targetDetachmentTemp;
                secondDetachment = userDetachmentTemp;
            } else {
                firstDetachment = userDetachmentTemp;
                secondDetachment = targetDetachmentTemp;
            }

            if (firstDetachment != null) {
                if (firstDetachment.getInfo().size() > 0) {
                    for (int i = 0; i < firstDetachment.getInfo().size(); i++) {
                        // Each hit drops the head entry of models, info and guns and restarts from
                        // index 0, because removal shifts the rest. The loop ends only after a
                        // full pass finds no DEAD or TEST entry.
                        if (firstDetachment.getInfo().get(i).getAct() == Act.DEAD ||
                                firstDetachment.getInfo().get(i).getAct() == Act.TEST) {
                            if (firstDetachment.getModels().size() > 0) {
                                firstDetachment.getModels().remove(0);
                            }

                            if (firstDetachment.getInfo().size() > 0) {
                                DatabaseHelper.update(firstDetachment.getInfo().get(i).deleteInfo());
                                DatabaseHelper.update(firstDetachment.getInfo().get(i).deleteData());
                                firstDetachment.getInfo().remove(0);

                                needUpdateModels = true;
                            }

                            if (firstDetachment.getGuns().size() > 0) {
                                firstDetachment.getGuns().remove(0);
                            }
                            // начинаем проверку заново с первого элемента
                            i = -1;
                        }
                    }

                    //обновляем данние отряда
                    if (needUpdateModels && firstDetachment.getInfo().size() > 0) {
                        firstDetachment.setPartDetachmentPotential(firstDetachment.getArmyPotential());
                        needUpdateModels = false;
                    }
                }

                // An emptied detachment leaves the selection first and then the collection of the
                // controller for its type.
                if (firstDetachment.getInfo().size() == 0) {
                    GameController.ourInstance().removeSelectedDetachment(firstDetachment.getTypeObjects(), firstDetachment);
                }
            }
            if (firstDetachment != null) {
                if (firstDetachment.getInfo().size() == 0) {
                    switch (firstDetachment.getTypeObjects()) {
                        case Archer:
                            GameController.ourInstance().archerController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Spearmen:
                            GameController.ourInstance().spearmenController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Swordsman:
                            GameController.ourInstance().swordsmanController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Rider:
                            GameController.ourInstance().riderController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Siege_Weapon:
                            GameController.ourInstance().catapultController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Boat:
                            GameController.ourInstance().boatController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                    }

                    if (firstDetachment.getSide() == Side.PLAYER) {
                        if (GameController.ourInstance().indexTargetDetachment == firstDetachment.getCellDetachment().getIndexDetachment() ||
                                firstDetachment.getCellDetachment().getIndexDetachment() == -1) {
                            GameController.ourInstance().indexTargetDetachment = -1;
                            UserSettingsController.getInstance().setTargetBot(-1);
                        }
                    }

                    // The grid cell is freed only while user detachments are shown.
                    if (!GameController.ourInstance().interactiveController.hideUserDetachment) {
                        GameController.ourInstance().cellController.getCells()[firstDetachment.getCellDetachment().getColumn()]
                                [firstDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                    }

                    if (firstDetachment.getSide() == Side.PLAYER) {
                        // Resets the dead-count preference keyed by the cell index, for example
                        // index 3 gives the key "3totalDead". It is read before dispose.
                        GameEngineController.getShared().edit().putInt(String.valueOf(firstDetachment.getCellDetachment().getIndexDetachment())
                                .concat("totalDead"), 0).apply();
                    }

                    // In low FPS mode the instanced model for this type is rebuilt after a
                    // detachment of it is gone.
                    if(Map3DConstants.isLowFPS){
                        GameController.ourInstance().updateInstancingModel(firstDetachment.getTypeObjects());
                    }

                    // Setting it to null matters below, where a null firstDetachment makes it take
                    // the second detachment.
                    firstDetachment.dispose();
                    firstDetachment = null;
                } else {
                    // Survivors get their animation id cleared, return to their default formation,
                    // drop bones and go back to WAIT.
                    firstDetachment.setIdAnim(null);
                    setDefaultPositionDetachment(firstDetachment);

                    firstDetachment.removeBones(true);

                    GameController.ourInstance().removeSelectedDetachment(firstDetachment.getTypeObjects(), firstDetachment);
                    firstDetachment.setAct(Act.WAIT);
                    updateIndex(firstDetachment);
                }
            }


            //если анимация не запущена у того кто пошел то разблокируем ui

            if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
                // The UI is unlocked only on the player's turn, after every animation has ended,
                // and when this is not the last detachment before the bot takes the move.
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().setToNullSelectedCell();
            }


            for (int i = 0; i < secondDetachment.getInfo().size(); i++) {
                if (secondDetachment.getInfo().get(i).getAct() == Act.DEAD ||
                        secondDetachment.getInfo().get(i).getAct() == Act.TEST) {
                    if (secondDetachment.getModels().size() > 0) {
                        secondDetachment.getModels().remove(0);
                    }
                    if (secondDetachment.getInfo().size() > 0) {
                        DatabaseHelper.update(secondDetachment.getInfo().get(i).deleteInfo());
                        DatabaseHelper.update(secondDetachment.getInfo().get(i).deleteData());
                        secondDetachment.getInfo().remove(0);
                        needUpdateModels = true;
                    }

                    if (secondDetachment.getGuns().size() > 0) {
                        secondDetachment.getGuns().remove(0);
                    }
                    // начинаем проверку заново с первого элемента
                    i = -1;
                }
            }

            if (needUpdateModels && secondDetachment.getInfo().size() > 0) {
                secondDetachment.setPartDetachmentPotential(secondDetachment.getArmyPotential());
            }


            if (secondDetachment.getInfo().size() == 0) {
                GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                switch (secondDetachment.getTypeObjects()) {
                    case Archer:
                        GameController.ourInstance().archerController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                        break;
                    case Spearmen:
                        GameController.ourInstance().spearmenController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                        break;
                    case Swordsman:
                        GameController.ourInstance().swordsmanController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                        break;
                    case Rider:
                        GameController.ourInstance().riderController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                        break;
                    case Siege_Weapon:
                        GameController.ourInstance().catapultController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                        break;
                    case Boat:
                        GameController.ourInstance().boatController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                        break;
                }
                if (secondDetachment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(secondDetachment.getCellDetachment().getIndexDetachment())
                            .concat("totalDead"), 0).apply();
                }
            }
            // Survivors are placed again from control points that depend on the remaining count,
            // so the formation closes up. Height is raised by 150, or by 100 for riders; a control
            // point at y 0 ends at 150 or 100.
            for (InstancedInfo info : secondDetachment.getInfo()) {
                Vector3 e = controlPointOnMap.getControlPointUnits(secondDetachment.getDirection(),
                        info.getNumberUnitsOnDetachment(), info.getCurrentCell(), secondDetachment.getInfo().size(), info.getTypeObjects());

                if (info.getTypeObjects() != TypeObjects.Rider) {
                    e.y += 150;
                } else {
                    e.y += 100;
                }
                info.setPosition(e);
            }


            // первый отряд остаётся только если ходит игрок и второй отряд принадлежит игроку
            if (!GameController.ourInstance().isQueuePlayer || secondDetachment.getSide() != Side.PLAYER
                    || firstDetachment == null) {
                firstDetachment = secondDetachment;
            }

            //если удалили юнита юзера на котором мы стоим то после анимации встаем на другой отряд юзера
            boolean isDetSelected = false;
            // All three cases need step == -1. The first is a surviving second detachment that is
            // not Siege_Weapon, Boat or Archer. The others are an emptied non-Boat first
            // detachment of the side not on turn.
            if (GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 &&
                    secondDetachment.getInfo().size() > 0 && secondDetachment.getTypeObjects() != TypeObjects.Siege_Weapon &&
                    secondDetachment.getTypeObjects() != TypeObjects.Boat && secondDetachment.getTypeObjects() != TypeObjects.Archer && secondDetachment.getTypeObjects() != TypeObjects.Boat ||
                    GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && firstDetachment.getSide() == Side.BOT
                            && firstDetachment.getInfo().size() == 0 && firstDetachment.getTypeObjects() != TypeObjects.Boat ||
                    !GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && firstDetachment.getSide() == Side.PLAYER
                            && firstDetachment.getInfo().size() == 0 && firstDetachment.getTypeObjects() != TypeObjects.Boat
            ) {
                Detachment d1 = getDetachmentByIndex(index);
                if (d1 != null && d1.getTypeObjects() != TypeObjects.Boat && d1.getTypeObjects() != TypeObjects.Archer && d1.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    isDetSelected = true;

                    // A swap happens only off Sea ground, when the army potential is below 1 and
                    // the 3D tutorial has ended. The emptied cell of the side not on turn is
                    // filled by d1.
                    if (!GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().interactiveController.hideUserDetachment && firstDetachment.getCellDetachment().getGround() != TypeObjects.Sea && firstDetachment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(d1, firstDetachment.getCellDetachment());
                    } else if (!GameController.ourInstance().interactiveController.hideUserDetachment && secondDetachment.getCellDetachment().getGround() != TypeObjects.Sea && secondDetachment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(d1, secondDetachment.getCellDetachment());
                    }
                }
            }

            // The cell is not cleared when isDetSelected is set, since swapPosition may already
            // have written d1's index into this same cell.
            if (secondDetachment.getInfo().size() == 0) {
                if (!isDetSelected && !GameController.ourInstance().interactiveController.hideUserDetachment && !GameController.ourInstance().isPause) {
                    GameController.ourInstance().cellController.getCells()[secondDetachment.getCellDetachment().getColumn()]
                            [secondDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                GameController.ourInstance().worldModelsController.checkForHideEffect(secondDetachment.getCellDetachment());

                if (secondDetachment.getSide() == Side.PLAYER) {

                    if (GameController.ourInstance().indexTargetDetachment == secondDetachment.getCellDetachment().getIndexDetachment() ||
                            secondDetachment.getCellDetachment().getIndexDetachment() == -1) {
                        GameController.ourInstance().indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(-1);
                    }
                }


                if (secondDetachment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(secondDetachment.getCellDetachment().getIndexDetachment())
                            .concat("totalDead"), 0).apply();
                }

                if(Map3DConstants.isLowFPS){
                    GameController.ourInstance().updateInstancingModel(secondDetachment.getTypeObjects());
                }

                secondDetachment.dispose();
            } else {
                secondDetachment.setIdAnim(null);
                updateIndex(secondDetachment);

                setDefaultPositionDetachment(secondDetachment);

                secondDetachment.removeBones(true);

                GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                secondDetachment.setAct(Act.WAIT);
            }
            // Fight and move flags are cleared on both outcomes, before the turn logic below reads
            // them.
            isFight = false;
            isMove = false;

            GameController.ourInstance().setFire(false);
            // When step > -1, the game is saved with the current pause state and the swords
            // pictures are removed.
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                GameController.ourInstance().saveGame(GameController.ourInstance().isPause);
                GameController.ourInstance().closeGridController.removeAllSwordsPicture();

            }


            // The target is kept until all animations end, so an animation still running can use
            // it.
            if (GameController.ourInstance().interactiveController.getStep() > -1 && GameController.ourInstance().isAllAnimationEnded()) {
                targetDetachment = null;
            }

            if (!GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot() && !GameController.ourInstance().isAllDeathBot() && Map3DActivity.instance != null) {
                // The runnable runs later on the UI thread, so the activity and animation state
                // are checked again inside it.
                Map3DActivity.instance.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null && GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }

            //если у бота\игрока умерли все отряды, заканчивам игру

            //если это кто то из игроков умер и все анимации смерти закончились, то мы вызываем бота

            //соответственно условием всегда будет проигрывания последней анимации смерти, которая очищает массив и если не всех обоих умерли.
            if (!GameController.ourInstance().isAllDeathBot() && !GameController.ourInstance().isAllDeathPlayer(true)) {

                //если в гостях любой пошел но не умер, то сразу же вызываем опять бота
                if (!GameController.ourInstance().isPause && GameController.ourInstance().interactiveController.getStep() == -1 &&
                        GameController.ourInstance().isAllAnimationEnded() && (GameController.ourInstance().isTakeTheTurn ||
                        !GameController.ourInstance().isPlayerMovesLeft(true)) && !GameController.ourInstance().dialogMilitary && !GameController.ourInstance().isCallBot
                ) {
                    // The null check keeps at most one bot call pending. The task checks its
                    // conditions again after the 0.5 s delay, because a dialog or new animation
                    // may start meanwhile, and it clears taskBot so a later removal can schedule
                    // again.
                    if (taskBot == null) {
                        taskBot = new Timer.Task() {
                            @Override
                            public void run() {
                                if (!GameController.ourInstance().dialogMilitary && GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0
                                        && !GameController.ourInstance().isCallBot) {
                                    GameController.ourInstance().moveBot();
                                }
                                taskBot = null;

                            }
                        };
                        Timer.schedule(taskBot, 0.5f);
                    }
                } else if (GameController.ourInstance().dialogMilitary) {
                    GameController.ourInstance().setMovingUnits(false);
                } else if (GameController.ourInstance().isAllAnimationEnded()) {
                    targetDetachment = null;
                }
            } else {
                //все погибли или атаковал игрок и у него не осталось войск - определяем победителя
                if ((GameController.ourInstance().isAllDeathBot() && GameController.ourInstance().isAllDeathPlayer(true)) || (Map3DActivity.instance.current.getInvaderCountryId() == PlayerCountry.getInstance().getId()
                        && !isLiveUnits(Map3DActivity.instance.current))) {
                    if (Map3DActivity.instance.current.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
                        GameController.ourInstance().isPlayerWin = true;
                    } else {
                        GameController.ourInstance().isPlayerWin = false;
                    }
                } else if (!GameController.ourInstance().isAllDeathPlayer(true)) {
                    GameController.ourInstance().isPlayerWin = true;
                } else {
                    GameController.ourInstance().isPlayerWin = false;
                }

                if (!GameController.ourInstance().isPause) {
                    GameController.ourInstance().endGame(true);
                }
            }
        }
        // This runs even when targetDetachmentTemp was null.
        if (GameController.ourInstance() != null) {
            GameController.ourInstance().isCalcDamage = 0;
        }
    }


    /**
     * True when any of the six unit counts of the invasion is above zero, and false for a null
     * invasion.
     */
    private boolean isLiveUnits(Invasion current) {
      boolean needCalcAllKia = false;

        if (current != null) {
            if (current.getSwordsmen().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getSpearmen().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getArchers().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getHorsemen().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getSiegeWeapon().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getWarships().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
        }else{
            needCalcAllKia = false;
        }
        return needCalcAllKia;
    }


    /**
     * метод для хелпера, свапа двух отрядов
     */
    public void swapPosition(Detachment userDetachment, Cell newCell) {
        if (isAliveOneUnit(userDetachment)) {
            // нужно для расчета центра
            Cell oldCell = userDetachment.getCellDetachment();

            // берем текуший индекс
            int index = userDetachment.getCellDetachment().getIndexDetachment();

            //вешаем на нашу текущую клетку отрицательный индекс
            GameController.ourInstance().cellController.getCells()[userDetachment.getCellDetachment().getColumn()][userDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);

            GameController.ourInstance().worldModelsController.checkForHideEffect(userDetachment.getCellDetachment());

            //вешаем юзеру индекс на которой стоял бот
            GameController.ourInstance().cellController.getCells()[newCell.getColumn()]
                    [newCell.getRow()].setIndexDetachment(index);


            //текущей клетке даем клетку на которой сейчас стоит бот
            userDetachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[newCell.getColumn()][newCell.getRow()]);

            // Tree ground clears the effect. Any other ground gets it from setEffect.
            if (newCell.getGround() == TypeObjects.Tree) {
                userDetachment.setEffect(Effect.NONE);
            } else {
                setEffect(userDetachment);
            }


            //  на случай если удаление было максимальным и остались только кости
            if (userDetachment.getModels().size() == 0) {
               // addOnlyBones gives a detachment with no models left something to place and
               // animate.
               userDetachment.addOnlyBones();
            }


            //назначаем правильную позицию по-умолчанию для текущего отряда
            setDetachmentOnDefaultSide(userDetachment, userDetachment.getDirection(), newCell, controlPointOnMap.getDegreesByDirection(userDetachment.getDirection(), userDetachment.getTypeObjects()));


            // The moved detachment's new cell becomes the selected cell.
            GameController.ourInstance().cellController.setSelectedCell(GameController.ourInstance().cellController.getCells()[userDetachment.getCellDetachment().getColumn()][userDetachment.getCellDetachment().getRow()]);

            userDetachment.updatePosition();


            GameController.ourInstance().trnCircle(userDetachment.getCellDetachment());
            for (Objects model : userDetachment.getModels()) {
                model.getAnimationController().info.setCurrentCell(userDetachment.getCellDetachment());
            }

            // The decal goes to the centre of the new cell at height 400. For example X 100 and X2
            // 300 give x 200.
            if (userDetachment.getTestDecalActors() != null)
                userDetachment.getTestDecalActors().translate(new Vector3(userDetachment.getCellDetachment().getX() + (userDetachment.getCellDetachment().getX2() - userDetachment.getCellDetachment().getX()) / 2, 400,
                        userDetachment.getCellDetachment().getZ() + (userDetachment.getCellDetachment().getZ2() - userDetachment.getCellDetachment().getZ()) / 2));

            // Taken together these branches hold whenever row or column differs, so facing and
            // position are corrected after any real move. They are skipped only when newCell has
            // the same row and column as oldCell.
            if ((oldCell.getRow() < newCell.getRow() && newCell.getRow() == 17) ||
                    oldCell.getRow() < newCell.getRow() ||
                    (oldCell.getRow() > newCell.getRow() && oldCell.getColumn() != newCell.getColumn() && oldCell.getRow() == 1 && newCell.getRow() == 0) ||
                    oldCell.getRow() > newCell.getRow() ||
                    oldCell.getColumn() < newCell.getColumn() ||
                    oldCell.getColumn() > newCell.getColumn()) {

                setOppositeSide(newCell, userDetachment);

                correctPositionAfterMove(userDetachment);
            }

            if (userDetachment.getTestDecalActors() != null)
                userDetachment.getTestDecalActors().updateUI();


            // In low FPS mode the bones are dropped again once the position is set.
            if (Map3DConstants.isLowFPS) {

                userDetachment.removeBones(true);
            }
        }
    }

    /**
     * Returns true if at least one entry is not DEAD, and false for an empty list. TEST entries
     * count as alive here, although the removal loops drop them.
     */
    private boolean isAliveOneUnit(Detachment userDetachment) {
        boolean isAlive = false;
        NEXT:
        for (InstancedInfo info : userDetachment.getInfo()) {
            if (info.getAct() != Act.DEAD) {
                isAlive = true;
                break NEXT;
            }
        }
        return isAlive;
    }




}
