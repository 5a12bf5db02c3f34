package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;

/**
 * Screen and gesture listener for the 3D battle that also drives bot detachments. It holds one
 * controller per unit type, plus the cell and grid controllers those moves rely on.
 */
public class GameController implements Screen, GestureDetector.GestureListener,
                                       BulletInitComplete {

    public  ArcherController archerController;
    public  RiderController riderController;
    public  SwordsmanController swordsmanController;
    public  CatapultController catapultController;
    public  BoatController boatController;
    public  CellController cellController;
    public  SpearmenController spearmenController;
    public  CloseGridController closeGridController;
    /**
     * End cell of a behaviour 1 path, compared again after the path is trimmed.
     */
    public Cell finishCellTree;
    private ControlPointOnMap controlPointOnMap;
    /**
     * -1 means no target detachment has been recorded.
     */
    public int indexTargetDetachment = -1;

    /**
     * Bot behaviour 0, 1 or 2. Behaviour 1 is the one whose path ends on finishCellTree and marks
     * that cell checked.
     */
    public int currentBehavior = 0;

    /**
     * Cleared when a behaviour 1 path reaches finishCellTree, and that null is also passed to user
     * settings.
     */
    private Cell targetForest;
    /**
     * Reset to false at the start of every bot move.
     */
    public boolean isCallBot = false;

    // Moves a bot detachment along its chosen cell path, depending on its unit type.
    private void letsGoBotDetachment(Detachment detachment, final KeyValueClass keyValueClass,
                                     boolean isWalls) {

        // Taken before any trimming or appending, because comparing it with the final path length
        // decides the act. For example, a path of 5 cells trimmed to 4 and then given the boat
        // cell back is 5 again, so it gets MOVE_AND_ATTACK rather than MOVE.
        final int countCellsBefore = keyValueClass.getValue().size();

        isCallBot = false;

        // The type comes from the first info entry, so getInfo must not be empty.
        TypeObjects botType = detachment.getInfo().get(0).getTypeObjects();

        TypeObjects targetDetachmentType = null;

        // The path must not be empty, because its last cell is the destination. An index above -1
        // there means a detachment stands on it.
        if (keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1) {
            Detachment targetDetachment = getDetachmentByIndex(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment());
            targetDetachmentType = targetDetachment.getInfo().get(0).getTypeObjects();
        }

        // The index is recorded only while it is still -1, so a later call keeps the first target
        // recorded.
        if (currentBehavior == 2 && targetDetachmentType != null && indexTargetDetachment == -1){
            indexTargetDetachment = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment();
        }

        boolean isBoat = false;
        switch (botType) {
            case Spearmen:
                // Behaviour 1 builds the grid from the detachment's own step count and stores the
                // untrimmed end cell. The cell is marked checked only if the trimmed path still
                // ends on it.
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1).getCellDetachment(), detachment.getCountStep(), detachment.getCountStep());
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                Cell lastCell = null;
                // The end cell is read before trimming. If the target is a boat, the original end
                // of the path can then be put back after deleteCellsWhenOutBorders has shortened
                // it.
                if (currentBehavior == 2 || currentBehavior == 0) {
                    closeGridController.calculatePlace(spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    lastCell = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }

                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());

                // With one step and a one-cell path in behaviour 2, a neighbouring free land cell
                // is appended as the destination.
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(lastCell);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    // Column and row are compared rather than Cell objects. The cell is registered
                    // with the save controller before saveTreeMassive runs, so the saved trees
                    // include it.
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                // In behaviour 2 the attack flag is isBoat, so a non-boat detachment at the end of
                // the path does not make this an attack. In the other behaviours it is true
                // whenever the last cell holds a detachment. The last entry of selectedDetachment
                // is the one moved.
                spearmenController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1));

                break;
            case Swordsman:
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1).getCellDetachment(), detachment.getCountStep(), detachment.getCountStep());
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                Cell lastCell1 = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    closeGridController.calculatePlace(swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    lastCell1 = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }

                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(lastCell1);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                swordsmanController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1));
                break;
            case Rider:
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1).getCellDetachment(), detachment.getCountStep(), detachment.getCountStep());
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                Cell lastCell2 = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    closeGridController.calculatePlace(riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    lastCell2 = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }

                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(lastCell2);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                riderController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1));
                break;
            case Archer:
                // The grid is built with the plain step count for the type, and the hill bonus is
                // added to it afterwards through setBonusBot.
                closeGridController.calculatePlace(archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));

                // archers on a hill get two extra steps of range
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    closeGridController.setBonusBot(2);
                    // The 2 extra steps go onto the detachment itself, so the trim below keeps up
                    // to 2 more cells.
                    detachment.setCountStep(detachment.getCountStep() + 2);
                }
                if (currentBehavior == 1) {
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                }
                // Kept for behaviours 0 and 2 only, read before trimming, for the same boat case
                // as in the melee branches.
                Cell beforeLastCell = (currentBehavior == 0 || currentBehavior == 2 ? keyValueClass.getValue().get(keyValueClass.getValue().size() - 1) : null);
                deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                if (detachment.getCountStep() == 1 && keyValueClass.getValue().size() == 1 && currentBehavior == 2) {
                    keyValueClass.getValue().add(getRandCellWhenOneStep(detachment));
                } else if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment) && targetDetachmentType == TypeObjects.Boat) {
                    keyValueClass.getValue().add(beforeLastCell);
                    isBoat = true;
                }



                if (currentBehavior == 1) {
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                // Archers get ATTACK, not MOVE_AND_ATTACK, when the path length is unchanged.
                if (countCellsBefore == keyValueClass.getValue().size()) {
                    detachment.setAct(Act.ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                // The hill bonus is taken back only when the path ends on an empty cell. The path
                // is then trimmed again to the normal step count, and the act set above is not
                // recomputed after this second trim.
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() == -1) {
                    closeGridController.removeBonusBot(2);
                    detachment.setCountStep(detachment.getCountStep() - 2);
                    deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                }

                archerController.moveUnits(keyValueClass.getValue(), (currentBehavior == 2 ? isBoat : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1),archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1));
                break;
            case Siege_Weapon:
                // Siege weapons set their act from the untrimmed path. With a detachment in the
                // last cell, 2 cells give ATTACK and 3 or more give MOVE_AND_ATTACK. Any path
                // ending on an empty cell gives MOVE.
                if (keyValueClass.getValue().size() == 2 && keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.ATTACK);
                } else if (keyValueClass.getValue().size() > 2 && keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }

                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(catapultController.selectedDetachment.get(catapultController.selectedDetachment.size() - 1).getCellDetachment(), Map3DConstants.getStepsByType(botType), Map3DConstants.getStepsByType(botType));
                    finishCellTree = keyValueClass.getValue().get(keyValueClass.getValue().size() - 1);
                    deleteCellsWhenOutBorders(keyValueClass.getValue(), false, detachment.getCountStep());
                    if (finishCellTree.getColumn() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getColumn() &&
                            finishCellTree.getRow() == keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getRow()) {
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        GameEngineController.getSave3DGameController().setCheckedCellOnSaved(finishCellTree);
                        GameEngineController.getSave3DGameController().saveTreeMassive();
                        targetForest = null;
                        UserSettingsController.getInstance().setTargetCellWhenMovingTree(targetForest);
                    }
                }

                // Behaviours 0 and 2 always pass true. Behaviour 1 passes true only if the last
                // cell holds a detachment, and it is the only behaviour that trims the path in
                // this branch.
                catapultController.move(keyValueClass.getValue(), currentBehavior == 2 || currentBehavior == 0 ? true : keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment() > -1 ? true : false);
                break;
            case Boat:
                // Boats never move: their step count goes to 0 and the detachment is marked not
                // allowed.
                detachment.setAct(Act.ATTACK);
                detachment.setAllowed(false);
                detachment.setCountStep(0);
                // The last cell must hold a detachment, since its index picks the target.
                Detachment targetDetachmentBoat = getDetachmentByIndex(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment());
                boatController.setDetachmentToFightPosition(detachment, targetDetachmentBoat);
                boatController.switchDirection(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1), targetDetachmentBoat);
                // The rotation is read from the target's direction after switchDirection has run
                // on it.
                boatController.changeInstancedRotate(targetDetachmentBoat, controlPointOnMap.getDegreesByDirection(targetDetachmentBoat.getDirection(), targetDetachmentBoat.getTypeObjects()));
                backPosition(getDetachmentByIndex(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1).getIndexDetachment()));
                boatController.attack(keyValueClass.getValue().get(keyValueClass.getValue().size() - 1));
                break;
            default:
                break;
        }

    }

    // Returns the first free land cell next to the detachment, or null if there is none.
    private Cell getRandCellWhenOneStep(Detachment detachment) {
        if (detachment.getCellDetachment().getRow() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() - 1];
        } else if (detachment.getCellDetachment().getRow() + 1 <= 17 && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow() + 1];
        } else if (detachment.getCellDetachment().getColumn() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow()];
        } else if (detachment.getCellDetachment().getColumn() + 1 <= 9 && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow()];
        } else if (detachment.getCellDetachment().getRow() + 1 <= 17 && detachment.getCellDetachment().getColumn() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() + 1];
        } else if (detachment.getCellDetachment().getColumn() - 1 >= 0 && detachment.getCellDetachment().getRow() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() - 1][detachment.getCellDetachment().getRow() - 1];
        } else if (detachment.getCellDetachment().getColumn() + 1 <= 9 && detachment.getCellDetachment().getRow() + 1 <= 17 && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1].getIndexDetachment() == -1) {
            return cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() + 1];
        } else if (detachment.getCellDetachment().getColumn() + 1 <= 9 && detachment.getCellDetachment().getRow() - 1 >= 0 && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Sea
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1].getGround() != TypeObjects.Lake
                && cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1].getIndexDetachment() == -1)
            return cellController.getCells()[detachment.getCellDetachment().getColumn() + 1][detachment.getCellDetachment().getRow() - 1];
        else {
            return null;
        }
    }
}
