/*
 * Runs the step-by-step interactive tutorial on the 3D map, from step 0 to step 10, by driving the
 * Android overlay views of Map3DActivity and the game state in GameController. createDialog looks
 * up the views, fixes up the resumed step number and calls nextStep. nextStep sets up the current
 * step's text, highlight rectangle and click targets, then saves the step through
 * UserSettingsController. Taps on Next, on a highlighted rectangle (findClickRect) or on the armed
 * views call incStep, which moves to the next case. Closing asks for confirmation before step 10;
 * endTutorial then undoes the tutorial's changes to detachments, selection, listeners and views,
 * and stores step -1.
 */
package com.garvavo.kievanrus.controllers;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.CircleOverlayView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * One shared instance is used, created lazily by ourInstance(); dispose() only drops the static
 * reference, so the next ourInstance() call builds a fresh controller with the step reloaded from
 * settings.
 */
public class Interactive3DController implements Disposable {

    private static Interactive3DController interactiveController;
    /**
     * Current tutorial step: 0 to 10 select a case in nextStep, and -1 means no step is active
     * (render and endTutorial rely on this). It starts from the step saved in user settings.
     */
    int step = UserSettingsController.getInstance().getStep3dTutorial();
    /**
     * True while the tutorial dialog is shown; visibleDialog sets it, and hideDialog and
     * endTutorial clear it.
     */
    public boolean isTutorialStart = false;
    /**
     * Left and top edges of the turn-bar rectangle highlighted in step 7; y is always reset to 0
     * there.
     */
    private float x = 0, y = 0;
    private ImageView interDialogEmbed;
    private OpenSansTextView textDude;
    private OpenSansButton next;
    private View dividerHorizontal;
    public OpenSansTextView close;
    private LinearLayout interDialogContentEmbed;
    private ConstraintLayout constraintLayout;
    /**
     * alpha and greenUp hold the state of animSelectedHP: alpha moves between about 0 and 1, and
     * greenUp tells whether it is rising.
     */
    private float alpha;
    private boolean greenUp;
    /**
     * The first BOT-side swordsman detachment, which the tutorial uses as its hidden target;
     * endTutorial sets it back to null.
     */
    private Detachment bot;
    private GameController gameController;
    private CircleOverlayView circleOverlayView;
    /**
     * Screen rectangles where a tap advances the tutorial (see findClickRect). It is created in
     * createDialog, and each step clears it before adding, so it holds at most one rectangle.
     */
    private ArrayList<Rect> clickableRect;
    /**
     * endTutorial cancels this task if it is set and then nulls it.
     */
    public Timer.Task fourSecondDead;
    /**
     * Reset to false by createDialog and set to true only when the player confirms quitting in
     * openDialogMilitary.
     */
    public boolean isStop;
    private int heightBottomPanel;
    /**
     * Delay passed to TimerController.postDelayed between two ticks of animSelectedHP.
     */
    private final int GREEN_ANIMATION_FRAME_TIME = 100;
    /**
     * Marks a resume after a pause: the step that runs next skips re-showing its panels once and
     * clears the flag so later steps behave normally.
     */
    public boolean isPauseTutorial = false;
    /**
     * When set, createDialog hides the decal of the player's detachment at
     * UserSettingsController.getHideIndex(), and endTutorial and step 10 restore it through
     * backHideUserDetachment.
     */
    public boolean hideUserDetachment = false;

    public Interactive3DController() {
    }


    /**
     * The bot always gets army potential 3 here; endTutorial later removes the same 3 from the
     * swordsman totals when it drops an early-stage bot.
     */
    public void setBot(Detachment bot) {
        this.bot = bot;
        bot.setArmyPotential(BigInteger.valueOf(3));
    }

    /**
     * Lazy singleton accessor, with no locking; a second instance can only appear after dispose()
     * has cleared the field.
     */
    public static Interactive3DController ourInstance() {
        if(interactiveController == null){
            interactiveController = new Interactive3DController();
        }
        return interactiveController;
    }

    public boolean isBotNull() {
        return bot == null;
    }

    /**
     * Rebuilds the bot's bones and models and re-places it when it still has units. A bot with an
     * empty info list is dropped instead, so isBotNull() then returns true.
     */
    public void reInitBotDetachments() {
        if (bot == null || bot.getInfo().size() <= 0) {
            bot = null;
        } else {
            bot.removeBones(true);
            bot.removeModels();
            bot.addBones();
            bot.updatePosition();
            if (bot.getTestDecalActors() != null) {
                bot.getTestDecalActors().setRender(true);
            }
        }
    }

