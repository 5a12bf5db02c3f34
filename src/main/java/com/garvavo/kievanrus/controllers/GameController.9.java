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
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes per-unit-type calls to six controllers (archer, swordsman, spearmen, rider, catapult,
 * boat) and drives the bot's turn. Units without a matching case, such as Tree, fall through every
 * switch here and change nothing.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public SpearmenController spearmenController;
    public ArcherController archerController;
    public RiderController riderController;
    public SwordsmanController swordsmanController;
    public BoatController boatController;
    public CatapultController catapultController;

    public WorldModelsController worldModelsController;

    private ArrayList<Cell>  treeCollections;

    public Detachment selectedDetachments;

    /**
     * Stays 0 until a bot routine runs. findAndKill sets it to 1 and destroyBoat sets it to 2.
     */
    public int currentBehavior = 0;

    /**
     * Probes the controllers in a fixed order: archer, swordsman, spearmen, rider, catapult, boat.
     * The first match wins, and null means no controller holds this index for the side.
     */
    public Detachment getDetachmentByIndex(int index, Side side) {

        Detachment detachment = null;

        detachment = archerController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = swordsmanController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = spearmenController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = riderController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = catapultController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;
        detachment = boatController.getDetachmentByIndex(index, side);
        if (detachment != null)
            return detachment;

        return null;
    }

    /**
     * Same probe order as the side-specific lookup, but searches every side.
     */
    public Detachment getDetachmentByIndex(int index) {
        Detachment detachment = null;

        detachment = archerController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = swordsmanController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = spearmenController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = riderController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = catapultController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;
        detachment = boatController.getDetachmentByIndex(index);
        if (detachment != null)
            return detachment;

        return null;
    }

    //set the animation counter of the controller for the given unit type
    public void setCountAnimWhenNotDead(TypeObjects typeObjects, int index) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.countAnim = index;
                break;
            case Archer:
                archerController.countAnim = index;
                break;
            case Swordsman:
                swordsmanController.countAnim = index;
                break;
            case Spearmen:
                spearmenController.countAnim = index;
                break;
            case Rider:
                riderController.countAnim = index;
                break;
            case Boat:
                boatController.countAnim = index;
                break;
        }
    }

    //pass the animation to the controller matching the detachment's unit type

    public void setAnimation(Detachment detachment, String anim){
        // The detachment's type is read from its first info entry, so the info list must not be
        // empty.
        switch (detachment.getInfo().get(0).getTypeObjects()) {
            case Siege_Weapon:
                catapultController.setAnimation(detachment, anim);
                break;
            case Archer:
                archerController.setAnimation(detachment, anim);
                break;
            case Swordsman:
                swordsmanController.setAnimation(detachment, anim);
                break;
            case Spearmen:
                spearmenController.setAnimation(detachment, anim);
                break;
            case Rider:
                riderController.setAnimation(detachment, anim);
                break;
            case Boat:
                boatController.setAnimation(detachment, anim);
                break;
        }
    }
    public void setFlagDead(TypeObjects typeObjects) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.isDead = true;
                break;
            case Archer:
                archerController.isDead = true;
                break;
            case Swordsman:
                swordsmanController.isDead = true;
                break;
            case Spearmen:
                spearmenController.isDead = true;
                break;
            case Rider:
                riderController.isDead = true;
                break;
            case Boat:
                boatController.isDead = true;
                break;
        }
    }
    public void setFlagFight(TypeObjects typeObjects, boolean fight) {
        switch (typeObjects) {
            case Siege_Weapon:
                catapultController.isFight = fight;
                break;
            case Archer:
                archerController.isFight = fight;
                break;
            case Swordsman:
                swordsmanController.isFight = fight;
                break;
            case Spearmen:
                spearmenController.isFight = fight;
                break;
            case Rider:
                riderController.isFight = fight;
                break;
            case Boat:
                boatController.isFight = fight;
                break;
        }
    }
    public void findAndKill ()
    {

        // Mark the bot as running the find-and-kill routine before any unit starts moving.
        currentBehavior = 1;
        setMovingUnits(true);
        KeyValueClass bestPath = null;
        // Clearing first makes the size check below true for an existing list, so the tree
        // collection is rebuilt on every call.
        if (treeCollections != null)
            treeCollections.clear();
        if (getTreeCollections() == null || treeCollections.size() == 0) {

            // If the trees cannot be initialised, the bot falls back to a queued attack instead of
            // path search.
            if (initTreeCollections()) {

                if (getTreeCollections().size() > 0) {

                    // собираем боеспособные отряды бота, лодки бота в этот ход не ходят
                    CopyOnWriteArrayList<Detachment> byBotArray = new CopyOnWriteArrayList<>();

                    if (archerController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: archerController.baseCollections.get(Side.BOT)) {
                            // A bot unit counts only if it has steps left, is allowed to act, and
                            // its first info entry is not DEAD.
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (swordsmanController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: swordsmanController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (spearmenController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: spearmenController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (riderController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: riderController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (catapultController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: catapultController.baseCollections.get(Side.BOT)) {
                            if (d.getCountStep() > 0 && d.isAllowed()
                                    && d.getInfo().get(0).getAct() != Act.DEAD)
                                byBotArray.add(d);
                        }
                    if (boatController.baseCollections.get(Side.BOT) != null)
                        for (Detachment d: boatController.baseCollections.get(Side.BOT)) {
                            // Bot boats that could still move are spent here: they lose permission
                            // and their steps, so they sit out this turn.
                            if (d.getCountStep() > 0 && d.isAllowed()) {
                                d.setAllowed(false);
                                d.setCountStep(0);
                            }
                        }

                    // With no bot unit able to act, the turn goes straight back to the player.
                    if (byBotArray.size() == 0) {
                        passingTheTurnToThePlayer();
                        return;
                    }


                    KeyValueClass currentPath = findPathTreeMassive (byBotArray, treeCollections);
                    // An empty path is treated as no move, and the turn is handed back below.
                    if (currentPath.getValue().size() > 0)
                        bestPath = currentPath;


                    if (bestPath != null)
                    {
                        selectedDetachments = getDetachmentByIndex(bestPath.getKey());

                        //добавим кости для дальнейших рассчетов
                        selectedDetachments.addBones();

                        letsGoBotDetachment(selectedDetachments,bestPath,true);
                    }
                    else
                    {
                        passingTheTurnToThePlayer();
                    }
                }
            }
            else
            {
                queueAttackBot();
            }
        }
    }
    /**
     * Returns true only when every player detachment among archers, swordsmen, spearmen, riders
     * and catapults has the SPY effect. Boats are not checked. With no player detachments at all,
     * the result is true.
     */
    public boolean isAllDetachmentsUserSpy() {

        if (archerController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: archerController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (swordsmanController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: swordsmanController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;



        if (spearmenController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: spearmenController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (riderController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: riderController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (catapultController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: catapultController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        return true;
    }
    /**
     * Same check as isAllDetachmentsUserSpy, but it leaves out catapults as well as boats.
     */
    public boolean isAllDetachmentsUserSpyNotCatapult() {

        if (archerController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: archerController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (swordsmanController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: swordsmanController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;



        if (spearmenController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: spearmenController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        if (riderController.baseCollections.get(Side.PLAYER) != null)
            for (Detachment d: riderController.baseCollections.get(Side.PLAYER))
                if (d.getEffect() != Effect.SPY)
                    return false;


        return true;
    }
    public void destroyBoat() {

        // Mark the bot as running the boat-destroying routine.
        currentBehavior = 2;

        setMovingUnits(true);

        CopyOnWriteArrayList<Detachment> byBotArray = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> boatArrayUser = new CopyOnWriteArrayList<>();


        // Clear the selected cell before searching, so an earlier selection does not steer the
        // path search.
        setToNullSelectedCell();
        ArrayList<KeyValueClass> pList = new ArrayList<KeyValueClass>();

        // This loop walks every side's list and filters on each unit's own side. Each value in
        // baseCollections must be non-null.
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: spearmenController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: swordsmanController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: archerController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: riderController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: catapultController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                if (d.getCountStep() > 0 && d.isAllowed()
                        && d.getSide() == Side.BOT
                        && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry: boatController.baseCollections.entrySet())
            for (Detachment d: entry.getValue()) {
                // Every player boat becomes a target, whatever its state. Bot boats join the
                // movers only if they have steps, are allowed and are not DEAD.
                if (d.getSide() == Side.PLAYER)
                    boatArrayUser.add(d);
                if (d.getSide() == Side.BOT
                        && d.getCountStep() > 0 && d.isAllowed()
                    && d.getInfo().get(0).getAct() != Act.DEAD)
                    byBotArray.add(d);
            }

        if (byBotArray.size() > 0) {
            // One movable bot unit is picked at random, and the search runs from it against the
            // player boats.
            KeyValueClass currentPath = findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath
                (byBotArray.get(MathUtils.random(0,byBotArray.size()-1)), byBotArray, boatArrayUser, true, false);
            if (currentPath != null) {
                pList.add(currentPath);
            }

            if (pList.size() > 0) {
                // Bones are added to selectedDetachments, not to the unit drawn above, so the path
                // search is expected to have set selectedDetachments.
                selectedDetachments.addBones();
                // Sorting requires KeyValueClass to be comparable. After sorting, index 0 holds
                // the preferred path.
                Collections.sort(pList);

                if (pList.size() >= 2)
                {
                    float w1 = (pList.get(0).getValue().size() * 2f) / ((float) pList.get(1).getValue().size()) == 0 ? 1f : pList.get(1).getValue().size();
                    if (w1 > 1f)
                        letsGoBotDetachment(selectedDetachments,pList.get(pList.get(1).getValue().size() == 0 ? 0 : 1),true);
                    else
                        letsGoBotDetachment(selectedDetachments,pList.get(pList.get(0).getValue().size() == 0 ? 1 : 0),true);
                }
                else
                    letsGoBotDetachment(selectedDetachments,pList.get(0),true);

            }
            else
            {
                // When no path is found, the turn passes to the player only if no bot detachment
                // is still allowed to act.
                if (!isBotDetachmentAllowedLeft())
                passingTheTurnToThePlayer();
            }
        }
        else {
            // No bot unit can act, so the turn goes to the player.
            passingTheTurnToThePlayer();
        }
    }
    /**
     * Each controller is null-checked here, so removal is a no-op for a controller that has not
     * been created.
     */
    public void removeSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        switch (typeObjects) {
            case Siege_Weapon:
                if (catapultController != null)
                    catapultController.selectedDetachment.remove(detachment);
                break;
            case Archer:
                if (archerController != null)
                    archerController.selectedDetachment.remove(detachment);
                break;
            case Swordsman:
                if (swordsmanController != null)
                    swordsmanController.selectedDetachment.remove(detachment);
                break;
            case Spearmen:
                if (spearmenController != null)
                    spearmenController.selectedDetachment.remove(detachment);
                break;
            case Rider:
                if (riderController != null)
                    riderController.selectedDetachment.remove(detachment);
                break;
            case Boat:
                if (boatController != null)
                    boatController.selectedDetachment.remove(detachment);
                break;
        }
    }


    /**
     * The indexOf check keeps a detachment from being listed twice in a controller's selection.
     * Unlike removal, this method assumes the controller exists.
     */
    public void addSelectedDetachment(TypeObjects typeObjects, Detachment detachment) {
        switch (typeObjects) {
            case Siege_Weapon:
                if (catapultController.selectedDetachment.indexOf(detachment) == -1)
                    catapultController.selectedDetachment.add(detachment);
                break;
            case Archer:
                if (archerController.selectedDetachment.indexOf(detachment) == -1)
                    archerController.selectedDetachment.add(detachment);
                break;
            case Swordsman:
                if (swordsmanController.selectedDetachment.indexOf(detachment) == -1)
                    swordsmanController.selectedDetachment.add(detachment);
                break;
            case Spearmen:
                if (spearmenController.selectedDetachment.indexOf(detachment) == -1)
                    spearmenController.selectedDetachment.add(detachment);
                break;
            case Rider:
                if (riderController.selectedDetachment.indexOf(detachment) == -1)
                    riderController.selectedDetachment.add(detachment);
                break;
            case Boat:
                if (boatController.selectedDetachment.indexOf(detachment) == -1)
                    boatController.selectedDetachment.add(detachment);
                break;
        }
    }

    /**
     * Resets the checked flag on every tree's current cell, so the next search visits those cells
     * again. Does nothing when no trees are registered.
     */
    public void setTreeCellUnChecked() {
        // снимаем флаг что провери ли ячейку
        ArrayList<InstancedInfo> trees = worldModelsController.getModels().get(TypeObjects.Tree);
        if (trees != null)
            for (int index = 0; index < trees.size(); index++) {
                trees.get(index).getCurrentCell().setChecked(false);
            }
    }

}
