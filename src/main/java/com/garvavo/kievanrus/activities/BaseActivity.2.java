package com.garvavo.kievanrus.activities;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import androidx.fragment.app.Fragment;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.PopupController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.dialogs.BaseDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.ParleyDialogType;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.DataSaveFor3DBattle;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.LocaleManager;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.droidsonroids.gif.GifDrawable;

/**
 * This is the shared base for game screens. It pauses and resumes the game calendar with the
 * activity lifecycle, handles restart redirects, restores pending 3D battles and parley events,
 * and keeps the device-time check and sell-out timer up to date.
 */
public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged,
        PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated, TutorialViewControl,
        UserSettingsDialog.UserMenuClickListener, UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener, ViewCloseListener,
        BigResearchUpdated, ParleyWarUpdated {

    /**
     * Static fields keep their values across activity instances and recreation.
     */
    private static boolean isStart;
    private static boolean showCloudSave;
    private OpenSansTextView sellOutTime;
    private static String timeLeftValue;
    private int hours, minutes;
    private boolean isPlayBtnAnimation = false;
    private boolean leaderboardIsShown;
    private GameEngineController gameController;

    protected static boolean lastActivityMap;
    protected static boolean startOpen3DMap;
    public static ParleyDialogType parleyDialogType;
    public static int parleyDialogCountryId;
    public static boolean parleyDustingEyes;
    public static int isStartOpen = 0;
    protected FrameLayout activityContent;
    private LoadingRestartTask restartTask;
    private PhoneStateListener phoneStateListener;
    public GifDrawable adAnimation;
    private GifDrawable sellOutAnimation;
    public boolean paused = true;
    public boolean savedInstanceStateDone;
    private boolean playAnimationStarted;
    private Handler playAnimationHandler = new Handler();
    private static boolean delayPlayAnimation;
    SharedPreferences sharedPreferences;
    private Animation playBtnAnim;
    private ImageView ivPlayAnimFrame;

    protected ImageView pointerFirstCell;
    protected ImageView pointerSecondCell;
    protected ImageView pointerThirdCell;
    protected CustomShapeButton menuButton;
    protected CustomShapeButton shopButton;
    protected InterceptorLayout fullView;
    boolean isStartNewActivity;
    protected PopupWindow popupWindow;

    @Override
    protected void onResume() {
        KievanLog.main("BaseActivity -> onResume() <- " + this.getClass().getSimpleName());
        super.onResume();
        menuButton.setChecked(false);
        savedInstanceStateDone = false;
        paused = false;

        if (GameEngineController.isRestartInProcess()) {
            if (!sharedPreferences.getBoolean("RestartLoadingStatus", false)) {
                KievanLog.main("BaseActivity -> LoadingRestartTask -> onResume gameLoaded, isCancelled == false, restartLoadingError == false");
                clearPendingDialogs();
                Intent main = new Intent(BaseActivity.this, MainActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BaseActivity.this.startActivity(main);
                BaseActivity.this.enableClicks();
                gameController.setRestartInProcess(false);
            }
        }

        GameEngineController.getInstance().setControllerRestarted(false);

        // The restart is still in process only when the loading status flag stopped the redirect
        // above. In that case the rest of the resume work is skipped.
        if (GameEngineController.isRestartInProcess()) {
            return;
        }
        CalendarController calendar = CalendarController.getInstance();

        int isDefeated = calendar.getGameTime().getIsDefeated();
        if (isDefeated == 1) {
            KievanLog.main("BaseActivity -> onStart -> Game is in defeated state, show dialog");
            calendar.pauseGame();
            onEvent(EventType.DEFEAT, new BundleUtil()
                    .bool(sharedPreferences.getString("DefeatCause", "POPULATION").equals("POPULATION")).get());
        }
        populationChanged();
        playerBudgetUpdated();
        updateGemsUI();
        checkBanditsInfluence();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNewsUI();
                updateRatingUI();
                updateResearchUI();
                updateAddingToolbarAdapter();
                updateSelectedAdditionalToolbar();
            }
        });

        // This is read once here, so the delay below is fixed by the flag's value at resume time,
        // even if the flag changes before the runnable runs.
        final boolean restartProcessError = sharedPreferences.getBoolean("RestartLoadingStatus", false);

        // Clicks stay disabled until the delayed reloadApp runnable re-enables them under the same
        // no-war-end condition.
        if (InvasionController.getInstance().getCurrentWarEnd() == null) {
            disableClicks();
        }
        // This repeats the restart check above after a delay. It waits 1500 ms when a restart
        // loading error was flagged, otherwise it runs on the next tick.
        TimerController.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (GameEngineController.isRestartInProcess()) {
                            if (!sharedPreferences.getBoolean("RestartLoadingStatus", false)) {
                                KievanLog.main("BaseActivity -> LoadingRestartTask -> onStart gameLoaded, isCancelled == false, restartLoadingError == false");
                                clearPendingDialogs();
                                Intent main = new Intent(BaseActivity.this, MainActivity.class);
                                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                BaseActivity.this.startActivity(main);
                                BaseActivity.this.enableClicks();
                                gameController.setRestartInProcess(false);
                            }
                        }
                    }
                },
                restartProcessError ? 1500L : 0L
        );


        Runnable reloadApp = new Runnable() {
            @Override
            public void run() {
                // A reload happens only when the UI has not loaded, no restart is running, state
                // was not saved, and the tutorial has passed step 0.
                if (!InteractiveController.getInstance().isUiLoaded() && !GameEngineController.isRestartInProcess() && !savedInstanceStateDone) {
                    if (InteractiveController.getInstance().getStep() > 0) {
                        reloadApp();
                    }
                }
                if (!GameEngineController.isRestartInProcess() && InvasionController.getInstance().getCurrentWarEnd() == null) {
                    BaseActivity.this.enableClicks();
                }
            }
        };

        TimerController.postDelayed(reloadApp, 400L);

        if (fullView != null) {
            PopupController.getInstance().setParentRoot((ViewGroup) fullView.findViewById(R.id.activity_container));
        }

        updateCalendarView(calendar.getCurrentDateString());
        updateGameSpeed(calendar.getCheckedButton());

        GameEngineController.bindContext(this);
        // Outside the 3D map, the game resumes unless a no-tap period is active or the map is
        // loading. The no-tap period is cleared only when the map is not loading.
        if (!(this instanceof Map3DActivity)) {
            boolean temp = gameController.isMapLoading();
            if (calendar.isNoTapPeriod() || temp) {
                if (!temp) {
                    calendar.setNoTapPeriod(false);
                }
            } else {
                calendar.resumeGame();
            }
            // These two flags each force one resume and are then cleared.
            if (lastActivityMap) {
                calendar.resumeGame();
                lastActivityMap = false;
            }
            if (leaderboardIsShown) {
                CalendarController.getInstance().resumeGame();
                leaderboardIsShown = false;
            }
        }
        // A scale of -1 flips the pointers vertically.
        pointerFirstCell.setScaleY(-1f);
        pointerSecondCell.setScaleY(-1f);
        pointerThirdCell.setScaleY(-1f);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (sharedPreferences.getBoolean("NewspaperAnimation", false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startNewspaperAnimation();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopNewspaperAnimation();
                }
            });
        }
        updateMessagesButton();

        GameServicesController.getInstance().checkIfSignedIn(this);
        playMusic();
        // The sell-out animation restarts from frame 0 unless the start animation is flagged.
        // onPause stores the current frame under the same key.
        if (!GameEngineController.getInstance().isStartAnimationSellOut) {
            GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
        }
        addTimerForSellOut();
        updateSideButtons();
        if (UserSettingsController.getUserFirstStartDate() != null) {
            CalendarController.getInstance().tomorrow = UserSettingsController.getUserFirstStartDate();
            CalendarController.getInstance().tomorrow.add(Calendar.DATE, 1);
            // The difference is in whole hours from the device clock to one day after the first
            // start date. A result of 24 or more means the device clock is before the first start
            // date, so the time is treated as wrong. For example, first start day D at 10:00 gives
            // a target of D+1 10:00. A device time of D-1 09:00 is 49 hours away and counts as
            // wrong, while D 12:00 is 22 hours away and counts as normal.
            if (((CalendarController.getInstance().tomorrow.getTime().getTime() - new GregorianCalendar().getTime().getTime()) / (1000L * 60 * 60)) >= 24) {
                if (!CalendarController.getInstance().isErrorTime) {
                    CalendarController.getInstance().now = new GregorianCalendar();
                    // This is the first start date (tomorrow minus one day) shifted by the hours
                    // and minutes offsets. GregorianCalendar is lenient by default, so overflowing
                    // fields roll over. For example, 22:30 plus 3 h 45 min sets hour 25 and minute
                    // 75, which becomes 02:15 on the next day.
                    CalendarController.getInstance().now.set(
                            CalendarController.getInstance().tomorrow.get(Calendar.YEAR),
                            CalendarController.getInstance().tomorrow.get(Calendar.MONTH),
                            CalendarController.getInstance().tomorrow.get(Calendar.DATE) - 1,
                            CalendarController.getInstance().tomorrow.get(Calendar.HOUR_OF_DAY) + hours,
                            CalendarController.getInstance().tomorrow.get(Calendar.MINUTE) + minutes,
                            CalendarController.getInstance().tomorrow.get(Calendar.SECOND));
                    CalendarController.getInstance().isErrorTime = true;
                    GameEngineController.getShared().edit().putInt("LastHour", hours).apply();
                    GameEngineController.getShared().edit().putInt("LastMinute", minutes).apply();
                    UserSettingsController.SaveNowDate(CalendarController.getInstance().now);
                } else {
                    if (CalendarController.getInstance().now == null) {
                        CalendarController.getInstance().now = new GregorianCalendar();
                        hours = GameEngineController.getShared().getInt("LastHour", 0);
                        minutes = GameEngineController.getShared().getInt("LastMinute", 0);
                        CalendarController.getInstance().now.add(Calendar.HOUR_OF_DAY, hours);
                        CalendarController.getInstance().now.add(Calendar.MINUTE, minutes);
                        CalendarController.getInstance().isErrorTime = true;
                    }
                }
                TimerController.getInstance().startWrongTime();
            } else {
                CalendarController.getInstance().isErrorTime = false;
                if (CalendarController.getInstance().now == null) {
                    CalendarController.getInstance().now = new GregorianCalendar();
                }
                // These are absolute differences of the hour and minute fields, not the total
                // elapsed time. With the stored time at 10:50 and the device at 12:10, minutes is
                // |10-50| = 40 and hours is |12-10| = 2.
                minutes = (new GregorianCalendar().get(Calendar.MINUTE) - CalendarController.getInstance().now.get(Calendar.MINUTE));
                if (minutes < 0) {
                    minutes = -minutes;
                }
                hours = (new GregorianCalendar().get(Calendar.HOUR_OF_DAY) - CalendarController.getInstance().now.get(Calendar.HOUR_OF_DAY));
                if (hours < 0) {
                    hours = -hours;
                }
            }
            updateTimerText();
        } else {
            isStart = false;
        }
        // The parley failure event is raised once and then cleared. It is not raised while a new
        // activity is starting or when the parley war screen is the current context.
        if (parleyDialogType != null && !isStartNewActivity
                && !(GameEngineController.getContext() instanceof ParleyWarActivity)) {
            onEvent(EventType.PARLEY_FAIL, new BundleUtil().id(parleyDialogCountryId).type(parleyDialogType.name()).get());
            parleyDialogType = null;
        }
        if (parleyDustingEyes) {
            GameEngineController.onEvent(EventType.DUSTING_EYES, null);
            parleyDustingEyes = false;
        }

        boolean isMainActivity = this instanceof MainActivity;
        // && binds tighter than ||. Other activities pass this part, while MainActivity passes
        // only when no top activity is recorded.
        if ((!isMainActivity || GameEngineController.getTopActivity() == null && isMainActivity)
                && (!isStartNewActivity || GameEngineController.getInstance().isStartDialog)) {
            if (!Map3DActivity.noRestoreBattle) {
                InvasionController.getInstance().isShowEventFirstStart();
            }
        }

        updateAdButton();

        if (showCloudSave) {
            showCloudSaveFromMenu();
        }


        KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onResume() == FALSE, " + savedInstanceStateDone);
        militaryActionsUpdated();
        if (GameEngineController.getSave3DRepository() != null && UserSettingsController.getInstance().getMapOpen() &&
                !(GameEngineController.getContext() instanceof Map3DActivity)) {
            // An invasionId of -1 means unset, so the id stored in user settings is used.
            if (GameEngineController.getSave3DGameController().invasionId == -1) {
                GameEngineController.getSave3DGameController().invasionId = UserSettingsController.getInstance().getInvasionId();
            }
            DataSaveFor3DBattle.setInvasionId(GameEngineController.getSave3DGameController().invasionId);
            DataSaveFor3DBattle.setIsPlayerAttack(InvasionController.getInstance()
                    .getInvasionById(GameEngineController.getSave3DGameController().invasionId).getInvaderCountryId()
                    == PlayerCountry.getInstance().getId());
            DataSaveFor3DBattle.setCount(UserSettingsController.getInstance().getCountDetachmentsOnStart());
            open3DMap();
        } else if (GameEngineController.getSave3DRepository().isPlayerDetachmentOneAndDead()
                && GameEngineController.getSave3DRepository().isBotDetachmentOneAndDead()) {
            // When both sides are down to one dead detachment, the battle is ended. It counts
            // toward the player's battles only if it was not auto-resolved.
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().isEndGame = true;
                if (!GameController.ourInstance().isAuto) {
                    AchievementController.getInstance().countPlayerBattle();
                }
                GameController.ourInstance().isAuto = false;
                GameController.ourInstance().updateDialog();
                // The game reference is dropped so the ended battle is not reused.
                if (Map3DFragment.myGdxGame != null) {
                    Map3DFragment.myGdxGame.setToNullGameController();
                    Map3DFragment.myGdxGame = null;
                }
            }
        }

        if (GameEngineController.getTopActivity() != null) {
            if (GameEngineController.getTopActivity().getName().toString().equals("class com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog")) {
                onEvent(EventType.PLAYER_COUNTRY_INFO, new Bundle());
            }
        }

        if (!isStartNewActivity) {
            InteractiveController.getInstance().checkIfTutorialInProcess();
        }

        // Screen size is recalculated after a restart of the sell-out timer. A change in height or
        // width triggers a full reload.
        if (SellOutInfoController.getInstance().timerRestart) {
            int height = DisplayMetricsHelper.getScreenHeight();
            int width = DisplayMetricsHelper.getScreenWidth();
            GameEngineController.getDisplayMetrics().calculateSizeScreen(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
            if (height != DisplayMetricsHelper.getScreenHeight() || width != DisplayMetricsHelper.getScreenWidth()) {
                reloadApp();
            }
            SellOutInfoController.getInstance().sellOutTime = System.currentTimeMillis();
            SellOutInfoController.getInstance().timerRestart = false;
        }

        // The play button animation runs only before the first play press and at tutorial step 0.
        // It waits 2500 ms if onPause cut a running animation short, otherwise 400 ms. The longer
        // delay is used once.
        isPlayBtnAnimation = !sharedPreferences.getBoolean("FirstPlayPress", false) && InteractiveController.getInstance().getStep() == 0;
        if (isPlayBtnAnimation) {
            playAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPlayBtnAnimation();
                }
            }, delayPlayAnimation ? 2500L : 400L);

            delayPlayAnimation = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sellOutAnimation != null) {
            GameEngineController.getShared().edit().putInt("indexFrame", sellOutAnimation.getCurrentFrameIndex()).apply();
        }
        KievanLog.main("BaseActivity -> onPause() <- " + this.getClass().getSimpleName());
        savedInstanceStateDone = true;

        // Saving is skipped while a restart task is running.
        if (restartTask == null || (restartTask.getStatus() != AsyncTask.Status.RUNNING)) {
            saveGame(false, true);
        }

        paused = true;
        // The speed is saved before pausing, so the recorded speed is the one in use before the
        // pause. The game is not paused when a 3D map open is pending or a war end is current.
        if (!BaseActivity.startOpen3DMap && InvasionController.getInstance().getCurrentWarEnd() == null) {
            CalendarController calendar = CalendarController.getInstance();
            calendar.saveLastSpeed();
            calendar.pauseGame();
        }
        saveStateAnimateMilitaryAnimate();

        KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onPause() == TRUE, " + savedInstanceStateDone);
        if (InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            GameEngineController.getInstance().closeAllDialogs();
        }

        if (isPlayBtnAnimation && playBtnAnim != null) {
            if (playBtnAnim.hasStarted() && !playBtnAnim.hasEnded()) {
                // Flags an interrupted animation so the next resume starts it after the longer
                // delay.
                delayPlayAnimation = true;
            }
            ivPlayAnimFrame.setVisibility(View.GONE);
            ivPlayAnimFrame.clearAnimation();
            playAnimationStarted = false;
        }
        // Removes pending play-animation posts so none run while paused.
        playAnimationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KievanLog.main("BaseActivity -> onStop() <- " + this.getClass().getSimpleName());

        TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (manager != null && phoneStateListener != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        adAnimation.seekToFrame(0);
        adAnimation.stop();
        if (sellOutAnimation != null) {
            sellOutAnimation.seekToFrame(0);
            sellOutAnimation.stop();
        }

        shopButton.setChecked(false);
        // This counter is decremented on every stop.
        --BaseActivity.isStartOpen;
        tutorialBackgroundRestartWindow();
        UpdatesListener.remove(this);

        TimerController.getInstance().onStopCountryTimer();
        // The loading dialog is dismissed on stop when it is a BaseDialog.
        Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag("loading-dialog");
        if (fragmentToRemove instanceof BaseDialog) {
            ((BaseDialog) fragmentToRemove).dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KievanLog.main("BaseActivity -> onDestroy() <- " + this.getClass().getSimpleName());

        clearPendingDialogs();
    }

    public FrameLayout getActivityContent() {
        return activityContent;
    }

    public String getTimeLeftValue() {
        return timeLeftValue;
    }

    /**
     * The value is stored in a static field, so all activity instances share it.
     */
    private void setTimeLeft(String timeLeftValue) {
        BaseActivity.timeLeftValue = timeLeftValue;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    /**
     * Restarts from SplashActivity, clears the back stack and finishes this activity.
     */
    public void reloadApp() {
        KievanLog.main("BaseActivity -> reloadApp()");
        Intent restartActivity = new Intent(GameEngineController.getContext(), SplashActivity.class);
        restartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GameEngineController.clearBackStack();
        startActivity(restartActivity);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This flag is also set in onPause and cleared in onResume. While it is set, the delayed
        // reload in onResume does nothing.
        savedInstanceStateDone = true;
        KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onSaveInstanceState() == TRUE, " + savedInstanceStateDone);
    }
}
