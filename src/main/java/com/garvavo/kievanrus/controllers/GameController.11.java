package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen and gesture listener that holds one controller per unit type and steers the bot's
 * detachments along the paths they are given.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public Detachment selectedDetachments;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public CatapultController catapultController;
    public BoatController boatController;
    public CloseGridController closeGridController;
    public WorldModelsController worldModelsController;
    public CellController cellController;
    /**
     * -1 means no locked target.
     */
    public int indexTargetDetachment = -1;
    public int currentBehavior = 0;
    public Cell finishCellTree;
    public boolean isCallBot = false;
    //region POTENTIAL TOTAL CALCULATION
    public BigInteger getArmyPotentialPlayer() {
        // Sums the potential of all player detachments over the six unit controllers. A missing or
        // empty side list adds nothing, and an army with no detachments gives zero. BigInteger
        // keeps the sum from overflowing.
        BigInteger potential = BigInteger.ZERO;
        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        return potential;
    }

    public BigInteger getArmyPotentialBot() {
        // Same sum for the bot side.
        BigInteger potential = BigInteger.ZERO;
        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : archerController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : riderController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }
        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            for (Detachment detachment : boatController.baseCollections.get(Side.BOT)) {
                potential = potential.add(detachment.getArmyPotential());
            }
        }

        return potential;
    }
    //endregion
    //region BOT BEHAVIOR
    //поиск цели игрока
    private Detachment getTargetAttack(CopyOnWriteArrayList<Detachment> enemiesDetachment) {
       // An empty enemy list yields null.
       if (enemiesDetachment.size() > 0) {
           if (!worldModelsController.isDone()) {
              UserSettingsController.getInstance().initTargetBot();
           }
           if (indexTargetDetachment == -1) {
               return getDetachmentForBoatAndCatapult(enemiesDetachment);
           } else {
              // The stored index is used as long as getDetachmentByIndex finds a detachment; it is
              // not checked against enemiesDetachment. When nothing is found, the target is
              // cleared both here and in the saved settings before a new one is chosen.
              Detachment detachment = getDetachmentByIndex(indexTargetDetachment);
              if (detachment == null && enemiesDetachment.size() > 0 ) {
                  indexTargetDetachment = -1;
                  UserSettingsController.getInstance().setTargetBot(-1);
                  return getDetachmentForBoatAndCatapult(enemiesDetachment);
              } else if (detachment != null) {
                  return detachment;
              }
           }
       }

       return null;
    }

    //если лодка рядом то вернуть "истина"
    private boolean isBoatInZone(Detachment turningDetachment) {
        // Returns true as soon as one player boat's cell passes isPathAllowed. In
        // letsGoBotDetachment it is called only after calculatePlace for the moving detachment.
        if (boatController.baseCollections != null) {
            if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.size() > 0) {
                for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                     if (closeGridController.isPathAllowed(detachment.getCellDetachment(), true)) {
                         return true;
                     }
                }
            }
        }
        return false;
    }

    /**
     * Target priority is the first Boat in the list, then the first Siege_Weapon, then the weakest
     * non-spy. The list must not be empty. If nothing scores below 100000000, the first element is
     * returned even when it is a spy. Only the weakest-unit branch also sets
     * indexTargetDetachment; the first two store the target in UserSettingsController alone.
     */
    private Detachment getDetachmentForBoatAndCatapult(CopyOnWriteArrayList<Detachment> enemiesDetachment) {
        int minAttack = 100000000;
        Detachment tempDetachment = enemiesDetachment.get(0);
        for (Detachment item : enemiesDetachment) {
            if (item != null && item.getTypeObjects() == TypeObjects.Boat) {
                UserSettingsController.getInstance().setTargetBot(item.getCellDetachment().getIndexDetachment());
                return item;
            }
        }

        for (Detachment item : enemiesDetachment) {
            if (item != null && item.getTypeObjects() == TypeObjects.Siege_Weapon) {
                UserSettingsController.getInstance().setTargetBot(item.getCellDetachment().getIndexDetachment());
                return item;
            }
        }
        //выбираем самый слабый отряд, кроме шпионов
        for (Detachment item : enemiesDetachment) {
            if (item != null && (
                    (minAttack > (((InstancedInfo)item.getInfo().get(0)).getStrength() * (int)(((InstancedInfo)item.getInfo().get(0)).getPartStartArmyPotential().doubleValue()))
                   ))
                    && item.getEffect() != Effect.SPY) {
                // The score is strength times the truncated start-potential share. Strength 5 and
                // 12.7 give 5 * 12 = 60, while any share below 1 gives 0. Only a score strictly
                // below the current minimum wins, so on ties the earlier detachment is kept.
                minAttack =  (((InstancedInfo)item.getInfo().get(0)).getStrength() * (int)(((InstancedInfo)item.getInfo().get(0)).getPartStartArmyPotential().doubleValue()));
                tempDetachment = item;
            }
        }
        indexTargetDetachment = tempDetachment.getCellDetachment().getIndexDetachment();
        UserSettingsController.getInstance().setTargetBot(tempDetachment.getCellDetachment().getIndexDetachment());

        return tempDetachment;
    }

    //ищем путь до леса от текущей клетки, где находится выбранный юнит
    private KeyValueClass findPathTreeMassive(CopyOnWriteArrayList<Detachment> massiveDetachment, ArrayList<Cell> massiveTrees) {
        ArrayList<KeyValueClass> massiveMassive = new ArrayList<KeyValueClass>();

        // The forest is drawn once and kept in the field across calls until it is reached or found
        // unreachable. MathUtils.random includes both bounds.
        if (targetForest == null) {
            int rndTree = MathUtils.random(0, massiveTrees.size() - 1);
            targetForest = massiveTrees.get(rndTree);
        }

        for (Detachment detachment : massiveDetachment) {
            ArrayList<Cell> massive = new ArrayList<Cell>();
            // The path search works from the selected detachment and cell, so both are switched
            // per detachment. After the loop they point at the last detachment in the list, not
            // necessarily at the one whose path is returned.
            selectedDetachments = detachment;
            cellController.setSelectedCell(detachment.getCellDetachment());
            //получить путь от выбранной клетки
            for (Cell cell : closeGridController.getPath(targetForest, true, null,
                    ((InstancedInfo)detachment.getInfo().get(0)).getTypeObjects(),
                     ((InstancedInfo)detachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat)) {
                 // Cells are cloned so the returned path does not share Cell objects with the
                 // grid.
                 massive.add(cell.cloneCurrentCell());
            }
 
            // Only paths that end exactly on the forest count; a path that stops short is dropped.
            if (massive.size() > 0 && massive.get(massive.size() - 1).getRow() == targetForest.getRow()
                    && massive.get(massive.size() - 1).getColumn() == targetForest.getColumn()) {
                KeyValueClass keyValue3 = new KeyValueClass(detachment.getCellDetachment().getIndexDetachment(), massive);
                massiveMassive.add(keyValue3);
            }
        }

        if (massiveMassive.size() == 0) {
            if (massiveDetachment.size() > 0) {
                // до этого леса пути нет, выбираем другой
                targetForest.setChecked(true);
                targetForest = null;
                return findPathTreeMassive(massiveDetachment, massiveTrees);
            } else {
               passingTheTurnToThePlayer();
            }
        }

        // The first complete path in detachment order wins, not the shortest.
        return massiveMassive.get(0);
    }

    private Cell targetForest;
    private ControlPointOnMap controlPointOnMap;
    private void letsGoBotDetachment(Detachment detachment, KeyValueClass keyValue, boolean treeTarget) {
        int beforePath = keyValue.getValue().size();
        // isCallBot is cleared at the start of every bot move.
        isCallBot = false;
        // massiveWay is the same list object as keyValue.getValue(), so trimming or appending
        // below also changes what later reads of keyValue see; beforePath is the only record of
        // the original length.
        ArrayList<Cell> massiveWay = keyValue.getValue();

        //определяем тип объекта
        TypeObjects typeMakeStep = ((InstancedInfo)detachment.getInfo().get(0)).getTypeObjects();

        //определяем тип объекта, который хотим атаковать
        TypeObjects typeEnemy = null;
        // An index above -1 means the last path cell holds a detachment, which is then the enemy
        // this move is aimed at.
        if (massiveWay.get(massiveWay.size() - 1).getIndexDetachment() > -1) {
            typeEnemy = ((InstancedInfo)getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()).getInfo().get(0)).getTypeObjects();
        }

        // In behaviour 2 the detachment at the path end becomes the locked target, so
        // getTargetAttack reuses it on later turns.
        if (currentBehavior == 2 && typeEnemy != null && indexTargetDetachment == -1) {
            indexTargetDetachment = massiveWay.get(massiveWay.size() - 1).getIndexDetachment();
        }

        switch ( typeMakeStep ) {
            //управление катапультами
            case Siege_Weapon:
                // A two-cell path ending on a detachment attacks without moving. A longer one
                // moves first, and a path ending on an empty cell only moves.
                if (massiveWay.size() == 2 && massiveWay.get(massiveWay.size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.ATTACK);
                } else if (massiveWay.size() > 2 && massiveWay.get(massiveWay.size() - 1).getIndexDetachment() > -1) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                // Only in behaviour 1 is the reachable area computed and the path trimmed to it.
                // In the other behaviours the catapult is handed the untrimmed path.
                if (currentBehavior == 1) {
                    closeGridController.calculatePlace(catapultController.selectedDetachment.get(catapultController.selectedDetachment.size() - 1).getCellDetachment(),
                            ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                    // Stored before trimming so the test below can tell whether the forest cell is
                    // still the end of the reachable path, that is, reached this turn.
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                    deleteCellsWhenOutBorders(massiveWay, false);
                    if (finishCellTree.getColumn() == massiveWay.get(massiveWay.size() - 1).getColumn()
                            && finishCellTree.getRow() == massiveWay.get(massiveWay.size() - 1).getRow()) {
                        // Path cells are clones made in findPathTreeMassive, so the checked flag
                        // has to go on the grid cell looked up by column and row. Clearing
                        // targetForest makes the next search draw a new forest.
                        cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                        targetForest = null;
                    }
                }
                // The flag is true in behaviours 0 and 2, and in behaviour 1 only when the path
                // ends on a detachment.
                catapultController.move(massiveWay, currentBehavior == 0 || currentBehavior == 2 || keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1);
                break;
            //управление лучниками
            case Archer:
                closeGridController.calculatePlace(archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));

                // Set after calculatePlace, and only for archers standing on a Hill cell.
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    closeGridController.setBonusBot(2);
                }
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                // The path end is kept before trimming. It is put back only in behaviours 0 and 2,
                // when the enemy is a boat and a player boat passes isBoatInZone, so the move
                // still ends on the boat.
                Cell skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                boolean callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                            && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                            && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                    ) {
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }

                // Equal sizes mean deleteCellsWhenOutBorders removed nothing, or removed only the
                // end cell that was then re-added for a boat. The whole path is in reach, so the
                // archers attack; any net cut turns the step into a plain move.
                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                // In behaviour 2 the attack flag comes only from that boat case. Otherwise it is
                // true when the trimmed path still ends on a cell holding a detachment.
                archerController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, archerController.selectedDetachment.get(archerController.selectedDetachment.size() - 1));
                break;
            //управление мечниками
            case Swordsman:
                closeGridController.calculatePlace(swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                        && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                        && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                    ) {
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }


                // Same length test as for archers, but melee units get MOVE_AND_ATTACK when the
                // full path is in reach.
                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                swordsmanController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, swordsmanController.selectedDetachment.get(swordsmanController.selectedDetachment.size() - 1));
                break;
            //управление копейщиками
            case Spearmen:
                closeGridController.calculatePlace(spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                        && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                        && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                ){
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }


                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                spearmenController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, spearmenController.selectedDetachment.get(spearmenController.selectedDetachment.size() - 1));
                break;
            //управление конницей
            case Rider:
                closeGridController.calculatePlace(riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1).getCellDetachment(),
                        ConstantsMap.getStepsByType(typeMakeStep), ConstantsMap.getStepsByType(typeMakeStep));
                if (currentBehavior == 1) {
                    finishCellTree = massiveWay.get(massiveWay.size() - 1);
                }

                skipCell = null;
                if (currentBehavior == 2 || currentBehavior == 0) {
                    skipCell = massiveWay.get(massiveWay.size() - 1);
                }
                deleteCellsWhenOutBorders(massiveWay, false);
                callBotBoat = false;
                if ((currentBehavior == 2 || currentBehavior == 0) && isBoatInZone(detachment)) {
                    if (typeEnemy == TypeObjects.Boat){
                        massiveWay.add(skipCell);
                        callBotBoat = true;
                    }
                }

                if (currentBehavior == 1
                        && finishCellTree.getColumn() == (massiveWay.get(massiveWay.size() - 1)).getColumn()
                        && finishCellTree.getRow() == (massiveWay.get(massiveWay.size() - 1)).getRow()
                ){
                    cellController.getCells()[finishCellTree.getColumn()][finishCellTree.getRow()].setChecked(true);
                    targetForest = null;
                }

                if (beforePath == keyValue.getValue().size()) {
                    detachment.setAct(Act.MOVE_AND_ATTACK);
                } else {
                    detachment.setAct(Act.MOVE);
                }
                riderController.moveUnits(massiveWay, currentBehavior == 2 ? callBotBoat : keyValue.getValue().get(keyValue.getValue().size() - 1).getIndexDetachment() > -1, riderController.selectedDetachment.get(riderController.selectedDetachment.size() - 1));
                break;
            case Boat:
                // The boat fights from where it stands: it is marked not allowed and its step
                // count is zeroed. The last path cell must hold a detachment, since every call
                // below dereferences it.
                detachment.setAct(Act.ATTACK);
                detachment.setAllowed(false);
                detachment.setCountStep(0);
                boatController.setDetachmentToFightPosition(detachment, getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()));
                // switchDirection runs before the rotation because the rotation reads the target's
                // direction.
                boatController.switchDirection((massiveWay.get(massiveWay.size() - 1)), getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()));
                boatController.changeInstancedRotate(getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()), controlPointOnMap.getDegreesByDirection(getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()).getDirection(), getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()).getTypeObjects()));
                backPosition(getDetachmentByIndex(massiveWay.get(massiveWay.size() - 1).getIndexDetachment()));
                boatController.attack(massiveWay.get(massiveWay.size() - 1));
                break;
        }
    }
    //endregion
}
