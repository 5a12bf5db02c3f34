package com.garvavo.kievanrus.activities;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.RecyclerItemPopupAdapter;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.NewsController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.EndGameOptionsDialog;
import com.garvavo.kievanrus.dialogs.SignInDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MissionType;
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
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.RecyclerViewCustom;

public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged,
        PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated, TutorialViewControl,
        UserSettingsDialog.UserMenuClickListener, UserSettingsDialog.GooglePlayServicesListener,
        View.OnClickListener, ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    public static boolean disabledClick;

    public FragmentManager fragmentManager;
    public boolean isBackPressed = false;
    public static int isStartOpen;
    public static boolean isWindowFocused;
    public static boolean isBandit;
    public static BanditType banditTypeForNotification;
    private Bitmap coverImage;

    protected FrameLayout activityContent;
    protected RecyclerItemPopupAdapter adapter;
    protected PopupWindow popupWindow;
    private RecyclerViewCustom recyclerPopup;

    protected InterceptorLayout fullView;
    protected CustomShapeButton btPlayerResources;
    protected ImageView pointerFirstCell;
    protected ImageView pointerSecondCell;
    protected ImageView pointerThirdCell;
    protected OpenSansTextView countFirstCellConst;

    protected CustomShapeButton btGemsGold;

    SharedPreferences sharedPreferences;
    protected ImageView toolbarGroup;
    public ImageView backButton;
    private int selectedCell;

    protected ImageView emblemBack;
    protected ImageView emblemLarge;

    private static boolean showCloudSave;

    private void startSignInIntent() {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build()
        );
        Intent intent = signInClient.getSignInIntent();
        // onActivityResult tells the sign-in result apart by this request code.
        startActivityForResult(intent, 9001);
    }

    public void showLeaderboard(String countryId, boolean preparedFLeaderboard) {
        LeaderboardsClient leaderboardsClient = GameServicesController.getInstance().getLeaderboardsClient();
        if (leaderboardsClient != null) {
            // The second argument is the leaderboard time span passed to Play Games. The flag
            // switches between the two values.
            leaderboardsClient
                .getLeaderboardIntent(countryId, preparedFLeaderboard ? 2 : 0)
                .addOnSuccessListener(leaderboardIntent -> {
                    KievanLog.google("BaseActivity -> showLeaderBoard() -> success");
                    // The result comes back to onActivityResult with this request code. It must
                    // stay in step with the handler there.
                    startActivityForResult(leaderboardIntent, 9004);
                }).addOnFailureListener(e -> {
                    KievanLog.google("BaseActivity -> showLeaderBoard() -> failure, error: " + e.getMessage());
                    // The error is matched on message text only. If the player still looks signed
                    // in locally, the stale session is dropped and sign-in is offered again. If
                    // not, only the auth error dialog is shown.
                    if(e.getMessage().contains("Not signed in") || e.getMessage().contains("4")) {
                        if (GameServicesController.getInstance().checkIfSignedIn(this)) {
                            signOut();
                            showSignIDialog(R.string.tip_log_in_to_google_to_view_rating);
                        } else {
                            showSignInErrorDialog();
                        }
                    } else {
                        // Any other failure drops a live session but shows the player nothing.
                        KievanLog.google("Google Api other ERROR: " + e.getMessage());
                        if (GameServicesController.getInstance().checkIfSignedIn(this)) {
                            signOut();
                        }
                    }
                }).addOnCompleteListener(task -> KievanLog.google("BaseActivity -> showLeaderBoard() -> complete"));
        } else {
            signOut();
            showSignIDialog(R.string.tip_log_in_to_google_to_view_rating);
        }
    }

    private void showAchievements() {
        GameServicesController ggSController = GameServicesController.getInstance();
        if (!ggSController.checkIfSignedIn(this)) {
            showSignIDialog(0);
        } else {
            ggSController.getAchievementsClient()
                .getAchievementsIntent()
                .addOnSuccessListener(intent -> startActivityForResult(intent, 9003));
        }
    }

    private void showSignIDialog(int stringID) {
        SignInDialog signInDialog = new SignInDialog();
        // 0 means no message argument, so the dialog shows its own default text.
        if (stringID != 0) {
            Bundle bundle = new BundleUtil().mes(stringID).get();
            signInDialog.setArguments(bundle);
        }
        signInDialog.show(fragmentManager, "signInDialog");
        signInDialog.setListener(this::startSignInIntent);
    }

    protected void showCloudSave() {
        GoogleSignInAccount account =  GameServicesController.getInstance().getGoogleSignInAccount();
        if (account == null) {
            KievanLog.main("BaseActivity -> showCloudSave() ERROR googleSignInAccount is NULL! Aborting and signing out.");
            signOut();
            return;
        }else {
            // The calendar is paused before the picker covers the game.
            CalendarController calendarController = CalendarController.getInstance();
            calendarController.setCheckedButton(R.id.pauseButton);
        }

        // The cover image is taken now, while the game is still on screen, not the picker.
        coverImage = getScreenShot();

        Games.getSnapshotsClient(this, account)
                .getSelectSnapshotIntent(getString(R.string.saved_games), true, true, 3)
                .addOnSuccessListener(intent -> {
                    startActivityForResult(intent, 9009);
                    // The save mission counts as soon as the picker opens, whether or not a
                    // snapshot is then written.
                    MissionsController
                            .getController()
                            .checkMissionForCompletion(MissionType.SAVE_GAME, MissionType.SAVE_GAME.toString(), 1);
                }).addOnFailureListener(e -> {
                    KievanLog.google("BaseActivity -> showCloud() -> failure, error: " + e.getMessage());
                    if (e.getMessage().contains("Not signed in") || e.getMessage().contains("4")) {
                        if (GameServicesController.getInstance().checkIfSignedIn(this)) {
                            signOut();
                            showSignIDialog(0);
                        } else {
                            showSignInErrorDialog();
                        }
                    } else {
                        KievanLog.google("Google Api other ERROR: " + e.getMessage());
                        if (GameServicesController.getInstance().checkIfSignedIn(this)) {
                            signOut();
                        }
                    }
                }
                );
    }

    private void showSignInErrorDialog() {
        Bundle bundle = new BundleUtil().mes(R.string.leaderboard_google_auth_error_message).get();
        onEvent(EventType.EVENT_INFO, bundle);
    }

    private void signOut() {
        // These are the same options as startSignInIntent, so the client signs out the same games
        // and Drive app-folder session it signed in.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build()
        );
        signInClient
            .signOut()
            .addOnCompleteListener(this, task -> KievanLog.google("BaseActivity -> signOut() -> Complete"))
            .addOnFailureListener(this, e -> KievanLog.google("BaseActivity -> signOut() -> Failure: " + e));
    }

    public void onRestartClicked() {
        GameEngineController.onEvent(EventType.CONFIRM_DIALOG, new BundleUtil()
                .mes(R.string.end_game_dialog_options_restart_confirmation)
                .confirm(StorageListener.put(() -> {
                    GameEngineController.disableClicks();
                    CalendarController.getInstance().setBugfixDoubleWin(true);
                    // The restart flag is written to preferences before leaving this screen.
                    sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
                    submitHighScore();
                    KievanLog.user("EndGameOptionsDialog -> user chosen Restart");
                    // From any other screen, MainActivity is brought back with CLEAR_TOP, which
                    // finishes the activities above it. The "Restart" extra tells it to restart
                    // there.
                    if(!(GameEngineController.getContext() instanceof MainActivity)) {
                        Intent intent = new Intent(GameEngineController.getContext().getApplicationContext(), MainActivity.class);
                        intent.putExtra("Restart", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        restartGame(true);
                    }
                })).get());
    }

    public void gameEnded() {
        FragmentManager fm = getSupportFragmentManager();
        // The game is stopped on every call. The tag check below only keeps a second end dialog
        // from stacking.
        CalendarController.getInstance().stopGame();
        EndGameOptionsDialog endGameOptionsDialog = new EndGameOptionsDialog();

        if (fm.findFragmentByTag("endDialog") == null) {
            endGameOptionsDialog.show(fm, "endDialog");
        }
    }

    private void toggleMainToolbar() {
        // btGemsGold stays disabled while the main toolbar is shown, so a repeat press skips the
        // block below. toggleAddToolbar enables it again.
        btGemsGold.setChecked(true);
        if (btGemsGold.isEnabled()) {
            btPlayerResources.setChecked(false);
            toolbarGroup.setImageResource(R.drawable.ic_toolbar_group);
            toolbarGoldGemsVisibility(View.VISIBLE);
            countFirstCellConst.setVisibility(View.GONE);
            pointerFirstCell.setVisibility(View.GONE);
            pointerSecondCell.setVisibility(View.GONE);
            pointerThirdCell.setVisibility(View.GONE);
            GameEngineController.setMainToolBarIsVisible(true);
            CalendarController instance = CalendarController.getInstance();
            instance.setSideCheckedButton(R.id.btGemsGold);
            // Gem and budget refreshes are posted 100 ms later instead of running now.
            TimerController.postDelayed(this::updateGemsUI, 100L);
            TimerController.postDelayed(this::playerBudgetUpdated, 100L);
            btGemsGold.setEnabled(false);
            populationChanged();
            updateRatingUI();
        }
    }

    public void toggleAddToolbar() {
        btGemsGold.setEnabled(true);
        btGemsGold.setChecked(false);
        btPlayerResources.setChecked(true);
        toolbarGroup.setImageResource(R.drawable.toolbar_add);
        toolbarGoldGemsVisibility(View.GONE);
        pointerFirstCell.setVisibility(View.VISIBLE);
        pointerSecondCell.setVisibility(View.VISIBLE);
        pointerThirdCell.setVisibility(View.VISIBLE);
        countFirstCellConst.setVisibility(View.VISIBLE);
        GameEngineController.setMainToolBarIsVisible(false);
        CalendarController instance = CalendarController.getInstance();
        instance.setSideCheckedButton(R.id.btPlayerResources);
    }

    private void createPopupWindow() {
        // Built once per activity; adapter doubles as the "already created" marker. Sizes come
        // from the background bitmap. For a 1000x500 bitmap the list is 860x450, with margins 73
        // left and 25 top.
        if (adapter == null) {
            Bitmap bitmp = GameEngineController.getDisplayMetrics().getBitmap("PopupWindowBackground");
            RelativeLayout.LayoutParams layoutparams;
            layoutparams = new RelativeLayout.LayoutParams((int) (bitmp.getWidth() * 0.86D), (int) (bitmp.getHeight() * 0.9D));
            layoutparams.setMargins((int) (bitmp.getWidth() * 0.073D), (int) (bitmp.getHeight() * 0.051D), 0, 0);
            adapter = new RecyclerItemPopupAdapter(this);
            View layout = getLayoutInflater().inflate(R.layout.dialog_popup, activityContent, false);
            recyclerPopup = layout.findViewById(R.id.recyclerPopup);
            recyclerPopup.setLayoutManager(new GridLayoutManager(this, 1));
            recyclerPopup.setAdapter(adapter);
            recyclerPopup.setLayoutParams(layoutparams);
            ImageView inflatedImageViewPopupWindowBg = layout.findViewById(R.id.popup_background);
            inflatedImageViewPopupWindowBg.setImageBitmap(bitmp);
            popupWindow = new PopupWindow(layout, bitmp.getWidth(), bitmp.getHeight());
            popupWindow.setOutsideTouchable(true);
            // A background drawable is set so touches outside the window reach it; being
            // transparent, it leaves the bitmap as the only visible frame.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btPlayerResources:
                runOnUiThread(() -> {
                    toggleAddToolbar();
                    updateSelectedAdditionalToolbar();
                });
                break;
            case R.id.btGemsGold:
                toggleMainToolbar();
                if (btGemsGold.isEnabled()) {
                    populationChanged();
                    playerBudgetUpdated();
                    updateGemsUI();
                    runOnUiThread(BaseActivity.this::updateRatingUI);
                }
                break;
            case R.id.clickFirstCell:
                // selectedCell is 1 to 3. Each cell's popup starts at the right edge of the cell
                // before it, and the first at x = 0.
                selectedCell = 1;
                toolbarCellClick(pointerFirstCell, fullView.findViewById(R.id.clickFirstCell), 0);
                break;
            case R.id.clickSecondCell:
                selectedCell = 2;
                toolbarCellClick(pointerSecondCell, fullView.findViewById(R.id.clickSecondCell),
                        fullView.findViewById(R.id.clickFirstCell).getRight());
                break;
            case R.id.clickThreeCell:
                selectedCell = 3;
                toolbarCellClick(pointerThirdCell, fullView.findViewById(R.id.clickThreeCell),
                        fullView.findViewById(R.id.clickSecondCell).getRight());
                break;

            case R.id.phLayoutMoney:
                onEvent(EventType.INCOME_OTHER, new BundleUtil().id(0).get());
                break;

            case R.id.phLayoutGems:
                onEvent(EventType.INCOME_OTHER, new BundleUtil().id(1).get());
                break;

            case R.id.phLayoutPopulation:
                onEvent(EventType.INCOME_OTHER, new BundleUtil().id(2).get());
                break;

            case R.id.phLayoutRating:
                onEvent(EventType.INCOME_OTHER, new BundleUtil().id(3).get());
                InteractiveController
                        .getInstance()
                        .approveAction();
                break;
        }

    }

    /**
     * Toggles the shared popup under a toolbar cell. A pointer's scaleY is 1 while its popup is
     * open and -1 while closed.
     */
    public void toolbarCellClick(final ImageView pointerType, final View cell, final int left) {
        createPopupWindow();
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            pointerFirstCell.setScaleY(-1);
            pointerSecondCell.setScaleY(-1);
            pointerThirdCell.setScaleY(-1);
        } else {
            popupWindow.showAtLocation(cell, Gravity.TOP | Gravity.START, left, cell.getBottom());
            pointerType.setScaleY(1);
            popupWindow.showAsDropDown(cell);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
        }

        // The interceptor is replaced on every click, so it always refers to the latest cell and
        // pointer.
        popupWindow.setTouchInterceptor((v, event) -> {
            Rect rect = new Rect();
            cell.getGlobalVisibleRect(rect);
            // An outside touch on the cell itself is consumed, so the cell's own click does the
            // closing. Without this, the window would dismiss and the click would open it again.
            if ((event.getAction() == MotionEvent.ACTION_OUTSIDE) && (popupWindow.isShowing())) {
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    popupWindow.dismiss();
                    pointerType.setScaleY(pointerType.getScaleY() * -1);
                } else {
                    return true;
                }
            } else {
                // Any other touch while the popup shows flips the pointer. Returning false leaves
                // normal handling to PopupWindow.
                if (popupWindow.isShowing()) {
                    pointerType.setScaleY(pointerType.getScaleY() * -1);
                }
            }
            return false;
        });
    }

    @Override
    public void disableBackButton() {
        backButton.setEnabled(false);
    }

    @Override
    public void enableBackButton() {
        backButton.setEnabled(true);
    }

    @Override
    public void restart() {
        reloadApp();
    }

    /**
     * disabledClick is static, so the flag is shared by every activity, not just this one.
     */
    public void enableClicks() {
        disabledClick = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Blocks touches on the window until enableClicks() is called.
     */
    public void disableClicks() {
        disabledClick = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Acts only when back was not pressed, isStartOpen is 0 and the window has lost focus.
     */
    public void tutorialBackgroundRestartWindow() {
        if (!isBackPressed && (isStartOpen == 0)) {
            UserSettingsController.close();
            if (!isWindowFocused) {
                // On Map3DActivity the sell-out timer is marked for restart only while no war end
                // is pending. Every other screen marks it unconditionally.
                if (this instanceof Map3DActivity) {
                    InvasionController instance = InvasionController.getInstance();
                    if (instance.getCurrentWarEnd() == null) {
                        SellOutInfoController controller = SellOutInfoController.getInstance();
                        controller.timerRestart = true;
                    }
                } else {
                    SellOutInfoController controller = SellOutInfoController.getInstance();
                    controller.timerRestart = true;
                }
                InteractiveController controller = InteractiveController.getInstance();
                // Past tutorial step 1, losing focus finishes every activity of the task and ends
                // the process.
                if (controller.getStep() > 1) {
                    this.finishAffinity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { // called when the window gains or loses focus
        isWindowFocused = hasFocus;
        // On these three screens, focus counts as held while any tutorial step is active.
        // tutorialBackgroundRestartWindow then never ends the process from them.
        if (this instanceof ProductionActivity ||
                this instanceof TradeActivity ||
                this instanceof DraftActivity) {
            InteractiveController controller = InteractiveController.getInstance();
            if(controller.getStep() != 0)  {
                isWindowFocused = true;
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void notifyBanditsHaveAppeared(BanditType banditType) {
        // Nothing is shown on MapActivity. checkBanditsInfluence still runs for every caller.
        if (!(this instanceof MapActivity)) {
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            // Robbers are always announced. Any other bandit type is announced only when the
            // player's country has sea access.
            if (banditType.equals(BanditType.ROBBERS) || playerCountry.isSeaAccess()) {
                banditTypeForNotification = banditType;
                String message = BanditsController
                    .getInstance()
                    .getWarningMessageByType(banditType);
                NewsController.getInstance().addNews(message, 150);
                isBandit = true;
                configureBanditsToolbar();
                runOnUiThread(() -> {
                    // An open toolbar popup is closed so the notification is not hidden behind it.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        pointerFirstCell.setScaleY(pointerFirstCell.getScaleY() * -1);
                        pointerSecondCell.setScaleY(pointerSecondCell.getScaleY() * -1);
                        pointerThirdCell.setScaleY(pointerThirdCell.getScaleY() * -1);
                    }
                });
            }
        }
        checkBanditsInfluence();
    }

    private void configureBanditsToolbar() {
        // The message is read here, but the views are changed on the UI thread below.
        String info = BanditsController
                .getInstance().getWarningMessageByType(banditTypeForNotification);
        runOnUiThread(() -> {
            emblemLarge.setImageBitmap(
                    BanditsController.getInstance().getEmblemBitmapByType(banditTypeForNotification));
            emblemBack.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // Map navigation is blocked while the parley screen is current. The same guard
                    // applies to every notification click.
                    if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity) {
                        return;
                    }
                    openMap(banditTypeForNotification, false, null, -1);
                }
            });
            showNotificationView(info);
        });
    }

    private void showNotificationView(String str) {
        ViewGroup mainView = findViewById(android.R.id.content);
        // Any earlier notification is removed first, so at most one is attached to the content
        // view.
        if (mainView.findViewById(R.id.notificationContainer) != null) {
            deleteNotificationView();
        }
        View notificationView = getLayoutInflater().inflate(R.layout.layout_toolbar_notification, mainView, false);
        OpenSansTextView tvMessage = notificationView.findViewById(R.id.tvMessage);
        tvMessage.setText(str);
        ImageView ivPirate = notificationView.findViewById(R.id.ivPirate);
        // banditTypeForNotification must be non-null here. Robbers get their own icon; every other
        // type keeps the layout's default.
        if (banditTypeForNotification.equals(BanditType.ROBBERS)) ivPirate.setImageResource(R.drawable.ic_robber);
        ImageView ivCancel = notificationView.findViewById(R.id.ivCancel);
        ImageView ivNotificationBackground = notificationView.findViewById(R.id.ivBackground);

        ivCancel.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity) return;
                cancelNotification();
            }
        });

        ivNotificationBackground.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity) return;
                openMap(banditTypeForNotification, false, null, -1);
                cancelNotification();
            }
        });
        mainView.addView(notificationView);
    }

    /**
     * The notification view and emblem are reset before the bandit type is cleared and the timer's
     * robbers flag is turned off.
     */
    public void cancelNotification() {
        deleteNotificationView();
        restoreEmblem();
        banditTypeForNotification = null;
        TimerController.getInstance().setRobbersNotificationShow(false);
    }

    private void deleteNotificationView() {
        ViewGroup mainView = findViewById(android.R.id.content);
        View toRemove = mainView.findViewById(R.id.notificationContainer);
        mainView.removeView(toRemove);
    }

    public void restoreEmblem() {
        updateEmblem();
        // The emblem image is always refreshed. On the parley screen the country-flag click
        // handler is not put back.
        if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity) return;
        emblemBack.setOnClickListener(clickCountryFlag);
    }
}
