package com.garvavo.kievanrus.activities;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.RecyclerItemPopupAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.NewsController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.BaseCloseableDialog;
import com.garvavo.kievanrus.dialogs.LoadingCloudSaveDialog;
import com.garvavo.kievanrus.dialogs.LoadingDialog;
import com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.ParleyDialogType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.OutlineOpenSansTextView;
import com.garvavo.kievanrus.widgets.RecyclerViewCustom;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Common base for the game screens. It wires the toolbar, sign-in, call-state handling and update
 * listeners for every subclass, with extra branches for GDX and 3D-map screens.
 */
public class BaseActivity extends BaseBillingActivity implements
        MessagesUpdated, OnDayChanged, PopulationUpdated, MilitaryActionsUpdated,
        NewspaperUpdated, TutorialViewControl, UserSettingsDialog.UserMenuClickListener,
        UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener, ViewCloseListener,
        BigResearchUpdated, ParleyWarUpdated {
    /**
     * These statics are shared by all activity instances and survive the activity being recreated.
     */
    public static boolean backClickTutorial;
    public static BanditType banditTypeForNotification;
    public static boolean disabledClick;
    public static boolean isBandit;
    public static int isStartOpen;
    public static boolean isWindowFocused;
    public static int parleyDialogCountryId;
    public static ParleyDialogType parleyDialogType;
    public static boolean parleyDustingEyes;
    public static boolean saveOnCooldown;
    protected static boolean isTutorialBackPressed;
    protected static Thread saveThread;
    protected static boolean lastActivityMap;
    protected static boolean startOpen3DMap;

    private static String timeLeftValue;

    protected ImageView backgroundView;

    public ImageView btToolbar;

    public ImageView backButton;
    protected NewsTextView newsView;
    private ImageView comesBack;

    protected ImageView pointerFirstCell;
    protected ImageView pointerSecondCell;
    protected ImageView pointerThirdCell;

    protected ImageView resourceFirstCell;
    protected ImageView resourceSecondCell;
    protected ImageView resourceThirdCell;

    protected OpenSansTextView countFirstCellConst;
    protected OpenSansTextView countSecondCell;
    protected OpenSansTextView countThirdCell;

    protected ImageView missionsButton;
    private ImageView infoButton;
    private ImageView newspaperButton;
    private ImageView mapButton;

    protected ProgressBar researchProgressBar;
    protected ImageView missionsCircle;
    protected OpenSansTextView missionsText;
    protected ImageView toolbarGroup;
    protected ImageView meetingsButton;
    protected OpenSansTextView meetingsText;
    protected ImageView notificationButton;
    protected ImageView messagesButton;
    protected ImageView parleyButton;
    protected OpenSansTextView parleyText;

    protected ImageView icCountryInfo;
    protected ImageView emblemLarge;
    protected ImageView emblemBack;
    protected InterceptorLayout fullView;
    protected ImageView toolbarShade;
    protected CustomShapeButton menuButton;
    protected CustomShapeButton btGemsGold;
    protected CustomShapeButton btPlayerResources;

    protected OpenSansTextView phDate;
    protected ImageView phFlag;

    protected CustomShapeButton shopButton;

    public FragmentManager fragmentManager;

    /**
     * Starts true, so flag clicks are ignored until something clears it.
     */
    public boolean paused = true;
    public boolean savedInstanceStateDone;
    boolean isStartNewActivity;

    protected List<DialogFragment> pendingCloseDialogs;

    public boolean isAttachedToWindow = true;
    protected CustomShapeButton researchButton;

    protected PopupWindow popupWindow;
    protected RecyclerItemPopupAdapter adapter;
    protected CustomShapeButton normalButton;
    protected CustomShapeButton acceleratedButton;
    protected CustomShapeButton pauseButton;
    protected int initTutorialTries;
    private GameEngineController gameController;
    protected boolean toolbarGdxClosed = false;
    protected FrameLayout activityContent;
    private OpenSansTextView phPopulation;
    private OpenSansTextView phMoney;
    private ImageView imgMoney;
    private OpenSansTextView phGems;
    protected ImageView imgGems;
    private OpenSansTextView phRating;
    private ImageView imgRating;
    protected LoadingDialog loadingDialog;
    private LoadingCloudSaveDialog loadingCloudSaveDialog;
    private boolean animationPaused = false;
    public boolean animationMissions = true;
    private ImageView robbersInfluenceButton;
    private ImageView piratesInfluenceButton;
    private GifImageView sellOutButton;
    private OpenSansTextView sellOutTime;
    private OpenSansTextView timeLeft;
    private LinearLayout phAnimationLayout;
    private GifImageView phAnimationGold;

    private OutlineOpenSansTextView phBudget;
    private OutlineOpenSansTextView phBudgetGrowth;
    private OutlineOpenSansTextView phBudgetGems;
    private LinearLayout phAnimationLayoutGems;
    private GifImageView phAnimationGems;
    private ImageView imgPopulation;
    public GifDrawable adAnimation;
    private GifImageView gifMissionsImage;
    private GifDrawable gifMissionsAnimation;
    private GifDrawable phMoneyAnimation;
    private GifDrawable phGemsAnimation;
    private GifDrawable sellOutAnimation;
    private RecyclerViewCustom recyclerPopup;
    private int minutes;
    private int hours;
    private View phLayoutPopulationConst;
    private ImageView adShade;
    private boolean leaderboardIsShown;
    private int selectedCell;
    private int sellOutCountAnimation;
    private boolean playAnimationStarted;
    private Animation playBtnAnim;
    private boolean isPlayBtnAnimation;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity.
     */
    private Handler playAnimationHandler = new Handler();
    private Bitmap coverImage;
    private boolean dialogLaunched;
    private BaseCloseableDialog baseCloseableDialog;
    private List<DialogFragment> pendingDialogs;
    private ImageView ivPlayAnimFrame;
    private LoadingRestartTask restartTask;
    /**
     * INVISIBLE keeps the layout space, so neighbouring toolbar views do not shift when the
     * sell-out timer ends.
     */
    protected final Runnable sellOutRunFinish = new Runnable() {
        @Override
        public void run() {
            sellOutTime.setVisibility(View.INVISIBLE);
            sellOutButton.setVisibility(View.INVISIBLE);
        }
    };
    public boolean isBackPressed = false;
    /**
     * Static and volatile, so every activity instance and thread sees the latest value.
     */
    private static volatile int showCloud;
    private GifImageView adAnimationView;
    private static boolean delayPlayAnimation;
    private static boolean showCloudSave;
    /**
     * Ignored while clicks are disabled or the activity is paused. isCloseDialog is set before the
     * event fires.
     */
    private OnOneClickListener clickCountryFlag = new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
            if (!disabledClick && !paused) {
                PlayerCountryInfoDialog.isCloseDialog = true;
                GameEngineController.onEvent(EventType.PLAYER_COUNTRY_INFO, null);
            }
        }
    };
    boolean canAnimateFrame = true;
    SharedPreferences sharedPreferences;
    private PhoneStateListener phoneStateListener;
    private static boolean isParleyButtonFirst;
    private static boolean isMeetingButtonFirst;
    private static boolean isStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KievanLog.main("BaseActivity -> onCreate() <- " + getClass().getSimpleName());

        // Reset for every new instance, since a recreated activity has not saved state yet.
        savedInstanceStateDone = false;
        gameController = GameEngineController.getInstance(this);

        isStart = true;
        gameController.setBackPressedActive(false);
        // Back presses stay blocked for the first 300 ms after creation and are re-enabled by the
        // delayed task.
        TimerController.postDelayed(() -> gameController.setBackPressedActive(true), 300);

        // The screen stays on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pendingDialogs = new ArrayList<>();
        pendingCloseDialogs = new ArrayList<>();

        fragmentManager = getSupportFragmentManager();
        KievanLog.main("BaseActivity " + this.hashCode() + " -> savedInstanceStateDone -> onCreate() == FALSE, " + savedInstanceStateDone);

        sharedPreferences = getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

        String locale;
        Context cxt = GameEngineController.getContext();
        // getLocales() exists from API 24 (N). Older versions only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = cxt.getResources().getConfiguration().getLocales().get(0).toString();
        } else {
            locale = cxt.getResources().getConfiguration().locale.toString();
        }

        final NewsController newsController = gameController.getNewsController();
        if (newsController != null) {
            // A changed system locale is stored and the current top news message is dropped.
            if (!locale.equals(newsController.getLocale())) {
                newsController.setLocale(locale);
                newsController.removeTopMessage();
            }
        }

        // Games sign-in plus the Drive app-folder scope.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();

        GoogleSignIn.getClient(this, signInOptions);

        final String versionName = gameController.getVersionName();
        // One-time forced sign-out, only for a signed-in player on version 1.2.1. The preference
        // keyed by the version name records that it already ran, so later launches skip it.
        if (versionName.equals("1.2.1") && !sharedPreferences.getBoolean(versionName, false) && GameServicesController.getInstance().checkIfSignedIn(this)) {
            // forced logout for everyone using 1.2.1
            KievanLog.google("Base Activity -> onCreate() -> update to " + versionName + ", performing relogin!");
            signOut();
            sharedPreferences.edit().putBoolean(versionName, true).apply();
        } else if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
            //not signed in -> silently try signin
            signInSilently();
            KievanLog.google("Base Activity -> onCreate() -> not signed in, Silent sign in...");
        } else if (GameServicesController.getInstance().getGoogleSignInAccount() == null) {
            KievanLog.google("Base Activity -> onCreate() -> already signed in, Silent sign in NOT performed");
            onConnected(GoogleSignIn.getLastSignedInAccount(this));
        }
        // A 3D war starts only when invasions are pending, no 3D state is saved, no war end is
        // recorded, the map is not open, this is not the 3D map screen and the player is not
        // defeated.
        int player = InvasionController.getInstance().getInvasionCount().size();
        if (player > 0) {
            if (GameEngineController.getSave3DRepository().isSaved() || InvasionController.getInstance().getCurrentWarEnd() != null) {

            } else if (UserSettingsController.getInstance().getMapOpen() || this instanceof Map3DActivity || CalendarController.getInstance().getGameTime().getIsDefeated() == 1) {

            } else {
                onEvent(EventType.START_WAR3D, null);
            }
        }
        //save3D
        if (GameEngineController.getSave3DRepository() != null && UserSettingsController.getInstance().getMapOpen() && !(this instanceof Map3DActivity)) {
            disableClicks();
        }
    }

    @Override
    protected void onStart() {
        KievanLog.main("BaseActivity -> onStart() <- " + getClass().getSimpleName());

        // Static, so it counts onStart calls across all activity instances. It is only ever
        // incremented here.
        isStartOpen++;
        // Cleared on each start, and set again below only if a restart into MainActivity is
        // launched.
        isStartNewActivity = false;

        super.onStart();

        // While the phone is ringing, music that was playing is turned off and the flag is set.
        // Going idle calls setPlayMusic(true) only when isPlayMusic() is true. Off-hook changes
        // nothing.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (UserSettingsController.isPlayMusic()) {
                            UserSettingsController.setPlayMusic(true);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (UserSettingsController.isPlayMusic()) {
                            UserSettingsController.setPlayMusic(false);
                            UserSettingsController.setFlagPlayMusic(true);
                        }
                        break;
                    default:
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (telephonyManager != null) {
            // Call-state events are registered only when the keyguard is not restricting input.
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        UpdatesListener.add(this);
        TimerController.getInstance().onStartCountryTimer();
        sharedPreferences = getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // The controllers were recreated after the system reclaimed them. CLEAR_TOP closes the
        // activities above an existing MainActivity in the task instead of stacking a second one.
        if (GameEngineController.isControllerRestarted()) {
            KievanLog.main("BaseActivity -> onStart() -> controller(s) were collected by System!");
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                KievanLog.main("BaseActivity -> onStart() -> not in MainActivity, force onBackPress()");
                // Restart into MainActivity
                Intent mStartActivity = new Intent(this, MainActivity.class);
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(mStartActivity);
                isStartNewActivity = true;
            }
        }

        updateMissionsButton();

        boolean gdxActivity = this instanceof BaseGdxActivity;
        // GDX screens build their own toolbar. The 3D map screen also hides every standard toolbar
        // control.
        if (gdxActivity) {
            ((BaseGdxActivity) this).initGdxToolbar();
            if (this instanceof Map3DActivity) {
                hideBackButton();
                hideMissionsButton();
                hideNewspaperButton();
                hideNotificationButton();
                hideMapButton();
                hideMessagesButton();
                hideParleyButton();
                hideSellOutTime();
                hideTimeButton();
                hideAllToolBars();
            }
        }

        // The bandits toolbar is added only when a bandit notification is pending, no notification
        // container exists yet, this is not a map screen and no 3D-map dialog is showing.
        if (banditTypeForNotification != null &&
                findViewById(R.id.notificationContainer) == null &&
                !(this instanceof MapActivity) && !(this instanceof Map3DActivity) && fragmentManager.findFragmentByTag(String.valueOf(EventType.OPEN_3D_MAP_DIALOG)) == null) {
            configureBanditsToolbar();
        }

        // A leftover notification container is removed once the timer no longer shows the robbers
        // notification, and the emblem is put back.
        if (findViewById(android.R.id.content).findViewById(R.id.notificationContainer) != null) {
            if (!TimerController.getInstance().isRobbersNotificationShow()) {
                deleteNotificationView();
                restoreEmblem();
            }
        }

        // A nonzero showCloud restores the selected toolbar instead of refreshing resources. GDX
        // screens never get the plain resources refresh here.
        if (showCloud != 0) {
            runBackToSelectedToolBar();
        } else {
            if (!gdxActivity) {
                updateResourcesToolbar();
            }
        }
        if (GameEngineController.getSave3DRepository() != null && UserSettingsController.getInstance().getMapOpen() && !(this instanceof Map3DActivity)) {
            disableClicks();
        }
    }
}
