package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public WorldModelsController worldModelsController;
    public CellController cellController;
    public CloseGridController closeGridController;
    public BoatController boatController;
    /**
     * -1 means no stored target. Every reset is mirrored through setTargetBot.
     */
    public int indexTargetDetachment = -1;
    /**
     * The value 2 makes bots keep chasing the stored target.
     */
    public int currentBehavior = 0;
    public Detachment selectedDetachments;
    /**
     * Kept between calls and cleared when the cell proves unreachable.
     */
    private Cell targetForest;

    /**
     * Chooses a target and a path for one bot detachment and returns the target cell's detachment
     * index paired with the path cells. It returns null when nothing was found. It can shrink both
     * lists, retry with another random detachment, end the game, or pass the turn. With recall
     * true, the stored target is ignored and the nearest-target search runs again.
     */
    private KeyValueClass findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
            Detachment randDetachment,
            CopyOnWriteArrayList<Detachment> detachments,
            CopyOnWriteArrayList<Detachment> attackDetachments,
            boolean startTwo,
            boolean recall) {

        Detachment detachmentAttack = null;
        ArrayList<KeyValueClass> listPath = new ArrayList<>();
        cellController.setSelectedCell(randDetachment.getCellDetachment());
        selectedDetachments = randDetachment;
        selectedDetachments.setCellDetachment(randDetachment.getCellDetachment());

        // Boats and siege weapons do not move. Their path is the single target cell.
        if (randDetachment.getTypeObjects() == TypeObjects.Boat || randDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
            cellController.setSelectedCell(randDetachment.getCellDetachment());
            selectedDetachments = randDetachment;
            // A stored target that is gone or on the bot side is cleared. A non-spy ordinary
            // target is also dropped while isCatapultOrBoatLeft() holds, so getTargetAttack picks
            // again.
            if (indexTargetDetachment != -1) {
                Detachment detachment = getDetachmentByIndex(indexTargetDetachment);
                if (detachment == null || detachment.getSide() == Side.BOT) {
                    UserSettingsController.getInstance().setTargetBot(-1);
                    indexTargetDetachment = -1;
                } else if (detachment.getTypeObjects() != TypeObjects.Boat &&
                        detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    if (!detachment.isEffectSpy()) {
                        if (isCatapultOrBoatLeft()) {
                            indexTargetDetachment = -1;
                        }
                    }
                }
            }

            // Refill the empty target list from the player's detachments while the player still
            // has any alive.
            if (!isAllDeathPlayer(true) && attackDetachments.size() == 0) {
                addUserDetachments(attackDetachments);
            }

            detachmentAttack = getTargetAttack(attackDetachments);
            if (detachmentAttack == null) {
                endGame(true);
            } else {
                ArrayList<Cell> cells = new ArrayList<>();
                cells.add(detachmentAttack.getCellDetachment());
                listPath.add(new KeyValueClass(detachmentAttack.getCellDetachment().getIndexDetachment(), cells));
            }
        } else {
            // Player boats are taken out of the targets unless boats are all the player has.
            if (!playerIsOnlyBoat()) {
                removeBoat(attackDetachments);
            }
            if (attackDetachments.size() > 0) {
                // A stored target that has vanished or is under the SPY effect is dropped.
                if (indexTargetDetachment != -1 && (getDetachmentByIndex(indexTargetDetachment) == null
                        || getDetachmentByIndex(indexTargetDetachment).getEffect() == Effect.SPY)) {
                    indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(-1);
                }
                Detachment detachment2 = null;
                // With behavior 2, a stored target and no recall, the bot goes straight for the
                // stored target. Otherwise it searches for the nearest one.
                if (currentBehavior != 2 ||
                        indexTargetDetachment == -1 || recall) {
                    detachmentAttack = attackDetachments.get(0);
                    // detachment1 is the nearest target (path length ind1), detachment2 the next nearest (ind2)
                    int ind1 = 0;
                    int ind2 = 0;
                    Detachment detachment1 = null;
                    // Spies are skipped. detachment1 ends as the target with the shortest path.
                    // When path lengths are equal, the one with the lower strength times potential
                    // wins. detachment2 holds the runner-up, and ind2 == 0 means no runner-up yet.
                    // With only one non-spy target, ind1 and ind2 stay 0 and the else branch below
                    // picks it.
                    for (int i = 0; i < attackDetachments.size(); i++) {
                        if (attackDetachments.get(i).getEffect() == Effect.SPY) {
                            continue;
                        }
                        if (detachment1 == null) {
                            detachment1 = attackDetachments.get(i);
                        } else {
                            ind1 = closeGridController.getPath(detachment1.getCellDetachment(), true,
                                    detachment1, ((InstancedInfo) randDetachment.getInfo().get(0)).getTypeObjects(),
                                    ((InstancedInfo) detachment1.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat
                            ).size();
                            int indCurrent = closeGridController.getPath(attackDetachments.get(i).getCellDetachment(), true,
                                    attackDetachments.get(i), ((InstancedInfo) randDetachment.getInfo().get(0)).getTypeObjects(),
                                    ((InstancedInfo) attackDetachments.get(i).getInfo().get(0)).getTypeObjects() == TypeObjects.Boat
                            ).size();

                            int value1 = ArmyUnitFactory.getDefaultStrengthForType(
                                    ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment1.getTypeObjects()))
                                    * detachment1.getArmyPotential().intValue();
                            int value2 = detachment2 != null ? ArmyUnitFactory.getDefaultStrengthForType(
                                    ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getTypeObjects()))
                                    * detachment2.getArmyPotential().intValue() :
                                    0;
                            int value3 = ArmyUnitFactory.getDefaultStrengthForType(
                                    ArmyUnitFactory.getUnitTypeBy3DTypeUnits(attackDetachments.get(i).getTypeObjects()))
                                    * attackDetachments.get(i).getArmyPotential().intValue();

                            if (ind1 > indCurrent || (ind1 == indCurrent && value1 > value3)) {
                                Detachment tmp = detachment1;
                                detachment1 = attackDetachments.get(i);
                                detachment2 = tmp;
                                ind2 = ind1;
                                ind1 = indCurrent;
                            } else {
                                if (ind2 > indCurrent || (ind2 == indCurrent && value2 > value3) || ind2 == 0) {
                                    detachment2 = attackDetachments.get(i);
                                    ind2 = indCurrent;
                                }
                            }
                        }
                    }
                    // Both paths are longer than one cell and comparable in length: the longer
                    // (minus one) over the shorter (minus one), in integer division, is below 2.
                    // For example, 4 and 6 give 5/3 = 1, so the weaker target is taken, with a tie
                    // going to the nearest. For 3 and 7 the ratio is 6/2 = 3, so the nearest one
                    // is taken by the else branch.
                    if (ind2 > 1 && ind1 > 1 &&
                            ((ind2 >= ind1 && (ind2 - 1) / (ind1 - 1) < 2) ||
                                    (ind2 <= ind1 && (ind1 - 1) / (ind2 - 1) < 2))) {
                        int strength1 = ArmyUnitFactory.getDefaultStrengthForType(
                                ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment1.getTypeObjects()))
                                * detachment1.getArmyPotential().intValue();
                        int strength2 = detachment2 != null
                                ? ArmyUnitFactory.getDefaultStrengthForType(
                                        ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getTypeObjects()))
                                        * detachment2.getArmyPotential().intValue()
                                : 0;
                        if (strength1 <= strength2 && strength2 != 0) {
                            detachment2 = detachment1;
                        }
                    } else if (ind2 == 0 || (ind1 <= ind2 && ind1 != 0)) {
                        detachment2 = detachment1;
                    }
                } else {
                    detachment2 = getDetachmentByIndex(indexTargetDetachment);
                }

                ArrayList<Cell> cells = new ArrayList<>();
                // Archers first check whether the target is directly allowed from their place
                // within archer range. If so, the path is just their own cell and the target cell,
                // and they do not walk.
                if (randDetachment.getTypeObjects() == TypeObjects.Archer) {
                    closeGridController.calculatePlace(
                            randDetachment.getCellDetachment(),
                            Map3DConstants.getStepsByType(TypeObjects.Archer),
                            Map3DConstants.getStepsByType(TypeObjects.Archer));
                    boolean path = closeGridController.isPathAllowed(detachment2.getCellDetachment(), false);
                    if (path) {
                        cells.add(randDetachment.getCellDetachment());
                        cells.add(detachment2.getCellDetachment());
                    } else {
                        for (Cell cell : closeGridController.getPath(
                                detachment2.getCellDetachment(), true, detachment2,
                                ((InstancedInfo) randDetachment.getInfo().get(0)).getTypeObjects(),
                                ((InstancedInfo) detachment2.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat
                        )) {
                            cells.add(cell.cloneCurrentCell());
                        }
                    }
                } else {
                    for (Cell cell : closeGridController.getPath(
                            detachment2.getCellDetachment(), true,
                            detachment2,
                            ((InstancedInfo) randDetachment.getInfo().get(0)).getTypeObjects(),
                            ((InstancedInfo) detachment2.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat)) {
                        cells.add(cell.cloneCurrentCell());
                    }
                }

                // An empty path to a target that is not orthogonally adjacent drops that target
                // and retries with recall. If no targets remain, this detachment is retired and
                // another random one is tried. An adjacent target is recorded with the empty path,
                // so the bot fights in place.
                if (cells.size() == 0) {
                    if (checkBlockDetachment(randDetachment, detachment2) && attackDetachments.size() > 0) {
                        attackDetachments.remove(detachment2);
                        if (attackDetachments.size() > 0) {
                            return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
                                    randDetachment, detachments, attackDetachments, startTwo, true);
                        } else {
                            randDetachment.setAllowed(false);
                            randDetachment.setCountStep(0);
                            detachments.remove(randDetachment);
                            if (detachments.size() > 0) {
                                if (!isAllDeathPlayer(true) && attackDetachments.size() == 0) {
                                    addUserDetachments(attackDetachments);
                                }
                                return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
                                        detachments.get(MathUtils.random(0, detachments.size() - 1)),
                                        detachments, attackDetachments, startTwo, true);
                            } else {
                                passingTheTurnToThePlayer();
                            }
                        }
                    } else {
                        listPath.add(new KeyValueClass(detachment2.getCellDetachment().getIndexDetachment(), cells));
                    }
                }

                // A non-empty path is kept only when its last cell holds a detachment (index above
                // -1).
                if (cells.size() > 0 && cells.get(cells.size() - 1).getIndexDetachment() > -1) {
                    listPath.add(new KeyValueClass(detachment2.getCellDetachment().getIndexDetachment(), cells));
                }
                // No usable path: this detachment gets zero steps, is disallowed and removed, and
                // a random remaining one is tried with recall false.
                if (listPath.size() == 0) {
                    randDetachment.setCountStep(0);
                    randDetachment.setAllowed(false);
                    detachments.remove(randDetachment);
                    if (detachments.size() > 0) {
                        if (!isAllDeathPlayer(true) && attackDetachments.size() == 0) {
                            addUserDetachments(attackDetachments);
                        }
                        return findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(
                                detachments.get(MathUtils.random(0, detachments.size() - 1)),
                                detachments, attackDetachments, startTwo, false);
                    } else {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        }

        // If nothing was found, the turn passes only once no bot detachment is allowed to act.
        if (listPath.size() > 0) {
            return listPath.get(0);
        }
        if (!isBotDetachmentAllowedLeft()) {
            passingTheTurnToThePlayer();
        }
        return null;
    }

    /**
     * Returns false only when the two cells are orthogonally adjacent (Manhattan distance 1). For
     * example, (2,3) and (2,4) give 1 and return false. The diagonal (2,3) and (3,4) gives 2, and
     * the same cell gives 0, so both return true.
     */
    public boolean checkBlockDetachment(Detachment selectedDetachment, Detachment attackDetachment) {
        int sColumn = selectedDetachment.getCellDetachment().getColumn();
        int sRow = selectedDetachment.getCellDetachment().getRow();
        int aColumn = attackDetachment.getCellDetachment().getColumn();
        int aRow = attackDetachment.getCellDetachment().getRow();
        int x = Math.abs(sColumn - aColumn);
        int y = Math.abs(sRow - aRow);
        int result = x + y;
        return result != 1;
    }

    /**
     * Returns null on an empty list. Any boat or siege weapon in the list overrides the stored
     * target. A stored target that no longer exists is reset to -1 and replaced.
     */
    private Detachment getTargetAttack(CopyOnWriteArrayList<Detachment> attackDetachments) {
        if (attackDetachments.size() > 0) {
            if (!worldModelsController.isDone()) {
                UserSettingsController.getInstance().initTargetBot();
            }
            Detachment detachment = null;
            if (indexTargetDetachment == -1 || isBoatOrCatapult(attackDetachments)) {
                detachment = getDetachmentForBoatAndCatapult(attackDetachments);
            } else {
                detachment = getDetachmentByIndex(indexTargetDetachment);
                if (detachment == null) {
                    if (attackDetachments.size() > 0) {
                        indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(indexTargetDetachment);
                        detachment = getDetachmentForBoatAndCatapult(attackDetachments);
                    }
                }
            }
            return detachment;
        }
        return null;
    }

    /**
     * True if any entry is a boat or a siege weapon. Null entries are ignored.
     */
    private boolean isBoatOrCatapult(CopyOnWriteArrayList<Detachment> attackDetachments) {
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Boat) {
                return true;
            }
        }
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any player boat's cell passes isPathAllowed. The map is null-checked before get.
     */
    private boolean isBoatInZone(Detachment attackDetachment) {
        if (boatController.baseCollections != null &&
                boatController.baseCollections.get(Side.PLAYER) != null &&
                boatController.baseCollections.size() > 0) {
            for (Detachment boat : boatController.baseCollections.get(Side.PLAYER)) {
                if (closeGridController.isPathAllowed(boat.getCellDetachment(), true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list must be non-empty. A boat is chosen first, then a siege weapon, then the non-spy
     * with the highest strength times the integer part of its start potential. Only this last case
     * also sets indexTargetDetachment. With strength 10, a potential of 0.8 truncates to a score
     * of 0 and never beats the first element, while 2.5 gives 20.
     */
    private Detachment getDetachmentForBoatAndCatapult(CopyOnWriteArrayList<Detachment> attackDetachments) {
        Detachment detachment = attackDetachments.get(0);
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Boat) {
                UserSettingsController.getInstance().setTargetBot(attackDetachment.getCellDetachment().getIndexDetachment());
                detachment = attackDetachment;
                return detachment;
            }
        }
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && attackDetachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                UserSettingsController.getInstance().setTargetBot(attackDetachment.getCellDetachment().getIndexDetachment());
                detachment = attackDetachment;
                return detachment;
            }
        }
        int strength = 0;
        for (Detachment attackDetachment : attackDetachments) {
            if (attackDetachment != null && strength < ((InstancedInfo) attackDetachment.getInfo().get(0)).getStrength() *
                    (int) ((InstancedInfo) attackDetachment.getInfo().get(0)).getPartStartArmyPotential().doubleValue() &&
                    attackDetachment.getEffect() != Effect.SPY) {
                detachment = attackDetachment;
                strength = ((InstancedInfo) attackDetachment.getInfo().get(0)).getStrength() *
                        (int) ((InstancedInfo) attackDetachment.getInfo().get(0)).getPartStartArmyPotential().doubleValue();
            }
        }
        indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
        UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
        return detachment;
    }

    /**
     * The forest target is picked once and persisted: the saved cell if there is one, otherwise a
     * random entry of cellsTree, which must then be non-empty. A path counts only if it ends
     * exactly on the target cell. Only the first such detachment's path is returned.
     */
    private KeyValueClass findPathTreeMassive(CopyOnWriteArrayList<Detachment> detachmentForForestMassive, ArrayList<Cell> cellsTree) {
        if (targetForest == null) {
            Cell target = UserSettingsController.getInstance().getTargetCellWhenMovingTree();
            if (target == null) {
                targetForest = cellsTree.get(MathUtils.random(0, cellsTree.size() - 1));
                UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
            } else {
                targetForest = target;
            }
        }

        ArrayList<KeyValueClass> listPath = new ArrayList<>();
        for (Detachment detachment : detachmentForForestMassive) {
            ArrayList<Cell> cells = new ArrayList<>();
            selectedDetachments = detachment;
            cellController.setSelectedCell(detachment.getCellDetachment());
            for (Cell cell : closeGridController.getPath(targetForest, true,
                    null, ((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects(),
                    ((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat)) {
                cells.add(cell.cloneCurrentCell());
            }

            if (cells.size() > 0 &&
                    cells.get(cells.size() - 1).getRow() == targetForest.getRow() &&
                    cells.get(cells.size() - 1).getColumn() == targetForest.getColumn()) {
                listPath.add(new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), cells));
            }
        }

        // No detachment reached the cell, so it is marked checked, saved, removed from the
        // candidates, and another cell is tried.
        if (listPath.size() == 0) {
            if (detachmentForForestMassive.size() > 0) {
                targetForest.setChecked(true);
                GameEngineController.getSave3DGameController().setCheckedCellOnSaved(targetForest);
                GameEngineController.getSave3DGameController().saveTreeMassive();
                cellsTree.remove(targetForest);
                targetForest = null;
                UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                return findPathTreeMassive(detachmentForForestMassive, cellsTree);
            } else {
                passingTheTurnToThePlayer();
            }
        }

        return listPath.get(0);
    }

}
