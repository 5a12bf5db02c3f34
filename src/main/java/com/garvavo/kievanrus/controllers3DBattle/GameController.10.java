package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.KeyValueClass;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen, gesture listener and bullet-init callback for the 3D battle, holding one controller per
 * unit type plus the current selection state.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    private boolean isMovingUnits = false;
    public int currentBehavior = 0;
    /**
     * When true, player spy detachments are gathered like any other; when false, they are skipped.
     */
    private boolean SkipSpiesDetachmentsUser = false;

    public CellController cellController;
    public Interactive3DController interactiveController;
    public CatapultController catapultController;
    public RiderController riderController;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;

    public BoatController boatController;

    public Detachment selectedDetachments;

    public boolean isPause;

    public Cell finishCellTree;

    /**
     * Runs one bot move. It gathers player detachments and eligible bot detachments from every
     * unit controller, then moves one bot detachment picked at random or hands the turn to the
     * player.
     */
    public void queueAttackBot() {
        currentBehavior = 0;
        setMovingUnits(true);
        // Both lists are rebuilt on every call, so nothing carries over from an earlier bot move.
        CopyOnWriteArrayList<Detachment> listPlayer = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> listBot = new CopyOnWriteArrayList<>();
        setToNullSelectedCell();
        // Player boats enter the list whatever their effect; the spy rule applies only to the
        // other unit types.
        for (Map.Entry<Side, CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment>> entry : boatController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    listPlayer.add(detachment);
                }
                if (detachment.getSide() == Side.BOT) {
                    // A bot detachment is eligible only if it has steps left, is allowed, and its
                    // first info entry is not DEAD. getInfo() must hold at least one element, or
                    // get(0) throws.
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && ((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    // With SkipSpiesDetachmentsUser false, a player spy detachment is left out.
                    // With it true, every player detachment is taken, spies included, because the
                    // right-hand operand alone makes the test pass.
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && ((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && ((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && ((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && ((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<com.garvavo.kievanrus.libgdx.model3DBattle.Detachment> list = entry.getValue();

            for (com.garvavo.kievanrus.libgdx.model3DBattle.Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
                if (detachment.getSide() == Side.BOT) {
                    if (detachment.getCountStep() > 0 && detachment.isAllowed() && ((InstancedInfo) detachment.getInfo().get(0)).getAct() != Act.DEAD) {
                        listBot.add(detachment);
                    }
                }
            }
        }
        if (listBot.size() > 0) {
            // MathUtils.random(int, int) includes both bounds, so with three eligible bots the
            // index is 0, 1 or 2. The size check above keeps the upper bound from going negative.
            KeyValueClass kvc = findPathForRandSelectedDetachmentBotAndReturnDetachmentAndPath(listBot.get(MathUtils.random(0, listBot.size() - 1)), listBot, listPlayer, false, false);
            // A null result ends the call without a move and without passing the turn.
            if (kvc != null) {
                if (kvc.getValue().size() > 0) {
                    // selectedDetachments must be non-null here, or addBones throws.
                    selectedDetachments.addBones();
                    letsGoBotDetachment(selectedDetachments, kvc, true);
                } else {
                    // An empty path passes the turn only once no allowed bot detachment is left;
                    // otherwise the turn stays with the bot.
                    if (!isBotDetachmentAllowedLeft()) {
                        passingTheTurnToThePlayer();
                    }
                }
            }
        } else {
            // No bot detachment is eligible, so the bot turn ends at once.
            passingTheTurnToThePlayer();
        }
    }

    /**
     * Appends to the caller's list, so existing entries stay, and a detachment appears twice if it
     * was already there. Boats are taken whatever their effect; the other types follow the same
     * spy rule as queueAttackBot.
     */
    private void addUserDetachments(CopyOnWriteArrayList<Detachment> listPlayer) {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : boatController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    listPlayer.add(detachment);
                }
            }
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : catapultController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : spearmenController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : swordsmanController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : archerController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : riderController.baseCollections.entrySet()) {
            CopyOnWriteArrayList<Detachment> list = entry.getValue();

            for (Detachment detachment : list) {
                if (detachment.getSide() == Side.PLAYER) {
                    if (detachment.getEffect() != Effect.SPY && !SkipSpiesDetachmentsUser || (SkipSpiesDetachmentsUser)) {
                        listPlayer.add(detachment);
                    }
                }
            }
        }
    }

    /**
     * Folds a compound direction into one of the four basic ones; any other direction is left
     * unchanged.
     */
    public void comeBackLastCellPrevValues(Detachment detachment) {
        if (detachment.getDirection() == Position.HORIZONTAL_DOWN) {
            detachment.setDirection(Position.DOWN);
        } else if (detachment.getDirection() == Position.HORIZONTAL_TOP) {
            detachment.setDirection(Position.TOP);
        } else if (detachment.getDirection() == Position.VERTICAL_LEFT ||
                detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT ||
                detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) {
            detachment.setDirection(Position.LEFT);
        } else if (detachment.getDirection() == Position.VERTICAL_RIGHT ||
                detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT ||
                detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT) {
            detachment.setDirection(Position.RIGHT);
        }
    }

    /**
     * Does nothing while the interactive step is not -1 or units are moving. When paused, the cell
     * selection and its saved copy are kept, but the selected detachment and finishCellTree are
     * still cleared.
     */
    public void setToNullSelectedCell() {
        if (interactiveController.getStep() == -1 && !isMovingUnits) {
            if (!isPause) {
                cellController.setSelectedCell(null);
                // -1, -1 is what gets saved when no cell is selected.
                UserSettingsController.saveSelectedCell(-1, -1);
            }
            selectedDetachments = null;
            finishCellTree = null;
        }
    }

    private void removeBoat(CopyOnWriteArrayList<Detachment> listBot) {
        for (int i = 0; i < listBot.size(); i++) {
            if (listBot.get(i).getTypeObjects() == TypeObjects.Boat) {
                // Removal shifts the following elements one place left, so keeping i would skip
                // the element that moved into slot i.
                listBot.remove(i);
                // restart the scan from the first element
                i = -1;
            }
        }

    }

    /**
     * True only when the player has at least one non-spy boat and no non-spy detachment of any
     * other type. Spies count for neither side, and a missing collection counts as zero. For
     * example, two boats plus one spy archer gives true, while adding one plain swordsman gives
     * false.
     */
    private boolean playerIsOnlyBoat() {
        int countDetachments = 0;
        int countBoats = 0;
        if (archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : archerController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }

        if (riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : riderController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }

        if (boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : boatController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countBoats++;
            }
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment detachment : catapultController.baseCollections.get(Side.PLAYER)) {
                if (detachment.getEffect() == Effect.SPY) {
                    continue;
                }
                countDetachments++;
            }
        }
        if (countDetachments == 0 && countBoats > 0) {
            return true;
        }
        return false;
    }

}
