package com.garvavo.kievanrus.controllers;

import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Coordinates the six unit-type controllers and passes turns between the player and the bot. Bot
 * moves are only ever started from Timer tasks or direct calls that first check animations,
 * selections, pause and the military dialog.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    //Controllers
    public Interactive3DController interactiveController;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public CatapultController catapultController;
    public BoatController boatController;


    /**
     * Pending delayed bot move scheduled by resumeGame; null when none is pending.
     */
    private Timer.Task botTimer;
    /**
     * A value of 2 stretches the delay after a damage animation from 0.5 s to 1.5 s.
     */
    public int currentBehavior = 0;
    public boolean dialogMilitary;
    public boolean isPause;
    public boolean isTakeTheTurn;
    public float timeFire;
    private boolean isMovingUnits = false;


    /**
     * true while it is the player's turn
     */
    public boolean isQueuePlayer = true;
    public boolean isInit = true;
    public boolean isFire = false;
    public boolean isEndGame = false;
    /**
     * Set while a bot move is in progress. It blocks any further moveBot call from doing work.
     */
    public boolean isCallBot = false;


    /**
     * True as soon as any player detachment of any unit type has steps left. A controller with no
     * collection or no PLAYER entry is skipped. With passTurn set, finding no steps also hands the
     * turn to the bot before returning false.
     */
    public boolean isPlayerMovesLeft(boolean passTurn) {
        if (archerController.baseCollections != null && archerController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : archerController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (swordsmanController.baseCollections != null && swordsmanController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : swordsmanController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (spearmenController.baseCollections != null && spearmenController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : spearmenController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (riderController.baseCollections != null && riderController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : riderController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (catapultController.baseCollections != null && catapultController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : catapultController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (boatController.baseCollections != null && boatController.baseCollections.get(Side.PLAYER) != null) {
            for (Detachment d : boatController.baseCollections.get(Side.PLAYER)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (passTurn) {
            passingTheTurnToTheBot();
        }

        return false;
    }

    public boolean isBotDetachmentAllowedLeft() {
        if (archerController.baseCollections != null
                && archerController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : archerController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (swordsmanController.baseCollections != null
                && swordsmanController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : swordsmanController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (spearmenController.baseCollections != null
                && spearmenController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : spearmenController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (riderController.baseCollections != null
                && riderController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : riderController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0 && d.isAllowed()) {
                    return true;
                }
            }
        }

        if (catapultController.baseCollections != null
                && catapultController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : catapultController.baseCollections.get(Side.BOT)) {
                // Catapults and boats count here on remaining steps alone; isAllowed is not
                // checked for them, unlike the four other unit types.
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        if (boatController.baseCollections != null
                && boatController.baseCollections.get(Side.BOT) != null) {
            for (Detachment d : boatController.baseCollections.get(Side.BOT)) {
                if (d.getCountStep() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public void whoseMove() {
        if (isQueuePlayer) {
            // Called with true, so when no player steps remain the turn passes to the bot before
            // the delayed move is scheduled.
            if (!isPlayerMovesLeft(true)) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        // Conditions are re-read when the timer fires, 0.5 s later. Animations,
                        // selection, pause, the military dialog or a running bot move in that gap
                        // cancel this move; nothing reschedules it.
                        if (isAllAnimationEnded()
                                && isActive() == 0
                                && !isPause
                                && !dialogMilitary
                                && !isCallBot) {
                            moveBot();
                        }
                    }
                }, 0.5f);
            }
        } else {
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {

                    if (isAllAnimationEnded()
                            && isActive() == 0
                            && !isPause
                            && !dialogMilitary
                            && !isCallBot) {
                        moveBot();
                    }
                }
            }, 0.5f);
        }
    }

    /**
     * A single running animation in any controller blocks bot moves and turn handover.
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

        if (boatController.countAnim > 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns a count, not a flag. It is the total number of selected detachments across all
     * controllers, and 0 means nothing is selected. Controllers whose baseCollections is null are
     * skipped.
     */
    public int isActive() {
        int count = 0;
        if (archerController.baseCollections != null) {
            if (archerController.selectedDetachment.size() > 0) {
                count += archerController.selectedDetachment.size();
            }
        }

        if (swordsmanController.baseCollections != null) {
            if (swordsmanController.selectedDetachment.size() > 0) {
                count += swordsmanController.selectedDetachment.size();
            }
        }

        if (spearmenController.baseCollections != null) {
            if (spearmenController.selectedDetachment.size() > 0) {
                count += spearmenController.selectedDetachment.size();
            }
        }

        if (riderController.baseCollections != null) {
            if (riderController.selectedDetachment.size() > 0) {
                count += riderController.selectedDetachment.size();
            }
        }

        if (catapultController.baseCollections != null) {
            if (catapultController.selectedDetachment.size() > 0) {
                count += catapultController.selectedDetachment.size();
            }
        }

        if (boatController.baseCollections != null) {
            if (boatController.selectedDetachment.size() > 0) {
                count += boatController.selectedDetachment.size();
            }
        }

        return count;
    }

    /**
     * Unlike isActive, baseCollections must be non-null for every controller here. The BOT entry
     * only decides whether a controller is counted. Its whole selectedDetachment list is added,
     * whichever side the detachments belong to.
     */
    public int isActiveBot() {
        int count = 0;
        if (archerController.baseCollections.get(Side.BOT) != null) {
            if (archerController.selectedDetachment.size() > 0) {
                count += archerController.selectedDetachment.size();
            }
        }

        if (swordsmanController.baseCollections.get(Side.BOT) != null) {
            if (swordsmanController.selectedDetachment.size() > 0) {
                count += swordsmanController.selectedDetachment.size();
            }
        }

        if (spearmenController.baseCollections.get(Side.BOT) != null) {
            if (spearmenController.selectedDetachment.size() > 0) {
                count += spearmenController.selectedDetachment.size();
            }
        }

        if (riderController.baseCollections.get(Side.BOT) != null) {
            if (riderController.selectedDetachment.size() > 0) {
                count += riderController.selectedDetachment.size();
            }
        }

        if (catapultController.baseCollections.get(Side.BOT) != null) {
            if (catapultController.selectedDetachment.size() > 0) {
                count += catapultController.selectedDetachment.size();
            }
        }

        if (boatController.baseCollections.get(Side.BOT) != null) {
            if (boatController.selectedDetachment.size() > 0) {
                count += boatController.selectedDetachment.size();
            }
        }

        return count;
    }

    /**
     * Runs after a damage animation. It re-enables the turn button, then after a delay passes the
     * turn on when the side to move is out of steps.
     */
    public void callBackAfterDamageAnimation() {
        GameEngineController.runOnUiThread(() -> {
            // The button is enabled only on the player's turn with nothing selected and every
            // animation finished.
            if (Map3DActivity.instance != null && isQueuePlayer && isActive() == 0 && isAllAnimationEnded()) {
                Map3DActivity.instance.enabledTurnButton();
            }

        });

        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // Each side's turn passes only when nothing is selected and the game is not
                // paused. For the bot, "out of moves" means no allowed detachment with steps.
                if (isActive() == 0 && !ourInstance().isPause && ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false)) {
                    passingTheTurnToTheBot();
                } else if (isActive() == 0 && !ourInstance().isPause && !ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft()) {
                    passingTheTurnToThePlayer();
                }

                // The last group always holds once the first clause holds, because it contains
                // isPause || isQueuePlayer. So this returns exactly when it is paused or the
                // player's turn and the player still has steps; otherwise moveBot is called, and
                // it repeats its own guards.
                if ((ourInstance().isPause || ourInstance().isQueuePlayer) && ourInstance().isPlayerMovesLeft(false) && (ourInstance().dialogMilitary || !ourInstance().isAllAnimationEnded() || ourInstance().isActive() != 0 || ourInstance().isCallBot || ourInstance().isPause || ourInstance().isQueuePlayer)) {
                    return;
                } else {
                    ourInstance().moveBot();
                }

            }
        }, (currentBehavior == 2) ? 1.5f : 0.5f);
    }

    public void moveBot() {
        // Cancels any pending two-second bot task from resumeGame, so that task cannot start a
        // second move after this one.
        removeTask();
        if (isActive() == 0 && !dialogMilitary && !isCallBot) {
            // Reentrancy guard against a second bot move from another timer. It is cleared here
            // only when the bot has nothing to do; on the attack paths this method leaves it set.
            isCallBot = true;

            // isTakeTheTurn lets the bot act even when no bot detachment has steps and permission
            // left.
            if (isBotDetachmentAllowedLeft() || isTakeTheTurn) {
                // Precedence of bot actions: destroyBoat when the player is fully dead, or when
                // every player detachment is a spy and the player boat lives. findAndKill runs
                // when all are spies and no player boat lives. The normal attack queue runs
                // otherwise.
                if (isAllDeathPlayer(false) || (isAllDetachmentsUserSpy() && boatPlayerLive())) {
                    destroyBoat();
                } else if (isAllDetachmentsUserSpy() && !boatPlayerLive()) {
                    findAndKill();
                } else {
                    queueAttackBot();
                }

            } else if (!isQueuePlayer) {
                isCallBot = false;
                passingTheTurnToThePlayer();
                setMovingUnits(false);

            } else {
                isCallBot = false;
            }
        }
    }

    /**
     * Types without their own controller get 0.
     */
    public float getAnimSpeed(TypeObjects type) {
        switch (type) {
            case Siege_Weapon: {
                return catapultController.animationSpeed;
            }

            case Archer: {
                return archerController.animationSpeed;
            }

            case Swordsman: {
                return swordsmanController.animationSpeed;
            }

            case Spearmen: {
                return spearmenController.animationSpeed;
            }

            case Rider: {
                return riderController.animationSpeed;
            }

            case Boat: {
                return boatController.animationSpeed;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Types without their own controller get 0.
     */
    public float getmoveSpeed(TypeObjects type) {
        switch (type) {
            case Siege_Weapon: {
                return catapultController.moveSpeed;
            }

            case Archer: {
                return archerController.moveSpeed;
            }

            case Swordsman: {
                return swordsmanController.moveSpeed;
            }

            case Spearmen: {
                return spearmenController.moveSpeed;
            }

            case Rider: {
                return riderController.moveSpeed;
            }

            case Boat: {
                return boatController.moveSpeed;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Types without their own controller get 0.
     */
    public float getUISpeed(TypeObjects type) {
        switch (type) {
            case Siege_Weapon: {
                return catapultController.UISpeed;
            }

            case Archer: {
                return archerController.UISpeed;
            }

            case Swordsman: {
                return swordsmanController.UISpeed;
            }

            case Spearmen: {
                return spearmenController.UISpeed;
            }

            case Rider: {
                return riderController.UISpeed;
            }

            case Boat: {
                return boatController.UISpeed;
            }

            default: {
                return 0;
            }
        }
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
     * True when either side has exactly one detachment left and it is DEAD. Two or more
     * detachments, even all dead, give false, and so does an empty side. baseCollections must be
     * non-null for every controller.
     */
    private boolean isLastUnitAndDead() {
        CopyOnWriteArrayList<Detachment> list = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Detachment> listEnemy = new CopyOnWriteArrayList<>();

        if (archerController.baseCollections.get(Side.BOT) != null && archerController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(archerController.baseCollections.get(Side.BOT));
        }

        if (swordsmanController.baseCollections.get(Side.BOT) != null && swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(swordsmanController.baseCollections.get(Side.BOT));
        }

        if (spearmenController.baseCollections.get(Side.BOT) != null && spearmenController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(spearmenController.baseCollections.get(Side.BOT));
        }

        if (riderController.baseCollections.get(Side.BOT) != null && riderController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(riderController.baseCollections.get(Side.BOT));
        }

        if (catapultController.baseCollections.get(Side.BOT) != null && catapultController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(catapultController.baseCollections.get(Side.BOT));
        }

        if (boatController.baseCollections.get(Side.BOT) != null && boatController.baseCollections.get(Side.BOT).size() > 0) {
            listEnemy.addAll(boatController.baseCollections.get(Side.BOT));
        }

        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(archerController.baseCollections.get(Side.PLAYER));
        }

        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(swordsmanController.baseCollections.get(Side.PLAYER));
        }

        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(spearmenController.baseCollections.get(Side.PLAYER));
        }

        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(riderController.baseCollections.get(Side.PLAYER));
        }

        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(catapultController.baseCollections.get(Side.PLAYER));
        }

        if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
            list.addAll(boatController.baseCollections.get(Side.PLAYER));
        }

        if (list.size() == 1 && list.get(0).getAct() == Act.DEAD) {
            return true;
        }

        if (listEnemy.size() == 1 && listEnemy.get(0).getAct() == Act.DEAD) {
            return true;
        }

        return false;
    }

    public void resumeGame() {
        // When a side's last unit is dead, everything but the flag reset at the end is skipped:
        // clicks stay as they are and no bot move is scheduled.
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

                    // Map3DActivity.instance must be non-null on this path; unlike
                    // callBackAfterDamageAnimation, it is not checked here.
                    if (!Map3DActivity.instance.isAnimateRun() && !isQueuePlayer) {
                        GameEngineController.runOnUiThread(() -> Map3DActivity.instance.startAnimation());
                    }
                }

                // isPause still holds its value from before the resume here; it is cleared only at
                // the end of the method, so both pause branches depend on that order.
                if (isPause) {
                    // Resuming from pause discards any fire in progress and restarts every
                    // controller.
                    timeFire = 0;
                    isFire = false;
                    boatController.resume();
                    archerController.resume();
                    swordsmanController.resume();
                    spearmenController.resume();
                    catapultController.resume();
                    riderController.resume();

                    // A step of -1 from the interactive controller means selections are not kept
                    // across the pause.
                    if (interactiveController.getStep() == -1) {
                        clearAllSelected();
                    }

                } else {
                    // Not resuming from pause: if the side to move has no steps and nothing is
                    // selected, hand the turn over at once.
                    if (ourInstance().isQueuePlayer && !ourInstance().isPlayerMovesLeft(false) && isActive() == 0) {
                        ourInstance().passingTheTurnToTheBot();
                    } else if (!ourInstance().isQueuePlayer && !ourInstance().isBotDetachmentAllowedLeft() && isActive() == 0) {
                        ourInstance().passingTheTurnToThePlayer();
                    }
                }

                Gdx.graphics.setContinuousRendering(true);
                if (isPause) {
                    // On the bot's turn after a pause, the bot moves 2 s later. That task is not
                    // stored in botTimer, so removeTask cannot cancel it.
                    if (!isQueuePlayer && isActive() == 0 && !isEndGame) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                moveBot();
                            }
                        }, 2);
                    }
                } else {
                    if (!isQueuePlayer) {
                        // Per-controller timers are reset before the bot is allowed to move again.
                        clearTimerBot();
                        if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !isEndGame && UserSettingsController.getInstance().getButtonPressStart()) {
                            moveBot();
                        } else if (UserSettingsController.getInstance().getButtonPressStart()) {
                            // Keeps at most one pending bot task in botTimer.
                            removeTask();
                            botTimer = Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    // Same guards as the direct call above, re-checked when the
                                    // task fires 2 s later.
                                    if (!isCallBot && !dialogMilitary && !isQueuePlayer && isActive() == 0 && !isEndGame) {
                                        moveBot();
                                    }
                                    botTimer = null;
                                }
                            }, 2);
                        }
                    }
                }
            }
        }
        // Runs on every path, including when a last unit is dead, so the game never stays paused
        // or in init after this call.
        isPause = false;
        isInit = false;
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
     * Safe to call with no pending task, and always leaves botTimer null.
     */
    public void removeTask() {
        if (botTimer != null) {
            botTimer.cancel();
        }
        botTimer = null;
    }

    /**
     * Forces the animation counter of this detachment's unit type to zero, so isAllAnimationEnded
     * no longer waits on that type. Other types are left as they are.
     */
    public void checkAnimCount(Detachment detachment) {
        switch (detachment.getTypeObjects()) {
            case Siege_Weapon: {
                if (catapultController.countAnim != 0) {
                    catapultController.countAnim = 0;
                }
                break;
            }

            case Archer: {
                if (archerController.countAnim != 0) {
                    archerController.countAnim = 0;
                }
                break;
            }

            case Swordsman: {
                if (swordsmanController.countAnim != 0) {
                    swordsmanController.countAnim = 0;
                }
                break;
            }

            case Spearmen: {
                if (spearmenController.countAnim != 0) {
                    spearmenController.countAnim = 0;
                }
                break;
            }

            case Rider: {
                if (riderController.countAnim != 0) {
                    riderController.countAnim = 0;
                }
                break;
            }

            case Boat: {
                if (boatController.countAnim != 0) {
                    boatController.countAnim = 0;
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Boat and catapult controllers may be null here; the other four are assumed present.
     */
    public void checkAnimCount() {
        if (boatController != null && boatController.countAnim != 0) {
            boatController.countAnim = 0;
        }

        if (catapultController != null && catapultController.countAnim != 0) {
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

}
