/*
 * Runs the game's guided tutorials: a main tutorial whose step number is kept in SharedPreferences
 * under "TutorialStep", and four additional tutorials (diplomacy, annexed, attack, meetings) that
 * share one additionalStep counter kept under "AdditionalTutorialStep". A screen reports that it
 * is ready through uiLoaded or the matching *UiLoaded method. That call clears the old overlay,
 * stores the screen's root view and posts the step's init method 70 ms later. Each init method
 * inflates an adviser overlay with showAdviser and registers layout listeners that highlight the
 * target region and record its screen rectangle in lists exposed by getters. The user moves on
 * with clickNext, approveAction or incAdditionalStep. After a restart, fastForward and the
 * *FastForward methods map a saved step back to the step that opens its screen, and stopTutorial
 * resets the counters, the flags and the game clock.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.KievanRusApplication;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.MeetingsActivity;
import com.garvavo.kievanrus.activities.ProductionActivity;
import com.garvavo.kievanrus.activities.SplashActivity;
import com.garvavo.kievanrus.dialogs.BaseConfirmationMilitaryDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.LocaleManager;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.CircleOverlayView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class InteractiveController {

    // These constants time and shape the pulsing copy of the Next button drawn by
    // animationRunnable. Each frame moves its margins outward by DELTA_X and DELTA_Y pixels per
    // stage and lowers its alpha by DELTA_ALPHA. Frames are ANIMATION_SPEED ms apart, and a pause
    // of ANIMATION_DELAY ms comes before each new cycle.
    private static final int ANIMATION_DELAY = 2000;
    private static final int ANIMATION_SPEED = 25;
    private static final int ANIMATION_STEPS = 10;
    private static final int ANIMATION_DELTA_X = 10;
    private static final int ANIMATION_DELTA_Y = 5;
    private static final float ANIMATION_DELTA_ALPHA = 0.08f;
    // The instance is created eagerly when the class loads. The constructor calls
    // getApplicationContext() on GameEngineController.getContext(), so that context must already
    // exist the first time this class is touched.
    private static InteractiveController ourInstance = new InteractiveController();
    // These are adapter positions passed to getTutorial or getItemRect to pick the list row to
    // scroll to and highlight. Equal values are used on different screens; for example,
    // RECRUIT_INDEX and BARRACKS_INDEX are both 1 and both point into an emptyRecView.
    private static final int RECRUIT_INDEX = 1;
    private static final int PRODUCTION_INDEX = 5;
    private static final int BARRACKS_INDEX = 1;
    private static final int TRADE_INDEX = 4;
    private static final int PEASANTS_INDEX = 0;
    private static final int ARCHER_INDEX = 2;
    private static final int TRIBUTE_INDEX = 3;
    private static final int SALT_INDEX = 0;

    // These flags are set while the matching additional tutorial runs in this process.
    // initNextAdditionalStep and stopAdditionalTutorial test them in the order diplomacy, annexed,
    // attack, meetings, and act only on the first one that is true.
    public boolean diplomacyTutorialStarted;
    public boolean annexedTutorialStarted;
    public boolean attackTutorialStarted;
    public boolean meetingsTutorialStarted;

    // This is the retry flag for initStep's do-while loop. It is set by tutorialError and by the
    // view checks in steps 11 and 20, and a successful getTutorial clears it. retryCount counts
    // the extra passes, and reaching 5 restarts the screen.
    private boolean again = false;
    private int retryCount = 0;
    // When this is nonzero, meetings step 7 highlights vote rows 1 to 5 instead of the rows up to
    // the last fully visible one.
    private int meetingId;

    // These are the screen rectangles recorded for the current step. clickableViews holds
    // highlighted targets, draggableViews holds SeekBar targets, and clickableControls holds the
    // overlay's own close and Next buttons. clearViews empties all three, so they only ever
    // describe the step on screen.
    private List<Rect> clickableControls;
    private List<Rect> clickableViews;
    private List<Rect> draggableViews;
    // When this is true, the next approveAction or incAdditionalStep draws the following step at
    // once instead of waiting for a screen's uiLoaded. Meetings steps 3 and 8 set it, and it is
    // reset to false as soon as it is used.
    private boolean needInitNext = false;
    // Set true only in main steps 8, 17 and 26, where the highlighted target is the back button
    // itself. Every step init sets it back to false.
    public boolean backAllowed = false;

    // True when a saved main step above 1 was found at construction, or after a layout listener
    // failed to find its target. In that case the next uiLoaded first maps the step to a
    // screen-entry step through fastForward().
    private boolean fastForward;
    // These are in-memory copies of the *TutorialInProcess preferences, read once in the
    // constructor. checkIfTutorialInProcess uses them to resume an additional tutorial when none
    // is marked as started in memory.
    private boolean annexedTutorialInProcess;
    private boolean attackTutorialInProcess;
    private boolean diplomacyTutorialInProcess;
    private boolean meetingsTutorialInProcess;
    // Step texts are read through this context. The first step of each tutorial replaces it with
    // the value returned by LocaleManager.setLocale, and showAdviser re-reads it from
    // GameEngineController.
    private Context mContext;
    private final SharedPreferences sharedPreferences;

    // These views are looked up from layout_interactive_tutorial on every showAdviser call. They
    // therefore always belong to the overlay that is currently inflated.
    private OpenSansButton vNextEmbed;
    private OpenSansTextView vHintEmbed;
    private OpenSansTextView vCloseEmbed;
    // tutorialView is the inflated overlay. It is added to currentRoot, the container in which
    // targets are looked up. thirdRoot keeps an earlier root so that a later step can return to it
    // after a dialog closes, and clearViews detaches the overlay from both.
    private View tutorialView;
    private ViewGroup currentRoot;
    private ViewGroup thirdRoot;
    private LinearLayout vNextAnimation;
    private CircleOverlayView vShade;

    // Animation state shared by startButtonAnimation and animationRunnable. btnNextRect is the
    // Next button's screen rectangle, and the animated frames are placed relative to it.
    private int animationStage;
    private Handler animationHandler;
    private Rect btnNextRect;
    // Prevents a second stop confirmation from opening while one is already shown.
    private boolean closeDialogOpened;
    // Set by steps whose highlighted region is a whole container rather than a single control.
    // clickNext and stopTutorial reset it.
    private boolean isCustomClick;
    // Set only by main step 31, which shows nothing but the highlighted missions button.
    // stopTutorial clears it.
    private boolean closableOutside;
    // Set when the meetings tutorial is resumed at its last step (9). Step 9 then takes the
    // activity's content root instead of thirdRoot, which was not saved in this run.
    private boolean meetingTutorialIsEnd;
    // This is the additional-tutorial step; 0 means no additional tutorial is active. Each change
    // made through incAdditionalStep is written to "AdditionalTutorialStep" so it survives a
    // restart.
    private int additionalStep;
    private ScrollView vInterScroll;
    // Set by diplomacyTutorialFastForward for steps 4 to 8. Diplomacy steps 4, 6 and 8 then keep
    // the freshly loaded root instead of restoring thirdRoot, which is stale after a restart.
    private boolean isInterrupted;
    // While this is true, stopTutorial does not resume the game. It is set through the diplomacy
    // steps and through meetings steps 1 to 8.
    private boolean stoppedGame;
    // This gate must be set before the first *UiLoaded call can start an additional tutorial at
    // step 1. A tutorial already in progress (additionalStep > 0) does not need it.
    private boolean startAdditionalTutorial;
    // This is the country the diplomacy, annexed or attack tutorial acts on; -1 means none. When
    // it is -1 after restoring, those fast-forwards return without doing anything.
    private int tutorialCountryId;
    private boolean uiLoaded;

    private InteractiveController() {
        mContext = GameEngineController.getContext();
        sharedPreferences = mContext.getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        clickableControls = new ArrayList<>();
        clickableViews = new ArrayList<>();
        draggableViews = new ArrayList<>();
        // A saved step above 1 came from an earlier run, so the first uiLoaded must rewind to a
        // screen-entry step before drawing.
        fastForward = getStep() > 1;
        // Only the first preference found true, in this order, is restored, so at most one of the
        // InProcess fields becomes true.
        if (sharedPreferences.getBoolean("AnnexedTutorialInProcess", false)) {
            annexedTutorialInProcess = true;
        } else if (sharedPreferences.getBoolean("AttackTutorialInProcess", false)) {
            attackTutorialInProcess = true;
        } else if (sharedPreferences.getBoolean("DiplomacyTutorialInProcess", false)) {
            diplomacyTutorialInProcess = true;
        } else if (sharedPreferences.getBoolean("MeetingsTutorialInProcess", false)) {
            meetingsTutorialInProcess = true;
        }
    }

    public static InteractiveController getInstance() {
        return ourInstance;
    }

    public boolean isNeedInitNext() {
        return needInitNext;
    }

    public void setNeedInitNext(boolean needInitNext) {
        this.needInitNext = needInitNext;
    }

    // This returns the live list, not a copy. The contents change whenever clearViews runs or a
    // layout listener records the next step's rectangles.
    public List<Rect> getClickableControls() {
        return clickableControls;
    }

    public List<Rect> getClickableViews() {
        return clickableViews;
    }

    public List<Rect> getDraggableViews() {
        return draggableViews;
    }

    public boolean isBackAllowed() {
        return backAllowed;
    }

    public boolean isCustomClick() {
        return isCustomClick;
    }

    public boolean isClosableOutside() {
        return closableOutside;
    }

    public int getAdditionalStep() {
        return additionalStep;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public boolean isStoppedGame() {
        return stoppedGame;
    }

    // Sets the gate checked by the four *UiLoaded methods, then calls
    // OnOneClickListener.globalClick().
    public void setStartAdditionalTutorial(boolean startAdditionalTutorial) {
        this.startAdditionalTutorial = startAdditionalTutorial;
        OnOneClickListener.globalClick();
    }

    // The value is saved as well, so restoreAdditionalTutorial can recover the country after a
    // restart.
    public void setTutorialCountryId(int tutorialCountryId) {
        this.tutorialCountryId = tutorialCountryId;
        sharedPreferences.edit().putInt("TutorialCountryId", tutorialCountryId).apply();
    }

    // 0 means the main tutorial is not running; only nonzero values are logged. SharedPreferences
    // serve the value from memory, so a value written by setStep is visible here at once.
    public int getStep() {
        int intValue = sharedPreferences.getInt("TutorialStep", 0);
        if (intValue != 0) {
            KievanLog.log("InteractiveController " + hashCode() + " -> getStep(), step = " + intValue);
        }

        return intValue;
    }

    // apply() writes to disk in the background but updates the in-memory value immediately, so
    // getStep sees the new step right away.
    public void setStep(int step) {
        sharedPreferences.edit().putInt("TutorialStep", step).apply();
    }

    // Open military confirmation dialogs are dismissed through GameEngineController.runOnUiThread,
    // and the step write below happens within this call. Examples: 10 becomes 11, and 11 becomes
    // 16. initStep has no cases for 12 to 15, and fastForward maps them back to 9.
    public void incStep() {
        GameEngineController.runOnUiThread(()-> {
            List<Fragment> fragments = ((BaseActivity) mContext).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseConfirmationMilitaryDialog) {
                    ((BaseConfirmationMilitaryDialog) fragment).dismiss();
                }
            }
        });
        // step 11 skips straight to 16
        if (InteractiveController.getInstance().getStep() == 11) {
            setStep(16);
        } else {
            setStep(InteractiveController.getInstance().getStep() + 1);
        }
    }

    public boolean isCloseDialogOpened() {
        return closeDialogOpened;
    }

    public void setCloseDialogOpened(boolean closeDialogOpened) {
        this.closeDialogOpened = closeDialogOpened;
    }

    private void highlightCircle(Rect rect) {
        vShade.drawCircleForRect(rect);
    }

    // Empty rectangles are skipped. getGlobalVisibleRect yields zero width or height for a view
    // that is not on screen, and drawing that would outline nothing.
    private void highlightRect(Rect rect) {
        if (rect.width() > 0 && rect.height() > 0) {
            vShade.drawRectangleForRect(rect);
        }
    }

    // Unlike highlightRect, this does not filter out empty rectangles. Callers remove null entries
    // beforehand with addRectToList.
    private void highlightRectList(List<Rect> rects) {
        vShade.drawRectangleForRect(rects);
    }

    // Tears down only the visible part of a step: the shade's animation and drawing, pending
    // Next-button frames, the three rectangle lists and the overlay itself. It does not change the
    // step counters. removeView does nothing when tutorialView is not a child of that root, so
    // calling it on both roots is harmless.
    public void clearViews() {
        KievanLog.log(KievanLog.getJumpMethod());
        if (vShade != null) {
            vShade.stopAnimation();
            vShade.clear();
        }

        // removeCallbacksAndMessages(null) drops every queued animationRunnable frame. Without it,
        // the old loop would keep moving vNextAnimation after the overlay is gone.
        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
        }

        clickableControls.clear();
        clickableViews.clear();
        draggableViews.clear();
        if (currentRoot != null) {
            currentRoot.removeView(tutorialView);
        }

        if (thirdRoot != null) {
            thirdRoot.removeView(tutorialView);
        }
    }

    // Advances the main tutorial through incStep, so the jump from 11 to 16 applies here. Nothing
    // happens when no main tutorial is active or while the engine is restarting. The new step is
    // drawn here only when needInitNext was set; otherwise the next screen's uiLoaded draws it.
    public void approveAction() {
        KievanLog.log(KievanLog.getJumpMethod());
        if (InteractiveController.getInstance().getStep() != 0
                && !GameEngineController.isRestartInProcess() && !GameEngineController.isControllerRestarted()) {
            InteractiveController.getInstance().clearViews();
            InteractiveController.getInstance().incStep();
            if (InteractiveController.getInstance().isNeedInitNext()) {
                InteractiveController.getInstance().setNeedInitNext(false);
                InteractiveController.getInstance().initCurrentStep();
            }
        }
    }

    // This is the entry point for a screen that may host a main step. With step 0 it only records
    // that the UI has loaded. Otherwise it pauses the game, may rewind through fastForward, and
    // posts initStep for the step that is current when the callback runs.
    public void uiLoaded(ViewGroup root) {
        setUiLoaded(true);
        if (root == null) {
            KievanLog.main("InteractiveController " + hashCode() +  " uiLoaded(), root is NULL");
        } else {
            KievanLog.main("InteractiveController " + hashCode() +  " uiLoaded(), root is NOT NULL");
        }
        if (InteractiveController.getInstance().getStep() == 0) {
            // With no main tutorial, the root is forgotten unless an additional tutorial still has
            // a step that may need it.
            if (additionalStep == 0) {
                currentRoot = null;
            }
            return;
        }
        clearViews();
        CalendarController.getInstance().pauseGame();
        if (fastForward) {
            KievanLog.main("InteractiveTutorial -> fast-forwarding to step " + InteractiveController.getInstance().getStep());
            // fastForward returns true when it has started another activity or ended the tutorial.
            // The next activity's own uiLoaded carries on, so nothing is drawn here.
            if (fastForward()) {
                return;
            }
        }
        // A null root keeps the previous currentRoot, so a screen that passes null reuses the last
        // known container.
        if (root != null) {
            currentRoot = root;
        }
        // Step numbers are read inside the posted callback, so the step set by fastForward just
        // above is the one drawn.
        TimerController.postDelayed(()-> InteractiveController.getInstance().initStep(InteractiveController.getInstance().getStep()), 70);
    }

    // This is the Next button's handler. Additional tutorials go through incAdditionalStep and
    // then initialise the new step. The main tutorial uses a plain +1 without incStep's skip from
    // 11 to 16 and draws at once; for example, step 29 goes to 30.
    public void clickNext() {
        if (additionalStep > 0) {
            incAdditionalStep();
            initNextAdditionalStep();
        } else {
            clearViews();
            int step = InteractiveController.getInstance().getStep();
            step++;
            InteractiveController.getInstance().setStep(step);
            InteractiveController.getInstance().initStep(step);
            isCustomClick = false;
        }
    }

    // Only the first started tutorial in this order is drawn, matching the order used by
    // stopAdditionalTutorial.
    private void initNextAdditionalStep() {
        if (diplomacyTutorialStarted) {
            initDiplomacyStep(additionalStep);
        } else if (annexedTutorialStarted) {
            initAnnexedStep(additionalStep);
        } else if (attackTutorialStarted) {
            initAttackStep(additionalStep);
        } else if (meetingsTutorialStarted) {
            initMeetingsStep(additionalStep);
        }
    }

    // Replaces the overlay with a new adviser box showing tutorialText. nextVisible shows and
    // animates the Next button, viewBig hides the shade so nothing is dimmed, and alignBottom pins
    // the box to the bottom instead of the top. Layout listeners that getTutorial registers,
    // before or after this call, fire on a later layout pass. They therefore draw on the new
    // vShade and fill the lists this call has just emptied.
    private synchronized void showAdviser(String tutorialText, boolean nextVisible, boolean viewBig, boolean alignBottom) {
        clearViews();
        mContext = GameEngineController.getContext();
        LayoutInflater inflater = (LayoutInflater) GameEngineController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated with attachToRoot false. It is added to currentRoot further down
        // only when that root is not null.
        tutorialView = inflater.inflate(R.layout.layout_interactive_tutorial, currentRoot, false);
        ImageView vDialogEmbed = tutorialView.findViewById(R.id.interDialogEmbed);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vDialogEmbed.getLayoutParams();
        if (alignBottom) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        vDialogEmbed.setLayoutParams(params);
        vShade = tutorialView.findViewById(R.id.interShade);
        vNextAnimation = tutorialView.findViewById(R.id.btnNextAnimation);
        vHintEmbed = tutorialView.findViewById(R.id.interHintEmbed);
        vCloseEmbed = tutorialView.findViewById(R.id.interCloseEmbed);
        vNextEmbed = tutorialView.findViewById(R.id.interNextEmbed);
        vInterScroll = tutorialView.findViewById(R.id.interScroll);
        // The close label is rewrapped in <u> tags through Html.fromHtml so that it renders
        // underlined.
        String text = vCloseEmbed.getText().toString();
        vCloseEmbed.setText(Html.fromHtml("<u>" + text + "</u>"));
        vShade.setVisibility(viewBig ? View.INVISIBLE : View.VISIBLE);
        vNextEmbed.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                clickNext();
            }
        });

        // This listener handles the close label. When the "GoogleSignInTried" preference is false
        // and a main step is active, it shows the interactive_hint_21 confirmation. Otherwise, on
        // an additional tutorial's last step, it stops immediately. In all other cases it asks
        // with interactive_confirmation. Both confirmations call confirmStopAnyTutorial through a
        // StorageListener key.
        final OnOneClickListener stopTutorialOnClick = new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (!closeDialogOpened) {
                    ((BaseActivity) GameEngineController.getContext()).isBackPressed = true;
                    setCloseDialogOpened(true);
                    if (!GameEngineController.getShared().getBoolean("GoogleSignInTried", false) && getStep() != 0) {
                        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                                .mes(R.string.interactive_hint_21)
                                .confirm(StorageListener.put(() -> confirmStopAnyTutorial()))
                                .get());
                    } else if (isLastTutorialStep()) {
                        stopTutorial();
                        setCloseDialogOpened(false);
                    } else {
                        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                                .mes(R.string.interactive_confirmation)
                                .confirm(StorageListener.put(() -> confirmStopAnyTutorial()))
                                .get());
                    }
                }
            }
        };
        vCloseEmbed.setOnClickListener(stopTutorialOnClick);
        vHintEmbed.setText(tutorialText);
        if (nextVisible) {
            vNextEmbed.setVisibility(View.VISIBLE);
            startButtonAnimation(vNextEmbed);
        } else {
            vNextEmbed.setVisibility(View.INVISIBLE);
        }

        // The overlay is attached only when a root is known. If it is not attached, the global
        // layout listener below never fires and no control rectangles are recorded.
        if (currentRoot != null) {
            currentRoot.addView(tutorialView);
        }
        // On-screen positions are known only after layout, so the close and Next rectangles are
        // recorded here. The listener removes itself after its first run, so later layouts do not
        // add duplicates.
        tutorialView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                clickableControls.clear();
                Rect close = new Rect();
                vCloseEmbed.getGlobalVisibleRect(close);
                clickableControls.add(close);
                if (nextVisible) {
                    Rect next = new Rect();
                    vNextEmbed.getGlobalVisibleRect(next);
                    clickableControls.add(next);
                }
                tutorialView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // When the hint is taller than its scroll container, its gravity is switched to
                // TOP.
                if (vInterScroll.getHeight() < vHintEmbed.getHeight()) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) vHintEmbed.getLayoutParams();
                    flp.gravity = Gravity.TOP;
                    vHintEmbed.setLayoutParams(flp);
                }
            }
        });
    }

    // In the main tutorial, closing does not end it. Instead it closes all dialogs and jumps to
    // step 31, which highlights the missions button. In an additional tutorial (main step 0), it
    // stops and clears the dialog guard.
    public void confirmStopAnyTutorial() {
        getInstance().clearViews();
        if (getInstance().getStep() != 0) {
            GameEngineController.getInstance().closeAllDialogs();
            getInstance().setStep(31);
            getInstance().initStep(31);
        } else {
            getInstance().stopTutorial();
            getInstance().setCloseDialogOpened(false);
        }
    }

    // The Handler is created on the first call and bound to the calling thread's looper. The
    // animation starts only after layout, once the button's screen rectangle can be read.
    private void startButtonAnimation(OpenSansButton vNextEmbed) {
        if (animationHandler == null) {
            animationHandler = new Handler();
        }
        vNextEmbed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                btnNextRect = new Rect();
                vNextEmbed.getGlobalVisibleRect(btnNextRect);
                // Stage -1 makes the first run a stage-0 pause. The first visible frame therefore
                // comes two ANIMATION_DELAY periods, 4000 ms, after layout.
                animationStage = -1;
                animationHandler.postDelayed(animationRunnable, ANIMATION_DELAY);
                vNextEmbed.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // Stage 0 hides the copy and waits ANIMATION_DELAY ms. Stages 1 to 11 each draw one frame
    // ANIMATION_SPEED ms apart, after which the stage resets to -1 and the cycle repeats. Example:
    // at stage 11, alpha = 1 - 11 × 0.08 = 0.12, and the left margin is btnNextRect.left - 110 px.
    private Runnable animationRunnable = () -> {
        animationStage++;
        if (animationStage == 0) {
            vNextAnimation.setVisibility(View.INVISIBLE);
            animationHandler.postDelayed(InteractiveController.this.animationRunnable, ANIMATION_DELAY);
            return;
        }
        // The view is hidden while its margins change and shown again afterwards. The margins are
        // set on the existing LayoutParams object without calling setLayoutParams.
        vNextAnimation.setVisibility(View.INVISIBLE);
        vNextAnimation.setAlpha(1f - animationStage * ANIMATION_DELTA_ALPHA);
        ((ViewGroup.MarginLayoutParams) vNextAnimation.getLayoutParams()).leftMargin = btnNextRect.left - (animationStage * ANIMATION_DELTA_X);
        ((ViewGroup.MarginLayoutParams) vNextAnimation.getLayoutParams()).topMargin = btnNextRect.top - (animationStage * ANIMATION_DELTA_Y);
        ((ViewGroup.MarginLayoutParams) vNextAnimation.getLayoutParams()).rightMargin = DisplayMetricsHelper.getScreenWidth() - btnNextRect.right - (animationStage * ANIMATION_DELTA_X);
        ((ViewGroup.MarginLayoutParams) vNextAnimation.getLayoutParams()).bottomMargin = DisplayMetricsHelper.getScreenHeight() - btnNextRect.bottom - (animationStage * ANIMATION_DELTA_Y);
        vNextAnimation.bringToFront();
        vNextAnimation.setVisibility(View.VISIBLE);
        if (animationStage > ANIMATION_STEPS) {
            animationStage = -1;
        }
        animationHandler.postDelayed(InteractiveController.this.animationRunnable, ANIMATION_SPEED);
    };

    // Maps a saved main step to the first step of its screen and reports whether the caller should
    // stop drawing. Steps 3 to 6 open ProductionActivity at step 3, and steps 21 to 23 open
    // DraftActivity at step 21; both return true because that activity's uiLoaded continues. For
    // example, 14 resumes at 9, 19 at 18, and 28 at 27. Steps 31 and 32 end the tutorial. Any step
    // outside 1 to 32 returns true unchanged.
    private boolean fastForward() {
        // The flag is cleared first, so each fastForward request rewinds only once.
        fastForward = false;
        switch (InteractiveController.getInstance().getStep()) {
            case 1:
            case 2: {
                setStep(1);
                return false;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                setStep(3);
                GameEngineController.getContext().startActivity(new Intent(GameEngineController.getContext(), ProductionActivity.class));
                GameEngineController.addActivity(new StackElement(ProductionActivity.class));
                return true;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                setStep(9);
                return false;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                setStep(18);
                return false;
            }
            case 21:
            case 22:
            case 23: {
                setStep(21);
                GameEngineController.getContext().startActivity(new Intent(GameEngineController.getContext(), DraftActivity.class));
                GameEngineController.addActivity(new StackElement(DraftActivity.class));
                return true;
            }
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                setStep(27);
                return false;
            case 30:
                setStep(30);
                return false;
            case 31:
            case 32: {
                setStep(0);
                return true;
            }
        }
        return true;
    }

    public void initCurrentStep() {
        InteractiveController.getInstance().initStep(InteractiveController.getInstance().getStep());
    }

    // Marks the step for retry. initStep's loop sees again, and the caller sees breakStep and
    // skips adding its own listener.
    public void tutorialError(TutorialObject tutorial) {
        KievanLog.user("InteractiveController -> initStep() " + getStep() + " + -> error, restart step");
        again = true;
        tutorial.breakStep = true;
    }

    // Used from layout listeners, which run after initStep's retry loop has finished. In that case
    // the only remedy is to restart the screen through TutorialViewControl.
    public void restartWithError(int step) {
        Context context = GameEngineController.getContext();
        if (context instanceof TutorialViewControl) {
            ((TutorialViewControl) context).restart();
            KievanLog.user("InteractiveController -> initStep() " + step + " + -> retry count " + retryCount + ": retry limit exceeded, restart step completely");
        }
    }

    // Looks up viewId in currentRoot and prepares its highlight. When position is not -1, viewId
    // must be a RecyclerView: the method scrolls to that row and, after layout, highlights the
    // itemId child as a circle or a rectangle. When only itemId is set, the whole viewId view is
    // highlighted. When both are -1, only the view and its observer are returned, and the caller
    // adds its own listener.
    public TutorialObject getTutorial(int step, int viewId, int itemId, int position, boolean isCircle) {
        boolean scroll = position != -1;
        TutorialObject tutorial = new TutorialObject();
        // The field is named recycler but holds whatever view viewId finds. currentRoot must not
        // be null, which every init method checks first.
        tutorial.recycler = currentRoot.findViewById(viewId);
        if (tutorial.recycler == null) {
            tutorialError(tutorial);
            return tutorial;
        }
        tutorial.viewTreeObserver = tutorial.recycler.getViewTreeObserver();
        if (tutorial.viewTreeObserver == null) {
            stopTutorial();
            tutorial.breakStep = true;
            return tutorial;
        }
        if (scroll) {
            ((RecyclerView) tutorial.recycler).scrollToPosition(position);
            tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder holder = ((RecyclerView) tutorial.recycler).findViewHolderForAdapterPosition(position);
                    // A row or child missing after layout means the scroll has not settled. The
                    // method asks for a fast-forward and restarts the screen instead of retrying
                    // here.
                    if (holder == null) {
                        fastForward = true;
                        restartWithError(step);
                    } else {
                        View view = holder.itemView.findViewById(itemId);
                        if (view == null) {
                            fastForward = true;
                            restartWithError(step);
                        } else {
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);
                            if (isCircle) {
                                highlightCircle(rect);
                            } else {
                                highlightRect(rect);
                            }
                            // A SeekBar target is recorded as draggable rather than clickable, so
                            // its rectangle goes to draggableViews.
                            if (view instanceof SeekBar) {
                                draggableViews.add(rect);
                            } else {
                                clickableViews.add(rect);
                            }
                            // The listener is removed only on success. After a failure it stays
                            // registered while the screen restarts.
                            tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        } else if (itemId != -1) {
            tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    tutorial.recycler.getGlobalVisibleRect(rect);
                    highlightRect(rect);
                    clickableViews.add(rect);
                    tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        // Reaching the end means the target view exists, so initStep's loop ends after this pass.
        again = false;
        return tutorial;
    }

    // Uses the current activity's android.R.id.content container as the root. The context must be
    // a BaseActivity.
    public void initCurentRoot() {
        currentRoot = (ViewGroup) ((BaseActivity) GameEngineController.getContext()).findViewById(android.R.id.content);
    }

    // Draws main step step. Nothing is drawn while the splash screen or the application is the
    // context, or while the engine restarts. A step that cannot find its view sets again, and the
    // loop redraws after a 150 ms sleep. Trace: five failed passes raise retryCount to 4, and the
    // sixth pass reaches 5, so the screen restarts in fast-forward mode.
    public synchronized void initStep(int step) {
        KievanLog.main("InteractiveController -> initStep() " + step);
        Context context = GameEngineController.getContext();

        if (context instanceof SplashActivity || context instanceof KievanRusApplication || GameEngineController.isRestartInProcess()
                || GameEngineController.isControllerRestarted()) {
            return;
        }

        TutorialViewControl tutorialViewControl = (TutorialViewControl) context;
        again = false;
        retryCount = 0;
        do {
            if (again) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (again) {
                retryCount++;
            }
            if (retryCount == 5) {
                fastForward = true;
                tutorialViewControl.restart();
                KievanLog.user("InteractiveController -> initStep() " + step + " + -> retry count " + retryCount + ": retry limit exceeded, restart step completely");
                return;
            }
            if (currentRoot == null) {
                KievanLog.user("InteractiveController -> initStep() " + step + " + -> error, currentRoot is null, clear views and stop");
                clearViews();
                return;
            }
            // Back is disabled for every step. Steps 8, 17 and 26 enable it again because their
            // target is the back button.
            tutorialViewControl.disableBackButton();
            backAllowed = false;
            switch (step) {
                case 1: {
                    // Step 1 first makes sure a trade agreement can be made, through
                    // initBaseAgreement.
                    if (!DiplomacyController.getInstance().countriesWithTradeAgreementAvailable()) {
                        DiplomacyController.getInstance().initBaseAgreement();
                    }
                    // Tutorial resources are added only while stone still equals the country's
                    // starting value in CountryConstants.stone.
                    if (PlayerCountry.getInstance().getFossilResources().getStone().intValue() == CountryConstants.stone[PlayerCountry.getInstance().getId()]) {
                        PlayerCountry.getInstance().addResForTutorial();
                    }
                    mContext = LocaleManager.setLocale(mContext);
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_1), true, true, false);
                    TributeController.getInstance().updateBudgetGrowth();
                    UpdatesListener.baseBudgetUpdated();
                    break;
                }
                case 2: {
                    initCurentRoot();
                    getTutorial(step, R.id.emptyRecView, R.id.icon, PRODUCTION_INDEX, true);
                    showAdviser(mContext.getString(R.string.interactive_hint_2), false, false, false);
                    break;
                }
                case 3: {
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_2), false, false, false);
                    // The TabHost is switched to tab 1 when present. This step shows the same text
                    // as step 2 without a highlight or a Next button.
                    TabHost th1 = currentRoot.findViewById(android.R.id.tabhost);
                    if (th1 != null) {
                        th1.setCurrentTab(1);
                    }
                    break;
                }
                case 4: {
                    initCurentRoot();
                    getTutorial(step, R.id.emptyRecView, R.id.buildButton, 0, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_2), false, false, false);
                    break;
                }
                case 5: {
                    // The whole resource list is the target here. isCustomClick marks that the
                    // click region is a container rather than one control.
                    TutorialObject tutorial = getTutorial(step, R.id.resourceRecView, -1, -1, false);
                    if (!tutorial.breakStep) {
                        tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect rect = new Rect();
                                tutorial.recycler.getGlobalVisibleRect(rect);
                                highlightRect(rect);
                                clickableViews.add(rect);
                                isCustomClick = true;
                                tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                    showAdviser(mContext.getString(R.string.interactive_hint_17), true, false, false);
                    break;
                }
                case 6: {
                    getTutorial(step, R.id.buildButton, R.id.buildButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_18), false, false, false);
                    break;
                }
                case 7: {
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_3), true, true, false);
                    break;
                }
                case 8: {
                    tutorialViewControl.enableBackButton();
                    backAllowed = true;
                    initCurentRoot();
                    getTutorial(step, R.id.backButton, R.id.backButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_9), false, false, false);
                    break;
                }
                case 9: {
                    initCurentRoot();
                    getTutorial(step, R.id.emptyRecView, R.id.icon, TRADE_INDEX, true);
                    showAdviser(mContext.getString(R.string.interactive_hint_9), false, false, false);
                    break;
                }
                case 10: {
                    initCurentRoot();
                    getTutorial(step, R.id.noButton, R.id.noButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_9), false, false, false);
                    break;
                }
                case 11: {
                    // The current root is saved as thirdRoot before the form is changed.
                    thirdRoot = currentRoot;
                    OpenSansEditText quantityEt = currentRoot.findViewById(R.id.quantity);
                    SpinnerWithHeader productsSpinner = currentRoot.findViewById(R.id.productsSpinner);
                    if (quantityEt == null || productsSpinner == null) {
                        KievanLog.user("InteractiveController -> initStep() " + step + " + -> error, restart step");
                        again = true;
                        // This break leaves the switch with again set, so the do-while redraws the
                        // step after a pause.
                        break;
                    }
                    // SAWMILL is preselected in the spinner, and the quantity is set to 100. The
                    // inner break leaves only the for loop.
                    for (int i = 0; i < productsSpinner.getAdapter().getCount(); i++) {
                        if (productsSpinner.getAdapter().getItem(i) instanceof FossilBuildingType
                                && productsSpinner.getAdapter().getItem(i) == FossilBuildingType.SAWMILL) {
                            productsSpinner.setSelection(i);
                            break;
                        }
                    }
                    again = false;
                    quantityEt.setText("100");
                    getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_9), false, false, false);
                    break;
                }
                case 16: {
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_19), true, true, false);
                    break;
                }
                case 17: {
                    tutorialViewControl.enableBackButton();
                    backAllowed = true;
                    initCurentRoot();
                    getTutorial(step, R.id.backButton, R.id.backButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_4), false, false, false);
                    break;
                }
                case 18: {
                    initCurentRoot();
                    getTutorial(step, R.id.emptyRecView, R.id.icon, RECRUIT_INDEX, true);
                    showAdviser(mContext.getString(R.string.interactive_hint_4), false, false, false);
                    break;
                }
                case 19: {
                    getTutorial(step, R.id.emptyRecView, R.id.draftTypeRound, ARCHER_INDEX, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_4), false, false, false);
                    break;
                }
                case 20: {
                    OpenSansEditText quantityEt = currentRoot.findViewById(R.id.quantity);
                    if (quantityEt == null) {
                        KievanLog.user("InteractiveController -> initStep() " + step + " + -> error, restart step");
                        again = true;
                        break;
                    }
                    quantityEt.setText("10");
                    getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_4), false, false, false);
                    break;
                }
                case 21: {
                    // Get tab holder
                    initCurentRoot();
                    // The tab strip is found through android.R.id.tabs and highlighted by this
                    // step's own listener.
                    TutorialObject tutorial = getTutorial(step, android.R.id.tabs, -1, -1, false);
                    if (!tutorial.breakStep) {
                        tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect rect = new Rect();
                                tutorial.recycler.getGlobalVisibleRect(rect);
                                // Only the right part of the strip is highlighted. Example: width
                                // 1000 px gives left += 790 and right -= 40, a 170 px wide region.
                                int width = rect.width();
                                rect.left += (int) (0.79 * width);
                                rect.right -= (int) (0.04 * width);
                                highlightRect(rect);
                                clickableViews.add(rect);
                                tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                    showAdviser(mContext.getString(R.string.interactive_hint_5), false, false, false);
                    break;
                }
                case 22: {
                    initCurentRoot();
                    getTutorial(step, R.id.emptyRecView, R.id.buildRound, BARRACKS_INDEX, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_6), false, false, false);
                    break;
                }
                case 23: {
                    getTutorial(step, R.id.buildButton, R.id.buildButton, -1, false);
                    showAdviser(mContext.getString(R.string.interactive_hint_6), false, false, false);
                    break;
                }
                case 24: {
                    // The context is cast to DraftActivity, so this step must run while that
                    // activity is current.
                    currentRoot = ((DraftActivity) GameEngineController.getContext()).findViewById(android.R.id.content);
                    showAdviser(mContext.getString(R.string.interactive_hint_7), true, true, false);
                    break;
                }
                case 25: {
                    initCurentRoot();
                    // Here showAdviser comes before getTutorial, and the highlight still appears
                    // because the listener fires on the next layout.
                    showAdviser(mContext.getString(R.string.interactive_hint_15), true, false, false);
                    getTutorial(step, R.id.infoMainButton, R.id.infoMainButton, -1, false);
                    break;
                }
                case 26: {
                    tutorialViewControl.enableBackButton();
                    backAllowed = true;
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_13), false, false, false);
                    getTutorial(step, R.id.backButton, R.id.backButton, -1, false);
                    break;
                }
                case 27: {
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_13), false, false, false);
                    getTutorial(step, R.id.emptyRecView, R.id.icon, TRIBUTE_INDEX, true);
                    break;
                }
                case 28: {
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_13), false, false, false);
                    getTutorial(step, R.id.emptyRecView, R.id.tributeLevel, PEASANTS_INDEX, false);
                    break;
                }
                case 29: {
                    initCurentRoot();
                    showAdviser(mContext.getString(R.string.interactive_hint_14), true, true, false);
                    break;
                }
                case 30: {
                    showAdviser(mContext.getString(R.string.interactive_hint_20), false, true, false);
                    // The close label is rebound, so closing this step moves on to step 31 with
                    // clickNext instead of asking for confirmation.
                    vCloseEmbed.setOnClickListener(view -> clickNext());
                    break;
                }
                case 31: {
                    initCurentRoot();
                    getTutorial(step, R.id.missionsButton, R.id.missionsButton, -1, false);
                    // Empty text, and the dialog views are hidden below, so only the shade and the
                    // missions-button highlight remain.
                    showAdviser("", false, false, false);
                    tutorialView.findViewById(R.id.interDialogEmbed).setVisibility(View.GONE);
                    tutorialView.findViewById(R.id.interDialogContentEmbed).setVisibility(View.GONE);
                    // Set for this step only, and cleared by stopTutorial.
                    closableOutside = true;
                    break;
                }
                case 32: {
                    stopTutorial();
                    break;
                }
            }
        } while (again);
    }

    // Ends whichever tutorial is active and restores normal play. attackTutorialStarted is copied
    // before stopAdditionalTutorial clears it, because the game must be stopped again afterwards.
    // The game is resumed only when no step has set stoppedGame. Example: after the attack
    // tutorial with stoppedGame false, resumeGame runs and then stopGame.
    public void stopTutorial() {
        Context context = GameEngineController.getContext();
        if (context instanceof TutorialViewControl) {
            ((TutorialViewControl) context).enableBackButton();
            KievanLog.log("InteractiveController " + hashCode() + " stopTutorial()");
        }
        isCustomClick = false;
        closableOutside = false;
        setStep(0);
        clearViews();
        boolean started = attackTutorialStarted;
        //check for additional tutorial
        if (isAdditionalTutorialStarted()) {
            stopAdditionalTutorial();
        }
        if (!stoppedGame) {
            CalendarController.getInstance().resumeGame();
        }

        if (started) {
            CalendarController.getInstance().stopGame();
        }
        stoppedGame = false;
        SellOutInfoController.getInstance().setStartEasyTime();
        UpdatesListener.tutorialClosed();
        ((BaseActivity) GameEngineController.getContext()).startPlayBtnAnimation();
        ((BaseActivity) GameEngineController.getContext()).isBackPressed = false;
    }

    // Marks the running additional tutorial as finished and no longer in progress, both in memory
    // and in preferences, then resets the shared counter. The meetings check runs before
    // additionalStep is reset, so isLastTutorialStep still sees the real step.
    private void stopAdditionalTutorial() {
        if (meetingsTutorialStarted) {
            if (!isLastTutorialStep()) {
                CalendarController.getInstance().resumeGame();
            }
        }
        if (diplomacyTutorialStarted) {
            diplomacyTutorialStarted = false;
            sharedPreferences.edit().putBoolean("DiplomacyTutorialFinished", true).apply();
            sharedPreferences.edit().putBoolean("DiplomacyTutorialInProcess", false).apply();
            DiplomacyController controller = DiplomacyController.getInstance();
            // The argument is true only when the diplomacy tutorial is left before its last step,
            // 12.
            controller.resetDiplomacyState(additionalStep < 12);
            // The diplomacy asset for the tutorial country is saved through DiplomacyRepository
            // before the id is reset to -1.
            new DiplomacyRepository().update(controller.getDiplomacyAsset(tutorialCountryId));
            tutorialCountryId = -1;
            MissionsController.getController().removeTutorialMission();
        } else if (annexedTutorialStarted) {
            annexedTutorialStarted = false;
            sharedPreferences.edit().putBoolean("AnnexedTutorialFinished", true).apply();
            sharedPreferences.edit().putBoolean("AnnexedTutorialInProcess", false).apply();
        } else if (attackTutorialStarted) {
            attackTutorialStarted = false;
            sharedPreferences.edit().putBoolean("AttackTutorialFinished", true).apply();
            sharedPreferences.edit().putBoolean("AttackTutorialInProcess", false).apply();
            tutorialCountryId = -1;
        } else if (meetingsTutorialStarted) {
            meetingsTutorialStarted = false;
            sharedPreferences.edit().putBoolean("MeetingsTutorialFinished", true).apply();
            sharedPreferences.edit().putBoolean("MeetingsTutorialInProcess", false).apply();
        }
        additionalStep = 0;
        startAdditionalTutorial = false;
        isInterrupted = false;
        thirdRoot = null;
        sharedPreferences.edit().putInt("AdditionalTutorialStep", 0).apply();
        resetTutorialInProcess();
    }

    // Clears the started flags and the InProcess preferences. It leaves additionalStep, the
    // Finished preferences and the in-memory InProcess fields unchanged.
    public void resetTutorialStartedState() {
        diplomacyTutorialStarted = false;
        annexedTutorialStarted = false;
        attackTutorialStarted = false;
        meetingsTutorialStarted = false;
        sharedPreferences.edit().putBoolean("MeetingsTutorialInProcess", false).apply();
        sharedPreferences.edit().putBoolean("AttackTutorialInProcess", false).apply();
        sharedPreferences.edit().putBoolean("AnnexedTutorialInProcess", false).apply();
        sharedPreferences.edit().putBoolean("DiplomacyTutorialInProcess", false).apply();
    }

    // This changes memory only; the matching preferences are cleared in stopAdditionalTutorial's
    // branches.
    private void resetTutorialInProcess() {
        diplomacyTutorialInProcess = false;
        annexedTutorialInProcess = false;
        attackTutorialInProcess = false;
        meetingsTutorialInProcess = false;
    }

    // synchronized, so a value written by any *UiLoaded method is seen by readers on other
    // threads.
    public synchronized boolean isUiLoaded() {
        return uiLoaded;
    }

    public synchronized void setUiLoaded(boolean uiLoaded) {
        KievanLog.log("InteractiveController -> setUiLoaded() " + uiLoaded);
        this.uiLoaded = uiLoaded;
    }

    public boolean isAdditionalTutorialStarted() {
        return diplomacyTutorialStarted || annexedTutorialStarted
                || attackTutorialStarted || meetingsTutorialStarted;
    }

    // The last steps are 12 for diplomacy, 3 for annexed, 5 for attack and 9 for meetings. On
    // these steps the close label stops the tutorial without a confirmation. The method returns
    // false whenever the main tutorial, not an additional one, is running.
    public boolean isLastTutorialStep() {
        if (isAdditionalTutorialStarted()) {
            if (diplomacyTutorialStarted && additionalStep == 12) {
                return true;
            } else if (annexedTutorialStarted && additionalStep == 3) {
                return true;
            } else if (attackTutorialStarted && additionalStep == 5) {
                return true;
            } else if (meetingsTutorialStarted && additionalStep == 9) {
                return true;
            }
        }
        return false;
    }

    // Does nothing while no additional tutorial is active. Otherwise it dismisses open military
    // confirmation dialogs, clears the overlay, and saves the new step. When needInitNext is set,
    // only the meetings tutorial draws the new step directly. Example: step 3 becomes 4 and is
    // drawn after 250 ms; any other step is drawn after 70 ms.
    public void incAdditionalStep() {
        if (additionalStep == 0) {
            return;
        }
        GameEngineController.runOnUiThread(()-> {
            List<Fragment> fragments = ((BaseActivity) mContext).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseConfirmationMilitaryDialog) {
                    ((BaseConfirmationMilitaryDialog) fragment).dismiss();
                }
            }
        });
        clearViews();
        additionalStep++;
        sharedPreferences.edit().putInt("AdditionalTutorialStep", additionalStep).apply();
        if (isNeedInitNext()) {
            setNeedInitNext(false);
            if (meetingsTutorialStarted) {
                TimerController.postDelayed(()-> initMeetingsStep(additionalStep),  additionalStep != 4 ? 70 : 250);
            }
        }
    }

    // With nothing marked as started in memory, the flags loaded at construction decide which
    // tutorial resumes. Otherwise the preferences are read now, and the diplomacy flag is read
    // from GameEngineController.getShared() instead. Meetings open MeetingsActivity unless it is
    // already the current context.
    public void checkIfTutorialInProcess() {
        if (!isAdditionalTutorialStarted()) {
            if (annexedTutorialInProcess) {
                annexedTutorialFastForward();
            } else if (attackTutorialInProcess) {
                attackTutorialFastForward();
            } else if (diplomacyTutorialInProcess) {
                diplomacyTutorialFastForward();
            } else if (meetingsTutorialInProcess) {
                meetingsTutorialFastForward(true);
            }
        } else {
            if (GameEngineController.getShared().getBoolean("DiplomacyTutorialInProcess", false)) {
                getInstance().diplomacyTutorialFastForward();
            } else if (sharedPreferences.getBoolean("AnnexedTutorialInProcess", false)) {
                getInstance().annexedTutorialFastForward();
            } else if (sharedPreferences.getBoolean("AttackTutorialInProcess", false)) {
                getInstance().attackTutorialFastForward();
            } else if (sharedPreferences.getBoolean("MeetingsTutorialInProcess", false)) {
                getInstance().meetingsTutorialFastForward(!(GameEngineController.getContext() instanceof MeetingsActivity));
            }
        }
    }

    // Resumes the diplomacy tutorial from its saved step by opening the tutorial country on the
    // map. Steps that start inside a dialog are moved back to the step that opens it, and the
    // "tab" key chooses the tab. Example: saved 6 becomes 4 with tab 2 and isInterrupted set.
    // Saved steps 10 and 11 resume at 10 on tab 3. Step 1 sends no tab.
    public void diplomacyTutorialFastForward() {
        KievanLog.log(KievanLog.getJumpMethod());
        restoreAdditionalTutorial();
        if (tutorialCountryId == -1) {
            return;
        }
        diplomacyTutorialStarted = true;
        Bundle bundle = new Bundle();
        bundle.putInt("countryId", tutorialCountryId);
        switch (additionalStep) {
            case 2:
            case 3: {
                additionalStep = 2;
                bundle.putInt("tab", 2);
                break;
            }
            case 8: {
                isInterrupted = true;
                bundle.putInt("tab", 2);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                additionalStep = 4;
                isInterrupted = true;
                bundle.putInt("tab", 2);
                break;
            }
            case 9: {
                bundle.putInt("tab", 2);
                break;
            }
            case 10:
            case 11: {
                additionalStep = 10;
                bundle.putInt("tab", 3);
                break;
            }
            case 12: {
                bundle.putInt("tab", 3);
                break;
            }
        }
        GameEngineController.onEvent(EventType.COUNTRY_ON_MAP, bundle);
    }

    // Starts or resumes the diplomacy tutorial on a diplomacy screen. It returns early when the
    // tutorial is finished or not requested. A new run starts at step 1 and is marked as in
    // progress. A resumed run continues only if diplomacyTutorialStarted was set, for example by
    // diplomacyTutorialFastForward. The step is drawn 70 ms later.
    public void diplomacyUiLoaded(ViewGroup root) {
        setUiLoaded(true);
        boolean isDiplomacyTutorialFinished = sharedPreferences.getBoolean("DiplomacyTutorialFinished", false);
        if (isDiplomacyTutorialFinished || (!startAdditionalTutorial && additionalStep == 0)) {
            return;
        }
        if (additionalStep == 0) {
            additionalStep = 1;
            sharedPreferences.edit().putBoolean("DiplomacyTutorialInProcess", true).apply();
        } else if (!diplomacyTutorialStarted) {
            return;
        }
        if (root == null) {
            KievanLog.main("InteractiveController " + hashCode() +  " diplomacyUiLoaded(), root is NULL");
        } else {
            KievanLog.main("InteractiveController " + hashCode() +  " diplomacyUiLoaded(), root is NOT NULL");
        }
        clearViews();
        if (root != null) {
            currentRoot = root;
        }
        diplomacyTutorialStarted = true;
        TimerController.postDelayed(()-> InteractiveController.getInstance().initDiplomacyStep(additionalStep), 70);
    }

    // Draws diplomacy step step. stoppedGame is set so that stopTutorial leaves the game paused.
    // Step 2 saves the country screen as thirdRoot. Steps 4, 6 and 8 return to it after a dialog
    // closes, unless a fast-forward has just loaded a fresh root.
    private synchronized void initDiplomacyStep(int step) {
        KievanLog.main("InteractiveController -> initDiplomacyStep() " + step);
        Context context = GameEngineController.getContext();
        TutorialViewControl tutorialViewControl = (TutorialViewControl) context;
        if (currentRoot == null) {
            KievanLog.user("InteractiveController -> initDiplomacyStep() " + step + " + -> error, currentRoot is null, clear views and stop");
            clearViews();
            return;
        }
        tutorialViewControl.disableBackButton();
        backAllowed = false;
        stoppedGame = true;
        switch (step) {
            case 1: {
                mContext = LocaleManager.setLocale(mContext);
                getTutorial(step, R.id.twoTabMenu, R.id.twoTabMenu, -1, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_1), false, false, false);
                break;
            }
            case 2: {
                thirdRoot = currentRoot;
                getTutorial(step, R.id.rvMenuContainer, R.id.itemContainer, PEASANTS_INDEX, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_1), false, false, false);
                break;
            }
            case 3: {
                getTutorial(step, R.id.buildInstantLayout, R.id.buildInstantLayout, -1, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_1), false, false, false);
                break;
            }
            case 4: {
                if (!isInterrupted) {
                    currentRoot = thirdRoot;
                }
                isInterrupted = false;
                thirdRoot = currentRoot;
                getTutorial(step, R.id.rvMenuContainer, R.id.itemContainer, TRIBUTE_INDEX, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_2), false, false, false);
                break;
            }
            case 5: {
                getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_2), false, false, false);
                break;
            }
            case 6: {
                if (!isInterrupted) {
                    currentRoot = thirdRoot;
                }
                isInterrupted = false;
                thirdRoot = currentRoot;
                getTutorial(step, R.id.rvMenuContainer, R.id.itemContainer, TRIBUTE_INDEX, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_3), false, false, false);
                break;
            }
            case 7: {
                getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_3), false, false, false);
                break;
            }
            case 8: {
                if (!isInterrupted) {
                    currentRoot = thirdRoot;
                }
                isInterrupted = false;
                thirdRoot = currentRoot;
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_4), true, true, false);
                break;
            }
            case 9: {
                getTutorial(step, R.id.threeTabMenu, R.id.threeTabMenu, -1, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_5), false, false, false);
                break;
            }
            case 10: {
                getTutorial(step, R.id.rvMenuContainer, R.id.itemContainer, TRADE_INDEX, false);
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_6), false, false, false);
                break;
            }
            case 11: {
                getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                // Same target as step 10's dialog confirmation, but the adviser is pinned to the
                // bottom.
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_6), false, false, true);
                break;
            }
            case 12: {
                showAdviser(mContext.getString(R.string.interactive_diplomacy_hint_7), false, true, true);
                // MISSION_DIPLOMACY is checked for completion once the final text is shown.
                MissionsController.getController().checkMissionForCompletion(MissionType.MISSION_DIPLOMACY, MissionType.MISSION_DIPLOMACY.toString(), 2);
                break;
            }
        }
    }

    // Resumes the annexed tutorial by raising ANNEXED_COUNTRY for the saved country. It returns
    // early when no country was saved.
    public void annexedTutorialFastForward() {
        restoreAdditionalTutorial();
        if (tutorialCountryId == -1) {
            return;
        }
        annexedTutorialStarted = true;
        Bundle bundle = new BundleUtil().id(tutorialCountryId).get();
        GameEngineController.onEvent(EventType.ANNEXED_COUNTRY, bundle);
    }

    // Follows the same start-or-resume gate as diplomacyUiLoaded, using the annexed preferences
    // and flag.
    public void annexedUiLoaded(ViewGroup root) {
        setUiLoaded(true);
        boolean isAnnexedTutorialFinished = sharedPreferences.getBoolean("AnnexedTutorialFinished", false);
        if (isAnnexedTutorialFinished || (!startAdditionalTutorial && additionalStep == 0)) {
            return;
        }
        if (additionalStep == 0) {
            additionalStep = 1;
            sharedPreferences.edit().putBoolean("AnnexedTutorialInProcess", true).apply();
        } else if (!annexedTutorialStarted) {
            return;
        }
        if (root == null) {
            KievanLog.main("InteractiveController " + hashCode() +  " annexedUiLoaded(), root is NULL");
        } else {
            KievanLog.main("InteractiveController " + hashCode() +  " annexedUiLoaded(), root is NOT NULL");
        }
        clearViews();
        if (root != null) {
            currentRoot = root;
        }
        TimerController.postDelayed(()-> InteractiveController.getInstance().initAnnexedStep(additionalStep), 70);
    }

    // Draws annexed step step. Step 1 stops the game and highlights part of the title; step 2
    // highlights five menu rows; step 3 shows closing text only. annexedTutorialStarted is set on
    // every call, so a restored run is marked as started.
    private synchronized void initAnnexedStep(int step) {
        KievanLog.main("InteractiveController -> initAnnexedStep() " + step);
        Context context = GameEngineController.getContext();
        TutorialViewControl tutorialViewControl = (TutorialViewControl) context;
        if (currentRoot == null) {
            KievanLog.user("InteractiveController -> initAnnexedStep() " + step + " + -> error, currentRoot is null, clear views and stop");
            clearViews();
            return;
        }
        tutorialViewControl.disableBackButton();
        backAllowed = false;
        annexedTutorialStarted = true;
        switch (step) {
            case 1: {
                mContext = LocaleManager.setLocale(mContext);
                CalendarController.getInstance().stopGame();
                TutorialObject tutorial = getTutorial(step, R.id.ivTitle2, -1, -1, false);
                if (!tutorial.breakStep) {
                    tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            tutorial.recycler.getGlobalVisibleRect(rect);
                            int top = rect.top;
                            // Only the lower 30% of the title is kept. Example: top 100 and height
                            // 200 gives a new top of 240.
                            rect.top = top + (int) (rect.height() * 0.7);
                            highlightRect(rect);
                            clickableViews.add(rect);
                            isCustomClick = true;
                            tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                showAdviser(mContext.getString(R.string.interactive_annexed_hint_1), true, false, true);
                break;
            }
            case 2: {
                isCustomClick = true;
                TutorialObject tutorial = new TutorialObject();
                // This step looks the list up directly instead of through getTutorial, so a
                // missing list is not retried.
                tutorial.recycler = currentRoot.findViewById(R.id.rvMenuContainer);
                tutorial.viewTreeObserver = tutorial.recycler.getViewTreeObserver();
                tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        List<Rect> rects = new ArrayList<>();
                        // Rows 2, 5, 6, 7 and 8 are each inset by 1.6% of the activity width.
                        // Example: width 1000 px gives 16 px on every side. Rows that are not
                        // bound return null and are skipped.
                        int padding = (int) (DisplayMetricsHelper.getActivityWidth() * 0.016);
                        addRectToList(rects, getItemRect(tutorial, R.id.itemHolder, 2, padding));
                        addRectToList(rects, getItemRect(tutorial, R.id.itemHolder, 5, padding));
                        addRectToList(rects, getItemRect(tutorial, R.id.itemHolder, 6, padding));
                        addRectToList(rects, getItemRect(tutorial, R.id.itemHolder, 7, padding));
                        addRectToList(rects, getItemRect(tutorial, R.id.itemHolder, 8, padding));
                        highlightRectList(rects);
                        for (Rect itemRect : rects) {
                            clickableViews.add(itemRect);
                        }
                        tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                showAdviser(mContext.getString(R.string.interactive_annexed_hint_2), true, false, false);
                break;
            }
            case 3: {
                showAdviser(mContext.getString(R.string.interactive_annexed_hint_3), false, true, false);
                break;
            }
        }
    }

    // Resumes the attack tutorial by raising ATTACK_COUNTRY for the saved country, with the three
    // extra bundle keys set to -1. It returns early when no country was saved.
    public void attackTutorialFastForward() {
        restoreAdditionalTutorial();
        if (tutorialCountryId == -1) {
            return;
        }
        attackTutorialStarted = true;
        Bundle bundle = new BundleUtil().id(tutorialCountryId).get();
        bundle.putInt("diplomacyEventCountryId", -1);
        bundle.putInt("foreignOfferGems", -1);
        bundle.putInt("messageId", -1);
        GameEngineController.onEvent(EventType.ATTACK_COUNTRY, bundle);
    }

    // Follows the same start-or-resume gate as diplomacyUiLoaded, using the attack preferences and
    // flag.
    public void attackUiLoaded(ViewGroup root) {
        setUiLoaded(true);
        boolean isAttackTutorialFinished = sharedPreferences.getBoolean("AttackTutorialFinished", false);
        if (isAttackTutorialFinished || (!startAdditionalTutorial && additionalStep == 0)) {
            return;
        }
        if (additionalStep == 0) {
            additionalStep = 1;
            sharedPreferences.edit().putBoolean("AttackTutorialInProcess", true).apply();
        } else if (!attackTutorialStarted) {
            return;
        }
        if (root == null) {
            KievanLog.main("InteractiveController " + hashCode() +  " attackUiLoaded(), root is NULL");
        } else {
            KievanLog.main("InteractiveController " + hashCode() +  " attackUiLoaded(), root is NOT NULL");
        }
        clearViews();
        if (root != null) {
            currentRoot = root;
        }
        TimerController.postDelayed(()-> InteractiveController.getInstance().initAttackStep(additionalStep), 70);
    }

    // Draws attack step step. Steps 1 to 3 highlight a whole container with Next visible and
    // isCustomClick set; steps 4 and 5 show text only.
    private synchronized void initAttackStep(int step) {
        KievanLog.main("InteractiveController -> initAttackStep() " + step);
        Context context = GameEngineController.getContext();
        TutorialViewControl tutorialViewControl = (TutorialViewControl) context;
        if (currentRoot == null) {
            KievanLog.user("InteractiveController -> initAttackStep() " + step + " + -> error, currentRoot is null, clear views and stop");
            clearViews();
            return;
        }
        tutorialViewControl.disableBackButton();
        backAllowed = false;
        attackTutorialStarted = true;
        switch (step) {
            case 1: {
                mContext = LocaleManager.setLocale(mContext);
                TutorialObject tutorialStart = getTutorial(step, R.id.countryInfoLayout, -1, -1, false);
                if (!tutorialStart.breakStep) {
                    tutorialStart.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            tutorialStart.recycler.getGlobalVisibleRect(rect);
                            highlightRect(rect);
                            clickableViews.add(rect);
                            isCustomClick = true;
                            tutorialStart.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                showAdviser(mContext.getString(R.string.interactive_attack_hint_1), true, false, true);
                break;
            }
            case 2: {
                TutorialObject tutorialAttack = getTutorial(step, R.id.includeForAttack, -1, -1, false);
                if (!tutorialAttack.breakStep) {
                    tutorialAttack.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            tutorialAttack.recycler.getGlobalVisibleRect(rect);
                            highlightRect(rect);
                            clickableViews.add(rect);
                            isCustomClick = true;
                            tutorialAttack.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                showAdviser(mContext.getString(R.string.interactive_attack_hint_2), true, false, true);
                break;
            }
            case 3: {
                TutorialObject tutorialAttack = getTutorial(step, R.id.sendArmyRecView, -1, -1, false);
                if (!tutorialAttack.breakStep) {
                    tutorialAttack.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            tutorialAttack.recycler.getGlobalVisibleRect(rect);
                            highlightRect(rect);
                            clickableViews.add(rect);
                            isCustomClick = true;
                            tutorialAttack.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                showAdviser(mContext.getString(R.string.interactive_attack_hint_3), true, false, false);
                break;
            }
            case 4: {
                showAdviser(mContext.getString(R.string.interactive_attack_hint_4), true, true, false);
                break;
            }
            case 5: {
                showAdviser(mContext.getString(R.string.interactive_attack_hint_5), false, true, false);
                break;
            }
        }
    }

    // Resumes the meetings tutorial without a country check. Steps 2 to 4 go back to 1 and steps 6
    // to 8 go back to 5, because those steps depend on dialogs that did not survive. Step 9 is
    // flagged so that it picks its own root. The step is then drawn either by MeetingsActivity's
    // meetingsUiLoaded or directly here with a null root, which keeps currentRoot.
    public void meetingsTutorialFastForward(boolean needOpenMeetings) {
        restoreAdditionalTutorial();
        meetingsTutorialStarted = true;
        switch (additionalStep) {
            case 2:
            case 3:
            case 4: {
                additionalStep = 1;
                break;
            }
            case 6:
            case 7:
            case 8: {
                additionalStep = 5;
                break;
            }
            case 9: {
                meetingTutorialIsEnd = true;
                break;
            }
        }
        if (needOpenMeetings) {
            Intent intent = new Intent(GameEngineController.getContext(), MeetingsActivity.class);
            GameEngineController.getContext().startActivity(intent);
        } else {
            meetingsUiLoaded(null);
        }
    }

    // Works like the other *UiLoaded gates, with one extra condition: it returns when there are
    // fewer than 10 non-barbarian countries. A new run also stops the game.
    public void meetingsUiLoaded(ViewGroup root) {
        setUiLoaded(true);
        boolean isMeetingsTutorialFinished = sharedPreferences.getBoolean("MeetingsTutorialFinished", false);
        if (isMeetingsTutorialFinished || (!startAdditionalTutorial && additionalStep == 0)
                || CountriesController.getInstance().getNonBarbarianCountriesAmount() < 10) {
            return;
        }
        if (additionalStep == 0) {
            additionalStep = 1;
            sharedPreferences.edit().putBoolean("MeetingsTutorialInProcess", true).apply();
            CalendarController.getInstance().stopGame();
        } else if (!meetingsTutorialStarted) {
            return;
        }
        if (root == null) {
            KievanLog.main("InteractiveController " + hashCode() +  " meetingsUiLoaded(), root is NULL");
        } else {
            KievanLog.main("InteractiveController " + hashCode() +  " meetingsUiLoaded(), root is NOT NULL");
        }
        clearViews();
        if (root != null) {
            currentRoot = root;
        }
        TimerController.postDelayed(()-> InteractiveController.getInstance().initMeetingsStep(additionalStep), 70);
    }

    // Draws meetings step step; step 0 ends the tutorial. Step 2 saves the dialog root as
    // thirdRoot. Step 4 returns to it after the spinner popup closes, and step 9 uses it unless
    // the run resumed at 9.
    private synchronized void initMeetingsStep(int step) {
        KievanLog.main("InteractiveController -> initMeetingsStep() " + step);
        Context context = GameEngineController.getContext();
        TutorialViewControl tutorialViewControl = (TutorialViewControl) context;
        if (currentRoot == null) {
            KievanLog.user("InteractiveController -> initMeetingsStep() " + step + " + -> error, currentRoot is null, clear views and stop");
            clearViews();
            return;
        }
        tutorialViewControl.disableBackButton();
        backAllowed = false;
        meetingsTutorialStarted = true;
        switch (step) {
            case 0: {
                stopTutorial();
                break;
            }
            case 1: {
                stoppedGame = true;
                mContext = LocaleManager.setLocale(mContext);
                initCurentRoot();
                getTutorial(step, R.id.addAgreement, R.id.addAgreement, -1, false);
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_1), false, false, false);
                break;
            }
            case 2: {
                thirdRoot = currentRoot;
                getTutorial(step, R.id.typeSpinner, R.id.typeSpinner, -1, false);
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_2), false, false, true);
                break;
            }
            case 3: {
                // Picking the highlighted popup entry must draw step 4 without waiting for a
                // screen's uiLoaded, so needInitNext is set.
                needInitNext = true;
                TutorialObject tutorialStart = getTutorial(step, R.id.spinnerPopupList, -1, -1, false);
                if (!tutorialStart.breakStep) {
                    tutorialStart.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The popup's second child (index 1) is highlighted. The list must
                            // already have at least two children when layout fires.
                            View item = ((ListView) tutorialStart.recycler).getChildAt(1);
                            Rect rect = new Rect();
                            item.getGlobalVisibleRect(rect);
                            highlightRect(rect);
                            clickableViews.add(rect);
                            tutorialStart.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_2), false, false, false);
                break;
            }
            case 4: {
                currentRoot = thirdRoot;
                getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_2), false, false, false);
                break;
            }
            case 5: {
                initCurentRoot();
                // Scrolls to and highlights the details button of the row that MeetingsController
                // reports for the meeting.
                getTutorial(step, R.id.emptyRecView, R.id.detailsButton, MeetingsController.getInstance().getMeetingPosition(), false);
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_3), false, false, false);
                break;
            }
            case 6: {
                getTutorial(step, R.id.detailsButton, R.id.detailsButton, -1, false);
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_4), false, false, false);
                break;
            }
            case 7: {
                thirdRoot = currentRoot;
                TutorialObject tutorial = new TutorialObject();
                tutorial.recycler = currentRoot.findViewById(R.id.votesView);
                tutorial.viewTreeObserver = tutorial.recycler.getViewTreeObserver();
                tutorial.viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Rows 1 to max - 1 are highlighted. Example: the last fully visible row
                        // is 4, so rows 1 to 3 are highlighted. With a nonzero meetingId, max is
                        // 6, which gives rows 1 to 5.
                        int max = ((LinearLayoutManager) ((RecyclerView) tutorial.recycler).getLayoutManager()).findLastCompletelyVisibleItemPosition();
                        if (meetingId != 0) max = 6;
                        List<Rect> rects = new ArrayList<>();
                        for (int i = 1; i < max; i++) {
                            addRectToList(rects, getItemRect(tutorial, R.id.ivDeal, i, 0));
                        }
                        for (Rect rect : rects) {
                            clickableViews.add(rect);
                        }
                        highlightRectList(rects);
                        tutorial.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_5), false, false, false);
                break;
            }
            case 8: {
                needInitNext = true;
                getTutorial(step, R.id.yesButton, R.id.yesButton, -1, false);
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_5), false, false, false);
                break;
            }
            case 9: {
                // Cleared before the final text so that stopTutorial resumes the game.
                stoppedGame = false;
                if (!meetingTutorialIsEnd) {
                    currentRoot = thirdRoot;
                } else {
                    initCurentRoot();
                    meetingTutorialIsEnd = false;
                }
                showAdviser(mContext.getString(R.string.interactive_meetings_hint_6), false, true, false);
                break;
            }
        }
    }

    // Insets the item rectangle by the same padding on all four sides.
    private Rect getItemRect(TutorialObject tutorial, int viewId, int position, int padding) {
        return getItemRect(tutorial, viewId, position, padding, padding, padding, padding);
    }

    // Returns null when the row at position is not bound yet. Otherwise it returns viewId's screen
    // rectangle shrunk by the given insets. Example: left 100, right 300 and insets of 16 give 116
    // to 284.
    private Rect getItemRect(TutorialObject tutorial, int viewId, int position, int top, int bottom, int left, int right) {
        RecyclerView.ViewHolder holder = ((RecyclerView) tutorial.recycler).findViewHolderForAdapterPosition(position);
        if (holder == null) return null;

        View item = holder.itemView.findViewById(viewId);
        Rect rect = new Rect();
        item.getGlobalVisibleRect(rect);
        rect.top += top;
        rect.bottom -= bottom;
        rect.left += left;
        rect.right -= right;
        return rect;
    }

    // Keeps null results from getItemRect out of the lists that are drawn and recorded.
    private void addRectToList(List<Rect> list, Rect rect) {
        if (rect == null) return;
        list.add(rect);
    }

    // Holds what getTutorial found. recycler is the view looked up by id, of any type, and
    // viewTreeObserver is its observer. breakStep tells the caller not to add its own listener.
    class TutorialObject {
        public View recycler;
        public ViewTreeObserver viewTreeObserver;
        public boolean breakStep;
    }

    // Restores the additional tutorial's step and country from preferences. When nothing was
    // saved, the step defaults to 1 and the country to -1.
    public void restoreAdditionalTutorial() {
        additionalStep = sharedPreferences.getInt("AdditionalTutorialStep", 1);
        tutorialCountryId = sharedPreferences.getInt("TutorialCountryId", -1);
    }
}
