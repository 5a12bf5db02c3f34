/*
 * Runs the step-by-step interactive tutorial on the 3D battle map. The state is one shared
 * instance holding a step counter, which is saved through UserSettingsController after each step
 * so a later session can resume it. createDialog binds the tutorial views and button listeners,
 * adjusts the resumed step to one that can be shown again, and calls nextStep. nextStep switches
 * on the step to set hint text, show or hide panels, highlight screen areas and attach one-shot
 * listeners. Each listener, the Next button and touches inside clickableRect advance through
 * incStep, and endTutorial removes the tutorial's units, listeners and timers and saves -1. View
 * work is posted to the UI thread and scene work to the libGDX thread with Gdx.app.postRunnable.
 */
package com.garvavo.kievanrus.controllers3DBattle;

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
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.CircleOverlayView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;

import static com.garvavo.kievanrus.controllers.GameEngineController.runOnUiThread;

/**
 * Disposable is implemented only so that dispose can drop the shared instance; the views, timers
 * and game objects it points at are left as they are.
 */
public class Interactive3DController implements Disposable {

    /**
     * Shared instance, created lazily by ourInstance and set back to null by dispose, so the next
     * ourInstance call builds a fresh controller with its step read again from settings.
     */
    private static Interactive3DController interactiveController;
    /**
     * Current tutorial step, first read from the saved setting when the instance is built. A value
     * of -1 means no step is running: nextStep does nothing for it, render skips drawing, and
     * endTutorial stores it.
     */
    int step = UserSettingsController.getInstance().getStep3dTutorial();
    /**
     * Pixel height of the playerTurn view, read in step 7 and used as the bottom edge of the
     * highlighted turn bar.
     */
    private int heightBottomPanel;
    /**
     * Shading overlay that dims the screen and cuts out the highlighted rectangle. endTutorial
     * sets it to null, and createDialog looks it up again.
     */
    private CircleOverlayView circleOverlayView;
    private OpenSansTextView textDude;
    private OpenSansButton next;
    /**
     * Close button. Its listener asks for confirmation before step 10 and ends the tutorial
     * directly from step 10 on.
     */
    public OpenSansTextView close;
    /**
     * True while the tutorial dialog is shown. createDialog and visibleDialog set it, and
     * hideDialog and endTutorial clear it.
     */
    public boolean isTutorialStart = false;
    private LinearLayout interDialogContentEmbed;
    private ImageView interDialogEmbed;
    private ConstraintLayout constraintLayout;

    /**
     * True while the exit confirmation dialog is open. The close listener checks it so that a
     * second tap does not open another dialog.
     */
    boolean closeDialogOpened;
    private View dividerHorizontal;
    /**
     * The enemy detachment used as the tutorial target, usually the first BOT swordsman
     * detachment. It is set to null at the end of endTutorial.
     */
    private Detachment bot;
    private boolean isTutorialShow;
    /**
     * Screen rectangles that advance the step when findClickRect gets a touch inside one. The list
     * is created in createDialog, and steps 6, 8 and 9 clear it and add one rectangle.
     */
    private ArrayList<Rect> clickableRect;
    /**
     * Pending death-animation task, if any. Step 10 and endTutorial cancel it and set it to null
     * before they remove the BOT units.
     */
    public Timer.Task fourSecondDead;
    /**
     * Lazily taken from GameController.ourInstance() in createDialog; methods that use it before
     * then see null.
     */
    private GameController gameController;
    /**
     * Left edge of the playerTurn view, read in step 7 as the left side of the highlighted turn
     * bar.
     */
    private float x = 0f;
    //изменение и вывод условий для создание окна
    public boolean isStop;
    /**
     * Top of the step 7 highlight, always reset to 0 there.
     */
    private float y = 0f;

    /**
     * Opacity driven by animSelectedHP: createDialog sets it to 1, and it then moves by 0.1
     * between 0 and 1.
     */
    private float alpha;
    //условие для анимации
    private boolean greenUp;
    //значение переменной для анимации
    private final int GREEN_ANIMATION_FRAME_TIME = 100;
    //Переменаая для обеспечения двойного клика
    public boolean isNextStep = true;
    public boolean isPauseTutorial = false;//выключается при котором отображается дополнительный контент

    /**
     * When set, createDialog hides the decal of the player detachment at the saved hide index.
     * endTutorial restores it with backHideUserDetachment and clears the flag.
     */
    public boolean hideUserDetachment = false;

    public void setTutorialShow(boolean tutorialShow) {
        isTutorialShow = tutorialShow;
    }

    public boolean isTutorialShow() {
        return isTutorialShow;
    }

    /**
     * Any non-null detachment given here gets an army potential of 3 right away; null simply
     * clears the reference.
     */
    public void setBot(Detachment detachment) {
        this.bot = detachment;
        if (detachment != null) {
            detachment.setArmyPotential(BigInteger.valueOf(3));
        }
    }

    /**
     * Lazy accessor for the single instance; there is no synchronization, so first use is expected
     * from one thread.
     */
    public static Interactive3DController ourInstance() {
        if (interactiveController == null) {
            interactiveController = new Interactive3DController();
        }
        return interactiveController;
    }

