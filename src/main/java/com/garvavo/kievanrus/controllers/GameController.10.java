package com.garvavo.kievanrus.controllers;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {


    // Behaviour mode of the bot
    public int currentBehavior;

    // Selected detachment
    public com.garvavo.kievanrus.libgdx.model.Detachment selectedDetachments;

    /**
     * A value of -1 means no remembered target.
     */
    public int indexTargetDetachment = -1;


    // Path detachment
    public Cell finishCellTree;

    public boolean isPause;

    public Interactive3DController interactiveController;
    public CellController cellController;

    // Queue of movements. We need isMovingUnit to not reset the3D.interactiveController.getStep = -1.
    private boolean isMovingUnits = false;

    public BoatController boatController;
    public CatapultController catapultController;
    public SpearmenController spearmenController;
    public SwordsmanController swordsmanController;
    public ArcherController archerController;
    public RiderController riderController;
    public CloseGridController closeGridController;

    private boolean SkipSpiesDetachmentsUser = false;

    /**
     * Appends every player detachment and does not check for ones already present, so callers use
     * it only on an empty list. Spies are skipped unless SkipSpiesDetachmentsUser is set, while
     * boats are taken regardless of effect.
     */
    private void addUserDetachments(CopyOnWriteArrayList<Detachment> listUserDetachment) {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : boatController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : catapultController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : spearmenController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : swordsmanController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : archerController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : riderController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER &&
                        (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
            }
        }
    }

    public void queueAttackBot() {
        // The behaviour is reset to 0 before any target selection runs in this turn.
        currentBehavior = 0;
        setMovingUnits(true);

        final CopyOnWriteArrayList<Detachment> listUserDetachment = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<Detachment> listBotDetachment = new CopyOnWriteArrayList<>();

        // setToNullSelectedCell clears the selection only while isMovingUnits is false, so its
        // order relative to setMovingUnits matters.
        setToNullSelectedCell();

        // Player boats are taken without the spy filter applied to the other unit types.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : boatController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER) {
                    listUserDetachment.add(detachment);
                }
                // A bot detachment may act only with steps left, while allowed and while its first
                // info entry is not DEAD. get(0) assumes the info list is never empty.
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                        listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : catapultController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : spearmenController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : swordsmanController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : archerController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> stringCopyOnWriteArrayListEntry : riderController.baseCollections.entrySet()) {
            for (Detachment detachment : stringCopyOnWriteArrayListEntry.getValue()) {
                if (detachment.getSide() == Side.PLAYER && (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || SkipSpiesDetachmentsUser)) {
                    listUserDetachment.add(detachment);
                }
                if (detachment.getSide() == Side.BOT && detachment.getCountStep() > 0 && detachment.isAllowed() && detachment.getInfo().get(0).getAct() != Act.DEAD) {
                    listBotDetachment.add(detachment);
                }
            }
        }


        // With no bot detachment able to act, the turn passes straight to the player.
        if (listBotDetachment.size() > 0) {
            // The bot list goes in as the second argument and the player list as the third. Inside
            // the search, the third parameter holds the targets and the second holds the bot
            // detachments that may still act.
            final KeyValueClass kvc = findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(listBotDetachment.get(MathUtils.random(0, listBotDetachment.size() - 1)), listBotDetachment, listUserDetachment, false, false);
            if (kvc != null) {

                if (kvc.getValue().size() > 0) {
                    // selectedDetachments was set inside the search to the detachment that finally
                    // found a path. After retries this can differ from the one picked at random
                    // above.
                    selectedDetachments.addBones();
                    letsGoBotDetachment(selectedDetachments, kvc, true);
                } else {
                    // An empty path hands the turn over only when no allowed bot detachment
                    // remains. Otherwise the turn stays with the bot.
                    if (!isBotDetachmentAllowedLeft()) {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        } else {
            passingTheTurnToThePlayer();
        }
    }

    /**
     * Folds compound directions back to the four base ones, for example DIAGONAL_TOP_LEFT becomes
     * LEFT. Any other direction is left unchanged.
     */
    public void comeBackLastCellPrevValues(Detachment detachment) {
        if (detachment.getDirection() == Position.HORIZONTAL_DOWN) {
            detachment.setDirection(Position.DOWN);
        } else if (detachment.getDirection() == Position.HORIZONTAL_TOP) {
            detachment.setDirection(Position.TOP);
        } else if (detachment.getDirection() == Position.VERTICAL_LEFT || detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT || detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) {
            detachment.setDirection(Position.LEFT);
        } else if (detachment.getDirection() == Position.VERTICAL_RIGHT || detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT || detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT) {
            detachment.setDirection(Position.RIGHT);
        }
    }

    // Resets the selected cell, the selected detachment and the path
    public void setToNullSelectedCell() {
        // Clears only when no interactive step is running and no units are moving. While paused,
        // the selected cell and its saved copy are kept, but the detachment and path are still
        // cleared.
        if (interactiveController.getStep() == -1 && !isMovingUnits) {
            if (!isPause) {
                cellController.setSelectedCell(null);
                UserSettingsController.saveSelectedCell(-1, -1);
            }
            selectedDetachments = null;
            finishCellTree = null;
        }
    }

    // Removes all boats from the list
    private void removeBoat(final CopyOnWriteArrayList<Detachment> listBotDetachment) {
        // Steps the index back after a removal so that the element shifted into slot i is not
        // skipped.
        for (int i = 0; i < listBotDetachment.size(); i++) {
            if (listBotDetachment.get(i).getTypeObjects() == TypeObjects.Boat) {
                listBotDetachment.remove(i);
                i--;
            }
        }
    }

    private boolean playerIsOnlyBoat() {
        int listUserDetachment = 0;
        int boat = 0;
        if (archerController.baseCollections.get( Side.PLAYER)!= null) {
            for (Detachment detachment : archerController.baseCollections.get( Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        if (boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                boat++;
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER)!= null) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                listUserDetachment++;
            }
        }
        // True only when the player has no non-boat units but at least one boat. A missing
        // collection counts as zero.
        return listUserDetachment == 0 && boat > 0;
    }

    private KeyValueClass findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(final Detachment selectedDetachment,
                                                                                         final CopyOnWriteArrayList<Detachment> listUserDetachment,
                                                                                         final CopyOnWriteArrayList<Detachment> listBotDetachment,
                                                                                         final boolean flagRecursionSpy, final boolean flagFindBestPath) {
        final List<KeyValueClass> listKeyValue = new ArrayList<>();
        cellController.setSelectedCell(selectedDetachment.getCellDetachment());

        this.selectedDetachments = selectedDetachment;
        selectedDetachment.setCellDetachment(selectedDetachment.getCellDetachment());

        // Boats and siege weapons do not walk a path. Their "path" is just the target's cell.
        if (selectedDetachment.getTypeObjects() == TypeObjects.Boat || selectedDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {

            cellController.setSelectedCell(selectedDetachment.getCellDetachment());
            this.selectedDetachments = selectedDetachment;

            // indexTargetDetachment is cleared when it points to nothing or to a bot unit. A land,
            // non-spy target is also dropped while isCatapultOrBoatLeft() returns true.
            if (indexTargetDetachment != -1) {
                final Detachment detachment = getDetachmentByIndex(indexTargetDetachment);
                if (detachment == null || detachment.getSide() == Side.BOT) {
                    indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(-1);
                } else {
                    if (detachment.getTypeObjects() != TypeObjects.Boat) {
                        if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon && !detachment.isEffectSpy()) {
                            if (isCatapultOrBoatLeft()) {
                                indexTargetDetachment = -1;
                            }
                        }
                    }
                }
            }

            // When the target list is empty and the player still has living units, it is refilled
            // from all player detachments.
            if (!isAllDeathPlayer(true) && listBotDetachment.size() == 0) {
                addUserDetachments(listBotDetachment);
            }

            final Detachment detachmentAttack = getTargetAttack(listBotDetachment);
            if (detachmentAttack != null) {
                final List<Cell> list = new ArrayList<>();
                list.add(detachmentAttack.getCellDetachment());
                listKeyValue.add(new KeyValueClass(detachmentAttack.getCellDetachment().getIndexDetachment(), list));
            } else {
                // No attack target remains for a boat or siege weapon, so the game ends.
                endGame(true);
            }


        } else {
            // Boats are not targeted by land units unless behaviour 2 is active or the player has
            // nothing but boats.
            if (currentBehavior != 2 && !playerIsOnlyBoat()) {
                removeBoat(listBotDetachment);
            }

            if (listBotDetachment.size() > 0) {
                //если текущий алгоритм равен 2
                Detachment detachment;
                // Behaviour 2 goes straight for the remembered target, but not on a retry after
                // that target proved unreachable.
                if (currentBehavior == 2 && indexTargetDetachment != -1 && !flagFindBestPath) {
                    detachment = getDetachmentByIndex(indexTargetDetachment);
                } else {
                    int tempDistance2 = 0;
                    int distance1 = 0;
                    // ближайшая цель
                    Detachment tempDetachment = null;

                    // вторая по близости цель
                    detachment = null;
                    //пробегаемся по всем целям
                    for (int i = 0; i < listBotDetachment.size(); i++) {
                        //шпионов не атакуем
                        if (listBotDetachment.get(i).getEffect() != Effect.SPY) {
                            //первая подходящая цель становится ближайшей
                            if (tempDetachment == null) {
                                tempDetachment = listBotDetachment.get(i);
                            } else {
                                // Distance is the length of the grid path to the target. An
                                // unreachable target gives 0.
                                distance1 = closeGridController.getPath(tempDetachment.getCellDetachment(), true, tempDetachment, selectedDetachment.getInfo().get(0).getTypeObjects(), tempDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat).size();
                                final int distance = closeGridController.getPath(listBotDetachment.get(i).getCellDetachment(), true, listBotDetachment.get(i), selectedDetachment.getInfo().get(0).getTypeObjects(), listBotDetachment.get(i).getInfo().get(0).getTypeObjects() == TypeObjects.Boat).size();
                                int attack1 = 0;
                                int attack2 = 0;
                                int attack3 = 0;

                                //определяем силу атаки
                                final int typeUnit1 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(tempDetachment.getTypeObjects());
                                // Strength is the type's default strength multiplied by the
                                // detachment's army potential.
                                attack1 = ArmyUnitFactory.getDefaultStrengthForType(typeUnit1) * tempDetachment.getArmyPotential();
                                if (detachment != null) {
                                    final int typeUnit2 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getTypeObjects());
                                    attack2 = ArmyUnitFactory.getDefaultStrengthForType(typeUnit2) * detachment.getArmyPotential();
                                }

                                final int typeUnit3 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(listBotDetachment.get(i).getTypeObjects());
                                attack3 = ArmyUnitFactory.getDefaultStrengthForType(typeUnit3) * listBotDetachment.get(i).getArmyPotential();

                                if (distance1 > distance || (distance1 == distance && attack1 > attack3)) {
                                    //если новая цель ближе ближайшей (или при равном расстоянии слабее её),
                                    //она становится ближайшей, а прежняя ближайшая - второй
                                    detachment = tempDetachment;
                                    tempDistance2 = distance1;
                                    distance1 = distance;

                                    tempDetachment = listBotDetachment.get(i);
                                } else {
                                    // если новая цель ближе второй (или при равном расстоянии слабее её), она становится второй
                                    if ((tempDistance2 > distance || (tempDistance2 == distance && attack2 > attack3)) || tempDistance2 == 0) {
                                        detachment = listBotDetachment.get(i);
                                        tempDistance2 = distance;
                                    }
                                }
                            }
                        }
                    }
                    // The "comparable distance" test uses integer division on path lengths minus
                    // one. For 6 and 4: 5 / 3 = 1 < 2, so the two are comparable and strength
                    // decides. For 7 and 4: 6 / 3 = 2, so they are not. The > 1 guards keep both
                    // divisors above zero.
                    if (distance1 > 1 && tempDistance2 > 1 && (distance1 >= tempDistance2 && (distance1 - 1) / (tempDistance2 - 1) < 2 || distance1 <= tempDistance2 && (tempDistance2 - 1) / (distance1 - 1) < 2)) {
                        // если расстояния до двух целей сопоставимы, выбираем ближайшую, только если она не сильнее второй
                        final int typeUnit1 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(tempDetachment.getTypeObjects());
                        final int attack1 = ArmyUnitFactory.getDefaultStrengthForType(typeUnit1) * tempDetachment.getArmyPotential();
                        int attack2 = 0;
                        if (detachment != null) {
                            final int typeUnit2 = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getTypeObjects());
                            attack2 = ArmyUnitFactory.getDefaultStrengthForType(typeUnit2) * detachment.getArmyPotential();
                        }
                        // An attack2 of 0 means there is no second candidate, so the nearest
                        // stays.
                        if (attack1 <= attack2 && attack2 != 0) {
                            detachment = tempDetachment;
                        }
                    } else {
                        // With a single non-spy target, tempDistance2 stays 0 and the nearest one
                        // is chosen. Otherwise the nearest is kept only if it is no farther than
                        // the second.
                        if (tempDistance2 == 0 || distance1 <= tempDistance2) {
                            detachment = tempDetachment;
                        }
                    }
                }

                final List<Cell> list = closeGridController.getPath(detachment.getCellDetachment(), true, detachment, selectedDetachment.getInfo().get(0).getTypeObjects(), detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat);


                final List<Cell> list1 = new ArrayList<>();
                for (Cell cell : list) {
                    list1.add(cell.cloneCurrentCell());
                }

                // An empty path means either the attacker is already orthogonally next to the
                // target or the target cannot be reached. Only the unreachable case drops the
                // target and retries with flagFindBestPath set. The adjacent case is returned with
                // an empty path, which the caller treats as no move.
                if (list.size() == 0) {
                    final boolean isAllowed = checkBlockDetachment(selectedDetachment, detachment);
                    if (isAllowed && listBotDetachment.size() > 0) {
                        listBotDetachment.remove(detachment);

                        if (listBotDetachment.size() > 0) {
                            return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(selectedDetachment, listUserDetachment, listBotDetachment, flagRecursionSpy, true);
                        }

                        // No target is left for this attacker, so it is retired for the turn: it
                        // is not allowed, has zero steps and is removed from the candidates. A
                        // random remaining bot detachment is then tried.
                        selectedDetachment.setAllowed(false);
                        selectedDetachment.setCountStep(0);
                        listUserDetachment.remove(selectedDetachment);

                        if (listUserDetachment.size() > 0) {
                            if (!isAllDeathPlayer(true) && listBotDetachment.size() == 0) {
                                addUserDetachments(listBotDetachment);
                            }

                            final Detachment detachmentR = listUserDetachment.get(MathUtils.random(0, listUserDetachment.size() - 1));
                            return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(detachmentR, listUserDetachment, listBotDetachment, flagRecursionSpy, true);
                        } else {
                            passingTheTurnToThePlayer();
                        }
                    } else {
                        listKeyValue.add(new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), list1));
                    }
                }


                // A path is accepted only when its last cell holds a detachment, that is, when it
                // ends on the target.
                if (list1.size() > 0 && list1.get(list1.size() - 1).getIndexDetachment() > -1) {
                    listKeyValue.add(new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), list1));
                }

                // Nothing usable was found for this attacker. It is retired the same way and
                // another is tried, this time without flagFindBestPath.
                if (listKeyValue.size() == 0) {
                    selectedDetachment.setCountStep(0);
                    selectedDetachment.setAllowed(false);
                    listUserDetachment.remove(selectedDetachment);
                    if (listUserDetachment.size() > 0) {
                        if (!isAllDeathPlayer(true) && listBotDetachment.size() == 0) {
                            addUserDetachments(listBotDetachment);
                        }
                        final Detachment detachmentR = listUserDetachment.get(MathUtils.random(0, listUserDetachment.size() - 1));
                        return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(detachmentR, listUserDetachment, listBotDetachment, flagRecursionSpy, false);
                    } else {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        }
        // Only the first entry is returned. Null means no move, after possibly passing the turn to
        // the player.
        if (listKeyValue.size() > 0) {
            return listKeyValue.get(0);
        } else {
            if (!isBotDetachmentAllowedLeft()) {
                passingTheTurnToThePlayer();
            }
            return null;
        }
    }

    public boolean checkBlockDetachment(Detachment selectedDetachment, Detachment activeDetachment) {
        int selectedColumn = selectedDetachment.getCellDetachment().getColumn();
        int selectedRow = selectedDetachment.getCellDetachment().getRow();
        int activeColumn = activeDetachment.getCellDetachment().getColumn();
        int activeRow = activeDetachment.getCellDetachment().getRow();
        // Manhattan distance on the grid. Cells (3,4) and (3,5) give 1, so the result is false.
        // Diagonal cells (3,4) and (4,5) give 2, so the result is true.
        if (Math.abs(selectedColumn - activeColumn) + Math.abs(selectedRow - activeRow) != 1) {
            return true;
        }
        return false;
    }
}