    /**
     * Entry point for starting or resuming the tutorial at the given step. View lookups come first
     * because every later UI lambda, nextStep and endTutorial use these fields; circleOverlayView
     * in particular is nulled by endTutorial and must be fetched again here.
     */
    public void createDialog(int step) {
        if (gameController == null) {
            gameController = GameController.ourInstance();
        }
        isStop = false;
        this.step = UserSettingsController.getInstance().getStep3dTutorial();
        clickableRect = new ArrayList<>();
        textDude = Map3DActivity.instance.findViewById(R.id.interHintEmbed);
        close = Map3DActivity.instance.findViewById(R.id.interCloseEmbed);
        next = Map3DActivity.instance.findViewById(R.id.interNextEmbed);
        interDialogEmbed =  Map3DActivity.instance.findViewById(R.id.interDialogEmbed);
        dividerHorizontal = Map3DActivity.instance.findViewById(R.id.dividerHorizontal);
        constraintLayout = Map3DActivity.instance.findViewById(R.id.constraintLayout);
        circleOverlayView = Map3DActivity.instance.findViewById(R.id.interShade);
        interDialogContentEmbed =  Map3DActivity.instance.findViewById(R.id.interDialogContentEmbed);

        Map3DActivity.instance.runOnUiThread(() -> {
            Map3DActivity.instance.findViewById(R.id.tutorialDialog).setVisibility(View.VISIBLE);
            circleOverlayView.setVisibility(View.INVISIBLE);
            Map3DActivity.instance.hideGarbarge();
            interDialogEmbed.getLayoutParams().width = DisplayMetricsHelper.getScreenWidth();
            // The dialog is full screen width and about half as high: a 2100 px wide screen gives
            // a height of 2100 / 2.1 = 1000 px.
            interDialogEmbed.getLayoutParams().height = (int) ((float) DisplayMetricsHelper.getScreenWidth() / 2.1f);
            ((ViewGroup.MarginLayoutParams) interDialogEmbed.getLayoutParams()).leftMargin = (int) (((float) DisplayMetricsHelper.getScreenHeight() / 2.0f) - (interDialogEmbed.getLayoutParams().width / 2));
            ((ViewGroup.MarginLayoutParams) dividerHorizontal.getLayoutParams()).leftMargin = 0;
            ((ViewGroup.MarginLayoutParams) dividerHorizontal.getLayoutParams()).rightMargin = 0;
            ((ViewGroup.MarginLayoutParams) constraintLayout.getLayoutParams()).topMargin = DisplayMetricsHelper.dpToPx(5);
            // Left padding becomes 0 and right padding is halved; top and bottom padding stay as
            // they are.
            textDude.setPadding(0, textDude.getPaddingTop(), textDude.getPaddingRight() / 2, textDude.getPaddingBottom());
            textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_one));
            // From step 6 on, the dimming overlay is needed at once, because those steps draw
            // their highlight rectangle on it.
            if(this.step > 5) circleOverlayView.setVisibility(View.VISIBLE);
        });

        // The Next button only advances the step; what each step shows is decided in nextStep.
        Map3DActivity.instance.runOnUiThread(() -> next.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                incStep();
            }
        }));

        // Close disables itself first, so a second tap cannot open another confirmation. It is
        // re-enabled by the negate callback of openDialogMilitary or by
        // setCloseDialogOpened(false).
        Map3DActivity.instance.runOnUiThread(() -> close.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                close.setEnabled(false);
                if (!closeDialogOpened) {
                    // Before the last step, quitting needs confirmation; at step 10 the tutorial
                    // ends directly.
                    if (Interactive3DController.this.step < 10) {
                        openDialogMilitary();
                    } else {
                        endTutorial();
                    }
                }
            }
        }));

        isTutorialStart = true;
        // -1 is the stored "no step" value, so a fresh start begins at step 0.
        if (step == -1) {
            step = 0;
        }
        this.step = step;
        alpha = 1f;

        // Resuming at step 4 while gameController.isActive() returns 0 clears the selection and
        // rewinds to step 2. The brief -1 means a getStep() call made during the two deselect
        // calls sees no active step.
        if (step == 4 && gameController.isActive() == 0) {
            this.step = -1;
            gameController.setToNullSelectedCell();
            gameController.unSelectedCell(null);
            this.step = 2;
        }
        // Step 8 is not restarted directly: a saved 8 resumes at 7, which re-arms the turn-bar
        // click targets, and the next incStep then enters 8 again.
        if (this.step == 8) {
            this.step--;
        }
        // Step 3 needs the bot as its target, so without one the tutorial resumes at 2. For
        // example, a saved 3 with bot == null runs case 2.
        if (this.step == 3 && bot == null) {
            this.step--;
        }

        // These three lines hold on every resume: the highlight bitmap is cleared, the grid border
        // is hidden and the activity is told a dialog is open.
        HighlightController.getInstance().setBitmapNull();
        gameController.closeGridController.setVisibleBorder(false);
        Map3DActivity.instance.isDialogOpen = true;
        // Before step 4 the bot is reset to army potential 3, the same value setBot gives it.
        if (bot != null) {
            if (getStep() < 4) {
                bot.setArmyPotential(BigInteger.valueOf(3));
            }
        }
        // A first BOT detachment in Act.TEST is the tutorial's hidden enemy. All its units and
        // guns are hidden, and its decal is hidden before step 3. At step 3 the decal and the guns
        // are shown again, while the unit models stay hidden.
        if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            if (gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST) {
                Detachment detachment = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
                for (int i = 0; i < detachment.getInfo().size(); i++) {
                    detachment.getInfo().get(i).setVisible(false);
                    detachment.getInfo().get(i).setRender(false);
                    detachment.getGuns().get(i).setRender(false);
                    detachment.getGuns().get(i).setVisible(false);
                }
                if (this.step < 3) {
                    detachment.getTestDecalActors().setRender(false);
                } else if (this.step == 3) {
                    detachment.getTestDecalActors().setRender(true);
                    for (InstancedInfo info : detachment.getGuns()) {
                        info.setVisible(true);
                        info.setRender(true);
                    }
                }
            }
        }

        // This assumes getDetachmentByIndex finds the player detachment at the saved hide index;
        // the result is used without a null check.
        if (hideUserDetachment) {
            gameController.getDetachmentByIndex(UserSettingsController.getInstance().getHideIndex(), Side.PLAYER).getTestDecalActors().setRender(false);
        }

        // Runs the case for the normalized step; step 6 and later also rely on the overlay made
        // visible in the UI lambda above.
        nextStep();

    }

    /**
     * Uses the Manhattan distance between the bot's cell and the selected detachment's cell. Above
     * 1, randTypeObjectArmy is called for the selected cell; otherwise every bot unit, gun and the
     * decal are made visible. For example, bot at column 2, row 3 and selection at column 3, row 4
     * give a distance of 2, so nothing is revealed.
     */
    public void showHideDetachment() {
        bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
        if (gameController != null && Math.abs(bot.getCellDetachment().getColumn() - gameController.selectedDetachments.getCellDetachment().getColumn()) + Math.abs(bot.getCellDetachment().getRow() - gameController.selectedDetachments.getCellDetachment().getRow()) > 1) {
            gameController.randTypeObjectArmy(gameController.selectedDetachments.getCellDetachment());
        } else {
            for (int i = 0; i < bot.getInfo().size(); i++) {
                bot.getInfo().get(i).setVisible(true);
                bot.getInfo().get(i).setRender(true);
                bot.getGuns().get(i).setRender(true);
                bot.getGuns().get(i).setVisible(true);
            }

            bot.getTestDecalActors().setRender(true);
        }
    }

    public boolean secretDetachmentIsNear() {
        gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);

        // True only when the selected detachment's cell is next to the first BOT detachment's cell
        // in the same column or the same row. For example, (column 4, row 5) against (4, 6) is
        // true, and against (5, 6) is false because diagonals don't count. This needs
        // selectedDetachments to be non-null.
        return gameController.selectedDetachments.getCellDetachment().getColumn() == gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn() &&
                (gameController.selectedDetachments.getCellDetachment().getRow() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow() == 1 ||
                        gameController.selectedDetachments.getCellDetachment().getRow() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow() == -1) ||
                gameController.selectedDetachments.getCellDetachment().getRow() == gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow() &&
                        ((gameController.selectedDetachments.getCellDetachment().getColumn() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn() == 1
                                || gameController.selectedDetachments.getCellDetachment().getColumn() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn() == -1));
    }

    /**
     * True while the quit confirmation is on screen; the close listener ignores taps while it is
     * set.
     */
    boolean closeDialogOpened;

    public void openDialogMilitary() {
        setCloseDialogOpened(true);
        // Raises a BASE_CONFIRM_MILITARY event whose bundle carries the confirmation message, a
        // true flag and two callbacks registered with StorageListener.put. Confirming ends the
        // tutorial with isStop set to true.
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil().mes(R.string.interactive_confirmation).bool(true).confirm(StorageListener.put(() -> {
            isStop = true;
            endTutorial();
        })).negate(StorageListener.put(() -> {
            // Declining clears the flag and re-enables Close, so the player can try again.
            setCloseDialogOpened(false);
            GameEngineController.runOnUiThread(() -> close.setEnabled(true));
        })).get());
    }

    public Detachment getBot() {
        return bot;
    }

    final void endTutorial() {
        // The flag is cleared and the dialog hidden before the cleanup below, so code checking
        // isTutorialStart stops treating the tutorial as running.
        isTutorialStart = false;
        hideDialog();
        GameEngineController.runOnUiThread(() -> {
            Map3DActivity.instance.showGarbarge();
            Map3DActivity.instance.hideRightPanel();
            Map3DActivity.instance.hideTopPanel();
            Map3DActivity.instance.findViewById(R.id.viewForTutorial).setVisibility(View.GONE);
            Map3DActivity.instance.isDialogOpen = false;
            // Removes every click listener that steps 7 and 8 armed, so these views no longer call
            // incStep after the tutorial.
            Map3DActivity.instance.findViewById(R.id.unitEffect).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.unitEffectImage).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.backUnit).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.unitEffectText).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.damageText).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.unitCountText).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.groundUnit).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.clickView).setOnClickListener(null);
            Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(null);


        });


        if (fourSecondDead != null) {
            fourSecondDead.cancel();
        }


        fourSecondDead = null;

        // The bot is cleaned up according to how far the tutorial got. Before step 3 it is removed
        // from the scene. At step 3, with no hidden player detachment, it is kept and returned to
        // WAIT facing its direction. Otherwise it is removed and the detachments with the tree
        // effect are hidden.
        if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
            if (bot.getAct() == Act.TEST) {
                if (this.step < 3) {

                    for (int i = 0; i < bot.getInfo().size(); i++) {
                        bot.getInfo().get(i).setAct(Act.TEST);
                    }
                    // Each unit is marked TEST first, then removeDeadUnitsOfScene gets the bot's
                    // full unit count, so all of its units are taken out.
                    gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments,  bot.getInfo().size());
                    setValue(-1);
                    gameController.swordsmanController.countAnim = 0;
                    // Removes 3 from index 1 of the swordsman entry in armyPotentials, the same 3
                    // that setBot gives the bot.
                    gameController.armyPotentials.get(TypeObjects.Swordsman)[1] = gameController.armyPotentials.get(TypeObjects.Swordsman)[1].subtract(BigInteger.valueOf(3));


                } else if (this.step == 3 && !hideUserDetachment) {
                    bot.removeBones(true);
                    bot.setAct(Act.WAIT);

                    // The rotation angle comes from the bot's direction and object type through
                    // ControlPointOnMap, so the bot faces its stored direction again after its
                    // bones are removed.
                    float angleY = new ControlPointOnMap().getDegreesByDirection(bot.getDirection(), bot.getTypeObjects());
                    gameController.swordsmanController.changeInstancedRotate(bot, angleY);
                } else {
                    for (int i = 0; i < bot.getInfo().size(); i++) {
                        bot.getInfo().get(i).setAct(Act.TEST);
                    }
                    gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments, bot.getInfo().size());
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            }

            // The step is set to -1 before saveGame, so the game is saved with the tutorial marked
            // inactive.
            setValue(-1);
            gameController.swordsmanController.countAnim = 0;
            gameController.saveGame(gameController.isPause);
        } else {
            setValue(-1);
        }


        // The selected detachment is looked up again by index after removeBones, and that instance
        // is the one sent back to its position.
        if (gameController.selectedDetachments != null) {
            int indexDetachment = gameController.selectedDetachments.getCellDetachment().getIndexDetachment();
            gameController.removeBones();
            GameController.ourInstance().fighting = false;
            Detachment detachment = GameController.ourInstance().getDetachmentByIndex(indexDetachment);
            gameController.backPosition(detachment);
        }
        // All five unit controllers lose their selections, and the shared selection, selected cell
        // and selected detachment are cleared. Unit movement is switched off during the deselect
        // calls and switched back on afterwards.
        gameController.spearmenController.selectedDetachment.clear();
        gameController.archerController.selectedDetachment.clear();
        gameController.boatController.selectedDetachment.clear();
        gameController.catapultController.selectedDetachment.clear();
        gameController.riderController.selectedDetachment.clear();
        bot = null;
        gameController.cellController.setSelectedCell(null);
        gameController.selectedDetachments = null;
        gameController.setMovingUnits(false);
        gameController.setToNullSelectedCell();
        gameController.unSelectedCell(null);
        gameController.setMovingUnits(true);


        // The overlay is cleared, its animation stopped and the reference nulled on the UI thread.
        // That is why createDialog looks it up again and why step 10 checks it for null.
        GameEngineController.runOnUiThread(() -> {
            HighlightController.getInstance().setBitmapNull();
            circleOverlayView.setVisibility(View.INVISIBLE);
            circleOverlayView.clear();
            circleOverlayView.stopAnimation();
            circleOverlayView = null;
        });

        // step is already -1 here in every branch above, so the hidden player detachment is
        // restored whenever hideUserDetachment is set.
        if (this.step < 10 && hideUserDetachment) {
            gameController.backHideUserDetachment();
        }
        if (hideUserDetachment) {
            hideUserDetachment = false;
        }

        clickableRect.clear();
        // Stops the self-reposting alpha animation started in step 6; without this it would keep
        // running after the tutorial.
        TimerController.removeCallbacks(animSelectedHP);
        // The tutorial is stored as ended and the saved step as -1, so a restart does not resume a
        // step.
        UserSettingsController.getInstance().setSaveTutorialEnd(true);
        Map3DActivity.instance.findViewById(R.id.tutorialDialog).setVisibility(View.GONE);
        CloseGridController.ourInstance().removeAllSwordsPicture();
        Map3DActivity.instance.backUnit.setClickable(false);
        UserSettingsController.getInstance().saveStep3DTutorial(-1);

    }

    /**
     * Sets the step without running nextStep, so nothing on screen changes.
     */
    public void setValue(int values) {
        step = values;
    }


    /**
     * Clearing the flag also re-enables Close on the UI thread, but only once the button and the
     * activity exist.
     */
    public void setCloseDialogOpened(boolean closeDialogOpened) {
        this.closeDialogOpened = closeDialogOpened;

        if (!closeDialogOpened && close != null && Map3DActivity.instance != null) {
            Map3DActivity.instance.runOnUiThread(() -> close.setEnabled(true));
        }
    }

    /**
     * Draws only while a step is active, and only at step 3 with a bot: the tutorial shape is
     * drawn at the bot cell's X and Z2 with a 1.5 line width.
     */
    public void render(Camera camera) {
        if (step > -1 && gameController != null) {
            Gdx.gl20.glLineWidth(1.5f);
            // getStep() can itself reset step to -1, so this check may fail even when the outer
            // step check passed.
            if (gameController.interactiveController.getStep() == 3 && this.bot != null) {
                gameController.drawShapeForTutorial(bot.getCellDetachment().getX(), bot.getCellDetachment().getZ2());
            }
        }
    }



    /**
     * Every way forward goes through here: the Next button, findClickRect, and the one-shot
     * listeners of steps 7 and 8. Each call moves exactly one case on.
     */
    public void incStep() {
        step ++;
        nextStep();
    }

    /**
     * Has a side effect: while the 3D tutorial is not marked ended and isBoatAlone is set, step is
     * forced to -1, which stops render and makes callers see no active step.
     */
    public int getStep() {
        if (!UserSettingsController.getInstance().is3DTutorialEnd() && gameController != null && gameController.isBoatAlone) {
            step = -1;
        }
        return step;
    }

    /**
     * Moves alpha by 0.1 per tick, down until it reaches 0 or below and then up until it reaches 1
     * or above. That is about ten ticks each way. It reposts itself each tick until endTutorial
     * removes it.
     */
    Runnable animSelectedHP = new Runnable() {
        @Override
        public void run() {
            if (!greenUp) {
                alpha -= 0.1;
                if (alpha <= 0) {
                    greenUp = true;
                }


            } else {
                alpha += 0.1f;
                if (alpha >= 1) {
                    greenUp = false;
                }
            }
            // Reposting unconditionally keeps the animation alive; only
            // TimerController.removeCallbacks stops it.
            TimerController.postDelayed(this, GREEN_ANIMATION_FRAME_TIME);
        }
    };

    /**
     * Each case sets up one tutorial screen and, with the exception noted at case 4, saves the
     * step so a restart can resume there. UI work is posted to the Android UI thread, and model
     * changes go to the libGDX thread through Gdx.app.postRunnable.
     */
    private void nextStep() {
        switch (step) {
            case 0:
                // On a resume the dialog and right panel are left as they are, and only the pause
                // flag is consumed.
                if (!isPauseTutorial) {
                    visibleDialog();
                    GameEngineController.runOnUiThread(() -> Map3DActivity.instance.showRightPanel());
                } else {
                    isPauseTutorial = false;
                }
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            case 1:
                GameEngineController.runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_two));
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showRightPanel();
                    } else {
                        isPauseTutorial = false;
                    }
                });


                // Sets the halfBlackPlato values to 0.34 for X and 1 for Y for this step.
                gameController.halfBlackPlato.setValueX(0.34f);
                gameController.halfBlackPlato.setValueY(1);
                UserSettingsController.getInstance().saveStep3DTutorial(step);

                break;
            case 2:
                Map3DActivity.instance.runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_three));
                    // Next is hidden, so this step cannot be left with the Next button.
                    next.setVisibility(View.INVISIBLE);
                    Map3DActivity.instance.stopAnimation();
                });

                CloseGridController.ourInstance().removeAllSwordsPicture();
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                gameController.closeGridController.setVisibleBorder(false);
                break;
            case 3:
                // Runs on the libGDX thread: a selected detachment standing on Tree loses its
                // effect, and the effect icon is refreshed to match.
                Gdx.app.postRunnable(() -> {
                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.NONE);


                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(), gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }
                });

                // Next stays hidden here too. The selected block is shown unless resuming, and the
                // effect icon is refreshed when something is selected.
                GameEngineController.runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_four));
                    next.setVisibility(View.INVISIBLE);
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showSelectedBlock();
                    }

                    if (gameController.selectedDetachments != null) {
                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(), gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }

                });

                UserSettingsController.getInstance().saveStep3DTutorial(step);
                gameController.closeGridController.setVisibleBorder(false);
                // The flag is cleared on the calling thread; the UI lambda above may run after
                // this and then sees it already false.
                if (isPauseTutorial) {
                    isPauseTutorial = false;
                }


                break;
            case 4:
                hideDialog();
                // On a normal entry the dialog is hidden, the top panel shown and the step saved.
                // On a resume the step is not saved here, because the code cleans up and moves
                // straight on to step 5.
                if (!isPauseTutorial) {
                    Map3DActivity.instance.runOnUiThread(() -> Map3DActivity.instance.showTopPanel());
                    UserSettingsController.getInstance().saveStep3DTutorial(step);
                } else {
                    isPauseTutorial = false;
                    // On a resume, a bot still in TEST is removed from the scene, the game is
                    // saved and the sword pictures are cleared.
                    if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
                        bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
                        if (bot.getAct() == Act.TEST) {

                            for (int i = 0; i < bot.getInfo().size(); i++) {
                                bot.getInfo().get(i).setAct(Act.TEST);
                            }
                            gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments, bot.getInfo().size());

                        }
                        gameController.swordsmanController.countAnim = 0;
                        gameController.saveGame(gameController.isPause);
                        CloseGridController.ourInstance().removeAllSwordsPicture();
                    }

                    // The selected detachment is credited with 3 destroyed units, the same count
                    // as the bot's army potential.
                    if (gameController.selectedDetachments != null) {
                        gameController.selectedDetachments.setTotalDestroyedUnits(3);
                    }
                    // Goes straight on to step 5, which saves its own step.
                    incStep();
                }
                break;
            case 5:
                // Runs on the libGDX thread, so it happens after this method returns.
                Gdx.app.postRunnable(() -> GameController.ourInstance().hideDetachmentsBotWithEffectTree());



                // Close is made clickable again here, even though disabling it is handled
                // elsewhere.
                if (!isPauseTutorial) {
                    visibleDialog();
                    GameEngineController.runOnUiThread(() -> close.setClickable(true));
                } else {
                    isPauseTutorial = false;
                }
                GameEngineController.runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_five));
                    next.setVisibility(View.VISIBLE);

                    // The effect panel appears only for an Archer on a Hill, a Rider on Nothing,
                    // or an Archer, Rider, Swordsman, Spearmen or Siege_Weapon on Tree. For
                    // example, an Archer on Tree shows it, but a Rider on a Hill does not.
                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getInfo().size() > 0 && ((gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer &&
                            gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill) || (gameController.selectedDetachments.getTypeObjects() == TypeObjects.Rider &&
                            gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Nothing) || ((gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Rider || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Swordsman ||
                            gameController.selectedDetachments.getTypeObjects() == TypeObjects.Spearmen || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree))) {

                        Map3DActivity.instance.showEffectPanel();

                    }
                });
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            case 6:


                // The overlay is made visible and draws a box around the backUnit button; that box
                // becomes the only tap area that advances the step.
                GameEngineController.runOnUiThread(() -> {
                    circleOverlayView.setVisibility(View.VISIBLE);
                    ImageView backButton = Map3DActivity.instance.findViewById(R.id.backUnit);
                    Rect rect = new Rect();
                    backButton.getGlobalVisibleRect(rect);
                    circleOverlayView.drawRectangleForRect(rect);
                    clickableRect.clear();
                    clickableRect.add(rect);
                    this.textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_six));
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showSelectedBlock();
                    } else isPauseTutorial = false;
                });



                UserSettingsController.getInstance().saveStep3DTutorial(step);
                // Starts the alpha animation; only endTutorial stops it.
                TimerController.postDelayed(animSelectedHP, GREEN_ANIMATION_FRAME_TIME);
                // falls through into step 7
            case 7:

                // Step 6 continues into this code without a break. The turn-bar rectangle runs
                // from playerTurn's left edge at the top of the screen to enemyTurn's right edge,
                // with playerTurn's height. On a resume the same setup runs after a 500 delay
                // through TimerController instead of on the UI thread.
                if (!isPauseTutorial) {
                    GameEngineController.runOnUiThread(() -> {
                        x = Map3DActivity.instance.findViewById(R.id.playerTurn).getLeft();
                        heightBottomPanel = Map3DActivity.instance.findViewById(R.id.playerTurn).getHeight();
                        y = 0;
                        Rect rect = new Rect((int) x, (int) y, Map3DActivity.instance.findViewById(R.id.enemyTurn).getRight(), heightBottomPanel);
                        circleOverlayView.drawRectangleForRect(rect);
                        // The list is emptied without adding the new rectangle, so map taps cannot
                        // advance this step; only the two listeners below can.
                        clickableRect.clear();
                        // The viewForTutorial view is pinned to the top and sized like the
                        // highlighted rectangle, so it catches taps on the turn bar.
                        View tutorialHidden = Map3DActivity.instance.findViewById(R.id.viewForTutorial);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tutorialHidden.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        tutorialHidden.setLayoutParams(layoutParams);
                        tutorialHidden.getLayoutParams().width = rect.width();
                        tutorialHidden.getLayoutParams().height = rect.height();
                        tutorialHidden.getGlobalVisibleRect(rect);
                        tutorialHidden.setFocusableInTouchMode(true);

                        // Each listener removes itself before calling incStep, so a second tap on
                        // the same view cannot skip a step.
                        tutorialHidden.setOnClickListener(v -> {
                            tutorialHidden.setOnClickListener(null);
                            incStep();
                        });

                        Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(v -> {
                            Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(null);
                            incStep();
                        });

                        this.textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_seven));
                        next.setVisibility(View.VISIBLE);

                        // The dialog is moved to the bottom of the screen so it does not cover the
                        // highlighted turn bar at the top.
                        RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                        lay.bottomMargin = 0;
                        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lay.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        interDialogEmbed.setLayoutParams(lay);
                        Map3DActivity.instance.hideSelectedBlock();
                        Map3DActivity.instance.hideRightPanel();

                        if (!isPauseTutorial) {
                            Map3DActivity.instance.showTopPanel();
                        } else {
                            isPauseTutorial = false;
                        }

                        // Coming from step 6, the step is moved to 7 here, so the next incStep
                        // runs step 8.
                        if (this.step == 6) {
                            this.step++;
                        }
                    });

                } else {

                    // Same setup as the branch above, posted with a 500 delay.
                    TimerController.postDelayed(() -> {
                        x = Map3DActivity.instance.findViewById(R.id.playerTurn).getLeft();
                        heightBottomPanel = Map3DActivity.instance.findViewById(R.id.playerTurn).getHeight();
                        y = 0;
                        Rect rect = new Rect((int) x, (int) y, Map3DActivity.instance.findViewById(R.id.enemyTurn).getRight(), heightBottomPanel);
                        circleOverlayView.drawRectangleForRect(rect);
                        clickableRect.clear();
                        View tutorialHidden = Map3DActivity.instance.findViewById(R.id.viewForTutorial);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tutorialHidden.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        tutorialHidden.setLayoutParams(layoutParams);
                        tutorialHidden.getLayoutParams().width = rect.width();
                        tutorialHidden.getLayoutParams().height = rect.height();
                        tutorialHidden.getGlobalVisibleRect(rect);
                        tutorialHidden.setFocusableInTouchMode(true);

                        tutorialHidden.setOnClickListener(v -> {
                            tutorialHidden.setOnClickListener(null);
                            incStep();
                        });

                        Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(v -> {
                            Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(null);
                            incStep();
                        });

                        this.textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_seven));
                        next.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                        lay.bottomMargin = 0;
                        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lay.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        interDialogEmbed.setLayoutParams(lay);
                        Map3DActivity.instance.hideSelectedBlock();
                        Map3DActivity.instance.hideRightPanel();

                        if (!isPauseTutorial) {
                            Map3DActivity.instance.showTopPanel();
                        } else {
                            isPauseTutorial = false;
                        }

                        if (this.step == 6) {
                            this.step++;
                        }
                    }, 500);
                    // Cleared at once, before the delayed setup runs, so this resume is consumed
                    // only once.
                    isPauseTutorial = false;


                }

                // Saved on the calling thread, possibly before the UI lambda above has changed 6
                // to 7.
                UserSettingsController.getInstance().saveStep3DTutorial(step);

                break;

            case 8:
                // The step-7 tap areas are made unclickable, so they can't advance the tutorial
                // again.
                Map3DActivity.instance.findViewById(R.id.viewForTutorial).setClickable(false);
                Map3DActivity.instance.findViewById(R.id.progressBackground).setClickable(false);
                // After a 400 delay, a selected detachment on Tree gets the SPY effect. Eight
                // info-panel views are then armed with one-shot listeners, any of which advances
                // to step 9.
                int delayTime = 400;
                TimerController.postDelayed(() -> {


                    // Gives the tree-standing detachment the SPY effect, the one this step shows
                    // in the panel.
                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.SPY);
                        gameController.selectedDetachments.setEffectSpy(true);
                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(), gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }

                    // Each view is enabled and given a listener that disables it and removes
                    // itself before incStep. endTutorial clears these listeners if the tutorial
                    // ends first.
                    Map3DActivity.instance.findViewById(R.id.unitEffect).setEnabled(true);


                    Map3DActivity.instance.findViewById(R.id.unitEffect).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitEffect).setOnClickListener(null);
                            Map3DActivity.instance.findViewById(R.id.unitEffect).setEnabled(false);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.unitEffectImage).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitEffectImage).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitEffectImage).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.unitEffectImage).setOnClickListener(null);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.backUnit).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.backUnit).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.backUnit).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.backUnit).setOnClickListener(null);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.unitEffectText).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitEffectText).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitEffectText).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.unitEffectText).setOnClickListener(null);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.damageText).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.damageText).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.damageText).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.damageText).setOnClickListener(null);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.unitCountText).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitCountText).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitCountText).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.unitCountText).setOnClickListener(null);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.groundUnit).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.groundUnit).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.groundUnit).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.groundUnit).setOnClickListener(null);
                            incStep();
                        }
                    });

                    Map3DActivity.instance.findViewById(R.id.clickView).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.clickView).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.clickView).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.clickView).setOnClickListener(null);
                            incStep();
                        }
                    });


                    // The backUnit button is highlighted and its rectangle becomes the only map
                    // tap area.
                    ImageView backButton = Map3DActivity.instance.findViewById(R.id.backUnit);
                    Rect rectNext = new Rect();
                    backButton.getGlobalVisibleRect(rectNext);
                    circleOverlayView.drawRectangleForRect(rectNext);

                    clickableRect.clear();
                    clickableRect.add(rectNext);

                    textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_eight));
                    next.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                    // The dialog's bottom margin is the screen height divided by 2.3; a 1080 px
                    // tall screen gives (int) 469.56 = 469.
                    lay.bottomMargin = (int) ((float) Gdx.graphics.getHeight() / 2.3f);
                    lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    interDialogEmbed.setLayoutParams(lay);

                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showSelectedBlock();
                        Map3DActivity.instance.showRightPanel();
                    } else {
                        isPauseTutorial = false;
                    }
                    // The top panel is hidden whether or not this is a resume.
                    Map3DActivity.instance.hideTopPanel();


                }, delayTime);

                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            case 9:


                // The delayed part highlights the right panel, makes it the tap target, sets SPY
                // again for a tree-standing detachment and shows message nine.
                int delay = 300;

                TimerController.postDelayed(() -> {
                    ImageView rightPanel = Map3DActivity.instance.findViewById(R.id.rightPanel);
                    Rect rectNext = new Rect();
                    rightPanel.getGlobalVisibleRect(rectNext);
                    circleOverlayView.drawRectangleForRect(rectNext);
                    RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                    lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    clickableRect.clear();
                    clickableRect.add(rectNext);


                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.SPY);
                        gameController.selectedDetachments.setEffectSpy(true);
                    }

                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showRightPanel();
                        Map3DActivity.instance.showSelectedBlock();
                        if (gameController.selectedDetachments != null) {
                            Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(), gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                        }
                    } else {
                        isPauseTutorial = false;
                    }
                    textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_nine));
                }, delay);

                // The cell is deselected at once, before the delayed UI setup runs.
                gameController.unSelectedCell(null);
                UserSettingsController.getInstance().saveStep3DTutorial(step);

                break;
            case 10:
                // Last step: after a 300 delay it hides Next, so only Close, which ends the
                // tutorial directly at this step, is left. Each view is null-checked because
                // endTutorial may have run during the delay and nulled circleOverlayView.
                TimerController.postDelayed(() -> {


                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.SPY);
                        gameController.selectedDetachments.setEffectSpy(true);

                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(), gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }
                    if (textDude != null) {
                        textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_ten));
                    }
                    if (next != null) {
                        next.setVisibility(View.INVISIBLE);
                    }

                    if (interDialogEmbed != null) {
                        RelativeLayout.LayoutParams dialog = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                        dialog.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    if (circleOverlayView != null) {
                        circleOverlayView.setVisibility(View.INVISIBLE);
                    }
                    Map3DActivity.instance.hideTopPanel();

                }, 300);


                // The hidden player detachment is restored as soon as this step starts, not after
                // the delay.
                gameController.backHideUserDetachment();
                UserSettingsController.getInstance().saveStep3DTutorial(step);

                break;

        }
    }



    /**
     * Called with screen coordinates, which are cut to integers. Each stored rectangle that
     * contains the point calls incStep once; the list holds at most one rectangle, so one tap
     * advances at most one step. clickableRect is created in createDialog, so this needs
     * createDialog to have run first.
     */
    public void findClickRect(float screenX, float screenY) {
        for (int i = 0; i < clickableRect.size(); i++) {
            if (clickableRect.get(i).contains((int) screenX, (int) screenY)) {
                incStep();
            }
        }
    }


    /**
     * Drops only the singleton reference. Views, timers and the bot are not released here, so
     * endTutorial is where the cleanup happens.
     */
    @Override
    public void dispose() {
        interactiveController = null;
    }

    /**
     * Clears the running flag even when the views have not been looked up yet; the visibility
     * change is posted to the UI thread.
     */
    public void hideDialog() {
        isTutorialStart = false;
        if(interDialogEmbed != null) {
            GameEngineController.runOnUiThread(() -> {
                interDialogEmbed.setVisibility(View.INVISIBLE);
                interDialogContentEmbed.setVisibility(View.INVISIBLE);
            });
        }

    }

    /**
     * Sets the running flag; the views are shown on the UI thread only if createDialog has already
     * looked them up.
     */
    public void visibleDialog() {
        isTutorialStart = true;
        if(interDialogEmbed != null) {
            GameEngineController.runOnUiThread(() -> {
                interDialogEmbed.setVisibility(View.VISIBLE);
                interDialogContentEmbed.setVisibility(View.VISIBLE);
            });
        }

    }

}