    /**
     * Rebuilds the bot's bones and models, puts it back in position and makes its decal render
     * again, which is needed after the scene has been rebuilt. A missing bot or one with no units
     * is dropped instead, so later steps treat the tutorial target as absent.
     */
    public void reInitBotDetachments() {
        if (bot != null && bot.getInfo().size() > 0) {
            bot.removeBones(true);
            bot.removeModels();
            bot.addBones();
            bot.updatePosition();
            if (bot.getTestDecalActors() != null) {
                bot.getTestDecalActors().setRender(true);
            }
        } else {
            this.bot = null;
        }
    }

    /**
     * Binds views and listeners, settles on a start step and shows it. The parameter shadows the
     * field: the field is first reloaded from settings, then replaced by the parameter, with -1
     * changed to 0. Three corrections follow. Step 4 with no active game goes back to 2 and clears
     * the selection, step 8 becomes 7, and step 3 without a bot becomes 2. For example, resuming
     * at 8 shows step 7's content, and resuming at 3 with no bot shows step 2's.
     */
    public void createDialog(int step) {
        if (gameController == null) {
            gameController = GameController.ourInstance();
        }
        this.isStop = false;
        this.step = UserSettingsController.getInstance().getStep3dTutorial();
        clickableRect = new ArrayList<>();
        // These lookups need Map3DActivity.instance to exist and its tutorial layout to be
        // inflated; every later step uses the fields bound here.
        textDude = Map3DActivity.instance.findViewById(R.id.interHintEmbed);
        close = Map3DActivity.instance.findViewById(R.id.interCloseEmbed);
        next = Map3DActivity.instance.findViewById(R.id.interNextEmbed);
        interDialogEmbed = Map3DActivity.instance.findViewById(R.id.interDialogEmbed);
        dividerHorizontal = Map3DActivity.instance.findViewById(R.id.dividerHorizontal);
        constraintLayout = Map3DActivity.instance.findViewById(R.id.constraintLayout);
        circleOverlayView = Map3DActivity.instance.findViewById(R.id.interShade);
        interDialogContentEmbed = Map3DActivity.instance.findViewById(R.id.interDialogContentEmbed);
        // The lambda reads this.step when it runs, not when it is posted, so the overlay check at
        // its end sees whatever value the step has by then.
        Map3DActivity.instance.runOnUiThread(() -> {
            Map3DActivity.instance.findViewById(R.id.tutorialDialog).setVisibility(View.VISIBLE);

            circleOverlayView.setVisibility(View.INVISIBLE);
            Map3DActivity.instance.hideGarbarge();

            // The dialog spans the full screen width, and its height is that width divided by 2.1;
            // a 1050 px wide screen gives a 500 px tall dialog.
            interDialogEmbed.getLayoutParams().width = DisplayMetricsHelper.getScreenWidth();
            interDialogEmbed.getLayoutParams().height = (int) (DisplayMetricsHelper.getScreenWidth() / 2.1f);


            ((ViewGroup.MarginLayoutParams) interDialogEmbed.getLayoutParams())
                    .leftMargin = (int) ((DisplayMetricsHelper.getScreenHeight() / 2f) -
                    (interDialogEmbed.getLayoutParams().width / 2));
            ((ViewGroup.MarginLayoutParams) dividerHorizontal.getLayoutParams()).leftMargin = 0;
            ((ViewGroup.MarginLayoutParams) dividerHorizontal.getLayoutParams()).rightMargin = 0;
            ((ViewGroup.MarginLayoutParams) constraintLayout.getLayoutParams()).
                    topMargin = DisplayMetricsHelper.dpToPx(5);
            // Removes the left padding and halves the right padding of the hint text, keeping the
            // top and bottom padding.
            textDude.setPadding(0, textDude.getPaddingTop(), textDude.getPaddingRight() / 2, textDude.getPaddingBottom());

            textDude.setText(GameEngineController.getContext().getResources().getString(R.string.tutorial_message_one));

            // The shading overlay is only needed from step 6 on, where steps draw highlight
            // rectangles; for earlier steps it stays hidden.
            if (this.step>5){
                circleOverlayView.setVisibility(View.VISIBLE);
            }

        });

        // Next advances one step per click. Once the exit confirmation sets isStop, Next no longer
        // advances, so a late click cannot restart steps while the tutorial is being torn down.
        Map3DActivity.instance.runOnUiThread(() -> next.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                OnOneClickListener.globalClick();
                if (!isStop) {
                    incStep();
                }

            }
        }));
        // Close is disabled at once so repeated taps are ignored. It is re-enabled by the
        // confirmation dialog's negative button or by setCloseDialogOpened(false). Before step 10
        // the player must confirm leaving; from step 10 on the tutorial just ends.
        Map3DActivity.instance.runOnUiThread(() -> close.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                close.setEnabled(false);
                if (!closeDialogOpened) {
                    if (Interactive3DController.this.step < 10) {
                        openDialogMilitary();
                    } else {
                        endTutorial();
                    }
                }
            }
        }));

        isTutorialStart = true;
        // A stored -1 means no running step, so a fresh or finished tutorial starts again at step
        // 0.
        if (step == -1) {
            step = 0;
        }
        this.step = step;
        alpha = 1f;
        // If step 4 is resumed while the game reports no active state, the selection is cleared
        // and the step falls back to 2 so the player redoes the selection. The step reads -1 while
        // the two deselect calls run.
        if (step == 4 && !(gameController.isActive() != 0)) {
            this.step = -1;
            gameController.setToNullSelectedCell();
            gameController.unSelectedCell(null);
            this.step = 2;
        }
        // Step 8 depends on listeners and highlights that step 7 sets up, so a resumed 8 starts
        // from 7.
        if (this.step == 8) {
            this.step--;
        }
        //исключение нужного шага
        if (this.step == 3 && bot == null) {
            this.step--;
        }
        isTutorialShow = true;
        // The close-grid border stays hidden while the tutorial is shown.
        gameController.closeGridController.setVisibleBorder(false);

        // Before step 4 the target is kept at army potential 3, the same value setBot gives it.
        if (bot != null && getStep() < 4) {
            bot.setArmyPotential(BigInteger.valueOf(3));
        }

        // When the first BOT detachment is a tutorial unit (Act.TEST), its soldiers and weapons
        // are hidden so it stays secret until revealed. The loop reads getGuns() with the same
        // index as getInfo(), so both lists are expected to have equal length.
        if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null &&
                gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0 &&
                gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST) {
            Detachment bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
            for (int i = 0; i < bot.getInfo().size(); i++) {
                bot.getInfo().get(i).setVisible(false);
                bot.getInfo().get(i).setRender(false);
                bot.getGuns().get(i).setRender(false);
                bot.getGuns().get(i).setVisible(false);
            }
            if (bot.getTestDecalActors() == null) {
                // The decal is built on the libGDX thread with the unit's army potential as its
                // label and its step count.
                Gdx.app.postRunnable(() ->
                        bot.setTestDecalActor(
                                new TestDecalActor(bot,
                                        String.valueOf(bot.getArmyPotential()),
                                        bot.getCountStep())));
            }
            // A decal posted just above does not exist yet at this check, so only an existing
            // decal is hidden before step 4.
            if (this.step < 4 && bot.getTestDecalActors() != null) {
                bot.getTestDecalActors().setRender(false);
            }
        }
        // The hidden player detachment is looked up by the saved index, and its decal is turned
        // off so it stays hidden during the tutorial.
        if (hideUserDetachment) {
            Detachment selectedDetachments = gameController.
                    getDetachmentByIndex(UserSettingsController.getInstance().getHideIndex(), Side.PLAYER);
            if (selectedDetachments.getTestDecalActors() != null) {
                selectedDetachments.getTestDecalActors().setRender(false);
            }
        }
        // Shows the content of the settled step; all later changes go through incStep.
        nextStep();
    }

    /**
     * Reveals the secret BOT detachment when the selected player detachment is next to it. The
     * Manhattan distance between their cells decides. With the bot at column 3, row 5 and the
     * selection at column 4, row 6, the sum is 1 + 1 = 2, which is over 1, so randTypeObjectArmy
     * is called on the selection's cell. At a distance of 1 or 0, the bot's soldiers and decal are
     * shown instead.
     */
    public void showHideDetachment() {
        bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
        if (gameController != null) {
            int rasLoCol = Math.abs(bot.getCellDetachment().getColumn() - gameController.selectedDetachments.getCellDetachment().getColumn());
            int rasLoRow = Math.abs(bot.getCellDetachment().getRow() - gameController.selectedDetachments.getCellDetachment().getRow());
            int sumRas = rasLoCol + rasLoRow;
            if (sumRas > 1) {
                gameController.randTypeObjectArmy(gameController.selectedDetachments.getCellDetachment());
            } else if (bot != null) {
                for (int i = 0; i < bot.getInfo().size(); i++) {
                    bot.getInfo().get(i).setVisible(true);
                    bot.getInfo().get(i).setRender(true);
                }
                bot.getTestDecalActors().setRender(true);
            }
        }
    }

    /**
     * Reports whether the selected detachment is orthogonally next to the first BOT detachment.
     * Since && binds tighter than ||, the test reads as (same column and rows differ by exactly 1)
     * or (same row and columns differ by exactly 1). Cells (2,3) and (2,4) give true, the diagonal
     * (3,4) and (2,3) gives false, and the same cell gives false.
     */
    public boolean secretDetachmentIsNear() {
        gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
        return (gameController.selectedDetachments.getCellDetachment().getColumn() == gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()) &&
                (gameController.selectedDetachments.getCellDetachment().getRow() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow() == 1 ||
                        gameController.selectedDetachments.getCellDetachment().getRow() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow() == -1) ||
                gameController.selectedDetachments.getCellDetachment().getRow() == gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow() &&
                        (gameController.selectedDetachments.getCellDetachment().getColumn() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn() == 1 ||
                                gameController.selectedDetachments.getCellDetachment().getColumn() - gameController.swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn() == -1);
    }

    /**
     * Opens the exit confirmation through the game event bus, passing the two callbacks kept by
     * StorageListener. Confirming sets isStop so Next is ignored, ends the tutorial and clears
     * GameController's dialogMilitary flag. Cancelling clears closeDialogOpened and re-enables the
     * close button on the UI thread.
     */
    public void openDialogMilitary() {
        setCloseDialogOpened(true);
        GameEngineController.onEvent(
                EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                        .mes(R.string.interactive_confirmation)
                        .bool(true)
                        .confirm(StorageListener.put(() -> {
                            OnOneClickListener.globalClick();
                            isStop = true;
                            endTutorial();
                            GameController.ourInstance().dialogMilitary = false;
                        })).negate(StorageListener.put(() -> {
                            setCloseDialogOpened(false);
                            runOnUiThread(() -> close.setEnabled(true));
                        })).get());
    }

    public Detachment getBot() {
        return bot;
    }


    /**
     * Tears the tutorial down and returns the map to normal play. It also clears the listeners
     * that steps 7 and 8 attached so they no longer call incStep. It then removes or restores the
     * tutorial BOT detachment, resets the player's selection and all unit controllers, stops the
     * highlight animation, and saves both the tutorial-end flag and a step of -1.
     */
    final void endTutorial() {
        isTutorialStart = false;
        hideDialog();
        // These listeners were attached by step 7 (progressBackground) and step 8 (the rest);
        // clearing them stops old clicks from advancing a finished tutorial.
        runOnUiThread(() -> {
            Map3DActivity.instance.showGarbarge();
            Map3DActivity.instance.hideRightPanel();
            Map3DActivity.instance.hideTopPanel();
            Map3DActivity.instance.findViewById(R.id.viewForTutorial).setVisibility(View.GONE);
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

        //Удаляет бота перед бесконечным анимированием смерти
        if (fourSecondDead != null) {
            // The death animation task is cancelled before the BOT units are removed below.
            fourSecondDead.cancel();
        }
        fourSecondDead = null;
        //Конец анимирования
        if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
            bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
            if (bot.getAct() == Act.TEST) {
                // This check uses the step from before the reset, because both branches of the
                // outer if below reset it to -1.
                if (step < 3) {
                    for (int i = 0; i < bot.getInfo().size(); i++) {
                        bot.getInfo().get(i).setAct(Act.TEST);
                    }
                    gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments, bot.getInfo().size());
                    setValue(-1);
                    gameController.setDefaultCountAnim();
                    // BigInteger is immutable, so the subtraction result must be stored back into
                    // the array slot.
                    gameController.armyPotentials.get(TypeObjects.Swordsman)[1] = gameController.armyPotentials.get(TypeObjects.Swordsman)[1].subtract(BigInteger.valueOf(3));

                } else if (step == 3 && !hideUserDetachment) {
                    bot.removeBones(true);
                    bot.setAct(Act.WAIT);
                    gameController.swordsmanController.changeInstancedRotate(bot,
                            new ControlPointOnMap().
                                    getDegreesByDirection(bot.getDirection(), bot.getTypeObjects()));
                } else {
                    for (int i = 0; i < bot.getInfo().size(); i++) {
                        bot.getInfo().get(i).setAct(Act.TEST);
                    }

                    gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments, bot.getInfo().size());
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            }
            setValue(-1);
            gameController.setDefaultCountAnim();
            gameController.saveGame(gameController.isPause);
        } else {
            setValue(-1);
        }
        // The index is read before removeBones so the detachment can be found again afterwards.
        // Each model's animation is cleared and advanced once so it settles, fighting is turned
        // off, and the detachment is moved back with backPosition.
        if (gameController.selectedDetachments != null) {
            int index = gameController.selectedDetachments.getCellDetachment().getIndexDetachment();
            gameController.removeBones();

            for (Objects obj : gameController.selectedDetachments.getModels()) {
                obj.getAnimationController().setAnimation(null);
                obj.getAnimationController().update(1.0f);
            }

            GameController.ourInstance().fighting = false;
            Detachment check = GameController.ourInstance().getDetachmentByIndex(index);
            gameController.backPosition(check);
        }


        // Only these five controllers have their selection lists cleared; the swordsman controller
        // is not in this list. All six controllers have their fight timers cancelled.
        gameController.spearmenController.selectedDetachment.clear();
        gameController.archerController.selectedDetachment.clear();
        gameController.boatController.selectedDetachment.clear();
        gameController.catapultController.selectedDetachment.clear();
        gameController.riderController.selectedDetachment.clear();

        gameController.swordsmanController.cancelTimerFight();
        gameController.spearmenController.cancelTimerFight();
        gameController.archerController.cancelTimerFight();
        gameController.boatController.cancelTimerFight();
        gameController.catapultController.cancelTimerFight();
        gameController.riderController.cancelTimerFight();

        bot = null;

        // Clearing the selection happens while unit movement is switched off and is followed by
        // switching it on again, so the deselect calls run with movement disabled.
        gameController.cellController.setSelectedCell(null);
        gameController.selectedDetachments = null;
        gameController.setMovingUnits(false);
        gameController.unSelectedCell(null);
        gameController.setToNullSelectedCell();
        gameController.setMovingUnits(true);

        // The overlay is cleared, its animation stopped and the reference dropped; createDialog
        // looks it up again if the tutorial runs once more.
        runOnUiThread(() -> {
            HighlightController.getInstance().setBitmapNull();
            circleOverlayView.setVisibility(View.INVISIBLE);
            circleOverlayView.clear();
            circleOverlayView.stopAnimation();
            circleOverlayView = null;
            Map3DActivity.instance.autoStart();
        });
        // By this point the step is always -1 after the resets above, so the hidden player
        // detachment is restored whenever hideUserDetachment is set.
        if (step < 10 && hideUserDetachment) {
            gameController.backHideUserDetachment();
        }
        if (hideUserDetachment) {
            hideUserDetachment = false;
        }

        // Stops the repeating animSelectedHP started at step 6 and saves -1 so that the next
        // createDialog starts from step 0.
        clickableRect.clear();
        TimerController.removeCallbacks(animSelectedHP);
        UserSettingsController.getInstance().setSaveTutorialEnd(true);
        Map3DActivity.instance.findViewById(R.id.tutorialDialog).setVisibility(View.GONE);
        CloseGridController.ourInstance().removeAllSwordsPicture();
        Map3DActivity.instance.backUnit.setClickable(false);
        UserSettingsController.getInstance().saveStep3DTutorial(-1);
    }

    /**
     * Sets the step directly, without calling nextStep or saving it; endTutorial uses it to reset
     * to -1.
     */
    public void setValue(int value) {
        step = value;
    }

    /**
     * Clearing the flag also re-enables the close button on the UI thread, but only when both the
     * button and the activity exist.
     */
    public void setCloseDialogOpened(boolean closeDialogOpened) {
        this.closeDialogOpened = closeDialogOpened;
        if (!closeDialogOpened) {
            if (close != null) {
                if (Map3DActivity.instance != null) {
                    Map3DActivity.instance.runOnUiThread(() -> close.setEnabled(true));
                }
            }
        }
    }

    /**
     * Draws the tutorial marker on the map each frame while a step is running. Only at step 3,
     * with a bot present and the tutorial not paused, is a shape drawn at the bot's cell, using
     * its X and Z2 coordinates. The step is read through getStep, which can reset it to -1.
     */
    public void render(Camera cam) {
        if (step > -1 && gameController != null) {
            Gdx.gl20.glLineWidth(1.5f);

            if (gameController.interactiveController.getStep() == 3) {
                if (bot != null && !isPauseTutorial) {
                    gameController.drawShapeForTutorial(bot.getCellDetachment().getX(),
                            bot.getCellDetachment().getZ2());
                }
            }
        }
    }

    /**
     * Every way of advancing (Next, clickable rectangles, one-shot view listeners, the turn
     * button) comes through here, and nextStep then saves the new value.
     */
    public void incStep() {
        step++;
        nextStep();
    }

    /**
     * Has a side effect: if the 3D tutorial has not been marked as ended and the game reports
     * isBoatAlone, the step is forced to -1, which stops rendering and step handling.
     */
    public int getStep() {
        if (!UserSettingsController.getInstance().is3DTutorialEnd() && gameController != null && gameController.isBoatAlone) {
            step = -1;
        }
        return step;
    }

    /**
     * Shows the content of the current step. Almost every case saves the step so that it can be
     * resumed. When isPauseTutorial is set, a case skips showing its panel and clears the flag, so
     * one re-run after a pause only puts the highlights back. Views are changed on the UI thread;
     * some steps wait 300–400 ms first so their target views are laid out.
     */
    private void nextStep() {
        switch (step) {
            case -1:
                break;
            case 0:
                // Step 0 shows the dialog and the right panel; it has no highlight rectangle.
                if (!isPauseTutorial) {
                    visibleDialog();
                    runOnUiThread(() -> Map3DActivity.instance.showRightPanel());
                } else {
                    isPauseTutorial = false;
                }

                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;

            // Step 1 changes the hint text and sets the half-black plate values to 0.34 and 1.
            case 1:
                runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_two));
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showRightPanel();
                    } else {
                        isPauseTutorial = false;
                    }
                });
                gameController.halfBlackPlato.setValueX(0.34f);
                gameController.halfBlackPlato.setValueY(1f);
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            // Step 2 hides Next, so this step does not advance through the Next button. It also
            // clears all sword pictures from the grid.
            case 2:
                Map3DActivity.instance.runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_three));
                    next.setVisibility(View.INVISIBLE);
                    Map3DActivity.instance.stopAnimation();
                });
                CloseGridController.ourInstance().removeAllSwordsPicture();
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                gameController.closeGridController.setVisibleBorder(false);
                break;

            // On the libGDX thread, a selected detachment standing on a Tree cell loses its
            // effect, and the effect icon is updated to match, ahead of the step 8 reveal.
            case 3:
                Gdx.app.postRunnable(() -> {
                    if (gameController.selectedDetachments != null &&
                            gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.NONE);
                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(),
                                gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }
                });
                // Step 3 keeps Next hidden and shows the selected-unit block unless the tutorial
                // is paused.
                runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_four));
                    next.setVisibility(View.INVISIBLE);

                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showSelectedBlock();
                    }
                    if (gameController.selectedDetachments != null) {
                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(),
                                gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }
                });
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                gameController.closeGridController.setVisibleBorder(false);
                if (isPauseTutorial) {
                    isPauseTutorial = false;
                }
                break;
            // Unpaused, step 4 just hides the dialog and shows the top panel. Paused, it removes
            // the TEST BOT units, saves, marks three enemies destroyed for the selected detachment
            // and moves straight on to step 5. In that case step 5, not step 4, is what gets
            // saved.
            case 4:
                hideDialog();
                if (!isPauseTutorial) {
                    Map3DActivity.instance.runOnUiThread(() -> Map3DActivity.instance.showTopPanel());
                    UserSettingsController.getInstance().saveStep3DTutorial(step);
                } else {
                    isPauseTutorial = false;

                    if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
                        bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
                        if (bot.getAct() == Act.TEST) {
                            for (int i = 0; i < bot.getInfo().size(); i++) {
                                bot.getInfo().get(i).setAct(Act.TEST);
                            }
                            gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments, bot.getInfo().size());

                        }
                        gameController.setDefaultCountAnim();
                        gameController.saveGame(gameController.isPause);

                        CloseGridController.ourInstance().removeAllSwordsPicture();
                    }
                    if (gameController.selectedDetachments != null) {
                        gameController.selectedDetachments.setTotalDestroyedUnits(3);
                    }
                    incStep();
                }
                break;
            // Step 5 hides the BOT detachments with the tree effect on the libGDX thread. If
            // paused, it also hides a TEST bot and does not show the dialog again.
            case 5:
                Gdx.app.postRunnable(() -> GameController.ourInstance().hideDetachmentsBotWithEffectTree());
                if (!isPauseTutorial) {
                    visibleDialog();
                    runOnUiThread(() -> close.setClickable(true));
                } else {
                    bot = gameController.swordsmanController.baseCollections.get(Side.BOT) != null &&
                            gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0 ?
                            gameController.swordsmanController.baseCollections.get(Side.BOT).get(0) : null;
                    if (bot != null && bot.getAct() == Act.TEST) {
                        bot.hide();
                    }
                    isPauseTutorial = false;
                }

                runOnUiThread(() -> {
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_five));
                    next.setVisibility(View.VISIBLE);
                    // The effect panel opens only for a terrain bonus: an archer on a hill, a
                    // rider on open ground (Nothing), or any archer, rider, swordsman, spearman or
                    // siege weapon on a tree cell. It also needs a selected detachment with at
                    // least one unit.
                    if (gameController.selectedDetachments != null && gameController.selectedDetachments.getInfo().size() > 0 &&
                            ((gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Hill) ||
                            (gameController.selectedDetachments.getTypeObjects() == TypeObjects.Rider && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Nothing) ||
                            ((gameController.selectedDetachments.getTypeObjects() == TypeObjects.Archer || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Rider ||
                                    gameController.selectedDetachments.getTypeObjects() == TypeObjects.Swordsman || gameController.selectedDetachments.getTypeObjects() == TypeObjects.Spearmen ||
                                    gameController.selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) && gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree))) {
                        Map3DActivity.instance.showEffectPanel();
                    }
                });

                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;

            // Step 6 highlights the backUnit view and makes that rectangle clickable. It also
            // starts the repeating animSelectedHP frames, which run until endTutorial removes
            // them.
            case 6:
                runOnUiThread(() -> {
                    circleOverlayView.setVisibility(View.VISIBLE);
                    ImageView backUnit = Map3DActivity.instance.findViewById(R.id.backUnit);
                    Rect rect = new Rect();
                    backUnit.getGlobalVisibleRect(rect);
                    circleOverlayView.drawRectangleForRect(rect);
                    clickableRect.clear();
                    clickableRect.add(rect);
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_six));
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showSelectedBlock();
                    } else {
                        isPauseTutorial = false;
                    }
                });

                UserSettingsController.getInstance().saveStep3DTutorial(step);
                TimerController.postDelayed(animSelectedHP, GREEN_ANIMATION_FRAME_TIME);
            // Case 6 has no break, so after step 6's work this case also runs. Its UI runnable is
            // posted after step 6's and moves the step from 6 to 7. Step 7 highlights the turn
            // bar, from playerTurn's left edge at the top of the screen to enemyTurn's right edge,
            // playerTurn's height deep.
            case 7:
                runOnUiThread(() -> {
                    x = Map3DActivity.instance.findViewById(R.id.playerTurn).getLeft();
                    heightBottomPanel = Map3DActivity.instance.findViewById(R.id.playerTurn).getHeight();
                    y = 0;

                    // Example: playerTurn left at 200, enemyTurn right at 900 and height 120 give
                    // a 700 × 120 rectangle at the top.
                    Rect rect = new Rect((int) x, (int) y, Map3DActivity.instance.findViewById(R.id.enemyTurn).getRight(), heightBottomPanel);
                    circleOverlayView.drawRectangleForRect(rect);
                    clickableRect.clear();
                    // An invisible view is sized and pinned to the highlighted bar so it can catch
                    // a tap. getGlobalVisibleRect here writes the view's visible screen area into
                    // rect after the overlay was drawn, so the drawing still uses the bar's size.
                    View view = Map3DActivity.instance.findViewById(R.id.viewForTutorial);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    view.setLayoutParams(params);
                    view.getLayoutParams().width = rect.width();
                    view.getLayoutParams().height = rect.height();
                    view.getGlobalVisibleRect(rect);

                    view.setFocusableInTouchMode(true);
                    // One-shot listeners: each removes itself before advancing, so a double tap
                    // advances only once per view.
                    view.setOnClickListener(view1 -> {
                        view1.setOnClickListener(null);
                        incStep();

                    });
                    Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(view1 -> {
                        Map3DActivity.instance.findViewById(R.id.progressBackground).setOnClickListener(null);
                        incStep();
                    });
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_seven));
                    next.setVisibility(View.VISIBLE);
                    // The dialog moves to the bottom of the screen so it does not cover the
                    // highlighted bar at the top.
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                    params1.bottomMargin = 0;
                    params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params1.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    interDialogEmbed.setLayoutParams(params1);
                    Map3DActivity.instance.hideSelectedBlock();
                    Map3DActivity.instance.hideRightPanel();
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showTopPanel();
                    } else {
                        isPauseTutorial = false;
                    }
                    if (step == 6) {
                        step++;
                    }
                });
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            case 8:
                // Step 8 reopens the gate for its own listeners. The step 7 tap targets are
                // switched off so that they cannot advance this step too.
                isNextStep = true;
                Map3DActivity.instance.findViewById(R.id.viewForTutorial).setClickable(false);
                Map3DActivity.instance.findViewById(R.id.progressBackground).setClickable(false);
                // After 400 ms, a selected detachment on a Tree cell gets the SPY effect and its
                // icon. Eight unit-info views then get one-shot listeners. They share the
                // isNextStep gate, so only the first tap on any of them advances, and the others
                // just switch themselves off.
                TimerController.postDelayed(() -> {
                    if (gameController.selectedDetachments != null &&
                            gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.SPY);
                        gameController.selectedDetachments.setEffectSpy(true);
                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(),
                                gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }
                    Map3DActivity.instance.findViewById(R.id.unitEffect).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitEffect).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitEffect).setOnClickListener(null);
                            Map3DActivity.instance.findViewById(R.id.unitEffect).setEnabled(false);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.unitEffectImage).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitEffectImage).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitEffectImage).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.unitEffectImage).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.backUnit).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.backUnit).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.backUnit).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.backUnit).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }

                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.unitEffectText).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitEffectText).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitEffectText).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.unitEffectText).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.damageText).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.damageText).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.damageText).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.damageText).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.unitCountText).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.unitCountText).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.unitCountText).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.unitCountText).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.groundUnit).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.groundUnit).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.groundUnit).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.groundUnit).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    Map3DActivity.instance.findViewById(R.id.clickView).setEnabled(true);
                    Map3DActivity.instance.findViewById(R.id.clickView).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            Map3DActivity.instance.findViewById(R.id.clickView).setEnabled(false);
                            Map3DActivity.instance.findViewById(R.id.clickView).setOnClickListener(null);
                            if (isNextStep) {
                                isNextStep = false;
                                incStep();
                            }
                        }
                    });
                    ImageView backUnit = Map3DActivity.instance.findViewById(R.id.backUnit);
                    Rect rect = new Rect();
                    backUnit.getGlobalVisibleRect(rect);
                    circleOverlayView.drawRectangleForRect(rect);
                    clickableRect.clear();
                    clickableRect.add(rect);
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_eight));
                    next.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                    // The dialog is lifted by 1/2.3 of the screen height; on a 1080 px tall screen
                    // that is a bottom margin of about 469 px.
                    params.bottomMargin = (int) (Gdx.graphics.getHeight() / 2.3f);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    interDialogEmbed.setLayoutParams(params);
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showSelectedBlock();
                        Map3DActivity.instance.showRightPanel();
                    } else {
                        isPauseTutorial = false;
                    }
                    Map3DActivity.instance.hideTopPanel();
                }, 400);
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            case 9:
                // Closing the gate first means a leftover step 8 listener that fires late cannot
                // advance past step 9.
                isNextStep = false;
                // After 400 ms, step 9 highlights the right panel, makes it the clickable
                // rectangle and puts SPY back on a detachment on a Tree cell. It also makes the
                // turn button advance, but only while the step is still 9.
                TimerController.postDelayed(() -> {
                    ImageView backUnit = Map3DActivity.instance.findViewById(R.id.rightPanel);
                    Rect rect = new Rect();
                    backUnit.getGlobalVisibleRect(rect);
                    circleOverlayView.drawRectangleForRect(rect);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    clickableRect.clear();
                    clickableRect.add(rect);
                    if (gameController.selectedDetachments != null &&
                            gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.SPY);
                        gameController.selectedDetachments.setEffectSpy(true);
                    }
                    if (!isPauseTutorial) {
                        Map3DActivity.instance.showRightPanel();
                        Map3DActivity.instance.showSelectedBlock();
                        if (gameController.selectedDetachments != null &&
                                gameController.selectedDetachments.getEffect() != Effect.NONE) {
                            Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(),
                                    gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                        }
                    } else {
                        isPauseTutorial = false;
                    }
                    Map3DActivity.instance.findViewById(R.id.turnPlayer).setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            if (step == 9) {
                                incStep();
                            }
                        }
                    });
                    textDude.setText(GameEngineController.getContext()
                            .getResources().getString(R.string.tutorial_message_nine));
                }, 400);
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                break;
            // Step 10 cancels any pending death animation, removes the TEST BOT units, saves the
            // game and deselects the cell. After 300 ms it shows the final text with Next and the
            // overlay hidden. Those views are null-checked because endTutorial sets
            // circleOverlayView to null and may run during the delay.
            case 10:
                if (fourSecondDead != null) {
                    fourSecondDead.cancel();
                }
                fourSecondDead = null;
                if (gameController.swordsmanController.baseCollections.get(Side.BOT) != null && gameController.swordsmanController.baseCollections.get(Side.BOT).size() > 0) {
                    bot = gameController.swordsmanController.baseCollections.get(Side.BOT).get(0);
                    if (bot.getAct() == Act.TEST) {
                        for (int i = 0; i < bot.getInfo().size(); i++) {
                            bot.getInfo().get(i).setAct(Act.TEST);
                        }
                        gameController.swordsmanController.removeDeadUnitsOfScene(bot, gameController.selectedDetachments, bot.getInfo().size());
                    }
                    gameController.setDefaultCountAnim();
                    gameController.saveGame(gameController.isPause);
                }
                gameController.unSelectedCell(null);
                TimerController.postDelayed(() -> {

                    if (gameController.selectedDetachments != null &&
                            gameController.selectedDetachments.getCellDetachment().getGround() == TypeObjects.Tree) {
                        gameController.selectedDetachments.setEffect(Effect.SPY);
                        gameController.selectedDetachments.setEffectSpy(true);
                        Map3DActivity.instance.updateIconEffect(gameController.selectedDetachments.getEffect(),
                                gameController.selectedDetachments.getInfo().get(0).getTypeObjects());
                    }
                    if (textDude != null) {
                        textDude.setText(GameEngineController.getContext()
                                .getResources().getString(R.string.tutorial_message_ten));
                    }
                    if (next != null) {
                        next.setVisibility(View.INVISIBLE);
                    }
                    if (interDialogEmbed != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) interDialogEmbed.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    if (circleOverlayView != null) {
                        circleOverlayView.setVisibility(View.INVISIBLE);
                    }
                    Map3DActivity.instance.hideTopPanel();
                    Map3DActivity.instance.showRightPanel();
                }, 300);
                // Restores the hidden player detachment straight away, without waiting for the 300
                // ms delay.
                gameController.backHideUserDetachment();
                UserSettingsController.getInstance().saveStep3DTutorial(step);
                // When the player is not the attacker, the turn timer icon is shown empty.
                if (!GameController.ourInstance().isPlayerAttack) {
                    Map3DActivity.instance.setEmptyTimeIcon();
                }
                break;
        }

    }


    /**
     * Advances once for each stored rectangle containing the touch point. The steps always clear
     * the list before adding, so it holds at most one rectangle and a touch advances at most one
     * step. Coordinates are cut to whole pixels before the test.
     */
    public void findClickRect(float mouseX, float mouseY) {
        for (int i = 0; i < clickableRect.size(); i++) {
            if (clickableRect.get(i).contains((int) mouseX, (int) mouseY)) {
                incStep();
            }
        }
    }

    //Анимация выделеного здоровья
    Runnable animSelectedHP = new Runnable() {
        // Each frame moves alpha by 0.1 toward 0, then back toward 1 once it reaches 0, so at 100
        // ms per frame one full swing takes about a second. The task posts itself again every
        // frame, and only removeCallbacks in endTutorial stops it.
        @Override
        public void run() {
            if (!greenUp) {
                alpha -= 0.1;
                if (alpha <= 0f) {
                    greenUp = true;
                }
            } else {
                alpha += 0.1f;
                if (alpha >= 1f) {
                    greenUp = false;
                }
            }

            TimerController.postDelayed(this, GREEN_ANIMATION_FRAME_TIME);
        }
    };

    /**
     * Runs the current step again 10 ms later so highlight rectangles and dialog placement are
     * recalculated for the new layout; nextStep does not advance the step.
     */
    public void orientationChanged() {
        TimerController.postDelayed(this::nextStep, 10);
    }

    /**
     * After this, ourInstance builds a new controller and reads the step from settings again.
     */
    @Override
    public void dispose() {
        interactiveController = null;
    }

    /**
     * The null check covers calls made before createDialog has bound the views; the visibility
     * change itself runs on the UI thread.
     */
    public void hideDialog() {
        isTutorialStart = false;
        if (interDialogEmbed != null) {
            runOnUiThread(() -> {
                interDialogEmbed.setVisibility(View.INVISIBLE);
                interDialogContentEmbed.setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Counterpart of hideDialog: it sets the flag right away and shows the dialog and its content
     * once the views are bound.
     */
    public void visibleDialog() {
        isTutorialStart = true;
        if (interDialogEmbed != null) {
            runOnUiThread(() -> {
                interDialogEmbed.setVisibility(View.VISIBLE);
                interDialogContentEmbed.setVisibility(View.VISIBLE);
            });
        }
    }


}
