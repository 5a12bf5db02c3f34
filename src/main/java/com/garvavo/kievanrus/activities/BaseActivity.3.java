package com.garvavo.kievanrus.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.GameOverDialog;
import com.garvavo.kievanrus.dialogs.LoadingCloudSaveDialog;
import com.garvavo.kievanrus.dialogs.LoadingDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.services.GoogleCloudSave;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.SignInUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.SaveGameManager;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BaseBillingActivity implements MessagesUpdated,
        OnDayChanged,
        PopulationUpdated,
        MilitaryActionsUpdated,
        NewspaperUpdated,
        TutorialViewControl,
        UserSettingsDialog.UserMenuClickListener,
        UserSettingsDialog.GooglePlayServicesListener,
        View.OnClickListener,
        ViewCloseListener,
        BigResearchUpdated,
        ParleyWarUpdated {

    private GameEngineController gameController;
    private LoadingRestartTask restartTask;
    protected PopupWindow popupWindow;
    protected ImageView pointerSecondCell;
    protected ImageView pointerFirstCell;
    protected ImageView pointerThirdCell;
    public static boolean backClickTutorial;
    private Bitmap coverImage;

    protected LoadingDialog loadingDialog;
    private LoadingCloudSaveDialog loadingCloudSaveDialog;
    private int selectedCell;
    SharedPreferences sharedPreferences;
    public boolean isBackPressed = false;

    /** методы BaseActivity:
     High:
     onKeyDown()
     onBackPressed()
     restartGame()
     onActivityResult()

     Utils:
     dismissAllDialogs()
     restartGameIfError()*/

    @Override
    public void onBackPressed() {
        // The outer check lets back through only when there is no tutorial at all (step 0 and no
        // additional tutorial), or when a caller set isBackPressed first. Otherwise the press is
        // dropped.
        KievanLog.main("BaseActivity -> onBackPressed()");
        HighlightController.getInstance().setHighlightTypeTempNull();
        // эта проверка перепрыгивает дальше при Back Pressed из-за туториала
        if (GameEngineController.getInstance().isBackPressedActive()
                && !HighlightController.getInstance().subscriptionNeedClick
                && (GameEngineController.getContext() instanceof BaseGdxActivity || !GameEngineController.getInstance().isMapActive())
                && ((InteractiveController.getInstance().getStep() == 0 && !InteractiveController.getInstance().isAdditionalTutorialStarted()) || isBackPressed)) {
            // At step 0 the flag is reset so the plain pop further down runs.
            if (InteractiveController.getInstance().getStep() == 0) {
                isBackPressed = false;
            }
            if (InteractiveController.getInstance().getStep() != 0
                    || InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                // This branch closes the screen itself, so it needs backAllowed. onKeyDown clears
                // backAllowed, so a hardware back during a tutorial never lands here.
                if (InteractiveController.getInstance().isBackAllowed() && !backClickTutorial) {
                    // Held for 500 ms so a repeated press cannot approve a second tutorial action
                    // or pop a second screen.
                    backClickTutorial = true; // по-умолчанию backClickTutorial == false
                    InteractiveController.getInstance().approveAction();
                    TimerController.postDelayed(() -> backClickTutorial = false, 500);
                    super.onBackPressed();
                    GameEngineController.removeTopActivity();
                    Intent intentFromBackstack = GameEngineController.getIntentFromBackstack();
                    if (intentFromBackstack != null) {
                        startActivity(intentFromBackstack);
                    } else if (GameEngineController.getTopActivity() != null) {
                        // The comparison is against the full text including the "class " prefix.
                        // Renaming or moving that dialog silently stops the event from being
                        // raised.
                        if (GameEngineController.getTopActivity().getName().toString()
                                .equals("class com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog")) {
                            onEvent(EventType.PLAYER_COUNTRY_INFO, new Bundle());
                        }
                    }
                } else if ((InteractiveController.getInstance().getStep() == 31
                        || InteractiveController.getInstance().isLastTutorialStep())) {
                    InteractiveController.getInstance().approveAction();
                    InteractiveController.getInstance().stopTutorial();
                    isBackPressed = true;
                    InteractiveController.getInstance().backAllowed = true;
                } else {
                    // isBackPressed stays true so the pop at the end of this method is skipped
                    // while the confirmation is shown.
                    isBackPressed = true;
                    InteractiveController.getInstance().backAllowed = true;
                    // показываем это диалоговое окно
                    if (GameEngineController.getShared()
                            .getBoolean("GoogleSignInTried", false)
                            || (InteractiveController.getInstance().getStep() == 0)) {
                        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                                .mes(R.string.interactive_confirmation)
                                .confirm(StorageListener.put(() -> InteractiveController.getInstance().confirmStopAnyTutorial()))
                                .get());
                    } else {
                        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                                .mes(R.string.interactive_hint_21)
                                .confirm(StorageListener.put(() -> InteractiveController.getInstance().confirmStopAnyTutorial()))
                                .get());
                    }
                }
            }

            // An open highlight takes the back press. It is closed and the game resumed, and the
            // screen stays where it is.
            if (!HighlightController.getInstance().isCloseHighlight()) {
                onHighlightViewClosed();
                CalendarController.getInstance().resumeGame();
                return;
            }
            // Only reached when no tutorial branch claimed the press. Otherwise the screen would
            // be popped twice or while a confirmation is showing.
            if (!isBackPressed) {
                super.onBackPressed();
                GameEngineController.removeTopActivity();
                Intent intentFromBackstack = GameEngineController.getIntentFromBackstack();
                if (intentFromBackstack != null) {
                    startActivity(intentFromBackstack);
                }
            }
        }
    }

    /**
     * Нажатие на кнопку Back (назад)
     *
     * @param keyCode код кнопки
     * @param event   событие
     * @return если не нажата кнопка Back, возвращает обычное событие нажатия на кнопку
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Debounce for key presses: while backClickTutorial is set, every key is swallowed by
        // returning false, and the flag clears itself 200 ms later. The flag is static, so the
        // same window also blocks back handling in onBackPressed and in tutorial dialogs of any
        // activity.
        if (!backClickTutorial) {
            backClickTutorial = true;
            TimerController.postDelayed(() -> backClickTutorial = false, 200);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // During a tutorial, backAllowed is cleared and isBackPressed is set before
                // calling onBackPressed. That lets its outer check pass and sends it to the
                // confirmation or stop-tutorial branches instead of plainly closing the screen.
                if (InteractiveController.getInstance().isAdditionalTutorialStarted()
                        || (InteractiveController.getInstance().getStep() > 0)) {
                    InteractiveController.getInstance().backAllowed = false;
                    isBackPressed = true;
                    onBackPressed();
                    return false;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    /**
     * Dialogs receive key events before the activity, so a tutorial dialog needs this listener to
     * get the same back handling. It shares the static 200 ms flag, so the up event of the same
     * press is normally ignored too.
     */
    public void onBackPressedForTutorialDialog(Dialog dialog) {
        //onBackPressed() нужен дополнительно для диалоговых окон,
        // при отключенном onKeyDown() в BaseActivity
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (!backClickTutorial) {
                    backClickTutorial = true;
                    TimerController.postDelayed(() -> backClickTutorial = false, 200);

                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (InteractiveController.getInstance().isAdditionalTutorialStarted()
                            || (InteractiveController.getInstance().getStep() > 0))) {
                        // Dialogs whose window contains R.id.root are simply dismissed. Others
                        // hand the press to the activity's tutorial handling.
                        if (((Dialog) dialogInterface).getWindow() != null
                                && ((Dialog) dialogInterface).getWindow().findViewById(R.id.root) != null) {
                            isBackPressed = false;
                            dialogInterface.dismiss();
                        } else {
                            InteractiveController.getInstance().backAllowed = false;
                            isBackPressed = true;
                            onBackPressed();
                            return false;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_BACK
                            && !InteractiveController.getInstance().isAdditionalTutorialStarted()
                            && (InteractiveController.getInstance().getStep() == 0)) {
                        dialogInterface.dismiss();
                    }
                }
                // Returning false leaves the event unconsumed, so the dialog's own key handling
                // still sees it.
                return false;
            }
        });
    }

    /**
     * Перезапуск игры, когда загрузка новой кампании или загрузка старой
     */

    public void restartGame(boolean delay) {
        // The restart flag and disabled clicks take effect at once. The rest waits 1000 ms when
        // delay is true, so taps during that gap cannot reach the old game.
        gameController.setRestartInProcess(true);
        cancelNotification();
        disableClicks();
        OnOneClickListener.globalClick(delay);

        TimerController.postDelayed(() -> {
            dismissAllDialogs(getSupportFragmentManager());
            // Stored before the task starts, so an interrupted restart leaves the flag set.
            sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
            submitHighScore();
            UserSettingsController.init();

            GameEngineController.setMainToolBarIsVisible(true);
            CalendarController.getInstance().switchToPauseButton();
            CalendarController.getInstance().setSideCheckedButton(R.id.btGemsGold);

            // A new campaign starts at tutorial step 1 only when the launch tutorial is enabled in
            // settings.
            if (UserSettingsController.isLaunchTutorial()) {
                InteractiveController.getInstance().setStep(1);
            } else {
                InteractiveController.getInstance().setStep(0);
            }

            // Each restart replaces both the task and the dialog.
            restartTask = new LoadingRestartTask();
            loadingDialog = new LoadingDialog();
            restartTask.execute();

            sharedPreferences.edit().putBoolean("NewGameLoadingStatus", true).apply();

            // Purchase counters get their initial values only if none of the constant purchases
            // have been stored yet.
            if (!InAppShopController.getInstance().hasSharedAnyConstantsPurchases()) {
                InAppShopController.getInstance().setPurchasesInitialValue(InAppPurchaseType.EPIDEMIES);
                InAppShopController.getInstance().setPurchasesInitialValue(InAppPurchaseType.RIOTS);
                InAppShopController.getInstance().setPurchasesInitialValue(InAppPurchaseType.ATTACKS);
            }
        }, delay ? 1000 : 0);
    }

    protected void restartGameIfError() {
        KievanLog.main("BaseActivity -> restartGameIfError() checking...");
        // Starts a recovery restart when no restart is running or no loading dialog exists.
        if (!GameEngineController.isRestartInProcess() || loadingDialog == null) {
            KievanLog.main("restartGameIfError() ERROR IN MAIN RESOURCES, RESTARTING GAME...");
            CalendarController.getInstance().stopGame();
            sharedPreferences.edit().putBoolean("RestoreLoadingStatus", true).apply();
            gameController.setRestartInProcess(true);
            restartTask = new LoadingRestartTask();
            loadingDialog = new LoadingDialog();
            restartTask.execute();
            // On API 28 and above there is one watchdog after 1500 ms. If the loading dialog has
            // not been added by then, the task is cancelled and started again once, with no
            // further retries.
            if (Build.VERSION.SDK_INT >= 28) {
                GameEngineController.runOnUiThread(() -> {
                    Runnable runnable = () -> {
                        // проверяем статус загрузки
                        if (!loadingDialog.isAdded()) {
                            // если она зависла
                            if (restartTask != null) {
                                // то принудительно ее заканчиваем и запускаем заново
                                restartTask.cancel(true);
                                gameController.setRestartInProcess(true);
                                restartTask = new LoadingRestartTask();
                                loadingDialog = new LoadingDialog();
                                restartTask.execute();
                            }
                        }
                    };
                    new Handler(Looper.getMainLooper()).postDelayed(runnable, 1500);
                });
            }
        }
    }

    /**
     * Закрывает все диалоги, кроме GameOverDialog, включая вложенные
     */
    public void dismissAllDialogs(FragmentManager fManager) {
        // Walks every added fragment and recurses into its child manager, so nested dialogs are
        // closed too. GameOverDialog is kept open.
        List<Fragment> fragments = fManager.getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                if (fragment instanceof DialogFragment && !(fragment instanceof GameOverDialog)) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // результат входа GooglePlay сервиса
        if (requestCode == 9001) {
            KievanLog.google("Base Activity -> onActivityResult() -> Google sign in: started...");

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when sign-in failed. The catch then clears the
                // game service clients.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                GamesClient gamesClient = Games.getGamesClient(BaseActivity.this, account);
                // Play Games popups are shown in R.id.popupView at bottom centre.
                gamesClient.setViewForPopups(findViewById(R.id.popupView));
                gamesClient.setGravityForPopups(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                onConnected(account);
                if (AchievementController.getController() != null) {
                    AchievementController.getController().resetGlobalAchievements();
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                String message = e.getMessage();
                if (message == null || message.isEmpty()) {
                    message = "Error, status code: " + e.getStatusCode();
                }

                onDisconnected();

                KievanLog.google("Google Api ERROR: " + message);
            }
        } else if (data != null && data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
            // Load a snapshot.
            if (!GameEngineController.isNetworkAvailable()) {
                // Without network, nothing is loaded.
                GameEngineController.onEvent(
                        EventType.EVENT_INFO,
                        new BundleUtil()
                                .mes(R.string.in_app_shop_error_no_internet)
                                .get());
                return;
            }
            GameEngineController.disableClicks();
            GameEngineController.onEvent(EventType.PAUSE_CONFIRM_DIALOG, new BundleUtil()
                    .mes(R.string.cloud_warning)
                    .confirm(StorageListener.put(() -> {
                        // Checked again at confirm time because a restart may have started while
                        // the dialog was open.
                        if (!GameEngineController.isRestartInProcess()) {
                            loadSnapshot(data);
                        }
                    }))
                    .negate(StorageListener.put(() -> {
                        CalendarController.getInstance().resumeGame();
                    }))
                    .get());
        } else if (data != null && data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
            // Create a new snapshot
            CloudLoadingSaveTask cloudLoadingSaveTask = new CloudLoadingSaveTask();
            loadingCloudSaveDialog = new LoadingCloudSaveDialog();
            cloudLoadingSaveTask.execute(this);
        } else if (requestCode == 9003
                || requestCode == 9004
                || requestCode == 9009) {
            CalendarController.getInstance().resumeGame();
            AdsController.getInstance().reset();
        } else {
            CalendarController.getInstance().resumeGame();
        }
    }

    /**
     * The in-memory and stored restart flags are set before loading. endRestartLoadingCloudGame is
     * the counterpart that clears them on every exit path.
     */
    private void loadSnapshot(Intent data) {
        gameController.setRestartInProcess(true);
        gameController.setCloudRestartInProcess(true);
        disableClicks();
        loadingDialog = new LoadingDialog();
        loadingDialog.updateProgressBar(0);
        loadingDialog.show(getSupportFragmentManager(), "snapshotLoading");
        sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
        sharedPreferences.edit().putBoolean("CloudRestartLoadingStatus", true).apply();
        GoogleSignInAccount googleSignInAccount = GameServicesController.getInstance().getGoogleSignInAccount();
        // Without an account the load cannot start, so the user is signed out and the loading
        // state is cleared.
        if (googleSignInAccount == null) {
            KievanLog.main("BaseActivity -> loadSnapshot() ERROR googleSignInAccount is NULL! Aborting and signing out.");
            signOut();
            endRestartLoadingCloudGame();
            return;
        }
        SnapshotsClient snapshotsClient = Games.getSnapshotsClient(BaseActivity.this, googleSignInAccount);
        SnapshotMetadata snapshotMetadata =
                data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
        // Load the game data from the Snapshot
        GoogleCloudSave.getInstance().load(snapshotsClient, snapshotMetadata, new SaveGameManager.OnLoadResult() {
            @Override
            public void onLoadSuccess(byte[] bytes) {
                KievanLog.google("GoogleCloudSave BaseActivity -> onActivityResult -> Loading snapshot -> onLoadSuccess() Game loaded!");
                JSONObject jObj = new JSONObject();
                // Bytes are decoded with the platform default charset. If parsing fails, an empty
                // JSONObject is still passed on to the restart task.
                String jsonStr = new String(bytes);
                try {
                    jObj = new JSONObject(jsonStr);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                new CloudLoadingRestartTask().execute(jObj);
            }

            @Override
            public void onLoadFailure() {
                KievanLog.google("GoogleCloudSave BaseActivity -> onActivityResult -> Loading snapshot -> onLoadFailure() Failed!");
                // On failure the back stack is cleared and MainActivity is brought to the top with
                // CLEAR_TOP.
                endRestartLoadingCloudGame();
                CalendarController.getInstance().resumeGame();
                GameEngineController.clearBackStack();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Undoes everything loadSnapshot set: clicks, dialog, both restart flags and both stored
     * statuses.
     */
    public void endRestartLoadingCloudGame() {
        enableClicks();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        gameController.setRestartInProcess(false);
        gameController.setCloudRestartInProcess(false);
        sharedPreferences.edit().putBoolean("RestartLoadingStatus", false).apply();
        sharedPreferences.edit().putBoolean("CloudRestartLoadingStatus", false).apply();
    }

    public void updateSelectToolbar(int btId, OpenSansTextView tvQuantity, ImageView ivIcon) {
        Enum type = UserSettingsController.getResToolbar(btId);
        // Resource values are shown with HALF_UP rounding, so ties round away from zero.
        NumberHelp.set(tvQuantity, PlayerCountry.getInstance().getResourcesByType(type), 0, RoundingMode.HALF_UP);
        ivIcon.setImageResource(IconFactory.getResourceTrade(type.name()));
    }

    public void recyclerViewClicked(Enum clickedResource) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The setting is written only when a different resource was picked.
        if (clickedResource != UserSettingsController.getResToolbar(selectedCell)) {
            UserSettingsController.setResToolbar(selectedCell, clickedResource);
            updateSelectedAdditionalToolbar();
        }

        // Negating scaleY flips the cell's pointer (1 becomes -1 and back). Cells other than 1 to
        // 3 flip nothing.
        if (selectedCell == 1) {
            pointerFirstCell.setScaleY(-pointerFirstCell.getScaleY());
        } else if (selectedCell == 2) {
            pointerSecondCell.setScaleY(-pointerSecondCell.getScaleY());
        } else if (selectedCell == 3) {
            pointerThirdCell.setScaleY(-pointerThirdCell.getScaleY());
        }
    }

    /**
     * The capture runs in a layout listener, so this returns the bitmap from an earlier layout
     * pass. The first call may return null.
     */
    public Bitmap getScreenShot() {
        final View root = getWindow().getDecorView().getRootView();
        if (root == null) {
            return null;
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    //Create a bitmap the size of the scene view.
                    final Bitmap tempBitmap = Bitmap.createBitmap(
                            DisplayMetricsHelper.getScreenWidth(),
                            DisplayMetricsHelper.getScreenHeight(),
                            Bitmap.Config.ARGB_8888);

                    //Create a canvas with the specified bitmap to draw into
                    final Canvas tempCanvas = new Canvas(tempBitmap);

                    //Manually re-layout the root view, then redraw it into the specified canvas
                    root.layout(0, 0,
                            DisplayMetricsHelper.getScreenWidth(),
                            DisplayMetricsHelper.getScreenHeight());
                    root.draw(tempCanvas);

                    // Keeps the top third, then halves it. For example, 1080x1920 becomes 1080x640
                    // and then 540x320.
                    Bitmap tempBitmapHelf = Bitmap.createBitmap(tempBitmap, 0, 0,
                            tempBitmap.getWidth(), tempBitmap.getHeight() / 3);

                    //scale the top third down to half size
                    coverImage = Bitmap.createScaledBitmap(tempBitmapHelf,
                            tempBitmapHelf.getWidth() / 2,
                            tempBitmapHelf.getHeight() / 2,
                            false);

                    // The listener removes itself only after a successful capture. After an
                    // exception it stays registered and retries on the next layout.
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    KievanLog.log("BaseActivity -> getScreenshot -> Failed to create screenshot, " + e);
                    coverImage = null;
                } finally {
                    root.setDrawingCacheEnabled(false);
                }
            }
        });

        return coverImage;
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        KievanLog.google("Base Activity -> onConnected() -> Google sign in: connected! Setting up google services clients");
        GameServicesController gameServicesController = GameServicesController.getInstance();
        gameServicesController.setGoogleSignInAccount(googleSignInAccount);
        gameServicesController.setLeaderboardsClient(Games.getLeaderboardsClient(BaseActivity.this, googleSignInAccount));
        gameServicesController.setAchievementsClient(Games.getAchievementsClient(BaseActivity.this, googleSignInAccount));
        gameServicesController.setEventsClient(Games.getEventsClient(BaseActivity.this, googleSignInAccount));
        gameServicesController.setSignedIn(true);
        UpdatesListener.update(SignInUpdated.class);
        AchievementController.getInstance().checkForPendingAchievements();
        // The high score is submitted on the first successful sign-in only. The stored flag
        // prevents repeats.
        if (!sharedPreferences.getBoolean("FirstSignIn", false)) {
            sharedPreferences.edit().putBoolean("FirstSignIn", true).apply();
            submitHighScore();
        }
    }

    private void onDisconnected() {
        KievanLog.google("Base Activity -> onDisconnected() ->  sign in: disconneced");
        GameServicesController gameServicesController = GameServicesController.getInstance();
        gameServicesController.setLeaderboardsClient(null);
        gameServicesController.setAchievementsClient(null);
        gameServicesController.setEventsClient(null);
        gameServicesController.setSignedIn(false);
        UpdatesListener.update(SignInUpdated.class);
    }
}
