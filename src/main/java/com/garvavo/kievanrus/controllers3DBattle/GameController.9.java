package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.models.ArmyUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen and gesture listener for the 3D battle. It spreads each call across the six unit-type
 * controllers and runs the bot's turn.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete{

    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public BoatController boatController;
    public CatapultController catapultController;

    private ArrayList<Cell> treeCollections;

    public Detachment selectedDetachments;


    public WorldModelsController worldModelsController;

    /**
     * 0 until a bot behavior starts. findAndKill sets 1 and destroyBoat sets 2.
     */
    public int currentBehavior = 0;

    public boolean isPlayerWin = false;


    /**
     * Only the text "null" is replaced with "0". The amount itself must not be a null reference,
     * or equals throws.
     */
    public void checkForNull(ArrayList<ArmyUnit> armyUnit){
        for (ArmyUnit unit : armyUnit){
            String amount = unit.getAmount();
            if (amount.equals("null")){
                unit.setAmount("0");
            }
        }
    }
    /**
     * Same rule as the ArrayList overload. An ArrayList argument resolves to the more specific
     * overload above.
     */
    public void checkForNull(List<ArmyUnit> armyUnit){
        for (ArmyUnit unit : armyUnit){
            String amount = unit.getAmount();
            if (amount.equals("null")){
                unit.setAmount("0");
            }
        }
    }

    /**
     * Returns false while any controller is still unset, so the bot is never counted as defeated
     * before all six exist.
     */
    public boolean isAllDeathBot(){
        if (archerController == null || spearmenController == null
                || swordsmanController == null ||
                riderController == null || catapultController == null ||
                boatController == null){
            return false;
        }

        // A controller's BOT list counts as empty when the map has no BOT entry or the entry has
        // no elements. All six must be empty.
        boolean isAllDeath = (archerController.baseCollections.get(Side.BOT) == null ||
                archerController.baseCollections.get(Side.BOT).size() <= 0) &&
                (swordsmanController != null && (swordsmanController.baseCollections.get(Side.BOT) == null
                        || swordsmanController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (spearmenController != null && (spearmenController.baseCollections.get(Side.BOT) == null
                        || spearmenController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (riderController != null && (riderController.baseCollections.get(Side.BOT) == null
                        ||riderController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (catapultController != null && (catapultController.baseCollections.get(Side.BOT) == null
                        || catapultController.baseCollections.get(Side.BOT).size() <= 0)) &&
                (boatController != null && (boatController.baseCollections.get(Side.BOT) == null
                        || boatController.baseCollections.get(Side.BOT).size() <= 0));

        isPlayerWin = true;
        return isAllDeath;
    }

    /**
     * find unit by index and side across all unit controllers
     */
    public Detachment getDetachmentByIndex(int value, Side side) {
     Detachment detachment = archerController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = swordsmanController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = spearmenController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = riderController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = catapultController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     detachment = boatController.getDetachmentByIndex(value, side);
     if (detachment != null) return detachment;
     return null;
    }

    /**
     * Same search order as the side-aware overload, but the side is not checked, so the first
     * detachment with this index wins.
     */
    public Detachment getDetachmentByIndex(int value) {
        Detachment detachment = archerController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = swordsmanController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = spearmenController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = riderController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = catapultController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        detachment = boatController.getDetachmentByIndex(value);
        if (detachment != null) return detachment;
        return null;
    }

    /**
     * Types other than the six unit types leave every controller unchanged.
     */
    public void setCountAnimWhenNotDead(TypeObjects typeObjects, int count) {
        switch (typeObjects){
            case Spearmen:
                spearmenController.countAnim = count;
                break;
            case Archer:
                archerController.countAnim = count;
                break;
            case Swordsman:
                swordsmanController.countAnim = count;
                break;
            case Rider:
                riderController.countAnim = count;
                break;
            case Boat:
                boatController.countAnim = count;
                break;
            case Siege_Weapon:
                catapultController.countAnim = count;
                break;
        }
    }
    public void setAnimation(Detachment detachment, String nameAnimation){
        // The unit type is read from the first info entry, so a detachment must have at least one.
        // Types without a case are ignored.
        switch (((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects()){
            case Spearmen:
                spearmenController.setAnimation(detachment, nameAnimation);
                break;
            case Archer:
                archerController.setAnimation(detachment, nameAnimation);
                break;
            case Swordsman:
                swordsmanController.setAnimation(detachment, nameAnimation);
                break;
            case Rider:
                riderController.setAnimation(detachment, nameAnimation);
                break;
            case Boat:
                boatController.setAnimation(detachment, nameAnimation);
                break;
            case Siege_Weapon:
                catapultController.setAnimation(detachment, nameAnimation);
                break;
        }
    }
    public void setFlagDead(TypeObjects typeObjects){
        switch (typeObjects){
            case Spearmen:
                spearmenController.isDead = true;
                break;
            case Archer:
                archerController.isDead = true;
                break;
            case Swordsman:
                swordsmanController.isDead = true;
                break;
            case Rider:
                riderController.isDead = true;
                break;
            case Boat:
                boatController.isDead = true;
                break;
            case Siege_Weapon:
                catapultController.isDead = true;
                break;
        }
    }
    public void setFlagFight(TypeObjects typeObjects, boolean flag){
        switch (typeObjects){
            case Spearmen:
                spearmenController.isFight = flag;
                break;
            case Archer:
                archerController.isFight = flag;
                break;
            case Swordsman:
                swordsmanController.isFight = flag;
                break;
            case Rider:
                riderController.isFight = flag;
                break;
            case Boat:
                boatController.isFight = flag;
                break;
            case Siege_Weapon:
                catapultController.isFight = flag;
                break;
        }
    }

    /**
     * bot behavior start on step
     */
    public void findAndKill() {
        // 1 marks the tree-based bot behavior. destroyBoat sets 2.
        currentBehavior = 1;
        setMovingUnits(true);
        // Once cleared, a non-null field is empty, so the check below holds and the tree
        // collection is built again on every call.
        if (treeCollections != null) {
            treeCollections.clear();
        }
        if (getTreeCollections() == null || treeCollections.size() == 0) {
            boolean isInit = initTreeCollections();
            if (isInit) {
                if (getTreeCollections().size() > 0) {
                    //find about what we can fight
                    CopyOnWriteArrayList<Detachment> archers = new CopyOnWriteArrayList<>();

                    if (archerController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : archerController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (swordsmanController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : swordsmanController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (spearmenController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : spearmenController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (riderController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : riderController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }
                    if (catapultController.baseCollections.get(Side.BOT) != null) {
                        for (Detachment detachment : catapultController.baseCollections.get(Side.BOT)) {
                            if (detachment.getCountStep() > 0) {
                                if (detachment.isAllowed()) {
                                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                                        archers.add(detachment);
                                    }
                                }
                            }
                        }
                    }

                    if (archers.size() > 0) {
                        KeyValueClass keyValueClass = findPathTreeMassive(archers, treeCollections);
                        // An empty path means no candidate can reach anything, so the turn goes
                        // back to the player.
                        if (keyValueClass.getValue().size() > 0) {
                            // The key of the result is a detachment index, looked up across all
                            // controllers regardless of side.
                            selectedDetachments = getDetachmentByIndex(keyValueClass.getKey());
                            selectedDetachments.addBones();
                            letsGoBotDetachment(selectedDetachments, keyValueClass, true);
                        } else {
                            passingTheTurnToThePlayer();
                        }
                    } else {
                        passingTheTurnToThePlayer();
                    }
                }
            } else {
                // When the tree collection cannot be built, the bot falls back to queueAttackBot
                // instead of moving a detachment.
                queueAttackBot();
            }
        }
    }

    /**
     * Boats are not checked. With no player detachments at all, or only missing lists, this
     * returns true.
     */
    public boolean isAllDetachmentsUserSpy(){
        if (archerController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null){
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)){
                if (detachment.getEffect() != Effect.SPY) return false;
            }
        }
        return true;
    }

    public void destroyBoat(){
        // 2 marks the boat-destroying bot behavior. findAndKill sets 1.
        currentBehavior = 2;
        setMovingUnits(true);
        CopyOnWriteArrayList<Detachment> botDetachments = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> playerDetachments = new CopyOnWriteArrayList<>();
        // Any cell selected earlier is dropped before the bot picks a move.
        setToNullSelectedCell();
        ArrayList<KeyValueClass> findDetachmentForAttack = new  ArrayList<>();

        // Every side's list is walked, but only BOT detachments with steps left, allowed, and
        // whose first info is not DEAD are kept.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                            detachment.getSide() == Side.BOT) {
                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side,CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side,CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                if (detachment.getCountStep() > 0 && detachment.isAllowed() &&
                        detachment.getSide() == Side.BOT) {
                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                // Every player boat becomes a possible target, whatever its step count, allowed
                // flag or act. Bot boats must pass the same filter as the other types.
                if (detachment.getSide() == Side.PLAYER) {
                    playerDetachments.add(detachment);
                }
                if (detachment.getSide() == Side.BOT &&
                        detachment.getCountStep() > 0 && detachment.isAllowed()) {
                    if (((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        botDetachments.add(detachment);
                    }
                }
            }
        }



        if (botDetachments.size() > 0) {
            // This can empty the list, so the size is checked again before picking.
            removeDetachmentWhenOneStepAndDestroyMode(botDetachments);
            if (botDetachments.size() > 0) {
            // MathUtils.random(int, int) includes both bounds, so size - 1 is the last valid
            // index. For a list of 3, the pick is 0, 1 or 2.
            Detachment randomDetachment = botDetachments.get(MathUtils
                    .random(0, botDetachments.size() - 1));

                KeyValueClass keyValueClass1 =
                    findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(randomDetachment,
                            botDetachments, playerDetachments, true, false);
                // A null result adds nothing, which sends the flow to the branch that checks for
                // other allowed bot detachments.
                if(keyValueClass1!=null)
                    findDetachmentForAttack.add(keyValueClass1);

                if(findDetachmentForAttack.size()>0){

                    // Bones are added to selectedDetachments before it moves.
                    selectedDetachments.addBones();
                    Collections.sort(findDetachmentForAttack);
                    if(findDetachmentForAttack.size() >=2){
                            float qwe = findDetachmentForAttack.get(0).getValue().size() * 2.0f
                                    / findDetachmentForAttack.get(1).getValue().size() == 0
                                    ? 1 : findDetachmentForAttack.get(1).getValue().size();
                    if(qwe > 1){
                        letsGoBotDetachment(selectedDetachments,
                            findDetachmentForAttack.get(findDetachmentForAttack.get(1).getValue().size() == 0
                                    ? 0 : 1), true);
                    }else{
                        letsGoBotDetachment(selectedDetachments,
                            findDetachmentForAttack.get(findDetachmentForAttack.get(0).getValue().size() == 0
                                    ? 1 : 0), true);
                   }
                    }
                    else {
                        letsGoBotDetachment(selectedDetachments, findDetachmentForAttack.get(0), true);
                    }
                }


                else{//если этот дт не может дойти тогда ищем другой
                    // If no path was found, the turn passes only when no allowed bot detachment is
                    // left. Otherwise this call ends without moving anything.
                    if(!isBotDetachmentAllowedLeft()){
                        passingTheTurnToThePlayer();
                    }
                }


            } else {
                passingTheTurnToThePlayer();
            }

        } else {
            passingTheTurnToThePlayer();
        }

    }

    // detachments with one step left on these cells stop and are dropped from the list
    private void removeDetachmentWhenOneStepAndDestroyMode(CopyOnWriteArrayList<Detachment> botDetachments) {
        // Removing while looping is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot: a detachment removed here is still visited in this pass but is gone from the
        // list the caller checks next. Only detachments with exactly one step left are affected.
        for(Detachment detachment : botDetachments){
            if(detachment.getCountStep() == 1){
                // Matches column 6 in rows 0 to 4. Row 4, column 6 is caught here, so the second
                // loop never sees it.
                for(int i = 0; i < 5; i++){
                    if(detachment.getCellDetachment().getRow() == i
                            && detachment.getCellDetachment().getColumn() == 6){
                        detachment.setCountStep(0);
                        detachment.setAllowed(false);
                        botDetachments.remove(detachment);
                    }
                }
                // Matches row 4 in columns 7 to 9. A detachment on one of these cells gets zero
                // steps, is no longer allowed, and drops out of this turn's choice.
                for(int i = 7; i < 10; i++){
                    if(detachment.getCellDetachment().getColumn() == i
                            &&detachment.getCellDetachment().getRow() == 4){
                        detachment.setCountStep(0);
                        detachment.setAllowed(false);
                        botDetachments.remove(detachment);
                    }
                }
            }
        }
    }

    /**
     * remove unit from the selected ones of its controller
     */
    public void removeSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        // Each controller is null-checked, so removing before a controller exists does nothing.
        switch (typeObjects) {
            case Spearmen:
                if (spearmenController != null) {
                    spearmenController.selectedDetachment.remove(detachment);
                }
                break;
            case Archer:
                if (archerController != null) {
                    archerController.selectedDetachment.remove(detachment);
                }
                break;
            case Swordsman:
                if (swordsmanController != null) {
                    swordsmanController.selectedDetachment.remove(detachment);
                }
                break;
            case Rider:
                if (riderController != null) {
                    riderController.selectedDetachment.remove(detachment);
                }
                break;
            case Boat:
                if (boatController != null) {
                    boatController.selectedDetachment.remove(detachment);
                }
                break;
            case Siege_Weapon:
                if (catapultController != null) {
                    catapultController.selectedDetachment.remove(detachment);
                }
                break;
        }
    }

    /**
     * add unit when he select
     */
    public void addSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        // The indexOf guard keeps each detachment in a selection list at most once. Unlike
        // removal, these controllers must already be set.
        switch (typeObjects) {
            case Spearmen:
                if (spearmenController.selectedDetachment.indexOf(detachment) == -1) {
                    spearmenController.selectedDetachment.add(detachment);
                }
                break;
            case Archer:
                if (archerController.selectedDetachment.indexOf(detachment) == -1) {
                    archerController.selectedDetachment.add(detachment);
                }
                break;
            case Swordsman:
                if (swordsmanController.selectedDetachment.indexOf(detachment) == -1) {
                    swordsmanController.selectedDetachment.add(detachment);
                }
                break;
            case Rider:
                if (riderController.selectedDetachment.indexOf(detachment) == -1) {
                    riderController.selectedDetachment.add(detachment);
                }
                break;
            case Boat:
                if (boatController.selectedDetachment.indexOf(detachment) == -1) {
                    boatController.selectedDetachment.add(detachment);
                }
                break;
            case Siege_Weapon:
                if (catapultController.selectedDetachment.indexOf(detachment) == -1) {
                    catapultController.selectedDetachment.add(detachment);
                }
                break;
        }
    }

    /**
     * remove checked cell for trees
     */
    public void setTreeCellUnChecked() {
        // The tree entry of the models map must be an ArrayList of InstancedInfo, or this cast
        // throws ClassCastException.
        ArrayList<InstancedInfo> tree = (ArrayList<InstancedInfo>) worldModelsController.getModels().get(TypeObjects.Tree);
        if (tree != null) {
            for (int i = 0; i < tree.size(); i++) {
                tree.get(i).getCurrentCell().setChecked(false);
            }
            // The saved state is updated only when tree models exist, after every tree cell has
            // been unchecked.
            GameEngineController.getSave3DGameController().setUnCheckedCellOnSaved();
        }
    }
}
