package com.garvavo.kievanrus.controllers3DBattle;

import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

// Turn handling, animation counting, unit speed and bot-move logic of the 3D battle controller.
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {
    public int isCalcDamage = 0;
    /**
     * True while a bot move is being dispatched. moveBot returns early while it is set.
     */
    public boolean isCallBot = false;
    /**
     * Values used here: 1 changes how bot boats count as able to act, and 2 lengthens the delay
     * after a damage animation.
     */
    public int currentBehavior = 0;
    public boolean isPause;
    public boolean isTakeTheTurn;
    public boolean dialogMilitary;
    public boolean isEndGame = false;
    public Detachment selectedDetachments;
    private boolean isMovingUnits = false;
    private boolean isFire = false;
    public boolean isQueuePlayer = true;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public CatapultController catapultController;
    public BoatController boatController;
    public RiderController riderController;
    public Interactive3DController interactiveController;
    /**
     * Pending delayed bot move scheduled by resumeGame, or null.
     */
    private Timer.Task botTimer;

    /**
     * True as soon as any player detachment of any unit type still has steps left. Null
     * controllers and null collections are skipped.
     */
    public boolean isPlayerMovesLeft(boolean isPass) {
        if (archerController != null && archerController.baseCollections != null && archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : archerController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (swordsmanController != null && swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (spearmenController != null && spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (riderController != null && riderController.baseCollections != null && riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : riderController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (catapultController != null && catapultController.baseCollections != null && catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : catapultController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (boatController != null && boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment u : boatController.baseCollections.get(Side.PLAYER)) {
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        // Side effect: when no player detachment has steps left and isPass is true, the turn goes
        // to the bot before false is returned.
        if (isPass) {
            passingTheTurnToTheBot();
        }
        return false;
    }

    /**
     * True if any bot detachment can still act this turn. Controllers or collections that are null
     * are skipped.
     */
    public boolean isBotDetachmentAllowedLeft() {

        if (archerController != null && archerController.baseCollections != null && archerController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : archerController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (swordsmanController != null && swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : swordsmanController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (spearmenController != null && spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : spearmenController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (riderController != null && riderController.baseCollections != null && riderController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : riderController.baseCollections.get(Side.BOT)) {
                if (u.getCountStep() > 0 && u.isAllowed()) {
                    return true;
                }
            }
        }
        if (catapultController != null && catapultController.baseCollections != null && catapultController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : catapultController.baseCollections.get(Side.BOT)) {
                // Catapults count while they have steps, whatever isAllowed returns, unlike the
                // other bot unit types.
                if (u.getCountStep() > 0) {
                    return true;
                }
            }
        }
        if (boatController != null && boatController.baseCollections != null && boatController.baseCollections.get(Side.BOT) != null) {
            for (Detachment u : boatController.baseCollections.get(Side.BOT)) {
                // && binds tighter than ||, so this reads (steps left and behaviour not 1) or
                // (behaviour 1 and not every user detachment a spy). Under behaviour 1 a bot boat
                // counts as able to act even with zero steps.
                if ((u.getCountStep() > 0 && currentBehavior != 1) || !isAllDetachmentsUserSpy() && currentBehavior == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On the player's turn this only schedules the bot once the player has run out of steps. On
     * the bot's turn it always schedules it.
     */
    public void whoseMove() {
        if (isQueuePlayer) {
            if (!isPlayerMovesLeft(true)) {
                // Waits 1 s and then re-checks idleness, because animations, selection, pause or a
                // dialog may change in the meantime.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        if (isAllAnimationEnded()) {
                            if (isActive() == 0) {
                                if (!isPause && !dialogMilitary) {
                                    if (!isCallBot) {
                                        moveBot();
                                    }
                                }
                            }
                        }
                    }
                }, 1);
            }
        } else {
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    if (isAllAnimationEnded()) {
                        if (isActive() == 0) {
                            if (!isPause && !dialogMilitary) {
                                if (!isCallBot) {
                                    moveBot();
                                }
                            }
                        }
                    }
                }
            }, 1);
        }
    }

    /**
     * Needs all six controllers to be set. A negative count is treated as finished.
     */
    public boolean isAllAnimationEnded() {
        if (archerController.countAnim > 0) {
            return false;
        }
        if (swordsmanController.countAnim > 0) {
            return false;
        }
        if (spearmenController.countAnim > 0) {
            return false;
        }
        if (riderController.countAnim > 0) {
            return false;
        }
        if (catapultController.countAnim > 0) {
            return false;
        }
        return boatController.countAnim <= 0;
    }

    /**
     * Unlike isAllAnimationEnded, this tolerates controllers that are not created.
     */
    public void setDefaultCountAnim() {
        if (archerController != null) {
            archerController.countAnim = 0;
        }
        if (swordsmanController != null) {
            swordsmanController.countAnim = 0;
        }
        if (spearmenController != null) {
            spearmenController.countAnim = 0;
        }
        if (riderController != null) {
            riderController.countAnim = 0;
        }
        if (catapultController != null) {
            catapultController.countAnim = 0;
        }
        if (boatController != null) {
            boatController.countAnim = 0;
        }
    }

    /**
     * Total number of selected detachments across all unit types, so 0 means nothing is selected.
     * A controller whose baseCollections is null adds 0 whatever its selection holds.
     */
    public int isActive() {
        int sum = 0;
        if (archerController.baseCollections != null && archerController.selectedDetachment.size() > 0) {
            sum += archerController.selectedDetachment.size();
        }
        if (swordsmanController.baseCollections != null && swordsmanController.selectedDetachment.size() > 0) {
            sum += swordsmanController.selectedDetachment.size();
        }
        if (spearmenController.baseCollections != null && spearmenController.selectedDetachment.size() > 0) {
            sum += spearmenController.selectedDetachment.size();
        }
        if (riderController.baseCollections != null && riderController.selectedDetachment.size() > 0) {
            sum += riderController.selectedDetachment.size();
        }
        if (catapultController.baseCollections != null && catapultController.selectedDetachment.size() > 0) {
            sum += catapultController.selectedDetachment.size();
        }
        if (boatController.baseCollections != null && boatController.selectedDetachment.size() > 0) {
            sum += boatController.selectedDetachment.size();
        }
        return sum;
    }

    public void callBackAfterDamageAnimation() {
        // The turn button is re-enabled only on the player's turn and only once nothing is
        // selected and every controller has finished animating.
        GameEngineController.runOnUiThread(() -> {
            if (Map3DActivity.instance != null && isQueuePlayer && isActive() == 0 && isAllAnimationEnded()) {
                Map3DActivity.instance.enabledTurnButton();
            }
        });
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // Hands the turn over only when nothing is selected, the game is not paused, and
                // the side to move has no usable detachments left.
                if ((isActive() == 0 && !ourInstance().isPause && ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false))) {
                    passingTheTurnToTheBot();
                } else if ((isActive() == 0 && !ourInstance().isPause && !ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft())) {
                    passingTheTurnToThePlayer();
                }
                // Any one of three conditions asks the bot to move, including the case where the
                // player simply has no steps left. moveBot repeats its own checks on selection,
                // dialog and isCallBot, so an extra call here does nothing while a move is
                // running.
                if ((!ourInstance().isPause && !ourInstance().isQueuePlayer)
                        || !ourInstance().isPlayerMovesLeft(false)
                        || (!ourInstance().dialogMilitary && ourInstance().isAllAnimationEnded()
                        && ourInstance().isActive() == 0 && !ourInstance().isCallBot
                        && !ourInstance().isPause && !ourInstance().isQueuePlayer)) {
                    ourInstance().moveBot();
                }
            }
        }, currentBehavior != 2 ? 0.5f : 1.5f);
    }


    /**
     * Cancels any pending delayed retry first, so a botTimer task scheduled by resumeGame cannot
     * start a second move after this one.
     */
    public void moveBot() {
        removeTask();
        if (this.isActive() == 0 && !this.dialogMilitary) {
            if (!isCallBot) {
                // Set before dispatching so that the repeated calls from timers and damage
                // callbacks return early while this move is in progress. Here it is cleared only
                // in the branch where the bot has nothing to do.
                isCallBot = true;
                // isTakeTheTurn lets the bot act even when none of its detachments has steps left.
                if (isBotDetachmentAllowedLeft() || isTakeTheTurn) {
                    // Choice of action: if every player unit is dead, or only spies remain and the
                    // player boat is alive, the boat is attacked. If only spies remain and there
                    // is no boat, the bot hunts them. Otherwise it makes a normal queued attack.
                    if (isAllDeathPlayer(false) || (isAllDetachmentsUserSpy() && boatPlayerLive())) {
                        destroyBoat();
                    } else if (isAllDetachmentsUserSpy() && !boatPlayerLive()) {
                        findAndKill();
                    } else {
                        queueAttackBot();
                    }
                } else {
                    if (!isQueuePlayer) {
                        isCallBot = false;
                        passingTheTurnToThePlayer();
                        setMovingUnits(false);
                    } else {
                        isCallBot = false;
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for any unit type without a controller case.
     */
    public float getAnimSpeed(TypeObjects objects) {
        switch (objects) {
            case Spearmen:
                return spearmenController.animationSpeed;
            case Archer:
                return archerController.animationSpeed;
            case Swordsman:
                return swordsmanController.animationSpeed;
            case Rider:
                return riderController.animationSpeed;
            case Boat:
                return boatController.animationSpeed;
            case Siege_Weapon:
                return catapultController.animationSpeed;
        }
        return 0;
    }

    /**
     * Returns 0 for any unit type without a controller case.
     */
    public float getmoveSpeed(TypeObjects objects) {
        switch (objects) {
            case Spearmen:
                return spearmenController.moveSpeed;
            case Archer:
                return archerController.moveSpeed;
            case Swordsman:
                return swordsmanController.moveSpeed;
            case Rider:
                return riderController.moveSpeed;
            case Boat:
                return boatController.moveSpeed;
            case Siege_Weapon:
                return catapultController.moveSpeed;
        }
        return 0;
    }

    public void multiplySpeed() {
        archerController.multiplySpeed();
        spearmenController.multiplySpeed();
        swordsmanController.multiplySpeed();
        riderController.multiplySpeed();
        catapultController.multiplySpeed();
        boatController.multiplySpeed();
    }

    public void toDefaultSpeed() {
        archerController.toDefaultSpeed();
        spearmenController.toDefaultSpeed();
        swordsmanController.toDefaultSpeed();
        riderController.toDefaultSpeed();
        catapultController.toDefaultSpeed();
        boatController.toDefaultSpeed();
    }

    /**
     * True when either side is down to a single detachment and that detachment is DEAD. For
     * example, one dead player archer and no other player units gives true. Needs baseCollections
     * set on every controller.
     */
    private boolean isLastUnitAndDead() {
        CopyOnWriteArrayList<Detachment> playerList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> botList = new CopyOnWriteArrayList<>();
        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(archerController.baseCollections.get(Side.BOT));
        }
        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(swordsmanController.baseCollections.get(Side.BOT));
        }
        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(spearmenController.baseCollections.get(Side.BOT));
        }
        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(riderController.baseCollections.get(Side.BOT));
        }
        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(catapultController.baseCollections.get(Side.BOT));
        }
        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            botList.addAll(boatController.baseCollections.get(Side.BOT));
        }
        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(archerController.baseCollections.get(Side.PLAYER));
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(swordsmanController.baseCollections.get(Side.PLAYER));
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(spearmenController.baseCollections.get(Side.PLAYER));
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(riderController.baseCollections.get(Side.PLAYER));
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(catapultController.baseCollections.get(Side.PLAYER));
        }
        if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            playerList.addAll(boatController.baseCollections.get(Side.PLAYER));
        }
        if (playerList.size() == 1 && playerList.get(0).getAct() == Act.DEAD) {
            return true;
        }
        return (botList.size() == 1 && botList.get(0).getAct() == Act.DEAD);
    }

    public void resumeGame() {
        // When a side's last unit has died, everything here is skipped except clearing the pause
        // flag and the stored passing flag.
        if (!isLastUnitAndDead()) {
            GameEngineController.enableClicks();
            if (UserSettingsController.getInstance().getButtonPressStart()) {
                if (isQueuePlayer) {
                    if (!isMovingUnits) {
                        setMovingUnits(false);
                    }
                    GameEngineController.runOnUiThread(() -> {
                        Map3DActivity.instance.playerTurn.setVisibility(View.VISIBLE);
                        Map3DActivity.instance.enemyTurn.setVisibility(View.INVISIBLE);
                    });
                } else {
                    setMovingUnits(true);
                    GameEngineController.runOnUiThread(() -> {
                        Map3DActivity.instance.playerTurn.setVisibility(View.INVISIBLE);
                        Map3DActivity.instance.enemyTurn.setVisibility(View.VISIBLE);
                    });

                    if (!Map3DActivity.instance.isAnimateRun()) {
                        if (!isQueuePlayer) {
                            if (UserSettingsController.getInstance().getButtonPressStart()) {
                                GameEngineController.runOnUiThread(() -> {
                                    Map3DActivity.instance.startAnimation();
                                    Map3DActivity.instance.setEmptyTimeIcon();
                                });
                            }
                        }
                    }
                }

                // isPause still holds the state from before the resume. It is cleared only at the
                // end of this method.
                if (isPause) {
                    isFire = false;
                    boatController.resume();
                    archerController.resume();
                    swordsmanController.resume();
                    spearmenController.resume();
                    catapultController.resume();
                    riderController.resume();
                    // A step of -1 from the interactive controller means no selection should
                    // survive the pause.
                    if (interactiveController.getStep() == -1) {
                        clearAllSelected();
                    }
                } else {
                    // If the pause fell exactly when a side ran out of usable detachments, the
                    // turn is passed now.
                    if (ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false) && isActive() == 0) {
                        ourInstance().passingTheTurnToTheBot();
                    } else if (!ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft() && isActive() == 0) {
                        ourInstance().passingTheTurnToThePlayer();
                    }
                }
                Gdx.graphics.setContinuousRendering(true);
                if (isPause) {
                    // After a real pause the bot's move is restarted with a fixed 2 s delay.
                    if (!isQueuePlayer && isActive() == 0 && !this.isEndGame) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                moveBot();
                            }
                        }, 2);
                    }
                } else {
                    if (!isQueuePlayer) {
                        // Resets each controller's bot timer before deciding whether to move now
                        // or retry later.
                        clearTimerBot();
                        if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !this.isEndGame && UserSettingsController.getInstance().getButtonPressStart()) {
                            moveBot();
                        } else if (UserSettingsController.getInstance().getButtonPressStart()) {
                            removeTask();
                            // Only one retry is kept in botTimer. removeTask or moveBot cancels
                            // it.
                            botTimer = Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !isEndGame) {
                                        moveBot();
                                    }
                                    // Cleared after running so that removeTask does not cancel a
                                    // task that has already finished.
                                    botTimer = null;
                                }
                            }, 2);
                        }
                    }

                }
            }
        }
        // Runs on every path, including the last-unit-dead path. The persisted "isPassing" flag is
        // reset as well.
        isPause = false;
        GameEngineController.getShared().edit().putBoolean("isPassing", false).apply();
    }

    private void clearTimerBot() {
        archerController.resetTimer();
        spearmenController.resetTimer();
        swordsmanController.resetTimer();
        riderController.resetTimer();
        catapultController.resetTimer();
        boatController.resetTimer();
    }

    /**
     * Can be called when no task is pending.
     */
    public void removeTask() {
        if (botTimer != null) {
            botTimer.cancel();
        }
        botTimer = null;
    }

    /**
     * Resets the animation counter of the given detachment's unit type only. Counters of other
     * types are left as they are.
     */
    public void checkAnimCount(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            case Spearmen:
                if (spearmenController.countAnim != 0) {
                    spearmenController.countAnim = 0;
                }
                break;
            case Archer:
                if (archerController.countAnim != 0) {
                    archerController.countAnim = 0;
                }
                break;
            case Swordsman:
                if (swordsmanController.countAnim != 0) {
                    swordsmanController.countAnim = 0;
                }
                break;
            case Rider:
                if (riderController.countAnim != 0) {
                    riderController.countAnim = 0;
                }
                break;
            case Boat:
                if (boatController.countAnim != 0) {
                    boatController.countAnim = 0;
                }
                break;
            case Siege_Weapon:
                if (catapultController.countAnim != 0) {
                    catapultController.countAnim = 0;
                }
                break;
        }
    }

    /**
     * Boat and catapult controllers may be null here. The other four must be set.
     */
    public void checkAnimCount() {
        if (boatController != null)
            if (boatController.countAnim != 0) {
                boatController.countAnim = 0;
            }
        if (catapultController != null)
            if (catapultController.countAnim != 0) {
                catapultController.countAnim = 0;
            }
        if (archerController.countAnim != 0) {
            archerController.countAnim = 0;
        }
        if (riderController.countAnim != 0) {
            riderController.countAnim = 0;
        }
        if (spearmenController.countAnim != 0) {
            spearmenController.countAnim = 0;
        }
        if (swordsmanController.countAnim != 0) {
            swordsmanController.countAnim = 0;
        }
    }

    public void setToNullTaskBot() {
        boatController.setToNull();
        catapultController.setToNull();
        archerController.setToNull();
        riderController.setToNull();
        spearmenController.setToNull();
        swordsmanController.setToNull();
    }

    /**
     * The selection is read before the bot tasks, attackers and animation counters are reset.
     * Damage is applied only when isCalcDamage is 1, with the second detachment passed as null
     * when just one is selected.
     */
    public void calcDamageAfterPause() {
        ArrayList<Detachment> detachmentArrayList = getSelectedDetachments();
        setToNullTaskBot();
        resetAttackersAndDefence();
        checkAnimCount();
        if (detachmentArrayList.size() > 0) {
            if (isCalcDamage == 1) {
                callRemoveDetach(detachmentArrayList.get(0), detachmentArrayList.size() > 1 ? detachmentArrayList.get(1) : null);
            }
        }
        detachmentArrayList.clear();
    }
}
