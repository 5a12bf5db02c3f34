/*
 * Shared base for the game's screens: it wraps each subclass layout in a common frame of toolbar,
 * speed buttons, side buttons, resource bars and news ticker, turns game events into dialog
 * fragments, and ties each screen's lifecycle to the game singletons. setContentView builds the
 * frame and wires every listener, onStart and onResume refresh the frame from the controllers and
 * resume the game calendar, and onPause saves the game and pauses the calendar, so setContentView
 * must run before onResume, which touches its views. Many flags are static and so shared by every
 * open screen, among them disabledClick, showCloud, saveThread and the bandit notification state.
 * Dialogs raised while a screen is paused or after its state was saved wait in pendingDialogs
 * until onResumeFragments shows them. Restart, cloud-load and cloud-save work runs in the three
 * inner AsyncTask classes, which report progress through loadingDialog or loadingCloudSaveDialog.
 */
package com.garvavo.kievanrus.activities;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.Constants;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CampaignsViewController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.PopupController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.dialogs.AllAnnexedCountriesDialog;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.dialogs.AnnexedDataDialog;
import com.garvavo.kievanrus.dialogs.ArmyBuildConstructionDialog;
import com.garvavo.kievanrus.dialogs.ArmyBuildInfoDialog;
import com.garvavo.kievanrus.dialogs.AskAttackDialog;
import com.garvavo.kievanrus.dialogs.AssessTranslationDialog;
import com.garvavo.kievanrus.dialogs.AttackBanditsDialog;
import com.garvavo.kievanrus.dialogs.AttackCountryDialog;
import com.garvavo.kievanrus.dialogs.BaseColonizationDetailInfoDialog;
import com.garvavo.kievanrus.dialogs.BaseConfirmationMilitaryDialog;
import com.garvavo.kievanrus.dialogs.BaseDialog;
import com.garvavo.kievanrus.dialogs.BaseInfoDialog;
import com.garvavo.kievanrus.dialogs.BigResearchDialog;
import com.garvavo.kievanrus.dialogs.BreachAgreementDialog;
import com.garvavo.kievanrus.dialogs.BuildCancelDialog;
import com.garvavo.kievanrus.dialogs.BuildConstructionDialog;
import com.garvavo.kievanrus.dialogs.CapturedColonyDialog;
import com.garvavo.kievanrus.dialogs.ChangePlayerCountryNameDialog;
import com.garvavo.kievanrus.dialogs.CloudSaveFailedDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationBigResearchDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationDiplomacyDialog;
import com.garvavo.kievanrus.dialogs.ConfirmationPauseGameDialog;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.CountryMessageDialog;
import com.garvavo.kievanrus.dialogs.DemandResourcesDialog;
import com.garvavo.kievanrus.dialogs.DesertionDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyEmbassyDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyTreatyBreakDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyTreatyDialog;
import com.garvavo.kievanrus.dialogs.DismissArmyDialog;
import com.garvavo.kievanrus.dialogs.DraftInfoDialog;
import com.garvavo.kievanrus.dialogs.DraftMercenariesDialog;
import com.garvavo.kievanrus.dialogs.DraftPeasantsDialog;
import com.garvavo.kievanrus.dialogs.DrillLevelDialog;
import com.garvavo.kievanrus.dialogs.DustingEyesDialog;
import com.garvavo.kievanrus.dialogs.EndGameOptionsDialog;
import com.garvavo.kievanrus.dialogs.EpidemyDialog;
import com.garvavo.kievanrus.dialogs.EventInfoDialog;
import com.garvavo.kievanrus.dialogs.FreeCountryDialog;
import com.garvavo.kievanrus.dialogs.FreeEverydayResourceDialog;
import com.garvavo.kievanrus.dialogs.GameOverDialog;
import com.garvavo.kievanrus.dialogs.HelpToAllDialog;
import com.garvavo.kievanrus.dialogs.InAppShopThanksDialog;
import com.garvavo.kievanrus.dialogs.IncomeOtherStatisticDialog;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.dialogs.LawSelectionDialog;
import com.garvavo.kievanrus.dialogs.LawsInfoDialog;
import com.garvavo.kievanrus.dialogs.LoadingMapDialog;
import com.garvavo.kievanrus.dialogs.LossesDialog;
import com.garvavo.kievanrus.dialogs.MapBanditsDialog;
import com.garvavo.kievanrus.dialogs.MapColonyDialog;
import com.garvavo.kievanrus.dialogs.MeetingProductionRestrictedDialog;
import com.garvavo.kievanrus.dialogs.MeetingsAddDialog;
import com.garvavo.kievanrus.dialogs.MeetingsVotesDialog;
import com.garvavo.kievanrus.dialogs.MovementOnMapDialog;
import com.garvavo.kievanrus.dialogs.NotGemsDialog;
import com.garvavo.kievanrus.dialogs.OfficersRankSelectionDialog;
import com.garvavo.kievanrus.dialogs.ParleyFailDialog;
import com.garvavo.kievanrus.dialogs.ParleyNoInvaders;
import com.garvavo.kievanrus.dialogs.PartyDialog;
import com.garvavo.kievanrus.dialogs.PartyInProgressDialog;
import com.garvavo.kievanrus.dialogs.PlayerCountrySelectDialog;
import com.garvavo.kievanrus.dialogs.PopulationDraftDialog;
import com.garvavo.kievanrus.dialogs.PopulationDraftInfoDialog;
import com.garvavo.kievanrus.dialogs.ProductionInfoDialog;
import com.garvavo.kievanrus.dialogs.RateGameDialog;
import com.garvavo.kievanrus.dialogs.ReallyDismissArmyDialog;
import com.garvavo.kievanrus.dialogs.ReligionSelectionDialog;
import com.garvavo.kievanrus.dialogs.ResearchDialog;
import com.garvavo.kievanrus.dialogs.SabotageInfoDialog;
import com.garvavo.kievanrus.dialogs.SellOutGemsMadnessDialog;
import com.garvavo.kievanrus.dialogs.SellOutInfoDialog;
import com.garvavo.kievanrus.dialogs.SellOutRoyalDialog;
import com.garvavo.kievanrus.dialogs.SellOutStartDialog;
import com.garvavo.kievanrus.dialogs.SellOutSubscriptionDialog;
import com.garvavo.kievanrus.dialogs.SendArmyDialog;
import com.garvavo.kievanrus.dialogs.SendColonyDialog;
import com.garvavo.kievanrus.dialogs.SendHelpDialog;
import com.garvavo.kievanrus.dialogs.SendResourcesDialog;
import com.garvavo.kievanrus.dialogs.SignInDialog;
import com.garvavo.kievanrus.dialogs.SpySabotageDialog;
import com.garvavo.kievanrus.dialogs.StartWar3dDialog;
import com.garvavo.kievanrus.dialogs.StatisticInfoDialog;
import com.garvavo.kievanrus.dialogs.StorageDialog;
import com.garvavo.kievanrus.dialogs.StorageInfoDialog;
import com.garvavo.kievanrus.dialogs.SubscriptionExpiredDialog;
import com.garvavo.kievanrus.dialogs.TradeAgreementDialog;
import com.garvavo.kievanrus.dialogs.TradeDealBuySellDialog;
import com.garvavo.kievanrus.dialogs.TradeDealSellEverythingDialog;
import com.garvavo.kievanrus.dialogs.TradeInfoDialogWithOptions;
import com.garvavo.kievanrus.dialogs.TradeStockDialog;
import com.garvavo.kievanrus.dialogs.TrophyDialog;
import com.garvavo.kievanrus.dialogs.UnavailableResourceInfoDialog;
import com.garvavo.kievanrus.dialogs.UnavailableResourcesAfterUpdateDialog;
import com.garvavo.kievanrus.dialogs.VictoryDialog;
import com.garvavo.kievanrus.dialogs.WarEndDialog;
import com.garvavo.kievanrus.dialogs.WarEndLoseDialog;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.RewardingVideoAdType;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.DataSaveFor3DBattle;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.interfaces.RestartLoadingListener;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.services.BackgroundMusicService;
import com.garvavo.kievanrus.services.GoogleCloudSave;
import com.garvavo.kievanrus.updated.CountryMapUpdate;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.updated.SignInUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.LocaleManager;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.SaveGameManager;
import com.garvavo.kievanrus.utils.StorageListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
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
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * onStart registers each screen with UpdatesListener and onStop removes it, so the listener
 * interfaces below are only called on a started screen; the settings dialog calls the
 * UserMenuClickListener and GooglePlayServicesListener methods on whichever screen showed it.
 */
public class BaseActivity extends BaseBillingActivity implements
        MessagesUpdated, OnDayChanged, PopulationUpdated, MilitaryActionsUpdated,
        NewspaperUpdated, TutorialViewControl, UserSettingsDialog.UserMenuClickListener,
        UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener, ViewCloseListener,
        BigResearchUpdated, ParleyWarUpdated {
    /**
     * Static debounce for Back handling: set true when a Back key or a tutorial back step is
     * handled, and reset by a timer after 200 ms on the key paths or 500 ms after a tutorial
     * approval. While true, onKeyDown and the dialog key listener ignore further Back events.
     */
    public static boolean backClickTutorial;
    /**
     * Bandit type whose warning notification is showing. It is static, so a screen started later
     * rebuilds the notification in onStart; cancelNotification and a click on the news ticker
     * clear it.
     */
    public static BanditType banditTypeForNotification;
    /**
     * Static mirror of the window's FLAG_NOT_TOUCHABLE state, kept by disableClicks and
     * enableClicks. Every open method except open3DMap, and the country flag click, check it and
     * do nothing while it is true.
     */
    public static boolean disabledClick;
    /**
     * Set when a bandit warning is posted to the news; the news ticker click opens the map at
     * those bandits only while it is true.
     */
    public static boolean isBandit;
    /**
     * Number of started screens: onStart increments it and onStop decrements it just before
     * tutorialBackgroundRestartWindow, which reads zero as no screen of the app being visible.
     */
    public static int isStartOpen;
    /**
     * Last focus state from onWindowFocusChanged, read by tutorialBackgroundRestartWindow;
     * production, trade and draft screens force it to true while a tutorial step is active.
     */
    public static boolean isWindowFocused;
    /**
     * Country id and type of a failed parley. When the type is non-null, the next onResume outside
     * ParleyWarActivity raises PARLEY_FAIL with both and clears the type, so the dialog appears
     * once.
     */
    public static int parleyDialogCountryId;
    public static ParleyDialogType parleyDialogType;
    /**
     * When set, the next onResume raises DUSTING_EYES once and clears it.
     */
    public static boolean parleyDustingEyes;
    /**
     * Set when saveGame starts a save thread. While set, saveGame only starts a database update
     * thread unless it is called with internalLoad; saveGame hands the cooldown to
     * TimerController.startSaveGame.
     */
    public static boolean saveOnCooldown;
    protected static boolean isTutorialBackPressed;
    /**
     * Thread running the latest full save. saveGame starts no second one while it is alive, and
     * both loading tasks poll it once a second until it ends before they load.
     */
    protected static Thread saveThread;
    /**
     * When set, onResume resumes the calendar regardless of the no-tap period and then clears it.
     */
    protected static boolean lastActivityMap;
    /**
     * Set by open3DMap; while true, onPause leaves the calendar running as the 3D map takes over.
     */
    protected static boolean startOpen3DMap;

    /**
     * Daily-bonus countdown text as HH:MM, written by updateTimerText. It is static so every
     * screen shows the same value.
     */
    private static String timeLeftValue;

    protected ImageView backgroundView;

    public ImageView btToolbar;

    public ImageView backButton;
    protected NewsTextView newsView;
    private ImageView comesBack; // where comes back -> is Gift icon

    // Player country resource bars
    protected ImageView pointerFirstCell;
    /**
     * Arrow images under the three custom resource cells: scaleY -1 shows the closed state and 1
     * the open one, and onResume resets all three to -1.
     */
    protected ImageView pointerSecondCell;
    protected ImageView pointerThirdCell;

    /**
     * Icons of the resources chosen for the three cells, set by updateSelectToolbar.
     */
    protected ImageView resourceFirstCell;
    protected ImageView resourceSecondCell;
    protected ImageView resourceThirdCell;

    /**
     * Amounts for the three custom cells; the first is also the view shown and hidden when the
     * toolbar switches mode.
     */
    protected OpenSansTextView countFirstCellConst;
    protected OpenSansTextView countSecondCell;
    protected OpenSansTextView countThirdCell;

    // Missions
    protected ImageView missionsButton;
    private ImageView infoButton;
    private ImageView newspaperButton;
    private ImageView mapButton;

    /**
     * Research progress drawn from the three layers set in setContentView; updateResearchUI maps
     * the research percent into its range.
     */
    protected ProgressBar researchProgressBar;
    protected ImageView missionsCircle;
    protected OpenSansTextView missionsText;
    protected ImageView toolbarGroup;
    protected ImageView meetingsButton;
    // Meetings button active circle
    protected OpenSansTextView meetingsText;
    protected ImageView notificationButton;
    protected ImageView messagesButton;
    protected ImageView parleyButton;
    // Parley button active circle
    protected OpenSansTextView parleyText;

    /**
     * Country info icon; it shares clickCountryFlag with the emblem and loses its listener in
     * onCloseAllButton.
     */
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

    /**
     * Support fragment manager of this screen, set in onCreate and again before the settings
     * dialog is shown; onEvent sets it if it is still null.
     */
    public FragmentManager fragmentManager;

    /**
     * Starts true, so flag clicks are ignored until something clears it.
     * Starts true, so the play and accelerate buttons do nothing until it is cleared.
     * Starts as true, so changeImageMilitaryButton does nothing until this is cleared.
     * Starts true, so any dialog raised before the activity first resumes is queued rather than
     * shown.
     */
    public boolean paused = true;
    // While set, the settings dialog is not shown.
    public boolean savedInstanceStateDone;
    /**
     * Set in onStart when the controllers were collected and MainActivity was started to rebuild
     * them; onResume then skips the parley dialog and the tutorial check.
     */
    boolean isStartNewActivity;

    /**
     * Dialogs whose closing arrived after the state was saved; onResumeFragments dismisses those
     * still attached to a fragment manager and keeps the rest.
     */
    protected List<DialogFragment> pendingCloseDialogs;

    /**
     * Glide loads into the newspaper and messages buttons only while this is true;
     * onAttachedToWindow and onDetachedFromWindow keep it.
     */
    public boolean isAttachedToWindow = true;
    protected CustomShapeButton researchButton;

    protected PopupWindow popupWindow;
    protected RecyclerItemPopupAdapter adapter;
    protected CustomShapeButton normalButton;
    protected CustomShapeButton acceleratedButton;
    protected CustomShapeButton pauseButton;
    /**
     * Attempts made by initTutorial; setContentView resets it to 0, and there are at most four
     * attempts in all.
     */
    protected int initTutorialTries;
    private GameEngineController gameController;
    /**
     * While true, startCloudAnimation returns at once and shows no reward animation.
     */
    protected boolean toolbarGdxClosed = false;
    /**
     * Container inside the shared frame into which setContentView inflates the subclass layout;
     * its margins are derived from the screen size.
     */
    protected FrameLayout activityContent;
    private OpenSansTextView phPopulation;
    private OpenSansTextView phMoney;
    // Rate icons in overlay
    private ImageView imgMoney;
    private OpenSansTextView phGems;
    protected ImageView imgGems;
    private OpenSansTextView phRating;
    private ImageView imgRating;
    /**
     * Loading dialog shared by LoadingRestartTask and CloudLoadingRestartTask; each restart path
     * creates a new instance before its task starts.
     */
    protected LoadingDialog loadingDialog;
    private LoadingCloudSaveDialog loadingCloudSaveDialog;
    // Animation for first time, help to say to player that he can press "play" button.
    private boolean animationPaused = false;
    /**
     * The missions cloud animation plays only while this is true.
     */
    public boolean animationMissions = true;
    private ImageView robbersInfluenceButton;
    private ImageView piratesInfluenceButton;
    private GifImageView sellOutButton;
    private OpenSansTextView sellOutTime;
    private OpenSansTextView timeLeft;
    private LinearLayout phAnimationLayout;
    // Overlay with money, gems, population and rate collecting animation
    private GifImageView phAnimationGold;

    // Rate line in overlay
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
    /**
     * Absolute hour and minute gaps between the device clock and the calendar's stored now,
     * computed in onResume. When the clock is found wrong they shift the pinned now and are saved
     * as LastHour and LastMinute.
     */
    private int minutes;
    private int hours;
    private View phLayoutPopulationConst;
    private ImageView adShade;
    /**
     * Set when the leaderboard UI is launched; the next onResume resumes the calendar and clears
     * it.
     */
    private boolean leaderboardIsShown;
    /**
     * Custom cell, 1 to 3, whose popup was opened last; recyclerViewClicked stores the chosen
     * resource for this cell.
     */
    private int selectedCell;
    /**
     * Tick counter of the sell-out timer; its value mod 10 decides when the button animates, see
     * addTimerForSellOut.
     */
    private int sellOutCountAnimation;
    private boolean playAnimationStarted;
    private Animation playBtnAnim;
    /**
     * True while the play button hint pulse should run: set in onResume when FirstPlayPress was
     * never stored and no tutorial step is active. The first press of play or accelerate stores
     * FirstPlayPress and stops the pulse.
     */
    private boolean isPlayBtnAnimation;
    /**
     * Handler for the pulse reposts; onPause and the first play press drop all its callbacks.
     */
    private Handler playAnimationHandler = new Handler();
    /**
     * Top third of a screen capture at half size, passed by CloudLoadingSaveTask as the cloud save
     * cover image.
     */
    private Bitmap coverImage;
    private boolean dialogLaunched;
    /**
     * Last BaseCloseableDialog attached to this screen; onEvent calls its onPause and forgets it
     * before showing a new dialog.
     */
    private BaseCloseableDialog baseCloseableDialog;
    /**
     * Dialogs created by onEvent or LoadingRestartTask while the screen was paused or its state
     * saved; onResumeFragments shows them, last added first.
     */
    private List<DialogFragment> pendingDialogs;
    private ImageView ivPlayAnimFrame;
    /**
     * Task of the running restart; onPause skips saving while its status is RUNNING.
     */
    private LoadingRestartTask restartTask;
    /**
     * Hides the sell-out button and its time once the sale has ended; the sell-out timer posts it.
     */
    protected final Runnable sellOutRunFinish = new Runnable() {
        @Override
        public void run() {
            sellOutTime.setVisibility(View.INVISIBLE);
            sellOutButton.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Marks a Back press as tutorial-driven; onBackPressed skips ordinary navigation while it is
     * true, and clears it when Back is handled with no tutorial step.
     */
    public boolean isBackPressed = false;
    /**
     * Pending toolbar switches made by reward clouds: positive means startCloudAnimation switched
     * the custom cells to the gold-and-gems bar and must switch back, negative means the main bar
     * was already showing. It is changed only in startCloudAnimation and runBackToSelectedToolBar.
     */
    private static volatile int showCloud;
    // Ad view
    private GifImageView adAnimationView;
    /**
     * Set when onPause cuts off a running pulse; the next onResume then waits 2500 ms instead of
     * 400 ms before the pulse.
     */
    private static boolean delayPlayAnimation;
    /**
     * Set when a cloud save request from a BaseGdxActivity screen first goes Back; the next
     * onResume repeats showCloudSaveFromMenu, which clears it.
     */
    private static boolean showCloudSave;
    /**
     * Click on the emblem or the info icon: opens the player's country info unless touches are off
     * or the screen is paused. isCloseDialog makes startActivity resume the calendar that this
     * dialog stops.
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
    /**
     * Cleared when the pulse frame measured zero width and height, so the next pulse keeps the
     * frame invisible instead of animating it.
     */
    boolean canAnimateFrame = true;
    SharedPreferences sharedPreferences;
    /**
     * Call-state listener registered in onStart and removed in onStop.
     */
    private PhoneStateListener phoneStateListener;
    /**
     * Which side button holds the lower slot; static, so the order carries over to the next
     * screen; see configureParleyButton.
     */
    private static boolean isParleyButtonFirst;
    private static boolean isMeetingButtonFirst;
    /**
     * Passed to FREE_EVERYDAY_RESOURCE as isStart; cleared after the first bonus claim, or in
     * onResume when no first start date is stored.
     */
    private static boolean isStart;

    /**
     * Sets up per-screen state, sign-in and a pending 3D war; the frame views do not exist yet
     * here, they come from setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KievanLog.main("BaseActivity -> onCreate() <- " + getClass().getSimpleName());

        savedInstanceStateDone = false;
        // Binds the engine singleton to this screen; later code reads most controllers through it.
        gameController = GameEngineController.getInstance(this);

        isStart = true;
        // Back presses are ignored for the first 300 ms of a new screen.
        gameController.setBackPressedActive(false);
        TimerController.postDelayed(() -> gameController.setBackPressedActive(true), 300);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both queues must exist before any onEvent call, since onEvent adds to pendingDialogs
        // while paused is still true, up to the first onResume.
        pendingDialogs = new ArrayList<>();
        pendingCloseDialogs = new ArrayList<>();

        fragmentManager = getSupportFragmentManager();
        KievanLog.main("BaseActivity " + this.hashCode() + " -> savedInstanceStateDone -> onCreate() == FALSE, " + savedInstanceStateDone);

        // Private preferences file holding this class's flags such as RestartLoadingStatus,
        // FirstPlayPress, NewspaperAnimation and GoogleSignInTried.
        sharedPreferences = getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

        String locale;
        Context cxt = GameEngineController.getContext();
        // Locale of the engine context as a string such as en_US; API 24 and newer take the first
        // entry of the locale list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = cxt.getResources().getConfiguration().getLocales().get(0).toString();
        } else {
            locale = cxt.getResources().getConfiguration().locale.toString();
        }

        final NewsController newsController = gameController.getNewsController();
        if (newsController != null) {
            // When the language changed since the news were built, the news controller adopts the
            // new locale and drops its top message so the ticker does not keep text in the old
            // language.
            if (!locale.equals(newsController.getLocale())) {
                newsController.setLocale(locale);
                newsController.removeTopMessage();
            }
        }

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();

        GoogleSignIn.getClient(this, signInOptions);

        final String versionName = gameController.getVersionName();
        // Sign-in at start: on one specific version name, a signed-in player is signed out once,
        // remembered by a preference named after the version; a player who is not signed in is
        // tried silently; a signed-in player with no stored account reuses the last signed-in
        // account.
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
        // Invasions are pending: START_WAR3D is raised only when no 3D battle save exists, no war
        // end is pending, the map is not flagged open, this is not the 3D screen and the game is
        // not lost. The two empty branches are the cases that raise nothing.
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

        // Counted before super.onStart, so the count already includes this screen when the rest of
        // the start runs.
        isStartOpen++;
        isStartNewActivity = false;

        super.onStart();

        // On an incoming ring music stops and a flag records it; on return to idle music is turned
        // back on only if the music setting is on.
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
        // Call state is watched only when telephony exists and the screen is not locked.
        if (telephonyManager != null) {
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // From here this screen receives update callbacks until onStop removes it.
        UpdatesListener.add(this);
        TimerController.getInstance().onStartCountryTimer();
        sharedPreferences = getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // Controllers were rebuilt after the system collected them: any screen but MainActivity
        // starts MainActivity with CLEAR_TOP, and isStartNewActivity tells onResume to skip its
        // start-up dialogs.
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
        // BaseGdxActivity screens build their own toolbar, and the 3D map hides every overlay
        // button and toolbar.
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

        // Rebuilds a pending bandit warning this screen has not shown yet, except on the 2D and 3D
        // maps and while the 3D map dialog is open.
        if (banditTypeForNotification != null &&
                findViewById(R.id.notificationContainer) == null &&
                !(this instanceof MapActivity) && !(this instanceof Map3DActivity) && fragmentManager.findFragmentByTag(String.valueOf(EventType.OPEN_3D_MAP_DIALOG)) == null) {
            configureBanditsToolbar();
        }

        // Removes a leftover warning once TimerController reports the robbers notification as not
        // shown, and gives the emblem its normal click back.
        if (findViewById(android.R.id.content).findViewById(R.id.notificationContainer) != null) {
            if (!TimerController.getInstance().isRobbersNotificationShow()) {
                deleteNotificationView();
                restoreEmblem();
            }
        }

        // A reward cloud left the toolbar switched, so it is switched back; otherwise, outside
        // BaseGdxActivity screens, the bar matching the stored side button is shown.
        if (showCloud != 0) {
            runBackToSelectedToolBar();
        } else {
            if (!gdxActivity) {
                updateResourcesToolbar();
            }
        }
        // Same touch block as in onCreate, repeated on every start.
        if (GameEngineController.getSave3DRepository() != null && UserSettingsController.getInstance().getMapOpen() && !(this instanceof Map3DActivity)) {
            disableClicks();
        }
    }

    /**
     * Brings the frame up to date, resumes the calendar when allowed, restores 3D battles, the
     * daily-bonus and sell-out timers, and reopens dialogs left by other screens. Clearing paused
     * and savedInstanceStateDone first lets dialogs raised during this method show at once instead
     * of being queued.
     */
    @Override
    protected void onResume() {
        KievanLog.main("BaseActivity -> onResume() <- " + this.getClass().getSimpleName());
        super.onResume();
        menuButton.setChecked(false);
        savedInstanceStateDone = false;
        paused = false;

        // A restart flagged in memory whose RestartLoadingStatus preference is already false is
        // taken as finished: queued dialogs are dropped, MainActivity is brought up, touches are
        // allowed and the flag is cleared.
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

        // While a restart is still running, the rest of resume is skipped.
        if (GameEngineController.isRestartInProcess()) {
            return;
        }
        CalendarController calendar = CalendarController.getInstance();

        int isDefeated = calendar.getGameTime().getIsDefeated();
        // A lost game stays paused and shows DEFEAT; the bundle's boolean is true when the stored
        // cause is POPULATION or missing, because POPULATION is the default read here.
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

        // The same restart check runs again later: 1500 ms later when RestartLoadingStatus is
        // still true, otherwise on the next timer turn.
        final boolean restartProcessError = sharedPreferences.getBoolean("RestartLoadingStatus", false);

        // Touches stay off until the reloadApp runnable below runs 400 ms later, unless a war end
        // is pending, in which case this step leaves them as they are.
        if (InvasionController.getInstance().getCurrentWarEnd() == null) {
            disableClicks();
        }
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


        // After 400 ms: if the tutorial UI never attached while a tutorial step is active and
        // neither a restart nor a state save happened, the app is restarted; touches come back
        // unless a restart runs or a war end is pending.
        Runnable reloadApp = new Runnable() {
            @Override
            public void run() {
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

        // Popups raised by PopupController are attached to this screen's container.
        if (fullView != null) {
            PopupController.getInstance().setParentRoot((ViewGroup) fullView.findViewById(R.id.activity_container));
        }

        updateCalendarView(calendar.getCurrentDateString());
        // Clicks the speed button matching the stored one, so that button's listener applies its
        // speed again.
        updateGameSpeed(calendar.getCheckedButton());

        GameEngineController.bindContext(this);
        // Outside the 3D map the calendar resumes unless a no-tap period or map loading is active;
        // a no-tap period is consumed here when no map is loading. Returning from the 2D map or
        // the leaderboard resumes it in any case.
        if (!(this instanceof Map3DActivity)) {
            boolean temp = gameController.isMapLoading();
            if (calendar.isNoTapPeriod() || temp) {
                if (!temp) {
                    calendar.setNoTapPeriod(false);
                }
            } else {
                calendar.resumeGame();
            }
            if (lastActivityMap) {
                calendar.resumeGame();
                lastActivityMap = false;
            }
            if (leaderboardIsShown) {
                CalendarController.getInstance().resumeGame();
                leaderboardIsShown = false;
            }
        }
        // Arrows of the three cells point closed, and any open cell popup is closed.
        pointerFirstCell.setScaleY(-1f);
        pointerSecondCell.setScaleY(-1f);
        pointerThirdCell.setScaleY(-1f);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The newspaper icon follows the preference that animateNewspaperButton sets and
        // openNewspaper clears.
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
        // With no sell-out animation running, the saved frame index restarts at 0.
        if (!GameEngineController.getInstance().isStartAnimationSellOut) {
            GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
        }
        addTimerForSellOut();
        updateSideButtons();
        // Daily-bonus clock check. tomorrow is the stored first start date plus one day, and a gap
        // of 24 h or more up to it means the device clock reads earlier than that start. Example:
        // a start at 10:00 on day D gives tomorrow D+1 10:00, and a clock at D-1 09:00 gives a 49
        // h gap.
        if (UserSettingsController.getUserFirstStartDate() != null) {
            CalendarController.getInstance().tomorrow = UserSettingsController.getUserFirstStartDate();
            CalendarController.getInstance().tomorrow.add(Calendar.DATE, 1);
            if (((CalendarController.getInstance().tomorrow.getTime().getTime() - new GregorianCalendar().getTime().getTime()) / (1000L * 60 * 60)) >= 24) {
                // First detection: now is pinned to tomorrow's date minus one day, shifted by the
                // current hour and minute gaps, the gaps are saved and isErrorTime set. Later
                // resumes with a wrong clock only rebuild now from the saved gaps when it was
                // lost; both paths start the wrong-time timer.
                if (!CalendarController.getInstance().isErrorTime) {
                    CalendarController.getInstance().now = new GregorianCalendar();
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
                // The clock looks right: the hour and minute gaps to the stored now are kept as
                // absolute values. Example: a stored now of 14:50 and a clock of 16:05 give
                // minutes |5 - 50| = 45 and hours |16 - 14| = 2.
                CalendarController.getInstance().isErrorTime = false;
                if (CalendarController.getInstance().now == null) {
                    CalendarController.getInstance().now = new GregorianCalendar();
                }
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
        // Shows a parley failure left by another screen, once, unless MainActivity was just
        // started for a rebuild or the parley screen is the bound one.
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
        // First-start invasion events are shown from any screen but MainActivity, or from
        // MainActivity when the engine back stack has no top element; a rebuild start blocks them
        // unless a start dialog is pending, and they are skipped while 3D battle restore is
        // disabled.
        if ((!isMainActivity || GameEngineController.getTopActivity() == null && isMainActivity)
                && (!isStartNewActivity || GameEngineController.getInstance().isStartDialog)) {
            if (!Map3DActivity.noRestoreBattle) {
                InvasionController.getInstance().isShowEventFirstStart();
            }
        }

        updateAdButton();

        // A cloud save request deferred by showCloudSaveFromMenu is repeated here.
        if (showCloudSave) {
            showCloudSaveFromMenu();
        }


        KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onResume() == FALSE, " + savedInstanceStateDone);
        militaryActionsUpdated();
        // Saved 3D battle to restore: the invasion id falls back to the stored one when unset,
        // DataSaveFor3DBattle gets the invasion, whether the player is the invader and the
        // detachment count, and the 3D map opens.
        if (GameEngineController.getSave3DRepository() != null && UserSettingsController.getInstance().getMapOpen() &&
                !(GameEngineController.getContext() instanceof Map3DActivity)) {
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
            // Both sides' single detachments are dead: the battle is ended, a battle fought by
            // hand rather than auto is counted for achievements, the result dialog is updated and
            // the 3D game drops its controller.
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().isEndGame = true;
                if (!GameController.ourInstance().isAuto) {
                    AchievementController.getInstance().countPlayerBattle();
                }
                GameController.ourInstance().isAuto = false;
                GameController.ourInstance().updateDialog();
                if (Map3DFragment.myGdxGame != null) {
                    Map3DFragment.myGdxGame.setToNullGameController();
                    Map3DFragment.myGdxGame = null;
                }
            }
        }

        // When the engine back stack's top element is PlayerCountryInfoDialog, the dialog is
        // reopened with an empty, non-null bundle so onEvent does not stop the calendar again.
        if (GameEngineController.getTopActivity() != null) {
            if (GameEngineController.getTopActivity().getName().toString().equals("class com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog")) {
                onEvent(EventType.PLAYER_COUNTRY_INFO, new Bundle());
            }
        }

        if (!isStartNewActivity) {
            InteractiveController.getInstance().checkIfTutorialInProcess();
        }

        // timerRestart is set when the app went to the background; on return the screen size is
        // measured again, a changed size reloads the app, and the sell-out timer restarts from the
        // current time.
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

        // Play button hint: only until play was first pressed and with no tutorial step; an
        // interrupted pulse delays the next one to 2500 ms, otherwise it starts after 400 ms.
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
        // Keeps the sell-out animation's current frame so startAnimationOne can resume it from
        // there.
        if (sellOutAnimation != null) {
            GameEngineController.getShared().edit().putInt("indexFrame", sellOutAnimation.getCurrentFrameIndex()).apply();
        }
        KievanLog.main("BaseActivity -> onPause() <- " + this.getClass().getSimpleName());
        // From here onEvent queues dialogs instead of showing them.
        savedInstanceStateDone = true;

        // No save while a restart task is running, since that task replaces the game state.
        if (restartTask == null || (restartTask.getStatus() != AsyncTask.Status.RUNNING)) {
            saveGame(false, true);
        }

        paused = true;
        // The calendar remembers its speed and pauses, except when the 3D map is opening or a war
        // end is pending.
        if (!BaseActivity.startOpen3DMap && InvasionController.getInstance().getCurrentWarEnd() == null) {
            CalendarController calendar = CalendarController.getInstance();
            calendar.saveLastSpeed();
            calendar.pauseGame();
        }
        // Stops the military button blinking; militaryActionsUpdated starts it again when needed.
        saveStateAnimateMilitaryAnimate();

        KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onPause() == TRUE, " + savedInstanceStateDone);
        // During the additional tutorial every dialog is closed when the screen pauses.
        if (InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            GameEngineController.getInstance().closeAllDialogs();
        }

        // A pulse cut off mid-animation makes the next resume wait longer before pulsing.
        if (isPlayBtnAnimation && playBtnAnim != null) {
            if (playBtnAnim.hasStarted() && !playBtnAnim.hasEnded()) {
                delayPlayAnimation = true;
            }
            ivPlayAnimFrame.setVisibility(View.GONE);
            ivPlayAnimFrame.clearAnimation();
            playAnimationStarted = false;
        }
        // Drops every queued pulse, including the self-reposting one from startPlayAnimation.
        playAnimationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KievanLog.main("BaseActivity -> onStop() <- " + this.getClass().getSimpleName());

        // Stops the call-state listener registered in onStart.
        TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (manager != null && phoneStateListener != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Ad and sell-out animations are rewound to their first frame and stopped.
        adAnimation.seekToFrame(0);
        adAnimation.stop();
        if (sellOutAnimation != null) {
            sellOutAnimation.seekToFrame(0);
            sellOutAnimation.stop();
        }

        shopButton.setChecked(false);
        // Decremented before tutorialBackgroundRestartWindow, which treats zero as the app being
        // in the background.
        --BaseActivity.isStartOpen;
        tutorialBackgroundRestartWindow();
        // No update callbacks reach this screen after it stops.
        UpdatesListener.remove(this);

        TimerController.getInstance().onStopCountryTimer();
        // Closes the restart loading dialog, which LoadingRestartTask shows under this tag.
        Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag("loading-dialog");
        if (fragmentToRemove instanceof BaseDialog) {
            ((BaseDialog) fragmentToRemove).dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still queued for this screen are dropped with it.
        super.onDestroy();
        KievanLog.main("BaseActivity -> onDestroy() <- " + this.getClass().getSimpleName());

        clearPendingDialogs();
    }

    public FrameLayout getActivityContent() {
        return activityContent;
    }

    /**
     * Shared countdown text, the same for every screen.
     */
    public String getTimeLeftValue() {
        return timeLeftValue;
    }

    private void setTimeLeft(String timeLeftValue) {
        BaseActivity.timeLeftValue = timeLeftValue;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the chosen locale so resources load in that language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    public void reloadApp() {
        // Restarts the app from SplashActivity in a new task, clearing every screen and the
        // engine's back stack, and finishes this screen.
        KievanLog.main("BaseActivity -> reloadApp()");
        Intent restartActivity = new Intent(GameEngineController.getContext(), SplashActivity.class);
        restartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        GameEngineController.clearBackStack();
        startActivity(restartActivity);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the state as saved after super, so onEvent and the loading tasks queue fragment
        // work from now on instead of committing it after the state was saved, which
        // FragmentManager rejects.
        super.onSaveInstanceState(outState);
        savedInstanceStateDone = true;
        KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onSaveInstanceState() == TRUE, " + savedInstanceStateDone);
    }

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
        // Back is handled only when back is active, no subscription highlight waits for a click,
        // the map is not active or a BaseGdxActivity is bound, and either no tutorial runs or
        // isBackPressed marks this press as a tutorial one. Example: the Back key at tutorial step
        // 5 arrives from onKeyDown with backAllowed false and isBackPressed true, so the
        // stop-tutorial confirmation is shown and no navigation happens.
        KievanLog.main("BaseActivity -> onBackPressed()");
        HighlightController.getInstance().setHighlightTypeTempNull();
        // эта проверка перепрыгивает дальше при Back Pressed из-за туториала
        if (GameEngineController.getInstance().isBackPressedActive()
                && !HighlightController.getInstance().subscriptionNeedClick
                && (GameEngineController.getContext() instanceof BaseGdxActivity || !GameEngineController.getInstance().isMapActive())
                && ((InteractiveController.getInstance().getStep() == 0 && !InteractiveController.getInstance().isAdditionalTutorialStarted()) || isBackPressed)) {
            // Without a tutorial step the tutorial mark is cleared, so the ordinary navigation
            // below runs.
            if (InteractiveController.getInstance().getStep() == 0) {
                isBackPressed = false;
            }
            if (InteractiveController.getInstance().getStep() != 0
                    || InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                // The tutorial allows this back step: it counts as the awaited action, the screen
                // goes back, the engine back stack is popped, and the screen recorded beneath is
                // started, or the player info dialog reopened if it is on top.
                if (InteractiveController.getInstance().isBackAllowed() && !backClickTutorial) {
                    backClickTutorial = true; // по-умолчанию backClickTutorial == false
                    InteractiveController.getInstance().approveAction();
                    TimerController.postDelayed(() -> backClickTutorial = false, 500);
                    super.onBackPressed();
                    GameEngineController.removeTopActivity();
                    Intent intentFromBackstack = GameEngineController.getIntentFromBackstack();
                    if (intentFromBackstack != null) {
                        startActivity(intentFromBackstack);
                    } else if (GameEngineController.getTopActivity() != null) {
                        if (GameEngineController.getTopActivity().getName().toString()
                                .equals("class com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog")) {
                            onEvent(EventType.PLAYER_COUNTRY_INFO, new Bundle());
                        }
                    }
                } else if ((InteractiveController.getInstance().getStep() == 31
                        || InteractiveController.getInstance().isLastTutorialStep())) {
                    // At step 31 or the last step, Back ends the tutorial instead of asking.
                    InteractiveController.getInstance().approveAction();
                    InteractiveController.getInstance().stopTutorial();
                    isBackPressed = true;
                    InteractiveController.getInstance().backAllowed = true;
                } else {
                    // Any other step asks before stopping the tutorial; the hint text depends on
                    // whether sign-in was already tried or no step is active.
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

            // An open highlight is closed by Back and the calendar resumes; nothing else happens
            // for this press.
            if (!HighlightController.getInstance().isCloseHighlight()) {
                onHighlightViewClosed();
                CalendarController.getInstance().resumeGame();
                return;
            }
            // Ordinary navigation: go back, pop the engine back stack and start the screen
            // recorded beneath, if any.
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
        // Back keys are debounced for 200 ms; presses inside the window return false without being
        // handled. During a tutorial Back goes to onBackPressed as a tutorial press with
        // backAllowed false, which leads to the stop confirmation or the tutorial end.
        if (!backClickTutorial) {
            backClickTutorial = true;
            TimerController.postDelayed(() -> backClickTutorial = false, 200);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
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

    public void onBackPressedForTutorialDialog(Dialog dialog) {
        //onBackPressed() нужен дополнительно для диалоговых окон,
        // при отключенном onKeyDown() в BaseActivity
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Debounced like onKeyDown. During a tutorial, a dialog whose window holds a view
                // with id root is just dismissed and any other dialog hands Back to the activity
                // as a tutorial press; outside a tutorial Back dismisses the dialog. Returning
                // false leaves the key event unconsumed.
                if (!backClickTutorial) {
                    backClickTutorial = true;
                    TimerController.postDelayed(() -> backClickTutorial = false, 200);

                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && (InteractiveController.getInstance().isAdditionalTutorialStarted()
                            || (InteractiveController.getInstance().getStep() > 0))) {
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
                return false;
            }
        });
    }

    /**
     * Перезапуск игры, когда загрузка новой кампании или загрузка старой
     */
    public void restartGame(boolean delay) {
        // Starts a new or reloaded game: the restart flag goes up and touches stop at once, and
        // the rest runs after 1000 ms when delay is true, otherwise on the next timer turn.
        gameController.setRestartInProcess(true);
        cancelNotification();
        disableClicks();
        OnOneClickListener.globalClick(delay);

        TimerController.postDelayed(() -> {
            // Closes every dialog but game over, marks the restart in preferences for onResume and
            // the next start, and submits scores before the game state is reset.
            dismissAllDialogs(getSupportFragmentManager());
            sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
            submitHighScore();
            UserSettingsController.init();

            GameEngineController.setMainToolBarIsVisible(true);
            CalendarController.getInstance().switchToPauseButton();
            CalendarController.getInstance().setSideCheckedButton(R.id.btGemsGold);

            // A game with the tutorial enabled begins at step 1, otherwise with no step.
            if (UserSettingsController.isLaunchTutorial()) {
                InteractiveController.getInstance().setStep(1);
            } else {
                InteractiveController.getInstance().setStep(0);
            }

            // A fresh dialog and task for each restart; LoadingRestartTask shows the dialog in
            // onPreExecute.
            restartTask = new LoadingRestartTask();
            loadingDialog = new LoadingDialog();
            restartTask.execute();

            sharedPreferences.edit().putBoolean("NewGameLoadingStatus", true).apply();

            // Seeds the epidemic, riot and attack purchase values when no purchase constants are
            // stored yet.
            if (!InAppShopController.getInstance().hasSharedAnyConstantsPurchases()) {
                InAppShopController.getInstance().setPurchasesInitialValue(InAppPurchaseType.EPIDEMIES);
                InAppShopController.getInstance().setPurchasesInitialValue(InAppPurchaseType.RIOTS);
                InAppShopController.getInstance().setPurchasesInitialValue(InAppPurchaseType.ATTACKS);
            }
        }, delay ? 1000 : 0);
    }

    protected void restartGameIfError() {
        // Recovery restart when the main resources failed to load; it runs when no restart is
        // running or no loading dialog exists, stops the calendar, marks RestoreLoadingStatus and
        // starts LoadingRestartTask.
        KievanLog.main("BaseActivity -> restartGameIfError() checking...");
        if (!GameEngineController.isRestartInProcess() || loadingDialog == null) {
            KievanLog.main("restartGameIfError() ERROR IN MAIN RESOURCES, RESTARTING GAME...");
            CalendarController.getInstance().stopGame();
            sharedPreferences.edit().putBoolean("RestoreLoadingStatus", true).apply();
            gameController.setRestartInProcess(true);
            restartTask = new LoadingRestartTask();
            loadingDialog = new LoadingDialog();
            restartTask.execute();
            // On API 28 and newer the loading dialog is checked 1500 ms later; if it was never
            // added, the task is cancelled and one fresh task and dialog are started. This check
            // runs once per call.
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
        // Walks the fragment tree depth-first through each added fragment's child manager;
        // dismissAllowingStateLoss lets it run even after the state was saved.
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
        // Handles the sign-in result, a picked or new cloud save, and the return from the game
        // service screens; any other result just resumes the calendar.
        super.onActivityResult(requestCode, resultCode, data);
        // результат входа GooglePlay сервиса
        if (requestCode == Constants.RC_SIGN_IN) {
            KievanLog.google("Base Activity -> onActivityResult() -> Google sign in: started...");

            // getResult throws ApiException when sign-in failed, which lands in the catch and
            // clears the game service clients.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                GamesClient gamesClient = Games.getGamesClient(BaseActivity.this, account);
                // Achievement and other game service popups show in popupView at the bottom
                // center.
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
                // Falls back to the status code when the exception carries no message.
                if (message == null || message.isEmpty()) {
                    message = "Error, status code: " + e.getStatusCode();
                }

                onDisconnected();

                KievanLog.google("Google Api ERROR: " + message);
            }
        } else if (data != null && data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
            // Load a snapshot.
            if (!GameEngineController.isNetworkAvailable()) {
                // Loading a picked save needs the network; without it an info dialog is shown and
                // nothing else happens.
                GameEngineController.onEvent(
                        EventType.EVENT_INFO,
                        new BundleUtil()
                                .mes(R.string.in_app_shop_error_no_internet)
                                .get());
                return;
            }
            // Touches stop and a pausing confirmation asks first: confirm loads the snapshot
            // unless a restart is already running, cancel resumes the calendar.
            GameEngineController.disableClicks();
            GameEngineController.onEvent(EventType.PAUSE_CONFIRM_DIALOG, new BundleUtil()
                    .mes(R.string.cloud_warning)
                    .confirm(StorageListener.put(() -> {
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
            // The player chose to create a save: CloudLoadingSaveTask uploads the current game
            // with its own progress dialog.
            loadingCloudSaveDialog = new LoadingCloudSaveDialog();
            cloudLoadingSaveTask.execute(this);
        } else if (requestCode == Constants.RC_ACHIEVEMENT_UI
                || requestCode == Constants.RC_LEADERBOARD_UI
                || requestCode == Constants.RC_SAVED_GAMES) {
            // Returning from achievements, leaderboards or the saved games list resumes the
            // calendar and resets the ads controller.
            CalendarController.getInstance().resumeGame();
            AdsController.getInstance().reset();
        } else {
            CalendarController.getInstance().resumeGame();
        }
    }

    private void loadSnapshot(Intent data) {
        // Both restart flags go up in memory and in preferences before loading, so screens
        // resuming during the load treat the game as restarting; endRestartLoadingCloudGame undoes
        // them.
        gameController.setRestartInProcess(true);
        gameController.setCloudRestartInProcess(true);
        disableClicks();
        loadingDialog = new LoadingDialog();
        loadingDialog.updateProgressBar(0);
        loadingDialog.show(getSupportFragmentManager(), "snapshotLoading");
        sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
        sharedPreferences.edit().putBoolean("CloudRestartLoadingStatus", true).apply();
        GoogleSignInAccount googleSignInAccount = GameServicesController.getInstance().getGoogleSignInAccount();
        // Without an account no snapshot client can be made: the player is signed out and the
        // restart state undone.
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
                // The bytes are decoded with the platform charset and parsed as JSON; on a parse
                // error the empty object made here is passed on.
                JSONObject jObj = new JSONObject();
                String jsonStr = new String(bytes);
                try {
                    jObj = new JSONObject(jsonStr);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Loading continues off the main thread in CloudLoadingRestartTask.
                new CloudLoadingRestartTask().execute(jObj);
            }

            @Override
            public void onLoadFailure() {
                // On failure the restart state is undone, the calendar resumes, and MainActivity
                // comes back with a cleared engine back stack.
                KievanLog.google("GoogleCloudSave BaseActivity -> onActivityResult -> Loading snapshot -> onLoadFailure() Failed!");
                endRestartLoadingCloudGame();
                CalendarController.getInstance().resumeGame();
                GameEngineController.clearBackStack();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    public void endRestartLoadingCloudGame() {
        // Undoes loadSnapshot's state: touches, the loading dialog, both in-memory flags and both
        // preference flags.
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
        // Cell btId, 1 to 3, shows the resource stored for it; the amount is rounded half up to
        // whole units, so 12.5 shows 13.
        Enum type = UserSettingsController.getResToolbar(btId);
        NumberHelp.set(tvQuantity, PlayerCountry.getInstance().getResourcesByType(type), 0, RoundingMode.HALF_UP);
        ivIcon.setImageResource(IconFactory.getResourceTrade(type.name()));
    }

    public void recyclerViewClicked(Enum clickedResource) {
        // Called by the popup adapter: closes the popup, stores a changed choice for the selected
        // cell and refreshes the cells, then flips that cell's arrow back.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (clickedResource != UserSettingsController.getResToolbar(selectedCell)) {
            UserSettingsController.setResToolbar(selectedCell, clickedResource);
            updateSelectedAdditionalToolbar();
        }

        if (selectedCell == 1) {
            pointerFirstCell.setScaleY(-pointerFirstCell.getScaleY());
        } else if (selectedCell == 2) {
            pointerSecondCell.setScaleY(-pointerSecondCell.getScaleY());
        } else if (selectedCell == 3) {
            pointerThirdCell.setScaleY(-pointerThirdCell.getScaleY());
        }
    }

    public Bitmap getScreenShot() {
        // Registers a layout listener that redraws the root view into a screen-size bitmap and
        // keeps its top third at half size in coverImage; the method returns coverImage as it
        // stands when called, so the result is a capture from an earlier layout pass, or null.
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

                    // Example: a 1920 x 1080 capture keeps its top 1920 x 360 strip, scaled down
                    // to 960 x 180.
                    Bitmap tempBitmapHelf = Bitmap.createBitmap(tempBitmap, 0, 0,
                            tempBitmap.getWidth(), tempBitmap.getHeight() / 3);

                    //scale the top third down to half size
                    coverImage = Bitmap.createScaledBitmap(tempBitmapHelf,
                            tempBitmapHelf.getWidth() / 2,
                            tempBitmapHelf.getHeight() / 2,
                            false);

                    // The listener removes itself after a successful capture.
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
        // Stores the account and the leaderboard, achievement and event clients, marks the player
        // signed in and notifies SignInUpdated listeners; scores are submitted on the very first
        // sign-in, remembered by FirstSignIn.
        KievanLog.google("Base Activity -> onConnected() -> Google sign in: connected! Setting up google services clients");
        GameServicesController gameServicesController = GameServicesController.getInstance();
        gameServicesController.setGoogleSignInAccount(googleSignInAccount);
        gameServicesController.setLeaderboardsClient(Games.getLeaderboardsClient(BaseActivity.this, googleSignInAccount));
        gameServicesController.setAchievementsClient(Games.getAchievementsClient(BaseActivity.this, googleSignInAccount));
        gameServicesController.setEventsClient(Games.getEventsClient(BaseActivity.this, googleSignInAccount));
        gameServicesController.setSignedIn(true);
        UpdatesListener.update(SignInUpdated.class);
        AchievementController.getInstance().checkForPendingAchievements();
        if (!sharedPreferences.getBoolean("FirstSignIn", false)) {
            sharedPreferences.edit().putBoolean("FirstSignIn", true).apply();
            submitHighScore();
        }
    }

    private void onDisconnected() {
        // Drops the three clients and marks the player signed out; the stored account itself is
        // kept.
        KievanLog.google("Base Activity -> onDisconnected() ->  sign in: disconneced");
        GameServicesController gameServicesController = GameServicesController.getInstance();
        gameServicesController.setLeaderboardsClient(null);
        gameServicesController.setAchievementsClient(null);
        gameServicesController.setEventsClient(null);
        gameServicesController.setSignedIn(false);
        UpdatesListener.update(SignInUpdated.class);
    }

    public void submitHighScore() {

        // Submits four leaderboard scores: income, army, production and population. Nothing is
        // sent while signed out or before the main resources exist, and a missing leaderboard
        // client leads to sign-out and the sign-in dialog.
        KievanLog.google("Base Activity -> submitHighScore() -> started...");

        if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
            KievanLog.google("Base Activity -> submitHighScore() -> submission denied, user currently is not signed-in. To submit score user must sign-in first");
            return;
        }

        if (PlayerCountry.getInstance().getMainResources() == null){
            return;
        }

        double gdp = PlayerCountry.getInstance().getMainResources().getBudgetGrowth();

        long newHighScore;

        // Income is the whole part of budget growth through an int cast, so 1234.7 gives 1234.
        if(gdp <= Long.MAX_VALUE){
            newHighScore = Long.valueOf(String.valueOf((int) gdp));
        }else {
            newHighScore = Long.MAX_VALUE;
        }

        KievanLog.google("Base Activity -> submitHighScore() -> High Score is " + newHighScore);

        LeaderboardsClient mLeaderboardsClient = GameServicesController.getInstance().getLeaderboardsClient();

        if (mLeaderboardsClient != null) {
            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_income_id), newHighScore);

            long army = PlayerCountry.getInstance().getMilitaryTotalPotential().longValue();

            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_army_id), army);

            // Daily production value of all buildings at current sell prices
            long economy = 0;

            // Production sums amount times daily output times sell price over domestic and fossil
            // buildings; the compound += narrows the sum to long after each term. Example: 3
            // buildings making 2 per day at a price of 1.5 add 9.
            TradeRatesFactory factory = new TradeRatesFactory();
            for (DomesticBuilding builds : PlayerCountry.getInstance().getDomesticBuildings()) {
                economy += builds.getAmount() * DomesticBuildFactory.costBuild(builds.getType()).getPerDay() *
                        factory.getSellPriceForType(builds.getType().toString()).doubleValue();
            }
            for (FossilBuilding fossils : PlayerCountry.getInstance().getFossilBuildings()) {
                economy += fossils.getAmount() * FossilBuildFactory.costBuild(fossils.getType()).getPerDay() *
                        factory.getSellPriceForType(fossils.getType().toString()).doubleValue();
            }

            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_production_id), economy);

            long population = PlayerCountry.getInstance().getMainResources().getPopulation().longValue();

            mLeaderboardsClient.submitScoreImmediate(getString(R.string.leaderboards_population_id), population);
        } else {
            signOut();
            showSignIDialog(R.string.tip_log_in_to_google_to_view_rating);
        }

    }

    public void tutorialClosed() {
        // After the tutorial the sign-in screen is offered once per install, remembered by
        // GoogleSignInTried; then the ads controller resets, the ad button refreshes and the
        // sell-out first start date is created.
        if (!sharedPreferences.getBoolean("GoogleSignInTried", false)) {
            if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
                startSignInIntent();
            }
            sharedPreferences.edit().putBoolean("GoogleSignInTried", true).apply();
        }
        AdsController.getInstance().reset();
        updateAdButton();
        SellOutInfoController.createFirstStartDate();
    }

    /**
     * Lets the subclass layout fill the whole frame, dropping the margins set in setContentView.
     */
    public void setMarginsToZero(){
        ((ViewGroup.MarginLayoutParams) activityContent.getLayoutParams()).setMargins(0,0,0,0);
    }

    /**
     * Builds the shared frame: an InterceptorLayout holding activity_base, with the subclass
     * layout inflated into activity_content, then sizes every button from DisplayMetricsHelper and
     * wires its click. Touches stay off until initTutorial finishes.
     */
    @Override
    public void setContentView(int layoutResID) {
        // A missing shop controller means the controllers are gone; the app restarts from the
        // splash screen.
        if (gameController.getInAppShopController() == null) {
            reloadApp();
        }
        DisplayMetricsHelper metrics = GameEngineController.getDisplayMetrics();

        fullView = new InterceptorLayout(GameEngineController.getContext());
        fullView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Inflate the XML file into fullView
        getLayoutInflater().inflate(R.layout.activity_base, fullView, true);

        // Dims the window behind on API 28 and newer.
        if (Build.VERSION.SDK_INT >= 28) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        activityContent = fullView.findViewById(R.id.activity_content);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) activityContent.getLayoutParams();
            // Content margins from the screen size. Example for 1920 x 1080: left 1920 / 9.643 *
            // 1.2 = 238, top 1080 / 2.849 = 379, right 1920 / 9.31 * 1.2 = 247, bottom 1080 /
            // 22.857 = 47.
            double a = DisplayMetricsHelper.getScreenWidth() / 9.643;
            double c = DisplayMetricsHelper.getScreenHeight() / 2.849;
            double b = DisplayMetricsHelper.getScreenWidth() / 9.31;
            double d = DisplayMetricsHelper.getScreenHeight() / 22.857;

        layoutParams.setMargins((int)(a * 1.2), (int)c, (int)(b * 1.2), (int)d);

        mapButton = fullView.findViewById(R.id.mapButton);
        mapButton.getLayoutParams().width = metrics.getMetrics("btButton").width;
        mapButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_map)
                .into(mapButton);

        ConstraintLayout.LayoutParams mapParams = (ConstraintLayout.LayoutParams) mapButton.getLayoutParams();
        // The map button sits 9% of the screen height above the bottom.
        mapParams.setMargins(0, 0, 0, (int)(DisplayMetricsHelper.screenHeight * 0.09));

        mapButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openMap(null, false, null, -1);
            }
        });

        notificationButton = fullView.findViewById(R.id.notificationButton);
        notificationButton.getLayoutParams().width = metrics.getMetrics("btButton").width;
        notificationButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        notificationButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (InteractiveController.getInstance().getStep() == 0) { //doesn't available before tutorial
                    openMilitaryCampaigns();
                }
            }
        });

        comesBack = fullView.findViewById(R.id.comesBack);
        comesBack.getLayoutParams().width = metrics.getMetrics("btButton").width;
        comesBack.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_gift)
                .into(comesBack);

        // Gift button, with clicks blocked for 300 ms. A pending subscription highlight is closed
        // and the calendar resumed first. With no stored start date, or with the countdown hidden,
        // a new 24 h countdown starts from now and the daily resource dialog opens as a bonus;
        // otherwise an info dialog shows the time left.
        comesBack.setOnClickListener(v -> {
            comesBack.setClickable(false);

            if (HighlightController.getInstance().subscriptionNeedClick) {
                HighlightController.getInstance().subscriptionNeedClick = false;
                HighlightController.getInstance().setHighlightTypeTempNull();

                // now game also was paused, let's resume it
                CalendarController.getInstance().resumeGame();

                onHighlightViewClosed();
            }
            if (UserSettingsController.getUserFirstStartDate() == null) {
                TimerController.getInstance().startCountDownTimerComesBack();
                UserSettingsController.setIsStartDate(new GregorianCalendar());
                UserSettingsController.SaveFirstDate();
                CalendarController.getInstance().now = UserSettingsController.getIsStartDate();
                CalendarController.getInstance().tomorrow = new GregorianCalendar();
                CalendarController.getInstance().tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                updateTimerText();

                timeLeft.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBonus", true);
                bundle.putBoolean("isStart", isStart);
                onEvent(EventType.FREE_EVERYDAY_RESOURCE, bundle);
                isStart = false;
            } else if (timeLeft.getVisibility() == View.GONE) {
                TimerController.getInstance().startCountDownTimerComesBack();
                UserSettingsController.setIsStartDate(new GregorianCalendar());
                UserSettingsController.SaveFirstDate();
                CalendarController.getInstance().now = UserSettingsController.getIsStartDate();
                CalendarController.getInstance().tomorrow = new GregorianCalendar();
                CalendarController.getInstance().tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                updateTimerText();

                timeLeft.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBonus", true);
                bundle.putBoolean("isStart", isStart);
                onEvent(EventType.FREE_EVERYDAY_RESOURCE, bundle);
                isStart = false;
            } else {
                onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(getString(R.string.come_back_every_day, getTimeLeftValue()))
                        .get());
            }
            TimerController.postDelayed(() -> comesBack.setClickable(true), 300);
        });

        meetingsButton = fullView.findViewById(R.id.meetingsButton);
        // Meetings and parley buttons are narrower than the others, a side button's width divided
        // by 1.15.
        meetingsButton.getLayoutParams().width = (int) (metrics.getMetrics("btButton").width / 1.15);
        meetingsButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_meetings)
                .into(meetingsButton);

        meetingsButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openMeetingsActivity();
            }
        });

        meetingsText = fullView.findViewById(R.id.meetingsText);
        meetingsText.getLayoutParams().width = metrics.getMetrics("icCircle").width;
        meetingsText.getLayoutParams().height = metrics.getMetrics("icCircle").height;

        parleyButton = fullView.findViewById(R.id.parleyButton);
        parleyButton.getLayoutParams().width = (int) (metrics.getMetrics("btButton").width / 1.15);
        parleyButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_parley)
                .into(parleyButton);

        parleyButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openParleyWar();
            }
        });

        parleyText = fullView.findViewById(R.id.parleyText);
        parleyText.getLayoutParams().width = metrics.getMetrics("icCircle").width;
        parleyText.getLayoutParams().height = metrics.getMetrics("icCircle").height;

        backButton = fullView.findViewById(R.id.backButton);
        backButton.getLayoutParams().width = metrics.getMetrics("btButton").width;
        backButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.btn_back)
                .into(backButton);

        ConstraintLayout.LayoutParams backParams = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
        // The back button sits 32% of the screen height from the top.
        backParams.setMargins(0, (int)(DisplayMetricsHelper.screenHeight * 0.32), 0, 0);

        backButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The frame's back button marks a tutorial press during a tutorial, then takes the
                // same path as the Back key.
                isTutorialBackPressed = true;
                if ((InteractiveController.getInstance().getStep() != 0) || InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                    isBackPressed = true;
                }
                onBackPressed();
            }
        });

        messagesButton = fullView.findViewById(R.id.messagesButton);
        messagesButton.getLayoutParams().width = metrics.getMetrics("btButton").width;
        messagesButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        ConstraintLayout.LayoutParams messagesParams = (ConstraintLayout.LayoutParams) messagesButton.getLayoutParams();
        messagesParams.setMargins(0, 0, 0, (int)(DisplayMetricsHelper.screenHeight * 0.09));

        updateMessagesButton();

        messagesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openMessages();
            }
        });

        newspaperButton = fullView.findViewById(R.id.newspaperButton);
        newspaperButton.getLayoutParams().width = metrics.getMetrics("btButton").width;
        newspaperButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_newspaper)
                .into(newspaperButton);

        newspaperButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (InteractiveController.getInstance().getStep() == 0) { //doesn't available before tutorial
                    openNewspaper();
                }
            }
        });

        gifMissionsImage = fullView.findViewById(R.id.gifMissionsImage);
        try {
            // The missions cloud loads stopped and hidden; startMissionsButtonAnimation shows it
            // and plays it once.
            gifMissionsAnimation = new GifDrawable(getResources(), R.drawable.gif_missions_cloud);
            stopAnimation(gifMissionsAnimation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifMissionsImage.setImageDrawable(gifMissionsAnimation);
        gifMissionsImage.setVisibility(View.GONE);

        adShade = fullView.findViewById(R.id.adButtonShade);
        adShade.getLayoutParams().width = metrics.getMetrics("btButton").width;
        adShade.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_ad_shade)
                .into(adShade);

        adAnimationView = fullView.findViewById(R.id.adButton);
        adAnimation = null;
        try {
            // The ad animation loads stopped; animationPaused lets repeatAnimation start it on its
            // first call.
            adAnimation = new GifDrawable(getResources(), R.drawable.bt_ad);
            stopAnimation(adAnimation);
            animationPaused = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        adAnimationView.setImageDrawable(adAnimation);
        adAnimationView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The ad button opens the shop as an ADS income click would.
                onResourceClicked(IncomeGoldType.ADS, false);
            }
        });

        //region sell out btn
        sellOutButton = fullView.findViewById(R.id.sellOutButton);
        // The sell-out button is 87.5% of a side button, and its time text is the button height /
        // 6.5 * 0.875 px, e.g. 18.8 px for a 140 px button.
        sellOutButton.getLayoutParams().width = (int) (metrics.getMetrics("btButton").width * 0.875);
        sellOutButton.getLayoutParams().height = (int) (metrics.getMetrics("btButton").height * 0.875);
        sellOutTime = fullView.findViewById(R.id.sellOutTime);
        sellOutTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.getMetrics("btButton").height / 6.5f * 0.875f);
        sellOutButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Sale details need the network; offline an info dialog says so.
                if (!GameEngineController.isNetworkAvailable()) {
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                            .mes(R.string.in_app_shop_error_no_internet)
                            .get());
                } else {
                    GameEngineController.onEvent(EventType.SELL_OUT, null);
                }
            }
        });
        //endregion

        // region Missions
        missionsButton = fullView.findViewById(R.id.missionsButton);
        missionsButton.getLayoutParams().width = metrics.getMetrics("btButton").width;
        missionsButton.getLayoutParams().height = metrics.getMetrics("btButton").height;

        Glide.with(this)
                .load(R.drawable.bt_button_missions)
                .into(missionsButton);

        missionsButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openMissionsActivity();
            }
        });

        missionsCircle = fullView.findViewById(R.id.missionsCircle);
        missionsText = fullView.findViewById(R.id.tvNumber);
        // end Missions region

        infoButton = fullView.findViewById(R.id.infoMainButton);
        Glide.with(this)
                .load(R.drawable.btn_info_menu)
                .into(infoButton);
        infoButton.getLayoutParams().width = metrics.getMetrics("btInfo").width;
        infoButton.getLayoutParams().height = metrics.getMetrics("btInfo").height;

        ConstraintLayout.LayoutParams rateParams = (ConstraintLayout.LayoutParams) infoButton.getLayoutParams();
        rateParams.setMargins(0, metrics.getMetrics("btInfo").top, 0, 0);

        toolbarGroup = fullView.findViewById(R.id.toolbarGroup);
        // The toolbar background takes no clicks.
        toolbarGroup.setOnClickListener(null);
        toolbarGroup.getLayoutParams().height = metrics.getMetrics("toolbarGroup").height;

        // Get texts for upper right window
        phMoney = fullView.findViewById(R.id.phMoney);
        phGems = fullView.findViewById(R.id.phGems);
        phPopulation = fullView.findViewById(R.id.phPopulation);
        phLayoutPopulationConst = fullView.findViewById(R.id.phLayoutPopulation);
        phRating = fullView.findViewById(R.id.phRating);

        // These areas open INCOME_OTHER through onClick with ids 0 to 3.
        setToolbarIconClick(fullView.findViewById(R.id.phLayoutMoney), "phMoney", metrics);
        setToolbarIconClick(fullView.findViewById(R.id.phLayoutGems), "phGems", metrics);
        setToolbarIconClick(phLayoutPopulationConst, "phPopulation", metrics);
        phLayoutPopulationConst.getLayoutParams().height = metrics.getMetrics("phPopulation").height;

        ConstraintLayout.LayoutParams popsParams = (ConstraintLayout.LayoutParams) phLayoutPopulationConst.getLayoutParams();
        popsParams.setMargins(
                metrics.getMetrics("phPopulation").left,
                metrics.getMetrics("phPopulation").top, 0, 0);

        setToolbarIconClick(fullView.findViewById(R.id.phLayoutRating), "phRating", metrics);

        // Animation Gold
        phAnimationGold = fullView.findViewById(R.id.phAnimationGold);
        ConstraintLayout.LayoutParams phAnimationGoldLayout = (ConstraintLayout.LayoutParams) phAnimationGold.getLayoutParams();
        phAnimationGoldLayout.setMargins(0, 0, 0, 0);
        phAnimationGold.getLayoutParams().height = metrics.getMetrics("toolbarGroup").height;

        // Animation Gems
        phAnimationGems = fullView.findViewById(R.id.phAnimationGems);
        ConstraintLayout.LayoutParams phAnimationGemsLayout = (ConstraintLayout.LayoutParams) phAnimationGems.getLayoutParams();
        // The gems cloud sits at 80% of the gems field's left offset.
        phAnimationGemsLayout.setMargins((int)((GameEngineController.getDisplayMetrics().getMetrics("phGems").left) * 0.8), 0, 0, 0);
        phAnimationGems.getLayoutParams().height = metrics.getMetrics("toolbarGroup").height;

        // Money
        phAnimationLayout = fullView.findViewById(R.id.phAnimationLayout);
        phAnimationLayout.getLayoutParams().width = metrics.getMetrics("phMoney").width;
        phAnimationLayout.getLayoutParams().height = metrics.getMetrics("phMoney").height;

        ConstraintLayout.LayoutParams phAnimationLayoutParams = (ConstraintLayout.LayoutParams) phAnimationLayout.getLayoutParams();
        // The money label starts one field height to the right of the money field.
        phAnimationLayoutParams.setMargins(metrics.getMetrics("phMoney").left + metrics.getMetrics("phMoney").height , metrics.getMetrics("phMoney").top, 0, 0);

        // Gems
        phAnimationLayoutGems = fullView.findViewById(R.id.phAnimationLayoutGems);
        phAnimationLayout.getLayoutParams().height = metrics.getMetrics("phGems").height;

        ConstraintLayout.LayoutParams phAnimationLayoutParamsGems = (ConstraintLayout.LayoutParams) phAnimationLayoutGems.getLayoutParams();
        phAnimationLayoutParamsGems.setMargins(metrics.getMetrics("phGems").left , metrics.getMetrics("phGems").top, 0, 0);

        phBudget = fullView.findViewById(R.id.phBudget);
        phBudgetGrowth = fullView.findViewById(R.id.phBudgetGrowth);
        phBudgetGems = fullView.findViewById(R.id.phBudgetGems);
        // Toolbar icons are squares sized from the gems rect's bottom value, with its right value
        // as their right margin.
        int iconHeight = metrics.getMetrics("phGems").bottom;
        int iconWidth = metrics.getMetrics("phGems").right;
        imgMoney = fullView.findViewById(R.id.imgMoney);
        imgGems = fullView.findViewById(R.id.imgResourcesGems);
        imgPopulation = fullView.findViewById(R.id.imgPopulation);
        imgRating = fullView.findViewById(R.id.imgRate);
        setToolbarIcon(imgMoney, iconHeight, iconWidth);
        setToolbarIcon(imgGems, iconHeight, iconWidth);
        setToolbarIcon(imgPopulation, iconHeight, iconWidth);
        setToolbarIcon(imgRating, iconHeight, iconWidth);

        timeLeft = fullView.findViewById(R.id.timeLeft);
        ConstraintLayout.LayoutParams timeParams = (ConstraintLayout.LayoutParams) timeLeft.getLayoutParams();
        // The countdown sits two thirds of the info button height above the bottom.
        timeParams.setMargins(0, 0, 0, (int)(metrics.getMetrics("btInfo").height / 1.5));

        menuButton = fullView.findViewById(R.id.btMenu);
        setToolbarButtonPosition(menuButton, "btMenu", "btMenu2", metrics);
        menuButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                UserSettingsDialog userSettingsDialog = new UserSettingsDialog();
                KievanLog.main("AnyActivity -> show UserSettingsDialog");
                fragmentManager = getSupportFragmentManager();
                // Settings open only while the state is unsaved and no settings dialog is up;
                // during a tutorial the menu toggle is unchecked at once.
                if (!savedInstanceStateDone && fragmentManager.findFragmentByTag("settingsDialog") == null) {
                    userSettingsDialog.show(fragmentManager, "settingsDialog");
                }
                if (InteractiveController.getInstance().getStep() > 0) {
                    menuButton.setChecked(false);
                }
            }
        });

        researchProgressBar = fullView.findViewById(R.id.researchProgressBar);
        LayerDrawable layers = (LayerDrawable) researchProgressBar.getProgressDrawable();
        // Progress layers: a background bitmap, the progress bitmap clipped horizontally from the
        // start edge by the progress value, and the research icon on top.
        layers.setDrawableByLayerId(android.R.id.background, new BitmapDrawable(getResources(), metrics.getBitmap("btResearch")));
        layers.setDrawableByLayerId(android.R.id.progress, new ClipDrawable(new BitmapDrawable(getResources(), metrics.getBitmap("btResearch2")), Gravity.START, ClipDrawable.HORIZONTAL));
        layers.setDrawableByLayerId(R.id.researchImage, new BitmapDrawable(getResources(), metrics.getBitmap("btResearchIcon")));

        researchButton = fullView.findViewById(R.id.btResearch);
        setToolbarButtonPosition(researchButton, "btResearchButton", "btResearchButton", metrics);
        researchButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openFourResearch();
            }
        });

        shopButton = fullView.findViewById(R.id.btShop);
        setToolbarButtonPosition(shopButton, "btShop", "btShop2", metrics);
        shopButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openInAppShop();
            }
        });

        CalendarController calendarController = CalendarController.getInstance();

        pauseButton = fullView.findViewById(R.id.pauseButton);
        setToolbarButtonPosition(pauseButton, "btPause", "btPause2", metrics);
        pauseButton.setToggle();
        // Pause stops the calendar and leaves only the pause button checked.
        pauseButton.setOnClickListener(v -> {
            CalendarController.getInstance().pauseGame();
            CalendarController.getInstance().setCheckedButton(R.id.pauseButton);
            updateSpeedChecked(R.id.pauseButton);
        });

        normalButton = fullView.findViewById(R.id.playButton);
        setToolbarButtonPosition(normalButton, "btNormal", "btNormal2", metrics);
        normalButton.setToggle();
        normalButton.setOnClickListener(v -> {
            if (InvasionController.getInstance().getInvasionCount().size() == 0) { //can't start the game during the invasion
                // Play works only on a resumed screen outside the 3D map; a lost game keeps its
                // time stopped but the button still shows as checked. The first press stores
                // FirstPlayPress and ends the hint pulse.
                if (!paused && !(GameEngineController.getContext() instanceof Map3DActivity)) {
                    CalendarController calendarController1 = CalendarController.getInstance();
                    if (calendarController1.getGameTime().getIsDefeated() == 0) {
                        calendarController1.playGameWithSpeed(3000);
                    }

                    calendarController1.setCheckedButton(R.id.playButton);
                    updateSpeedChecked(R.id.playButton);
                    if (isPlayBtnAnimation) {
                        // reset anim
                        sharedPreferences.edit().putBoolean("FirstPlayPress", true).apply();
                        ivPlayAnimFrame.setVisibility(View.GONE);
                        ivPlayAnimFrame.clearAnimation();
                        playAnimationStarted = false;
                        playAnimationHandler.removeCallbacksAndMessages(null);
                    }
                }
            }
        });

        acceleratedButton = fullView.findViewById(R.id.accelerateButton);
        setToolbarButtonPosition(acceleratedButton, "btAccelerated", "btAccelerated2", metrics);
        acceleratedButton.setToggle();
        acceleratedButton.setOnClickListener(v -> {
            // Acceleration needs the purchase, and without it a press starts the purchase; it
            // passes half the value play uses, 1500 against 3000.
            if (InAppShopController.getInstance().getAccelerationEnabled()) {
                if (InvasionController.getInstance().getInvasionCount().size() == 0) { //can't start the game during the invasion
                    if (!paused && !(GameEngineController.getContext() instanceof Map3DActivity)) {
                        CalendarController calendarController12 = CalendarController.getInstance();
                        if (calendarController12.getGameTime().getIsDefeated() == 0) {
                            calendarController12.playGameWithSpeed(1500);
                        }
                        calendarController12.setCheckedButton(R.id.accelerateButton);
                        updateSpeedChecked(R.id.accelerateButton);

                        if (isPlayBtnAnimation) {
                            // reset anim
                            sharedPreferences.edit().putBoolean("FirstPlayPress", true).apply();
                            ivPlayAnimFrame.setVisibility(View.GONE);
                            ivPlayAnimFrame.clearAnimation();
                            playAnimationStarted = false;
                            playAnimationHandler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            } else {
                buyInAppShopProduct(InAppPurchaseType.ACCELERATION, null);
            }
        });
        // Restore the checked speed button; pause is checked otherwise.
        if (calendarController.getCheckedButton() == R.id.accelerateButton) {
            pauseButton.setChecked(false);
            normalButton.setChecked(false);
            acceleratedButton.setChecked(true);
        } else if (calendarController.getCheckedButton() == R.id.playButton) {
            pauseButton.setChecked(false);
            normalButton.setChecked(true);
            acceleratedButton.setChecked(false);
        } else {
            pauseButton.setChecked(true);
            normalButton.setChecked(false);
            acceleratedButton.setChecked(false);
        }

        phDate = fullView.findViewById(R.id.phDate);
        ConstraintLayout.LayoutParams dateParams = (ConstraintLayout.LayoutParams) phDate.getLayoutParams();
        dateParams.setMargins(0, metrics.getMetrics("phDate").top, 0, 0);
        phDate.setBackground(new BitmapDrawable(getResources(), metrics.getBitmap("phDate")));

        phFlag = fullView.findViewById(R.id.phFlag);
        ConstraintLayout.LayoutParams flagParams = (ConstraintLayout.LayoutParams) phFlag.getLayoutParams();
        flagParams.setMargins(0, metrics.getMetrics("phFlag").top, 0, 0);
        phFlag.setBackground(new BitmapDrawable(getResources(), metrics.getBitmap("phFlag")));

        emblemBack = fullView.findViewById(R.id.emblemBack);
        emblemBack.setImageBitmap(metrics.getBitmap("emblemBack"));

        emblemLarge = fullView.findViewById(R.id.emblemLarge);
        updateEmblem();

        // Only touches inside the circle inscribed in the emblem reach its click; touches outside
        // it are consumed. Example for a 100 x 100 view: center and radius 50, and a touch at (5,
        // 5) gives 45² + 45² = 4050, not below 2500, so it is consumed.
        emblemBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    KievanLog.main("L0G: 1");
                    float x = v.getWidth() / 2;
                    float y = v.getHeight() / 2;
                    return ((Math.pow(event.getX() - x, 2.0) + Math.pow(event.getY() - y, 2.0)) < Math.pow(x, 2.0)) ? false : true;
                }
                return false;
            }
        });

        emblemBack.setOnClickListener(clickCountryFlag);

        newsView = fullView.findViewById(R.id.newsView);
        // The news ticker is a twentieth of the screen height, placed a quarter of the way down.
        newsView.getLayoutParams().height = DisplayMetricsHelper.screenHeight / 20;
        ConstraintLayout.LayoutParams newsParams = (ConstraintLayout.LayoutParams) newsView.getLayoutParams();
        newsParams.setMargins(0, DisplayMetricsHelper.screenHeight / 4, 0, 0);
        newsView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Opens the map at the announced bandits and forgets the notification type; on an
                // ordinary news item nothing happens.
                if (isBandit) {
                    ((BaseActivity) GameEngineController.getContext())
                            .openMap(banditTypeForNotification, false, null, -1);
                    banditTypeForNotification = null;
                }
            }
        });

        btToolbar = fullView.findViewById(R.id.btToolbar);
        toolbarShade = fullView.findViewById(R.id.toolbarShade);
        // The toolbar handle is 4% of the screen height.
        btToolbar.getLayoutParams().height = (int) (DisplayMetricsHelper.screenHeight * 0.04);
        Glide.with(this)
                .load(R.drawable.bt_toolbar_open)
                .into(btToolbar);

        backgroundView = fullView.findViewById(R.id.backgroundView);

        piratesInfluenceButton = fullView.findViewById(R.id.icPiratesInfluence);
        robbersInfluenceButton = fullView.findViewById(R.id.icRobbersInfluence);

        //Inflate the child view in the parent view.
        getLayoutInflater().inflate(layoutResID, activityContent, true);

        // The side toggles pick between the gold-and-gems bar and the three custom cells, restored
        // from the stored side button.
        btGemsGold = fullView.findViewById(R.id.btGemsGold);
        btPlayerResources = fullView.findViewById(R.id.btPlayerResources);
        btGemsGold.setToggle();
        btPlayerResources.setToggle();

        setToolbarButtonPosition(btGemsGold, "btGemsGold", "btGemsGold2", metrics);
        setToolbarButtonPosition(btPlayerResources, "btResources", "btResources2", metrics);

        if (calendarController.getSideCheckedButton() == R.id.btPlayerResources) {
            btPlayerResources.setChecked(true);
            btGemsGold.setChecked(false);
        } else {
            btGemsGold.setChecked(true);
            btPlayerResources.setChecked(false);
        }
        pointerFirstCell = fullView.findViewById(R.id.toolPointRes);
        pointerSecondCell = fullView.findViewById(R.id.toolPointResTwo);
        pointerThirdCell = fullView.findViewById(R.id.toolPointResThree);

        countFirstCellConst = fullView.findViewById(R.id.toolTextRes);
        countSecondCell = fullView.findViewById(R.id.toolTextResTwo);
        countThirdCell = fullView.findViewById(R.id.toolTextResThree);

        resourceFirstCell = fullView.findViewById(R.id.toolIconRes);
        resourceSecondCell = fullView.findViewById(R.id.toolIconResTwo);
        resourceThirdCell = fullView.findViewById(R.id.toolIconResThree);

        // Cell clicks go to onClick, which opens the resource popup for that cell.
        fullView.findViewById(R.id.clickFirstCell).setOnClickListener(this);
        fullView.findViewById(R.id.clickSecondCell).setOnClickListener(this);
        fullView.findViewById(R.id.clickThreeCell).setOnClickListener(this);

        btGemsGold.setOnClickListener(this);
        btPlayerResources.setOnClickListener(this);

        countFirstCellConst.getLayoutParams().height = metrics.getMetrics("phGems").height;
        ConstraintLayout.LayoutParams btGemsGoldParams = (ConstraintLayout.LayoutParams) countFirstCellConst.getLayoutParams();
        // Margins from the screen width, e.g. 1920 / 13 = 147 left and 1920 / 19 = 101 right for
        // the first cell.
        btGemsGoldParams.setMargins((DisplayMetricsHelper.getScreenWidth() / 13), metrics.getMetrics("phGems").top, (DisplayMetricsHelper.getScreenWidth() / 19), 0);

        ConstraintLayout.LayoutParams btSecondParams = (ConstraintLayout.LayoutParams) countSecondCell.getLayoutParams();
        btSecondParams.setMarginStart(DisplayMetricsHelper.getScreenWidth() / 16);
        btSecondParams.setMarginEnd(DisplayMetricsHelper.getScreenWidth() / 17);

        ConstraintLayout.LayoutParams btThirdParams = (ConstraintLayout.LayoutParams) countThirdCell.getLayoutParams();
        btThirdParams.setMarginStart(DisplayMetricsHelper.getScreenWidth() / 17);
        btThirdParams.setMarginEnd(DisplayMetricsHelper.getScreenWidth() / 15);

        icCountryInfo = fullView.findViewById(R.id.icCountryInfo);
        icCountryInfo.setOnClickListener(clickCountryFlag);

        ivPlayAnimFrame = fullView.findViewById(R.id.playButtonAnimation);

        // The frame replaces the plain layout; the UI is marked not loaded and touches stay off
        // until initTutorial attaches the tutorial views.
        super.setContentView(fullView);
        activityContent.invalidate();
        activityContent.setVisibility(View.VISIBLE);

        InteractiveController.getInstance().setUiLoaded(false);
        disableClicks();
        initTutorialTries = 0;
        initTutorial();
    }

    public void startPlayBtnAnimation() {
        // Starts the play hint pulse once, unless play was already pressed, with 25 px left and 20
        // px bottom margins on the frame.
        if (!sharedPreferences.getBoolean("FirstPlayPress", false) && !playAnimationStarted) {
            ConstraintLayout.LayoutParams paramsAnim = (ConstraintLayout.LayoutParams) ivPlayAnimFrame.getLayoutParams();
            paramsAnim.setMargins(25, 0, 0, 20);
            ivPlayAnimFrame.setLayoutParams(paramsAnim);
            ivPlayAnimFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_play_button_shape));
            startPlayAnimation();
            isPlayBtnAnimation = true;
        }
    }

    public void onNewsUpdated() {
        // Sets the top news text on the UI thread only when it differs from what the ticker shows.
        if (newsView != null) {
            if (!NewsController.getInstance().getTopMessage().equals(newsView.getText().toString())) {
                GameEngineController.runOnUiThread(() -> newsView.setText(NewsController.getInstance().getTopMessage()));
            }
        }
    }

    private void startPlayAnimation() {
        // One pulse: the frame scales and is hidden after 600 ms, then the method reposts itself
        // every 2500 ms through playAnimationHandler until FirstPlayPress is stored. A frame
        // measured at zero size clears canAnimateFrame, so the next pulse keeps it invisible.
        if (!sharedPreferences.getBoolean("FirstPlayPress", false)) {
            playBtnAnim = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.scale_play_frane);
            playBtnAnim.reset();
            ivPlayAnimFrame.setVisibility(View.VISIBLE);
            if (canAnimateFrame) {
                ivPlayAnimFrame.startAnimation(playBtnAnim);
                ivPlayAnimFrame.setVisibility(View.VISIBLE);
            } else {
                ivPlayAnimFrame.clearAnimation();
                ivPlayAnimFrame.setVisibility(View.INVISIBLE);
            }
            playAnimationStarted = true;
            TimerController.postDelayed(() -> ivPlayAnimFrame.setVisibility(View.INVISIBLE), 600);
            playAnimationHandler.postDelayed(() -> {
                canAnimateFrame = ivPlayAnimFrame.getMeasuredHeight() != 0 || ivPlayAnimFrame.getMeasuredWidth() != 0;
                startPlayAnimation();
            }, 2500);
        }
    }

    public void setToolbarButtonPosition(CustomShapeButton button, String ds, String ds2, DisplayMetricsHelper dmh) {
        ((ConstraintLayout.LayoutParams) button.getLayoutParams()).setMargins(
                dmh.getMetrics(ds).left,
                dmh.getMetrics(ds).top,
                0, 0);
        button.setBitmapNormal(new BitmapDrawable(getResources(), dmh.getBitmap(ds)));
        button.setBitmapActive(new BitmapDrawable(getResources(), dmh.getBitmap(ds2)));
    }

    public void setToolbarIconClick(View view, String ds, DisplayMetricsHelper dmh) {
        // Width and left margin come from the rect named ds; the click goes to onClick.
        view.getLayoutParams().width = dmh.getMetrics(ds).width;
        ((ConstraintLayout.LayoutParams) view.getLayoutParams()).setMargins(dmh.getMetrics(ds).left, 0, 0, 0);
        view.setOnClickListener(this);
    }

    public void setToolbarIcon(View view, int dp, int rightMargin) {
        // A square icon of size dp with rightMargin on its right; clicks go to onClick, which acts
        // only on the ids it knows.
        view.getLayoutParams().width = dp;
        view.getLayoutParams().height = dp;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, rightMargin, 0);
        view.setOnClickListener(BaseActivity.this);
    }

    public void toolbarGoldGemsVisibility(int visibility) {
        // Shows or hides the population field and the four main toolbar icons together.
        phLayoutPopulationConst.setVisibility(visibility);
        imgMoney.setVisibility(visibility);
        imgGems.setVisibility(visibility);
        imgPopulation.setVisibility(visibility);
        imgRating.setVisibility(visibility);
    }

    protected void initTutorial() {
        // Attaches the tutorial and highlight controllers to the container, retrying while the UI
        // is not loaded. Delays are 20 ms, then 100, 200 and 300 ms; once loaded, or after the
        // fourth attempt, touches return unless a restart runs.
        Runnable runnable = () -> {
            InteractiveController.getInstance().uiLoaded((ViewGroup) fullView.findViewById(R.id.activity_container));
            HighlightController.getInstance().setParentRoot((ViewGroup) fullView.findViewById(R.id.activity_container));

            initTutorialTries++;
            if (!InteractiveController.getInstance().isUiLoaded() && initTutorialTries <= 3) {
                initTutorial();
            } else {
                if (!GameEngineController.isRestartInProcess()) {
                    enableClicks();
                }
            }
        };
        TimerController.postDelayed(runnable, initTutorialTries == 0 ? 20 : initTutorialTries * 100L);
    }

    private void openInAppShop() {
        // Guards shared by the open methods: no navigation after the state was saved or while
        // touches are off; the shop and research screens also wait out a restart.
        if (!savedInstanceStateDone && !disabledClick && !GameEngineController.isRestartInProcess()) {
            if (!(this instanceof InAppShopActivity)) {
                Intent intent = new Intent(BaseActivity.this, InAppShopActivity.class);
                startActivity(intent);
                // Finishes this screen unless the engine's bound screen is MainActivity, which
                // stays under the other screens.
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
            }
        }
    }

    private void openFourResearch() {
        if (!savedInstanceStateDone && !disabledClick && !GameEngineController.isRestartInProcess()) {
            // Skipped when the research screen is already the bound one.
            if (!(GameEngineController.getContext() instanceof FourResearchActivity)) {
                Intent intent = new Intent(BaseActivity.this, FourResearchActivity.class);
                startActivity(intent);
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
            }
        }
    }

    private void openParleyWar() {
        if (!savedInstanceStateDone && !disabledClick) {
            Intent intent = new Intent(BaseActivity.this, ParleyWarActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMeetingsActivity() {
        if (!savedInstanceStateDone && !disabledClick) {
            Intent intent = new Intent(BaseActivity.this, MeetingsActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMissionsActivity() {
        if (!savedInstanceStateDone && !disabledClick) {
            Intent intent = new Intent(BaseActivity.this, MissionsActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMilitaryCampaigns() {
        if (!savedInstanceStateDone && !disabledClick) {
            KievanLog.user("AnyActivity -> MilitaryCampaigns");
            Intent intent = new Intent(BaseActivity.this, MilitaryCampaignsActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openNewspaper() {
        if (!savedInstanceStateDone && !disabledClick) {
            KievanLog.user("AnyActivity -> Newspaper");
            // Opening the newspaper stops its icon animation and clears the preference that keeps
            // it.
            runOnUiThread(this::stopNewspaperAnimation);
            sharedPreferences.edit().putBoolean("NewspaperAnimation", false).apply();
            Intent intent = new Intent(BaseActivity.this, NewspaperActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMessages() {
        if (!savedInstanceStateDone && !disabledClick) {
            KievanLog.user("AnyActivity -> Messages");
            Intent intent = new Intent(BaseActivity.this, MessagesActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    public void open3DMap() {
        // Opens the 3D map without history and clears the engine back stack; startOpen3DMap keeps
        // the calendar running through this screen's onPause.
        if (!isFinishing()) {
            OnOneClickListener.globalClick();
            Intent intent = new Intent(BaseActivity.this, Map3DActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startOpen3DMap = true;
            GameEngineController.clearBackStack();
            startActivity(intent);
        }
    }

    public void openMap(BanditType type, boolean isBanditsInfluence, MissionType missionType, int invasionCountryId) {
        // Opens the 2D map. A running calendar is stopped and its speed sent as LastSpeed in both
        // the intent and the back stack element; bandit type, bandit influence, mission and
        // country id travel the same way, the id only when it is 0 or more.
        if (!savedInstanceStateDone && !disabledClick) {
            disableClicks();
            KievanLog.user("GdxMap - AnyActivity -> Map");
            Intent mapIntent = new Intent(BaseActivity.this, MapActivity.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            StackElement stackElement = new StackElement(MapActivity.class);
            stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
            CalendarController calendarController = CalendarController.getInstance();
            if (calendarController.isPlayed()) {
                calendarController.saveLastSpeed();
                mapIntent.putExtra("LastSpeed", CalendarController.getInstance().getLastSpeed());
                stackElement.setLastSpeed(CalendarController.getInstance().getLastSpeed());
                calendarController.stopGame();
            }
            if (type != null) {
                mapIntent.putExtra("banditsType", type.toString());
                stackElement.setBanditsType(type.toString());
            }
            mapIntent.putExtra("isBanditsInfluence", isBanditsInfluence);
            stackElement.setBanditsInfluence(isBanditsInfluence);
            if (missionType != null) {
                mapIntent.putExtra("mission", missionType.toString());
                stackElement.setMission(missionType.toString());
            }
            if (invasionCountryId > -1) {
                mapIntent.putExtra("countryId", invasionCountryId);
                stackElement.setCountryId(invasionCountryId);
            }

            // A screen opened from the map goes back to it instead of starting a second one.
            Bundle bundle = getIntent().getExtras();
            boolean fromMap;
            if (bundle != null) {
                fromMap = bundle.getBoolean("FromMap", false);
            } else {
                fromMap = false;
            }
            if (fromMap) {
                onBackPressed();
            } else {
                // Otherwise a loading dialog with timerClose(5000) shows progress 2, then 4 after
                // 100 ms, while the map starts and its element joins the engine back stack.
                LoadingMapDialog finishDialog = new LoadingMapDialog();
                finishDialog.open = true;
                finishDialog.timerClose(5000);
                finishDialog.show(fragmentManager, "mapLoading");
                finishDialog.updateProgressBar(2);
                startActivity(mapIntent);
                GameEngineController.addActivity(stackElement);
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
                TimerController.postDelayed(() -> finishDialog.updateProgressBar(4), 100);
            }
        }
    }

    public void openBigResearch(BigResearchGdxType bigResearchGdxType, BigResearchType missionType) {
        // Same path as openMap for the research screen, with the research type as a serializable
        // extra and an optional mission name.
        if (!savedInstanceStateDone && !disabledClick) {
            disableClicks();
            KievanLog.user("Gdx - AnyActivity -> Map");
            Intent mapIntent = new Intent(BaseActivity.this, BigResearchActivity.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            StackElement stackElement = new StackElement(BigResearchActivity.class);
            stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
            CalendarController calendarController = CalendarController.getInstance();
            if (calendarController.isPlayed()) {
                calendarController.saveLastSpeed();
                mapIntent.putExtra("LastSpeed", CalendarController.getInstance().getLastSpeed());
                stackElement.setLastSpeed(CalendarController.getInstance().getLastSpeed());
                calendarController.stopGame();
            }
            Bundle bundle = getIntent().getExtras();
            boolean fromMap = false;
            if (bundle != null) {
                fromMap = bundle.getBoolean("FromMap", false);
            }

            mapIntent.putExtra("BigResearchGdxType", bigResearchGdxType);
            stackElement.setBigResearchGdxType(bigResearchGdxType);
            if (missionType != null) {
                mapIntent.putExtra("mission", missionType.toString());
                stackElement.setMission(missionType.toString());
            }
            if (fromMap) {
                onBackPressed();
            } else {
                LoadingMapDialog finishDialog = new LoadingMapDialog();
                finishDialog.open = true;
                finishDialog.timerClose(5000);
                finishDialog.show(fragmentManager, "mapLoading");
                finishDialog.updateProgressBar(2);
                startActivity(mapIntent);
                GameEngineController.addActivity(stackElement);
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
                TimerController.postDelayed(() -> finishDialog.updateProgressBar(4), 100);
            }
        }
    }

    private void startNewspaperAnimation() {
        // Active newspaper icon; no Glide load once the window is detached.
        if (newspaperButton != null && isAttachedToWindow) {
            Glide.with(BaseActivity.this)
                    .load(R.drawable.bt_newspaper_active)
                    .into(newspaperButton);
        }
    }

    private void stopNewspaperAnimation() {
        if (newspaperButton != null && isAttachedToWindow) {
            Glide.with(BaseActivity.this)
                    .load(R.drawable.bt_newspaper)
                    .into(newspaperButton);
        }
    }

    public void updateAdButton() {
        // The ad button hides during a tutorial, offline, and on the research, 3D map and shop
        // screens.
        if (InteractiveController.getInstance().getStep() > 0
                || !GameEngineController.isNetworkAvailable()
                || this instanceof BigResearchActivity
                || this instanceof Map3DActivity
                || this instanceof InAppShopActivity) {
            adAnimationView.setVisibility(View.INVISIBLE);
            adShade.setVisibility(View.INVISIBLE);
        } else {
            adAnimationView.setVisibility(View.VISIBLE);
            adShade.setVisibility(View.VISIBLE);
        }
    }

    public void addTimerForSellOut() {
        // Creates the sale dates if needed, then hides the sale button during a tutorial, on
        // BaseGdxActivity screens, offline, before the sale time or after its end; otherwise shows
        // it and starts a ticking timer.
        SellOutInfoController sellOutInfoController = SellOutInfoController.getInstance();
        sellOutInfoController.createDateIfNeed();

        if (InteractiveController.getInstance().getStep() != 0
                || (GameEngineController.getContext() instanceof BaseGdxActivity)
                || !GameEngineController.isNetworkAvailable()
                || !SellOutInfoController.isTimeToAddSell()
                || SellOutInfoController.isTimeToEnd()) {
            sellOutButton.setVisibility(View.INVISIBLE);
            sellOutTime.setVisibility(View.INVISIBLE);
            return;
        }

        // True when the button's start animation has not been seen; in that first cycle the time
        // label appears at tick 5. An AtomicBoolean so the timer lambda can change it.
        AtomicBoolean firsBoolean = new AtomicBoolean(!sellOutInfoController.isFirstStartGifImage());
        sellOutButton.setVisibility(View.VISIBLE);
        if (sellOutInfoController.isFirstStartGifImage()) {
            sellOutTime.setVisibility(View.VISIBLE);
        }

        // A seen sale shows the remove animation and an unseen one the start animation; both load
        // stopped.
        sellOutAnimation = null;

        try {
            if (sellOutInfoController.isFirstStartGifImage()) {
                sellOutAnimation = new GifDrawable(getResources(), R.drawable.bt_sell_out_remove);
            } else {
                sellOutAnimation = new GifDrawable(getResources(), R.drawable.bt_sell_out_start);
            }
            stopAnimation(sellOutAnimation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sellOutButton.setImageDrawable(sellOutAnimation);
        sellOutTime.setText(SellOutInfoController.getLastTimeSell());

        sellOutCountAnimation = 0;

        SellOutInfoController timerSellOutInfoController = SellOutInfoController.getInstance();
        // Each tick refreshes the time left and drives the animation through the counter.
        TimerController.getInstance().startSellOut(StorageListener.put(() -> {
            TimerController.updateSynchronizedChangeSettingTime();
            sellOutTime.setText(SellOutInfoController.getLastTimeSell());

            sellOutCountAnimation++;

            // In each cycle of 10 ticks the animation starts on tick 0 (or tick 3 the first time)
            // and is reset to the static image on tick 5
            if (GameEngineController.getInstance().isStartAnimationSellOut
                    && GameEngineController.getShared().getInt("indexFrame", 0) > 0
                    && sellOutAnimation.getNumberOfFrames() > 8) {
                // An animation cut off by onPause resumes from its saved frame when it has more
                // than 8 frames, and the saved frame returns to 0.
                startAnimationOne(sellOutAnimation);
                GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
                timerSellOutInfoController.setFirstStartGifImage(true);
            } else if (sellOutCountAnimation % 10 != 0
                    && (sellOutCountAnimation % 10 != 3 || timerSellOutInfoController.isFirstStartGifImage() || GameEngineController.getInstance().isStartAnimationSellOut)) {

                // Tick 3 starts the animation only while the sale is unseen and no animation runs;
                // after setFirstStartGifImage(true) only multiples of 10 start it. The remove
                // image goes back at tick 5, which also shows the time in the first cycle.
                if (sellOutCountAnimation % 10 == 5) {
                    if (firsBoolean.get()) {
                        sellOutTime.setVisibility(View.VISIBLE);
                        firsBoolean.set(false);
                    }
                    try {
                        sellOutAnimation = new GifDrawable(getResources(), R.drawable.bt_sell_out_remove);
                    } catch (IOException e) {
                       e.printStackTrace();
                    }
                    stopAnimation(sellOutAnimation);
                    GameEngineController.getInstance().isStartAnimationSellOut = false;
                    GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
                    sellOutButton.setImageDrawable(sellOutAnimation);
                    timerSellOutInfoController.setFirstStartGifImage(true);
                }
            } else {
                GameEngineController.getInstance().isStartAnimationSellOut = true;
                GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
                startAnimationOne(sellOutAnimation);
                timerSellOutInfoController.setFirstStartGifImage(true);
            }

            // When the sale ends, the timer stops and sellOutRunFinish is posted to hide the
            // views.
            if (SellOutInfoController.isTimeToEnd()) {
                TimerController.getInstance().cancelSellOut();
                TimerController.post(sellOutRunFinish);
            }
        }));
    }

    /**
     * Ends the accelerated play granted by watched ads and uses up the granted seconds; bought
     * acceleration and a speed the player has changed are left as they are.
     */
    private static final Runnable accelerationRunFinish = () -> {
        // normalButton.callOnClick runs the play listener, so on a paused screen or during an
        // invasion the speed stays as it is.
        GameEngineController.getShared().edit().putLong("AccelerationTimeLeft", 0).apply();
        if (!InAppShopController.getInstance().getAccelerationEnabled()
                && CalendarController.getInstance().getCheckedButton() == R.id.accelerateButton
                && GameEngineController.getContext() instanceof BaseActivity) {
            ((BaseActivity) GameEngineController.getContext()).normalButton.callOnClick();
        }
    };

    /**
     * Plays at the accelerated speed, as the accelerate button does, for the seconds watched ads
     * have granted ("AccelerationTimeLeft"), then returns to the normal speed.
     */
    public void addTimerForAcceleration() {
        // Speed is raised only on a resumed screen outside the 3D map with no invasion, but the
        // end timer is set in every case.
        if (InvasionController.getInstance().getInvasionCount().size() == 0 && !paused
                && !(GameEngineController.getContext() instanceof Map3DActivity)) {
            if (CalendarController.getInstance().getGameTime().getIsDefeated() == 0) {
                CalendarController.getInstance().playGameWithSpeed(1500);
            }
            CalendarController.getInstance().setCheckedButton(R.id.accelerateButton);
            updateSpeedChecked(R.id.accelerateButton);
        }
        // An earlier end timer is removed so timers do not stack; the delay is the stored seconds
        // times 1000, e.g. 300 s gives 300000 ms.
        TimerController.removeCallbacks(accelerationRunFinish);
        TimerController.postDelayed(accelerationRunFinish, GameEngineController.getShared().getLong("AccelerationTimeLeft", 0) * 1000);
    }

    public void startCloudAnimation(RewardingVideoAdType adType) {
        // Reward amounts shown: a single video adds 1000 to the budget label, a constant reward 40
        // to the growth label, and gems 30.
        switch (adType) {
            case SINGLE:
                startCloudAnimation(true, false, 1000);
                break;
            case CONSTANT:
                startCloudAnimation(false, false, 40);
                break;
            case GEMS:
                startCloudAnimation(false, true, 30);
                break;
        }
    }

	public synchronized void startCloudAnimation(boolean isBudget, boolean isGems, long actualBudgetGrowth) {
		// Skipped while the toolbar is closed or an invasion runs.
		if (toolbarGdxClosed || InvasionController.getInstance().getInvasionCount().size() > 0) {
			return;
		}

		// Switches to the gold-and-gems bar when the custom cells show or a cloud is already
		// pending, counting +1; otherwise counts -1. Trace: with cells showing and a count of 0,
		// the gold click makes it 1, and 1600 ms later runBackToSelectedToolBar clicks resources
		// and returns it to 0.
		if (!GameEngineController.isMainToolBarIsVisible() || showCloud > 0) {
			btGemsGold.callOnClick();
			showCloud++;
		} else {
			showCloud--;
		}

		// Both cloud drawables load once and are reused by later rewards.
		if (phMoneyAnimation == null || phGemsAnimation == null) {
			try {
				phMoneyAnimation = new GifDrawable(getResources(), R.drawable.bg_cloud_anim);
				phGemsAnimation = new GifDrawable(getResources(), R.drawable.bg_cloud_anim);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (isGems) {
			phAnimationGems.setImageDrawable(phMoneyAnimation);
			startAnimationOne(phMoneyAnimation);
			phBudgetGems.setText(String.format("+%s", String.valueOf(actualBudgetGrowth)));
		} else {
			phAnimationGold.setImageDrawable(phGemsAnimation);
			startAnimationOne(phGemsAnimation);
			if (isBudget) {
				phBudget.setText(String.format("+%s", String.valueOf(actualBudgetGrowth)));
				phBudgetGrowth.setVisibility(View.GONE);
			} else {
				// Growth rewards fill the budget label with spaces and show the amount in the
				// growth label instead.
				phBudget.setText("            ");
				phBudgetGrowth.setText(String.format("+%s", String.valueOf(actualBudgetGrowth)));
				phBudgetGrowth.setVisibility(View.VISIBLE);
			}
		}
		// Labels appear 700 ms in and hide at 1600 ms, when the toolbar is switched back.
		TimerController.postDelayed(() -> {
					if (isGems) {
						phAnimationLayoutGems.setVisibility(View.VISIBLE);
					} else {
						phAnimationLayout.setVisibility(View.VISIBLE);
					}
				},
				700);
		TimerController.postDelayed(() -> {
					if (isGems) {
						phAnimationLayoutGems.setVisibility(View.GONE);
					} else {
						phAnimationLayout.setVisibility(View.GONE);
					}
					runBackToSelectedToolBar();
				}, 1600);
	}

	private synchronized void runBackToSelectedToolBar() {
		// Moves showCloud one step toward 0 with the click that restores the bar: resources for a
		// positive count, gold and gems for a negative one.
		if (showCloud > 0) {
			btPlayerResources.callOnClick();
			showCloud--;
		} else if (showCloud < 0) {
			btGemsGold.callOnClick();
			showCloud++;
		}
	}

	public void stopAnimation(GifDrawable animationDrawable) {
		// Sets loop count 0 and stops; startAnimationOne sets a single loop when it starts the
		// drawable again.
		animationDrawable.setLoopCount(0);
		animationDrawable.stop();
	}

	public void startAnimationOne(GifDrawable animationDrawable) {
		// Seeks to the saved indexFrame before starting, so a sell-out animation interrupted by
		// onPause resumes; every GIF started here uses that same saved frame.
		animationDrawable.seekToFrame(GameEngineController.getShared().getInt("indexFrame", 0));
		animationDrawable.start();
		animationDrawable.setLoopCount(1);
	}

	private void playMusic() {
		// While the screen is locked this retries every 400 ms. It starts the background music
		// when the setting is on and the music service was destroyed; otherwise, when
		// UserSettingsController's second music flag is set, it reinitializes the settings once
		// and clears the flag.
		boolean flag = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
		if (!flag) {
			if (UserSettingsController.isPlayMusic() && BackgroundMusicService.destroyServise) {
				UserSettingsController.playBackgroundMusic();
			} else if (UserSettingsController.bugfixMusic) {
				UserSettingsController.init();
				UserSettingsController.bugfixMusic = false;
			}
		} else {
			TimerController.postDelayed(this::playMusic, 400);
		}
	}

	public void updateResourcesToolbar() {
		// Shows the bar matching the stored side button.
		if (CalendarController.getInstance().getSideCheckedButton() == R.id.btPlayerResources) {
			toggleAddToolbar();
		} else {
			toggleMainToolbar();
		}
	}

	@Override
	protected void onResumeFragments() {
		// The state counts as unsaved again; queued dialogs are shown last added first under the
		// tag dialog, not their event key, and queued closings are done for dialogs still attached
		// to a manager, the rest staying queued.
		savedInstanceStateDone = false;
		KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onResumeFragments() == FALSE, " + savedInstanceStateDone);
		if (pendingDialogs != null && pendingDialogs.size() > 0) {
			KievanLog.main("BaseActivity -> onResumeFragments() -> showing " + pendingDialogs.size() + " pending dialogs");
			for (int i = pendingDialogs.size() - 1; i >= 0; i--) {
				if (!savedInstanceStateDone) {
					pendingDialogs.get(i).show(fragmentManager, "dialog");
					pendingDialogs.remove(i);
				} else {
					break;
				}
			}
		}
		if (pendingCloseDialogs != null && pendingCloseDialogs.size() > 0) {
			KievanLog.main("BaseActivity -> onResumeFragments() -> closing " + pendingCloseDialogs.size() + " pending dialogs needs to be closed");
			for (int i = pendingCloseDialogs.size() - 1; i >= 0; i--) {
				if (pendingCloseDialogs.get(i) != null && pendingCloseDialogs.get(i).getFragmentManager() != null) {
					pendingCloseDialogs.get(i).dismiss();
					pendingCloseDialogs.remove(i);
				}
			}
		}
		super.onResumeFragments();
	}

	private void saveStateAnimateMilitaryAnimate() {
		// Stops the military button animation only if it is active.
		if (TimerController.getInstance().isActivateState()) {
			TimerController.getInstance().setActivateState(false);
			TimerController.getInstance().removeAnimate();
		}
	}

	public void saveGame(boolean internalLoad, boolean isMandatory) {
		// A full save runs in a low-priority thread when off cooldown, or when internalLoad forces
		// it, provided no save thread is alive and no restart runs; it then starts the cooldown.
		// Any other call outside a restart only starts a low-priority executeUpdateToDB thread.
		// Example: two calls in a row give one save and then one database update.
		if (!saveOnCooldown || internalLoad) { // save allowed when not on cooldown or when forced
			if ((saveThread == null || !saveThread.isAlive()) && !GameEngineController.isRestartInProcess()) {
				KievanLog.main("BaseActivity -> saveGame() -> Save available and save thread dead, starting save");
				saveThread = new Thread(() -> GameEngineController.saveGame(isMandatory));
				saveThread.setPriority(Thread.MIN_PRIORITY);
				saveThread.start();
				// Now we set the loop to timeout until Save can be externally run again.
				saveOnCooldown = true;
				TimerController.getInstance().startSaveGame();
				return;
			}
		}
		if (!GameEngineController.isRestartInProcess()) {
			Thread deInitThread = new Thread(GameEngineController::executeUpdateToDB);
			deInitThread.setPriority(Thread.MIN_PRIORITY);
			deInitThread.start();

			if (saveOnCooldown) {
				KievanLog.main("BaseActivity -> saveGame() -> Save not available, on cooldown!");
			} else {
				KievanLog.main("BaseActivity -> saveGame() -> Save Thread alive, skipping saving");
			}
		}
	}

	public void updateGameSpeed(int resId) {
		// Reapplies a speed by clicking its button on the UI thread, so that button's guards
		// apply: play and accelerate do nothing on a paused screen or during an invasion.
		if (fullView != null) {
			runOnUiThread(() -> {
				if (resId == R.id.accelerateButton) {
					acceleratedButton.callOnClick();
				} else if (resId == R.id.playButton) {
					normalButton.callOnClick();
				} else {
					pauseButton.callOnClick();
				}
			});
		}
	}

	public void updateSpeedChecked(int resId) {
		int speedId;
		// A no-tap period shows pause whatever was asked. Play and accelerate are shown checked
		// only without invasions; otherwise the buttons keep their state.
		if (CalendarController.getInstance().isNoTapPeriod()) {
			speedId =  R.id.pauseButton;
		} else {
			speedId = resId;
		}
		switch (speedId) {
			case R.id.pauseButton:
				pauseButton.setChecked(true);
				normalButton.setChecked(false);
				acceleratedButton.setChecked(false);
				break;
			case R.id.playButton:
				if (InvasionController.getInstance().getInvasionCount().size() == 0) {
					pauseButton.setChecked(false);
					normalButton.setChecked(true);
					acceleratedButton.setChecked(false);
				}
				break;
			case R.id.accelerateButton:
				if (InvasionController.getInstance().getInvasionCount().size() == 0) {
					pauseButton.setChecked(false);
					normalButton.setChecked(false);
					acceleratedButton.setChecked(true);
				}
				break;
		}
	}

	@Override
	public void onDayChanged(Date date) {
		// Daily tick: population and laws listeners, budget and date first, then rating, news,
		// research and the custom cells on the UI thread.
		UpdatesListener.update(PopulationUpdated.class);
		UpdatesListener.update(LawsUpdated.class);
		playerBudgetUpdated();
		updateDateUI(date);
		runOnUiThread(() -> {
			updateRatingUI();
			updateNewsUI();
			updateResearchUI();
			updateAddingToolbarAdapter();
			updateSelectedAdditionalToolbar();
		});
	}

	private void updateDateUI(Date date) {
		String dayM = (String) DateFormat.format("MM", date);
		String daydD = (String) DateFormat.format("dd", date);
		// Scores are submitted on 1 January of every year except the one formatted as 862.
		if (dayM.equals("01") && daydD.equals("01") && !((String) DateFormat.format("yyyy", date)).equals("862")) {
			submitHighScore();
		}
		updateCalendarView(DateFormatHelper.formatDate(date));
	}

	public void playerBudgetUpdated() {
		if (isToolbarNotUpdate()) {
			return;
		}
		PlayerCountry player = PlayerCountry.getInstance();
		// Budget with growth as a small superscript: green with a plus sign when growth is above
		// zero, red otherwise with the number's own sign. Example: budget 1500 and growth 25 show
		// 1500 followed by a small green +25, each as formatted by NumberHelp.
		BigDecimal actualBudgetGrowth = BigDecimal.valueOf(player.getMainResources().getBudgetGrowth().doubleValue());
		BigDecimal actualBudget = player.getResourcesByType(OtherResourceType.GOLD);
		String growth = NumberHelp.get(actualBudgetGrowth);
		String budget = NumberHelp.get(actualBudget);
		Spanned result;
		if (actualBudgetGrowth.compareTo(BigDecimal.ZERO) > 0) {
			result = Html.fromHtml(budget + "<font color='green' ><small><small><sup> " + "+" + growth + "</sup></small></small></font>");
		} else {
			result = Html.fromHtml(budget + "<font color='red'> <small><small><sup> " + growth + "</sup></small></small></font>");
		}
		runOnUiThread(() -> phMoney.setText(result));
	}

	public void updateGemsUI() {
		if (isToolbarNotUpdate()) {
			return;
		}
		runOnUiThread(() -> NumberHelp.set(phGems, PlayerCountry.getInstance().getResourcesByType(IndustryType.GEMS)));
	}

	public void updateCalendarView(final String date) {
		// No date update during a restart, after a controller rebuild, or before setContentView.
		if (GameEngineController.isRestartInProcess() || GameEngineController.isControllerRestarted() || fullView == null) {
			return;
		}
		runOnUiThread(() -> {
			updateSpeedChecked(CalendarController.getInstance().getCheckedButton());
			phDate.setText(date);
		});
	}

	public void updateRating() {
		runOnUiThread(this::updateRatingUI);
	}

	public void updateRatingUI() {
		if (isToolbarNotUpdate()) {
			return;
		}
		// The rating is rounded to a whole number: below 10 it blinks red and white through a
		// TimerController callback, 10 to 29 is steady dark red, 30 and above white; leaving the
		// blink band cancels the blink. Example: 9.5 rounds to 10, steady red.
		long rating = Math.round(PlayerCountry.getInstance().getMainResources().getRating());
		phRating.setText(String.valueOf(rating));

		if (rating < 30 && rating >= 10) {
			phRating.setTextColor(getResources().getColor(R.color.colorDarkRed));
			TimerController.getInstance().cancelUpdateRatingDown();
		} else if (rating < 10) {
			TimerController.getInstance().startUpdateRatingDown(StorageListener.put(new ConfirmPositive() {
				boolean color = false; // when true "red", otherwise false "white"

				@Override
				public void onPositive() {
					if (color) {
						phRating.setTextColor(getResources().getColor(R.color.colorDarkRed));
					} else {
						phRating.setTextColor(getResources().getColor(R.color.colorWhite));
					}
					color = !color;
				}
			}));
		} else {
			phRating.setTextColor(getResources().getColor(R.color.colorWhite));
			TimerController.getInstance().cancelUpdateRatingDown();
		}
	}

	private void updateNewsUI() {
		onNewsUpdated();
	}

	private void updateResearchUI() {
		if (GameEngineController.isRestartInProcess() || GameEngineController.isControllerRestarted() || fullView == null) {
			return;
		}
		BigResearchType type = PlayerCountry.getInstance().getCurrentResearch();
		// No research, or a null one, empties the bar.
		if (type == BigResearchType.RESEARCH_NOTHING || type == null) {
			researchProgressBar.setProgress(0);
			return;
		}
		double procentProgress = BigResearchController.getInstance().getProcentProgress(type);
		// Percent maps to 5..95 as int(p * 0.9) + 5. Example: 50% gives 45 + 5 = 50, replaced by
		// 51; 100% gives 95; 0% gives 5.
		int i = (int) (procentProgress * 0.9) + 5;
		i = (i == 50) ? 51 : i; //must not be 50
		researchProgressBar.setProgress(i);
	}

	public void updateSelectedAdditionalToolbar() {
		// The cells refresh only while they show and no restart runs.
		if (GameEngineController.isRestartInProcess() || GameEngineController.isMainToolBarIsVisible()) {
			return;
		}
		updateSelectToolbar(1, countFirstCellConst, resourceFirstCell);
		updateSelectToolbar(2, countSecondCell, resourceSecondCell);
		updateSelectToolbar(3, countThirdCell, resourceThirdCell);
	}

	public void updateAddingToolbarAdapter() {
		if (adapter == null || GameEngineController.isMainToolBarIsVisible()) {
			return;
		}
		// Refreshes the popup list through the recycler's message queue; nothing happens before
		// the popup exists.
		recyclerPopup.post(() -> adapter.notifyDataSetChanged());
	}

	@Override
	public void messageAdded(List<Message> message) {
		runOnUiThread(this::updateMessagesButton);
	}

	@Override
	public void messageDeleted(int messageCategory) {
		runOnUiThread(this::updateMessagesButton);
	}

	public void updateEmblem() {
		// Emblem bitmap looked up by the player's country id.
		emblemLarge.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
	}

	public void updateMessagesButton() {
		// Icon priority: urgent over unread over empty.
		if (isAttachedToWindow) {
			if (MessagesController.getInstance().hasUrgent()) {
				Glide.with(this).load(R.drawable.bt_messages_urgent).into(messagesButton);
			} else if (MessagesController.getInstance().hasUnread()) {
				Glide.with(this).load(R.drawable.bt_messages_new).into(messagesButton);
			} else {
				Glide.with(this).load(R.drawable.bt_messages_empty).into(messagesButton);
			}
		}
	}

	@Override
	public void bigResearchUpdated(BigResearchType research) {
		runOnUiThread(this::updateResearchUI);
	}

	@Override
	public void onNewspaperUpdated() {
		animateNewspaperButton();
	}

	@Override
	public void parleyWarUpdated() {
		updateSideButtons();
	}

	public void onPendingMeetingsUpdated() {
		updateSideButtons();
	}

	private void updateSideButtons() {
		// Reads invasion and meeting counts on the calling thread, then sets the side buttons on
		// the UI thread. Parley shows when the player attacks or defends anywhere, labelled with
		// the unseen invasions count; meetings show with the unvoted count. Neither shows on its
		// own screen or on the research, trade-result and 3D screens.
		Context context = GameEngineController.getContext();
		boolean noAttackEnemies;
		boolean noDefenceEnemies;
		int parleyWarCount;
		int meetingsCount;
		InvasionController invasionController = InvasionController.getInstance();
		noAttackEnemies = invasionController.getInvasionAttackPlayer().size() == 0;
		noDefenceEnemies = invasionController.getInvasionDefencePlayer().size() == 0;
		parleyWarCount = invasionController.getNotSeeInvasion();
		meetingsCount = MeetingsController.getInstance().getUnvotedMeetingsAmount();
		runOnUiThread(() -> {
			if (!(noAttackEnemies && noDefenceEnemies) && !(context instanceof ParleyWarActivity) && !(context instanceof BigResearchActivity)
					&& !(context instanceof ParleyTradeOrResultActivity) && !(context instanceof Map3DActivity)) {
				if (!(context instanceof Map3DActivity)) {
					parleyText.setVisibility(View.VISIBLE);
					parleyButton.setVisibility(View.VISIBLE);
					parleyText.setText(String.valueOf(parleyWarCount));
				}

			} else {
				parleyText.setVisibility(View.GONE);
				parleyButton.setVisibility(View.GONE);
				isParleyButtonFirst = false;
				// With no invasion at all, the parley screen is taken off the engine back stack.
				if (noAttackEnemies && noDefenceEnemies) {
					GameEngineController.removeActivity(new StackElement(ParleyWarActivity.class));
				}
			}
			if (meetingsCount > 0 && !(context instanceof MeetingsActivity) && !(context instanceof BigResearchActivity) && !(context instanceof ParleyTradeOrResultActivity) && !(context instanceof Map3DActivity)) {
				meetingsText.setText(String.valueOf(meetingsCount));
				meetingsText.setVisibility(View.VISIBLE);
				meetingsButton.setVisibility(View.VISIBLE);

			} else {
				meetingsText.setVisibility(View.INVISIBLE);
				meetingsButton.setVisibility(View.INVISIBLE);
				isMeetingButtonFirst = false;
			}
			// Slots are assigned after visibility is set; see configureParleyButton.
			configureParleyButton();
			configureMeetingsButton();
		});
	}

	private void configureParleyButton() {
		// Stacks the two side buttons: the first visible one configured takes the low slot, a
		// bottom margin of 8% of a side button's height, and claims its flag; the other sits at
		// 115%. Example with both visible, height 120 and no flag set: parley gets 9 px and claims
		// first, then meetings gets 138 px. A flag clears only when its button hides.
		if (parleyButton.getVisibility() == View.VISIBLE) {
			int heightbtPlayerResources = GameEngineController.getDisplayMetrics().getMetrics("btButton").height;
			if (isMeetingButtonFirst) {
				ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) parleyButton.getLayoutParams();
				buttonParams.setMargins(0, 0, 0, (int) (heightbtPlayerResources * 1.15));
			} else {
				ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) parleyButton.getLayoutParams();
				buttonParams.setMargins(0, 0, 0, (int) (heightbtPlayerResources * 0.08));
				isParleyButtonFirst = true;
			}
		}
	}

    private void configureMeetingsButton() {
        // Mirror of configureParleyButton for the meetings button.
        if (meetingsButton.getVisibility() == View.VISIBLE) {
            int height = GameEngineController.getDisplayMetrics().getMetrics("btButton").height;
            if (isParleyButtonFirst) {
                ConstraintLayout.LayoutParams meetingsButtonLayoutParams = (ConstraintLayout.LayoutParams) meetingsButton.getLayoutParams();
                meetingsButtonLayoutParams.setMargins(0, 0, 0, (int) (height * 1.15));
            } else {
                ConstraintLayout.LayoutParams meetingsButtonLayoutParams = (ConstraintLayout.LayoutParams) meetingsButton.getLayoutParams();
                meetingsButtonLayoutParams.setMargins(0, 0, 0, (int) (height * 0.08));
                isMeetingButtonFirst = true;
            }
        }
    }

    private void animateNewspaperButton() {
        // Only when active news exist: the icon animates and the preference tells later screens to
        // animate it in onResume.
        if (GameEngineController.getInstance().getNewspaperController().getNewspaperActiveNewsList().size() > 0) {
            sharedPreferences = getApplicationContext().getSharedPreferences("SharedPrefs", MODE_PRIVATE);
            runOnUiThread(this::startNewspaperAnimation);
            sharedPreferences.edit().putBoolean("NewspaperAnimation", true).apply();
        }
    }

    @Override
    public void populationChanged() {
        if (isToolbarNotUpdate()) {
            return;
        }
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        if (playerCountry.getMainResources().getPopulation() == null) {
            return;
        }

        int populationColor;
        // Population is dark red when getHaveResourcesByType reports false for a tenth of the
        // country's entry in CountryConstants.populations, white otherwise; e.g. an entry of 50000
        // sets the mark at 5000.
        if (playerCountry.getHaveResourcesByType(OtherResourceType.POPULATION, new BigDecimal(CountryConstants.populations[PlayerCountry.getInstance().getId()] / 10))) {
            populationColor = getResources().getColor(R.color.colorWhite);
        } else {
            populationColor = getResources().getColor(R.color.colorDarkRed);
        }
        runOnUiThread(() -> {
            NumberHelp.set(phPopulation, playerCountry.getMainResources().getPopulation());
            phPopulation.setTextColor(populationColor);
        });
    }

    public boolean isToolbarNotUpdate() {
        // True when the main bar is hidden, a restart runs, the controllers were rebuilt, the
        // frame does not exist or the player data is missing; the main bar updaters then do
        // nothing.
        return !GameEngineController.isMainToolBarIsVisible() ||
                GameEngineController.isRestartInProcess() ||
                GameEngineController.isControllerRestarted() ||
                fullView == null ||
                PlayerCountry.getInstance() == null || PlayerCountry.getInstance().getMainResources() == null;
    }

    public void changeImageMilitaryButton(int imageResource) {
        if (!paused)
            notificationButton.setImageResource(imageResource);
    }

    @Override
    public void militaryActionsUpdated() {
        // Under attack and already viewed, the button blinks through TimerController, starting
        // from the image matching isActiveNotification, unless blinking is already on; under
        // attack and not viewed, the inactive image; with no attack, the empty or normal image by
        // the campaign list, and blinking stops.
        if (GameEngineController.isRestartInProcess() || GameEngineController.isControllerRestarted()) {
            return;
        }
        boolean viewed = GameEngineController.getShared().getBoolean("NotificationUpdate", false);
        boolean playerUnderAttack = InvasionController.getInstance().getPlayerUnderAttack();
        runOnUiThread(() -> {
            if (notificationButton != null) {
                if (playerUnderAttack) {
                    if (viewed) {
                        if (!TimerController.getInstance().isActivateState()) {
                            if (TimerController.getInstance().isActiveNotification) {
                                changeImageMilitaryButton(R.drawable.bt_notification_deactive);
                            } else {
                                changeImageMilitaryButton(R.drawable.bt_notification_active);
                            }
                            TimerController.getInstance().startAnimationMilitaryActions();
                        }
                    } else {
                        notificationButton.setImageResource(R.drawable.bt_notification_deactive);
                    }
                } else {
                    if (CampaignsViewController.getInstance().getActionList().size() == 0) {
                        notificationButton.setImageResource(R.drawable.bt_notification_empty);
                        saveStateAnimateMilitaryAnimate();
                    } else {
                        notificationButton.setImageResource(R.drawable.bt_notification);
                        saveStateAnimateMilitaryAnimate();
                    }
                }
            }
        });
    }

    public void destroyOpenDialog(EventType tag) {
        // Dismisses the dialog shown under the event's tag; the fragment found there must be a
        // BaseDialog.
        BaseDialog previous = (BaseDialog) fragmentManager.findFragmentByTag(String.valueOf(tag));
        if (previous != null) {
            previous.dismiss();
        }
    }

    public void destroyAnotherInstantDialog() {
        // Closes every build, cancel, draft and dismiss dialog, the group onEvent checks against
        // each other.
        destroyOpenDialog(EventType.INSTANT_BUILD);
        destroyOpenDialog(EventType.CANCEL_BUILD);
        destroyOpenDialog(EventType.BUILD_CONSTRUCTION);
        destroyOpenDialog(EventType.ARMY_BUILD_CONSTRUCTION);
        destroyOpenDialog(EventType.DRAFT_PEASANTS);
        destroyOpenDialog(EventType.DISMISS_ARMY);
    }

    public boolean isNoFragment(EventType dialog) {
        // True when no fragment is shown under the event's tag; queued dialogs shown under the tag
        // dialog are not found by it.
        return fragmentManager.findFragmentByTag(String.valueOf(dialog)) == null;
    }

    public void onEvent(EventType eventType, Bundle bundle){
        // Maps an event to a new dialog tagged with the event name. Most cases skip a second copy
        // of a dialog already shown under that tag, while cases with no check may stack copies;
        // the two map events start screens and make no dialog.
        KievanLog.main("BaseActivity -> onEvent() -> trying to show " + eventType + " dialog");

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        String KEY = String.valueOf(eventType);
        DialogFragment fragment = null;

        switch (eventType) {
            case DEFEAT:
                // A defeat during a restart is ignored; otherwise every dialog but game over
                // closes on the UI thread and one game-over dialog opens.
                if (GameEngineController.isRestartInProcess()){
                    return;
                }
                runOnUiThread(() -> dismissAllDialogs(getSupportFragmentManager()));
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new GameOverDialog();
                }
                break;

            case EVENT_INFO:
                fragment = new EventInfoDialog();
                break;

            case STATISTIC_INFO:
                fragment = new StatisticInfoDialog();
                break;

            case EVENT_PRODUCTION_INFO:
                fragment = new ProductionInfoDialog();
                break;

            case EVENT_STORAGE_INFO:
                fragment = new StorageInfoDialog();
                break;

            case MOVEMENT:
                fragment = new MovementOnMapDialog();
                break;

            case THANKS:
                if (isNoFragment(eventType)) {
                    fragment = new InAppShopThanksDialog();
                }
                break;

            case VOTING:
                fragment = new MeetingsVotesDialog();
                break;

            case EPIDEMY:
                fragment = new EpidemyDialog();
                break;

            case ATTACK_COUNTRY:
                fragment = new AttackCountryDialog();
                break;

            case ARMY_BUILD_INFO:
                if (isNoFragment(eventType)) {
                    fragment = new ArmyBuildInfoDialog();
                }
                break;

            case DESERTION_ARMY:
                fragment = new DesertionDialog();
                break;

            case PARLEY_FAIL:
                fragment = new ParleyFailDialog();
                break;

            case BREACH_AGREEMENT:
                if (isNoFragment(eventType)) {
                    fragment = new BreachAgreementDialog();
                }
                break;

            case TROPHY:
                fragment = new TrophyDialog();
                break;

            case BASE_INFO:
                fragment = new BaseInfoDialog();
                break;

            case BASE_CONFIRM_MILITARY:
                fragment = new BaseConfirmationMilitaryDialog();
                break;

            case CONFIRM_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ConfirmationDialog();
                }
                break;

            case PAUSE_CONFIRM_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ConfirmationPauseGameDialog();
                }
                break;

            case DIPLOMACY_CONFIRM_DIALOG:
                // Exit in the bundle allows a second copy; when a copy is already shown, the
                // bundle must be non-null.
                if (isNoFragment(eventType) || bundle.containsKey("Exit")) {
                    fragment = new ConfirmationDiplomacyDialog();
                }
                break;

            case VICTORY_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new VictoryDialog();
                }
                break;

            case RESEARCH_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ResearchDialog();
                }
                break;

            case DRILL:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new DrillLevelDialog();
                }
                break;

            case BUILD_CONSTRUCTION:
                // Build, army build, cancel, instant, draft and dismiss dialogs each refuse to
                // open while any of the related dialogs named in their check is up.
                if (isNoFragment(eventType) && isNoFragment(EventType.CANCEL_BUILD) && isNoFragment(EventType.INSTANT_BUILD)) {
                    fragment = new BuildConstructionDialog();
                }
                break;

            case ARMY_BUILD_CONSTRUCTION:
                if (isNoFragment(eventType) && isNoFragment(EventType.CANCEL_BUILD) && isNoFragment(EventType.INSTANT_BUILD)) {
                    fragment = new ArmyBuildConstructionDialog();
                }
                break;

            case INCOME_OTHER:
                if (isNoFragment(eventType)) {
                    fragment = new IncomeOtherStatisticDialog();
                }
                break;

            case POPULATION_DRAFT:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new PopulationDraftDialog();
                }
                break;

            case POPULATION_DRAFT_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new PopulationDraftInfoDialog();
                }
                break;

            case MEETINGS_ADD_DIALOG:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new MeetingsAddDialog();
                }
                break;

            case DIPLOMACY_EMBASSY:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new DiplomacyEmbassyDialog();
                }
                break;

            case DIPLOMACY_TREATY_BREAK:
                if (isNoFragment(eventType)) {
                    fragment = new DiplomacyTreatyBreakDialog();
                }
                break;

            case TRADE_DEAL_BUYSELL:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeDealBuySellDialog();
                }
                break;

            case TRADE_DEAL_SELL_EVERYTHING:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeDealSellEverythingDialog();
                }
                break;

            case TRADE_STOCK:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeStockDialog();
                }
                break;

            case TRADE_AGREEMENT:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeAgreementDialog();
                }
                break;

            case TRADE_INFO_WITH_OPTIONS:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new TradeInfoDialogWithOptions();
                }
                break;

            case STORAGE:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new StorageDialog();
                }
                break;

            case RATE_GAME:
                if (isNoFragment(eventType)) {
                    fragment = new RateGameDialog();
                }
                break;

            case CHANGE_PLAYER_COUNTRY_NAME:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new ChangePlayerCountryNameDialog();
                }
                break;

            case PLAYER_COUNTRY_INFO:
                // A null bundle, as clickCountryFlag passes, stops the calendar, and startActivity
                // resumes it when isCloseDialog is set; reopening from onResume passes an empty
                // bundle. The dialog joins the engine back stack so Back and onResume can reopen
                // it.
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    if (bundle == null) {
                        CalendarController.getInstance().stopGame();
                    }
                    fragment = new PlayerCountryInfoDialog();
                    GameEngineController.addActivity(new StackElement(PlayerCountryInfoDialog.class));
                }
                break;

            case FREE_COUNTRY:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new FreeCountryDialog();
                }
                break;

            case FREE_EVERYDAY_RESOURCE:
                if (isNoFragment(eventType)) {
                    fragment = new FreeEverydayResourceDialog();
                }
                break;

            case COUNTRY_ON_MAP:
                // Exit allows a second copy, which then needs a non-null bundle; while
                // RestartLoadingStatus is set nothing opens.
                if (fragmentManager.findFragmentByTag(KEY)==null || bundle.containsKey("Exit")) {
                    if (GameEngineController.getShared().getBoolean("RestartLoadingStatus", false)) {
                        return;
                    }
                    fragment = new CountryInfoAllDialog();
                }
                break;

            case BANDITS_ON_MAP:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new MapBanditsDialog();
                }
                break;

            case COLONY_ON_MAP:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new MapColonyDialog();
                }
                break;

            case SABOTAGE_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new SabotageInfoDialog();
                }
                break;

            case SPY_SABOTAGE:
                if (isNoFragment(eventType)) {
                    fragment = new SpySabotageDialog();
                }
                break;

            case COLONIZATION_DETAIL_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new BaseColonizationDetailInfoDialog();
                }
                break;

            case DIPLOMACY_TREATY:
                fragment = new DiplomacyTreatyDialog();
                break;

            case CANCEL_BUILD:
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.INSTANT_BUILD) &&
                        isNoFragment(EventType.DRAFT_PEASANTS) &&
                        isNoFragment(EventType.ARMY_BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.DISMISS_ARMY)) {
                    fragment = new BuildCancelDialog();
                }
                break;

            case DRAFT_PEASANTS:
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.CANCEL_BUILD) &&
                        isNoFragment(EventType.INSTANT_BUILD) &&
                        isNoFragment(EventType.DISMISS_ARMY)) {
                    fragment = new DraftPeasantsDialog();
                }
                break;

            case DRAFT_INFO:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new DraftInfoDialog();
                }
                break;

            case DRAFT_MERCENARIES:
                if (isNoFragment(eventType)) {
                    fragment = new DraftMercenariesDialog();
                }
                break;

            case DISMISS_ARMY:
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.CANCEL_BUILD) &&
                        isNoFragment(EventType.INSTANT_BUILD) &&
                        isNoFragment(EventType.BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.DRAFT_PEASANTS) &&
                        isNoFragment(EventType.DRAFT_MERCENARIES)) {
                    fragment = new DismissArmyDialog();
                }
                break;

            case REAL_DISMISS_ARMY:
                fragment = new ReallyDismissArmyDialog();
                break;

            case NOT_GEMS:
                if (isNoFragment(eventType)) {
                    fragment = new NotGemsDialog();
                }
                break;

            case ANNEXED_DATA:
                if (isNoFragment(eventType)) {
                    fragment = new AnnexedDataDialog();
                }
                break;

            case ASSESS_TRANSLATION:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new AssessTranslationDialog();
                }
                break;

            case UNAVAILABLE_RESOURCE:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new UnavailableResourceInfoDialog();
                }
                break;

            case MEETING_PROD_RESTRICTED:
                if (isNoFragment(eventType)) {
                    fragment = new MeetingProductionRestrictedDialog();
                }
                break;

            case SEND_HELP:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new SendHelpDialog();
                }
                break;

            case SEND_RESOURCE_DIALOG:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new SendResourcesDialog();
                }
                break;

            case RELIGION_SELECT:
                if (fragmentManager.findFragmentByTag(KEY)==null) {
                    fragment = new ReligionSelectionDialog();
                }
                break;

            case LAW_SELECT:
                if (isNoFragment(eventType)) {
                    fragment = new LawSelectionDialog();
                }
                break;

            case LAWS_INFO:
                if (isNoFragment(eventType)) {
                    fragment = new LawsInfoDialog();
                }
                break;

            case PARTY_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new PartyDialog();
                }
                break;

            case PARTY_IN_PROGRESS:
                if (isNoFragment(eventType)) {
                    fragment = new PartyInProgressDialog();
                }
                break;

            case INSTANT_BUILD:
                if (isNoFragment(eventType) &&
                        isNoFragment(EventType.CANCEL_BUILD) &&
                        isNoFragment(EventType.DRAFT_PEASANTS) &&
                        isNoFragment(EventType.ARMY_BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.BUILD_CONSTRUCTION) &&
                        isNoFragment(EventType.DISMISS_ARMY)) {
                    fragment = new InstantBuildDialog();
                }
                break;

            case ATTACK_BANDITS:
                fragment = new AttackBanditsDialog();
                break;

            case BIG_RESEARCH_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new BigResearchDialog();
                }
                break;

            case CONFIRM_BIG_RESEARCH_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new ConfirmationBigResearchDialog();
                }
                break;

            case OPEN_MAP_OF_DIALOG:
                // Needs a bundle with countryId; opens the map instead of a dialog.
                openMap(null, false, null, bundle.getInt("countryId"));
                break;

            case OPEN_3D_MAP_DIALOG:
                open3DMap();
                break;

            case LOSSES_DIALOG:
                fragment = new LossesDialog();
                break;

            case DUSTING_EYES:
                if (isNoFragment(eventType)) {
                    fragment = new DustingEyesDialog();
                }
                break;

            case ANNEXED_COUNTRY:
                if (isNoFragment(eventType)) {
                    fragment = new AnnexedCountryDialog();
                }
                break;

            case ALL_ANNEXED_COUNTRIES:
                if (isNoFragment(eventType)) {
                    fragment = new AllAnnexedCountriesDialog();
                }
                break;

            case SEND_COLONY:
                if (isNoFragment(eventType)) {
                    fragment = new SendColonyDialog();
                }
                break;

            case SEND_ARMY:
                if (isNoFragment(eventType)) {
                    fragment = new SendArmyDialog();
                }
                break;

            case CAPTURED_COLONY:
                if (isNoFragment(eventType)) {
                    fragment = new CapturedColonyDialog();
                }
                break;

            case COUNTRY_MESSAGE:
                if (isNoFragment(eventType)) {
                    fragment = new CountryMessageDialog();
                }
                break;

            case ASK_ATTACK:
                if (isNoFragment(eventType)) {
                    fragment = new AskAttackDialog();
                }
                break;

            case DEMAND_RESOURCES:
                if (isNoFragment(eventType)) {
                    fragment = new DemandResourcesDialog();
                }
                break;

            case PARLEY_NO_INVADERS:
                if (isNoFragment(eventType)) {
                    fragment = new ParleyNoInvaders();
                }
                break;

            case UNAVAILABLE_RESOURCES_AFTER_UPDATE:
                if (isNoFragment(eventType)) {
                    fragment = new UnavailableResourcesAfterUpdateDialog();
                }
                break;

            case OFFICER_RANK:
                if (isNoFragment(eventType)) {
                    fragment = new OfficersRankSelectionDialog();
                }
                break;

            case START_WAR3D:
                // A non-null bundle allows another war dialog; none opens while the screen is
                // finishing.
                if (!isFinishing() &&
                        (isNoFragment(eventType) || bundle != null)) {
                    fragment = new StartWar3dDialog();
                }
                break;
            case WAR_END:
                // When isGL30 is false copies are allowed. A dialog that will be queued because
                // the screen is paused or saved clears noRestoreBattle.
                if (isNoFragment(eventType) || !GameEngineController.isGL30) {
                    fragment = new WarEndDialog();
                    if (savedInstanceStateDone || paused) {
                        Map3DActivity.noRestoreBattle = false;
                        break;
                    }
                }
                break;
            case WAR_END_LOSE:
                if (isNoFragment(eventType) || !GameEngineController.isGL30) {
                    fragment = new WarEndLoseDialog();
                }
                break;
            case HELP_TO_ALL:
                if (isNoFragment(eventType)) {
                    fragment = new HelpToAllDialog();
                }
                break;

            case SUBSCRIPTION_EXPIRED:
                // Shown once, while subscriptionShowOne is false.
                if (isNoFragment(eventType)
                        && !SubscriptionExpiredDialog.subscriptionShowOne) {
                    fragment = new SubscriptionExpiredDialog();
                }
                break;
            case SELL_OUT_SUBSCRIPTION:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutSubscriptionDialog();
                }
                break;
            case SELL_OUT_GEMS_MADNESS_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutGemsMadnessDialog();
                }
                break;
            case SELL_OUT_ROYAL_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutRoyalDialog();
                }
                break;
            case SELL_OUT_START_DIALOG:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutStartDialog();
                }
                break;

            case SELL_OUT:
                if (isNoFragment(eventType)) {
                    fragment = new SellOutInfoDialog();
                }
                break;

        }

        // No dialog: a copy was already shown, a map event was handled, or the type has no case.
        if (fragment == null) {
            return;
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // A paused or saved screen queues the dialog for onResumeFragments; otherwise the last
        // closeable dialog gets onPause and is forgotten before the new one shows.
        if (savedInstanceStateDone | paused) {
            pendingDialogs.add(fragment);
        } else {
            if (baseCloseableDialog != null) {
                baseCloseableDialog.onPause();
                baseCloseableDialog = null;
            }
            fragment.show(fragmentManager, KEY);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void onResourceClicked(Enum resourceType, boolean isProductChange) {
        // Sends a click on a resource, income or mission item to the screen that handles it, with
        // the item highlighted there; nothing happens while a highlight is already set. Touches
        // stop first.
        HighlightController highlightController = HighlightController.getInstance();
        if (highlightController.getHighlightType() != null) {
            return;
        }

        String type = String.valueOf(resourceType);
        GameEngineController.disableClicks();
        Context c = GameEngineController.getContext();

        Class<?> nextClass = null;
        boolean needContinue = false;
        // when set, the next screen is started with FLAG_ACTIVITY_NO_HISTORY
        boolean isContinueDirectly = true;

        // getInd sorts the type name into a category; each category but NOTHING, apart from
        // BUILD_EMBASSY, highlights the clicked item and records whether it is a product change.
        IndustryType indType = IndustryType.getInd(type);
        if (indType != IndustryType.NOTHING && !type.equals("BUILD_EMBASSY")) {
            highlightController.setHighlightType(resourceType);
            highlightController.setProduct(isProductChange);
        }

        switch (indType) {
            case FOOD:
            case MILITARY:
                nextClass = ProductionActivity.class;
                needContinue = true;
                isContinueDirectly = true;
                break;
            case POPULATION:
                nextClass = PopulationActivity.class;
                needContinue = true;
                isContinueDirectly = true;
                break;
            case ARMY_UNIT:
            case ARMY_BUILDING:
                nextClass = DraftActivity.class;
                isContinueDirectly = true;
                // Already on the draft screen: the highlight attaches here instead of starting the
                // screen again.
                if (this instanceof DraftActivity) {
                    HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
                    return;
                }
                needContinue = true;
                break;
            case MESSAGE:
                switch (IndustryType.getMessage(type)) {
                    default:
                        nextClass = DiplomacyActivity.class;
                }
                break;
            case COLONIZATION:
                nextClass = ColoniesActivity.class;
                needContinue = true;
                break;
            case GEMS:
            case FREE_GEMS:
            case SUBSCRIPTION:
                nextClass = InAppShopActivity.class;

                if (this instanceof InAppShopActivity) {
                    HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
                    return;
                }

                needContinue = true;
                // The shop keeps its history entry, except when opened from the trade-result
                // screen.
                if (!(this instanceof ParleyTradeOrResultActivity)) {
                    isContinueDirectly = false;
                }
                break;
            case PARTY:
                nextClass = PartyActivity.class;
                needContinue = true;
                isContinueDirectly = true;
                break;
            case MISSION:
                switch (IndustryType.getMission(type)) {
                    case MISSION_DIPLOMACY:
                    case STANDARD_TRADE_AGREEMENT:
                    case STANDARD_NONAGRESSION:
                    case AMBASSADOR:
                    case MERCHANT:
                        nextClass = DiplomacyActivity.class;
                        break;
                    case HIRE_SABOTEURS:
                    case HIRE_SPIES:
                        nextClass = PopulationActivity.class;
                        needContinue = true;
                        break;
                    case MISSIONARY_WORK:
                        nextClass = ReligionActivity.class;
                        needContinue = true;
                        break;
                    case ATTACK_ANY_STATE:
                    case HELP_PROVINCE:
                    case INTIMIDATE_PROVINCE:
                    case ROB_PROVINCE:
                    case SEND_MERCENARIES:
                        nextClass = CountriesActivity.class;
                        needContinue = true;
                        break;
                    case DEFEND_COUNTRY:
                        nextClass = MilitaryCampaignsActivity.class;
                        needContinue = true;
                        break;
                    case HELP_COUNTRY:
                    case RESEARCH_CONTRACT:
                    case DEFENCIVE_ALLIANCE:
                    case NONAGRESSION:
                    case OFFEND_STATE:
                    case SEND_ALLIED_ARMY:
                    case MAKE_REVOLUTION:
                        nextClass = DiplomacyActivity.class;
                        break;
                    case INCREASE_UNIT_LEVEL:
                        nextClass = DraftActivity.class;
                        needContinue = true;
                        break;
                    case MEETING_OFFER:
                    case VOTE:
                        nextClass = MeetingsActivity.class;
                        needContinue = true;
                        break;
                    case SAVE_GAME:
                        // SAVE_GAME leaves nextClass null, which leads to the settings dialog
                        // below.
                        indType = IndustryType.MISSION;
                        needContinue = true;
                        break;
                    default:
                        nextClass = DiplomacyActivity.class;
                        needContinue = true;
                        break;
                }
                break;
            case FOSSIL:
                FossilBuildingType fossilType = IndustryType.getFossil(type);
                // A gold mine sends the player to the shop with the calendar resumed and no
                // highlight; other fossils open production.
                if (fossilType == FossilBuildingType.GOLD_MINE) {
                    CalendarController calendarController = CalendarController.getInstance();
                    calendarController.resumeGame();
                    highlightController.setHighlightType(null);

                    nextClass = InAppShopActivity.class;
                    needContinue = true;
                    isContinueDirectly = false;
                } else {
                    nextClass = ProductionActivity.class;
                    needContinue = true;
                    isContinueDirectly = true;
                }
                break;
            default:
                // The remaining categories expect resourceType to be an IncomeGoldType. Example:
                // ADS, reaching here as NOTHING as the shop tab check below expects, opens the
                // shop on tab 4 with history and resets the ads controller.
                IncomeGoldType incomeType = (IncomeGoldType) resourceType;
                switch (incomeType) {
                    case ARMY:
                        nextClass = DraftActivity.class;
                        needContinue = true;
                        isContinueDirectly = true;
                        highlightController.setHighlightType(resourceType);
                        break;
                    case ADS:
                        nextClass = InAppShopActivity.class;
                        needContinue = true;
                        isContinueDirectly = false;
                        highlightController.setHighlightType(resourceType);
                        AdsController.getInstance().reset();
                        break;
                    case MEETING_CANCEL:
                        nextClass = MeetingsActivity.class;
                        needContinue = true;
                        isContinueDirectly = true;
                        highlightController.setHighlightType(resourceType);
                        break;
                    case DIPLOMACY:
                        nextClass = DiplomacyActivity.class;
                        needContinue = true;
                        isContinueDirectly = true;
                        highlightController.setHighlightType(resourceType);
                        break;
                    case OFFICER:
                        nextClass = StaffActivity.class;
                        needContinue = true;
                        isContinueDirectly = false;
                        break;
                    case TRIBUTE:
                        nextClass = TributeActivity.class;
                        needContinue = true;
                        isContinueDirectly = true;
                        break;
                    case SHOP:
                        nextClass = InAppShopActivity.class;
                        needContinue = true;
                        break;
                    default:
                        nextClass = ProductionActivity.class;
                        needContinue = true;
                        isContinueDirectly = true;
                        highlightController.setHighlightType(resourceType);
                        break;
                }
        }

        // Missions without a screen open the settings dialog instead, when the state is unsaved
        // and it is not already up.
        if (nextClass == null && needContinue && indType.equals(IndustryType.MISSION)) {
            UserSettingsDialog userSettingsDialog = new UserSettingsDialog();
            KievanLog.main("AnyActivity -> show UserSettingsDialog");

            fragmentManager = getSupportFragmentManager();
            if (!savedInstanceStateDone && fragmentManager.findFragmentByTag("settingsDialog") == null) {
                userSettingsDialog.show(fragmentManager, "settingsDialog");
            }
            return;
        }

        Intent intent = new Intent(c, nextClass);
        // Mission screens get the mission name; religion, staff and colonies open on tab 1, and
        // the shop on tab 4 for ADS and tab 0 for other NOTHING-category clicks.
        if (indType.equals(IndustryType.MISSION) && needContinue) {
            intent.putExtra("mission", type);
        }

        if (indType.equals(IndustryType.MISSION) && needContinue && nextClass == ReligionActivity.class) {
            intent.putExtra("tabId", 1);
        }

        if (nextClass == InAppShopActivity.class) {
            switch (indType) {
                case NOTHING:
                    if ((IncomeGoldType)resourceType == IncomeGoldType.ADS) {
                        intent.putExtra("tabId", 4);
                    } else {
                        intent.putExtra("tabId", 0);
                    }
                    break;
                default:
                    break;
            }
        }

        if (nextClass == StaffActivity.class) {
            intent.putExtra("tabId", 1);
        }

        if (nextClass == ColoniesActivity.class) {
            intent.putExtra("tabId", 1);
        }

        // Direct continuations open without history and reset the ads controller.
        if (isContinueDirectly) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            AdsController.getInstance().reset();
        }
        startActivity(intent);

        // This screen finishes unless the click was gems or free gems or this is MainActivity; the
        // trade-result screen finishes in any case, as && binds before ||.
        if (indType != IndustryType.GEMS && indType != IndustryType.FREE_GEMS && !(this instanceof MainActivity)
                || this instanceof ParleyTradeOrResultActivity) {
            finish();
        }
    }

    public void onCloseEdgeButton() {
        // Hides the edge buttons together with the countdown, gift button and ad shade.
        notificationButton.setVisibility(View.GONE);
        mapButton.setVisibility(View.GONE);
        newspaperButton.setVisibility(View.GONE);
        messagesButton.setVisibility(View.GONE);
        meetingsButton.setVisibility(View.GONE);
        sellOutButton.setVisibility(View.GONE);
        sellOutTime.setVisibility(View.GONE);
        comesBack.setVisibility(View.GONE);
        timeLeft.setVisibility(View.GONE);
        adShade.setVisibility(View.GONE);
        hideMissionsButton();
    }

    public void onCloseAllButton() {
        // Freezes the frame: menu, shop and research take one bitmap for both states, play and
        // accelerate both show as checked, and the emblem, info, menu, shop, speed, bandit and
        // research buttons lose their listeners.
        onCloseEdgeButton();
        DisplayMetricsHelper displayMetricsHelper = GameEngineController.getDisplayMetrics();
        menuButton.setBitmapNormal(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btMenu2")));
        menuButton.setBitmapActive(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btMenu2")));
        shopButton.setBitmapNormal(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btShop2")));
        shopButton.setBitmapActive(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btShop2")));
        LayerDrawable layerDrawable = (LayerDrawable) researchProgressBar.getProgressDrawable();
        layerDrawable.setDrawableByLayerId(android.R.id.background,
                new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btResearchParley")));
        layerDrawable.setDrawableByLayerId(android.R.id.progress,
                new ClipDrawable(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btResearchParley")),
                        Gravity.START, ClipDrawable.HORIZONTAL));
        normalButton.setChecked(true);
        acceleratedButton.setChecked(true);

        emblemBack.setOnClickListener(null);
        icCountryInfo.setOnClickListener(null);
        menuButton.setOnClickListener(null);
        shopButton.setOnClickListener(null);
        normalButton.setOnClickListener(null);
        acceleratedButton.setOnClickListener(null);
        pauseButton.setOnClickListener(null);
        piratesInfluenceButton.setOnClickListener(null);
        robbersInfluenceButton.setOnClickListener(null);
        researchButton.setOnClickListener(null);
    }

    @Override
    public void onHighlightViewClosed() {
        HighlightController.getInstance().onHighlightViewClosed();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps the latest closeable dialog so onEvent can pause it before showing the next one.
        if (fragment instanceof BaseCloseableDialog) {
            baseCloseableDialog = (BaseCloseableDialog) fragment;
        }
        super.onAttachFragment(fragment);
    }

    public void clearPendingDialogs() {
        if (pendingDialogs != null) {
            pendingDialogs.clear();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every navigation from these screens blocks touches first; when the player info dialog
        // was opened from the flag, the calendar it stopped resumes.
        GameEngineController.disableClicks();
        if (PlayerCountryInfoDialog.isCloseDialog) {
            CalendarController.getInstance().resumeGame();
        }
        super.startActivity(intent);
    }

    public void resetBonusTimer() {
        // Hides the countdown and backdates the start by two days, so the start plus one day is
        // already past and the next gift click grants a bonus.
        turnOffTimeLeft();
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.add(Calendar.DAY_OF_MONTH, -2);
        UserSettingsController.setIsStartDate(gregorianCalendar);
        UserSettingsController.SaveFirstDate();
    }

    public void updateTimerText() {

        // With a right clock now follows the device clock; with a wrong one the now pinned in
        // onResume is kept.
        if (!CalendarController.getInstance().isErrorTime) {
            CalendarController.getInstance().now = new GregorianCalendar();
            if (CalendarController.getInstance().tomorrow == null) {
                CalendarController.getInstance().tomorrow = CalendarController.getInstance().now;
                CalendarController.getInstance().tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                CalendarController.getInstance().tomorrow.add(Calendar.MINUTE, -1);
            }
        }

        // Time left to tomorrow in whole hours and minutes. Example: tomorrow at 10:00 and now
        // 13:25 the day before give 20:35, and exactly 24 h shows 23:59. When both parts are 0 or
        // less the countdown ends, any BASE_INFO dialog is removed and the countdown hides.
        long DateDiff = CalendarController.getInstance().tomorrow.getTime().getTime() - CalendarController.getInstance().now.getTime().getTime();

        long hs = 1000 * 60 * 60;
        long ms = 1000 * 60;
        long HoursDiff = DateDiff / hs;
        long MinutesDiff = DateDiff % hs / ms;
        if (HoursDiff == 24) {
            HoursDiff = 23;
            MinutesDiff = 59;
        }
        if (HoursDiff > 0 || MinutesDiff > 0) {
            String onTwoDigits, onTwoDigits_2;

            if (HoursDiff < 10) {
                onTwoDigits = "0" + HoursDiff;
            } else {
                onTwoDigits = String.valueOf(HoursDiff);
            }
            if (MinutesDiff < 10) {
                onTwoDigits_2 = "0" + MinutesDiff;
            } else {
                onTwoDigits_2 = String.valueOf(MinutesDiff);
            }
            // The countdown stays hidden on the 3D map.
            if (!(GameEngineController.getContext() instanceof Map3DActivity)) {
                timeLeft.setVisibility(View.VISIBLE);
            }
            setTimeLeft(onTwoDigits + ":" + onTwoDigits_2);
            timeLeft.setText(getTimeLeftValue());
        } else {
            String targetTag = String.valueOf(EventType.BASE_INFO);
            if (fragmentManager != null) {
                androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentByTag(targetTag);
                if (fragment != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
            turnOffTimeLeft();
        }
    }

    private void turnOffTimeLeft() {
        // Hides the countdown and ends its TimerController timer.
        timeLeft.setVisibility(View.GONE);
        TimerController.getInstance().endCountDownTimerComesBack();
    }

    @Override
    public void finish() {
        super.finish();
        KievanLog.main("BaseActivity -> finish()");
    }

    public void repeatAnimation() {
        // The first call starts the ad animation; each call sets one loop and rewinds it, so it
        // plays once more.
        if (adAnimation != null) {
            if (animationPaused) {
                animationPaused = false;
                adAnimation.start();
            }
            adAnimation.setLoopCount(1);
            adAnimation.reset();
        }
    }

    @Override
    public void showRestartGameDialog(final int lastSpeed) {
        // Confirm resets the speed to pause and the side button to the main bar, then restarts:
        // from another screen by clearing the back stack, opening MainActivity with Restart and
        // marking RestartLoadingStatus; from MainActivity directly without delay. Cancel returns
        // touches, and a confirm during a running restart does nothing.
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                .mes(R.string.description_progress_will_be_deleted_with_gold_and_gems)
                .confirm(StorageListener.put(() -> {
                    if (GameEngineController.isRestartInProcess()) return;
                    CalendarController.getInstance().setLastSpeed(R.id.pauseButton);
                    CalendarController.getInstance().setSideCheckedButton(R.id.btGemsGold);
                    GameEngineController.setMainToolBarIsVisible(true);
                    KievanLog.user("RestartGameDialog -> user chosen Yes");
                    if (!(GameEngineController.getContext() instanceof MainActivity)) {
                        GameEngineController.clearBackStack();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("Restart", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
                    } else {
                        restartGame(false);
                    }
                }))
                .negate(StorageListener.put(() -> enableClicks()))
                .put("callNoBeforeDismiss", true)
                .put("callNoBeforeDismissOutside", true)
                .get());
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Replaces the override with the base context's configuration, keeping only the requested
        // uiMode, so the locale set in attachBaseContext stays in force.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void showChangeCountryDialog(int lastSpeed) {
        // The country picker receives the last speed to restore.
        Bundle extras = new Bundle();
        extras.putInt("LastSpeed", lastSpeed);
        FragmentManager myFragmentManager = getSupportFragmentManager();
        PlayerCountrySelectDialog playerCountrySelectDialog = new PlayerCountrySelectDialog();
        playerCountrySelectDialog.setArguments(extras);
        playerCountrySelectDialog.show(myFragmentManager, "chooseCountry");
    }

    @Override
    public void showLeaderBoardsFromMenu() {
        // Signed out: the sign-in dialog with the rating hint. Signed in: scores are submitted,
        // the leaderboard is marked shown so the next onResume resumes the calendar, and the
        // income board opens.
        if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
            showSignIDialog(R.string.tip_log_in_to_google_to_view_rating);
        } else {
            submitHighScore();
            leaderboardIsShown = true;
            showLeaderboard(getString(R.string.leaderboards_income_id), true);
        }
    }

    @Override
    public void showAchievementsFromMenu() {
        if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
            showSignIDialog(0);
        } else {
            showAchievements();
        }
    }

    @Override
    public void showCloudSaveFromMenu() {
        KievanLog.main("BaseActivity -> showCloudSaveFromMenu()");

        // Cloud saves open from MainActivity: a BaseGdxActivity screen goes back first and sets
        // showCloudSave so the next onResume retries; other screens start MainActivity with
        // CloudLoad.
        showCloudSave = false;
        if (!GameServicesController.getInstance().checkIfSignedIn(this)) {
            showSignIDialog(0);
        } else {
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                if (GameEngineController.getContext() instanceof BaseGdxActivity) {
                    onBackPressed();
                    showCloudSave = true;
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("CloudLoad", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } else {
                showCloudSave();
                fullView.requestLayout();
            }
        }
    }

    protected void changeLocale(String locale) {
        // Stores the locale, then restarts this screen's own intent marked ChangeLocale and
        // AfterLocale so it is rebuilt in the new language.
        LocaleManager.changeLocale(locale);

        Intent intent = getIntent();
        intent.putExtra("ChangeLocale", "");
        intent.putExtra("AfterLocale", "");
        finish();
        AdsController.getInstance().reset();
        startActivity(intent);

        onNewsUpdated();
    }

    @Override
    public void startSignInFromMenu() {
        startSignInIntent();
    }

    private void signInSilently() {
        // Silent sign-in with the games options and the Drive app-folder scope; success sets up
        // popups and clients through onConnected, failure is only logged and the player can still
        // sign in from the menu.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);

        signInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            KievanLog.google("Base Activity -> signInSilently() -> completed successful");
                            GoogleSignInAccount signedInAccount = task.getResult();
                            GamesClient gamesClient = Games.getGamesClient(BaseActivity.this, signedInAccount);
                            gamesClient.setViewForPopups(findViewById(R.id.popupView));
                            gamesClient.setGravityForPopups(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            onConnected(signedInAccount);
                        } else {
                            Exception exception = task.getException();
                            KievanLog.google("Base Activity -> signInSilently() -> completed with error: " + exception +
                                    " Player still can sign-in explicitly using UI button");
                        }
                    }
                });
    }

    private void startSignInIntent() {
        // Shows the sign-in screen; onActivityResult receives its result under RC_SIGN_IN.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build()
        );
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, Constants.RC_SIGN_IN);
    }

    public void showLeaderboard(String countryId, boolean preparedFLeaderboard) {
        // Opens the board with the given id, passing 2 or 0 as the second argument. On failure, a
        // message containing Not signed in or 4 signs out and prompts when the local state says
        // signed in, else shows the auth error; other failures sign out when signed in. Without a
        // client it signs out and prompts.
        LeaderboardsClient leaderboardsClient = GameServicesController.getInstance().getLeaderboardsClient();
        if (leaderboardsClient != null) {
            leaderboardsClient
                .getLeaderboardIntent(countryId, preparedFLeaderboard ? 2 : 0)
                .addOnSuccessListener(leaderboardIntent -> {
                    KievanLog.google("BaseActivity -> showLeaderBoard() -> success");
                    startActivityForResult(leaderboardIntent, Constants.RC_LEADERBOARD_UI);
                }).addOnFailureListener(e -> {
                    KievanLog.google("BaseActivity -> showLeaderBoard() -> failure, error: " + e.getMessage());
                    if(e.getMessage().contains("Not signed in") || e.getMessage().contains("4")) {
                        if (GameServicesController.getInstance().checkIfSignedIn(this)) {
                            signOut();
                            showSignIDialog(R.string.tip_log_in_to_google_to_view_rating);
                        } else {
                            showSignInErrorDialog();
                        }
                    } else {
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
        // Signed in, the achievements screen opens under request code 9003.
        if (!ggSController.checkIfSignedIn(this)) {
            showSignIDialog(0);
        } else {
            ggSController.getAchievementsClient()
                .getAchievementsIntent()
                .addOnSuccessListener(intent -> startActivityForResult(intent, 9003));
        }
    }

    private void showSignIDialog(int stringID) {
        // stringID 0 keeps the dialog's own text; the dialog's button starts the sign-in screen.
        SignInDialog signInDialog = new SignInDialog();
        if (stringID != 0) {
            Bundle bundle = new BundleUtil().mes(stringID).get();
            signInDialog.setArguments(bundle);
        }
        signInDialog.show(fragmentManager, "signInDialog");
        signInDialog.setListener(this::startSignInIntent);
    }

    protected void showCloudSave() {
        // Needs a stored account, else signs out. It checks pause as the stored speed button,
        // takes a cover screenshot, and opens the saved games list with add and delete allowed and
        // at most 3 saves; opening the list counts toward the SAVE_GAME mission.
        GoogleSignInAccount account =  GameServicesController.getInstance().getGoogleSignInAccount();
        if (account == null) {
            KievanLog.main("BaseActivity -> showCloudSave() ERROR googleSignInAccount is NULL! Aborting and signing out.");
            signOut();
            return;
        }else {
            CalendarController calendarController = CalendarController.getInstance();
            calendarController.setCheckedButton(R.id.pauseButton);
        }

        coverImage = getScreenShot();

        Games.getSnapshotsClient(this, account)
                .getSelectSnapshotIntent(getString(R.string.saved_games), true, true, 3)
                .addOnSuccessListener(intent -> {
                    startActivityForResult(intent, 9009);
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
        // Signs out the sign-in client built with the same options used to sign in; the outcome is
        // only logged.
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
        // Confirm blocks touches, marks RestartLoadingStatus and submits scores, then restarts
        // through MainActivity with Restart, or from MainActivity directly after a 1000 ms delay.
        GameEngineController.onEvent(EventType.CONFIRM_DIALOG, new BundleUtil()
                .mes(R.string.end_game_dialog_options_restart_confirmation)
                .confirm(StorageListener.put(() -> {
                    GameEngineController.disableClicks();
                    CalendarController.getInstance().setBugfixDoubleWin(true);
                    sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
                    submitHighScore();
                    KievanLog.user("EndGameOptionsDialog -> user chosen Restart");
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
        // Stops the calendar and shows the end-game options, once.
        FragmentManager fm = getSupportFragmentManager();
        CalendarController.getInstance().stopGame();
        EndGameOptionsDialog endGameOptionsDialog = new EndGameOptionsDialog();

        if (fm.findFragmentByTag("endDialog") == null) {
            endGameOptionsDialog.show(fm, "endDialog");
        }
    }

    private void toggleMainToolbar() {
        // Shows the gold, gems, population and rating bar. The gold button is disabled after
        // switching, so a later call only keeps it checked until toggleAddToolbar enables it
        // again; gems and budget refresh 100 ms later.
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
            TimerController.postDelayed(this::updateGemsUI, 100L);
            TimerController.postDelayed(this::playerBudgetUpdated, 100L);
            btGemsGold.setEnabled(false);
            populationChanged();
            updateRatingUI();
        }
    }

    public void toggleAddToolbar() {
        // Shows the three custom cells and stores the choice; the main bar updaters stop while the
        // cells show.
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
        // Builds the cell popup once: a one-column list over the background bitmap, sized 86% by
        // 90% of it at offsets of 7.3% and 5.1%. Example for a 400 x 600 bitmap: a 344 x 540 list
        // at (29, 30).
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
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {

        // Handles the side toggles, the three cells, and the four main fields, which open
        // INCOME_OTHER with ids 0 money, 1 gems, 2 population and 3 rating; the rating click also
        // counts as a tutorial action.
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
                selectedCell = 1;
                toolbarCellClick(pointerFirstCell, fullView.findViewById(R.id.clickFirstCell), 0);
                break;
            case R.id.clickSecondCell:
                selectedCell = 2;
                // The second and third popups are offset by the right edge of the cell before
                // them.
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

    public void toolbarCellClick(final ImageView pointerType, final View cell, final int left) {
        // Toggles the popup for a cell: an open popup closes with every arrow reset; otherwise it
        // shows below the cell and this cell's arrow points open.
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

        // Outside touches off the cell close the popup and flip the arrow; outside touches on the
        // cell are consumed, so the cell's own click toggles it; other touches while it shows flip
        // the arrow.
        popupWindow.setTouchInterceptor((v, event) -> {
            Rect rect = new Rect();
            cell.getGlobalVisibleRect(rect);
            if ((event.getAction() == MotionEvent.ACTION_OUTSIDE) && (popupWindow.isShowing())) {
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    popupWindow.dismiss();
                    pointerType.setScaleY(pointerType.getScaleY() * -1);
                } else {
                    return true;
                }
            } else {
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

    public void enableClicks() {
        // Clears the flag and lets the window take touches again.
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

    public void tutorialBackgroundRestartWindow() {
        // Runs on stop. When no screen is started and Back did not cause it, settings close; if
        // the window also lost focus, the sell-out timer is marked for restart, on the 3D map only
        // without a pending war end, and past tutorial step 1 the process ends.
        if (!isBackPressed && (isStartOpen == 0)) {
            UserSettingsController.close();
            if (!isWindowFocused) {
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
        // Production, trade and draft screens report focus during a tutorial even when they lose
        // it, so tutorialBackgroundRestartWindow does not end the process from them.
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
        // Outside the map, robbers in every case and pirates only with sea access post a news item
        // with 150 as its second argument and a notification, make the news clickable and close
        // any cell popup. The influence buttons are refreshed in every case.
        if (!(this instanceof MapActivity)) {
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            if (banditType.equals(BanditType.ROBBERS) || playerCountry.isSeaAccess()) {
                banditTypeForNotification = banditType;
                String message = BanditsController
                    .getInstance()
                    .getWarningMessageByType(banditType);
                NewsController.getInstance().addNews(message, 150);
                isBandit = true;
                configureBanditsToolbar();
                runOnUiThread(() -> {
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
        // Swaps the emblem for the bandits' emblem and makes it open the map at them, except from
        // the trade-result screen, then shows the notification.
        String info = BanditsController
                .getInstance().getWarningMessageByType(banditTypeForNotification);
        runOnUiThread(() -> {
            emblemLarge.setImageBitmap(
                    BanditsController.getInstance().getEmblemBitmapByType(banditTypeForNotification));
            emblemBack.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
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
        // Replaces any existing notification. Pirates keep the layout's image and robbers get
        // theirs; cancel removes it, and a tap opens the map at the bandits unless touches are
        // off. Both do nothing on the trade-result screen.
        ViewGroup mainView = findViewById(android.R.id.content);
        if (mainView.findViewById(R.id.notificationContainer) != null) {
            deleteNotificationView();
        }
        View notificationView = getLayoutInflater().inflate(R.layout.layout_toolbar_notification, mainView, false);
        OpenSansTextView tvMessage = notificationView.findViewById(R.id.tvMessage);
        tvMessage.setText(str);
        ImageView ivPirate = notificationView.findViewById(R.id.ivPirate);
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

        // Listener of clicking on notification for meeting the bandits
        ivNotificationBackground.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity) return;
                if (disabledClick) return;
                // open map for the bandit type from the notification
                openMap(banditTypeForNotification, false, null, -1);
                cancelNotification();
            }
        });
        mainView.addView(notificationView);
    }

    public void cancelNotification() {
        // Removes the notification, restores the emblem and its click, and clears the bandit type
        // and the robbers flag.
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
        // The emblem click is not restored on the trade-result screen.
        updateEmblem();
        if (GameEngineController.getContext() instanceof ParleyTradeOrResultActivity) return;
        emblemBack.setOnClickListener(clickCountryFlag);
    }

    public void checkBanditsInfluence() {
        // Shows a button for each bandit kind with influence; a click moves the camera on the map
        // or opens it.
        runOnUiThread(() -> {
            if (BanditsController.getInstance().isPiratesHaveInfluence()) {
                piratesInfluenceButton.setVisibility(View.VISIBLE);
                // Button for Pirates near
                piratesInfluenceButton.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        banditsBtnClicked(BanditType.PIRATES_NEAR);
                    }
                });
            } else {
                piratesInfluenceButton.setVisibility(View.GONE);
                piratesInfluenceButton.setOnClickListener(null);
            }
            if (BanditsController.getInstance().isRobbersHaveInfluence()) {
                robbersInfluenceButton.setVisibility(View.VISIBLE);
                // Button for Robbers
                robbersInfluenceButton.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        banditsBtnClicked(BanditType.ROBBERS);
                    }
                });
            } else {
                robbersInfluenceButton.setVisibility(View.GONE);
                robbersInfluenceButton.setOnClickListener(null);
            }
        });
    }

    final void banditsBtnClicked(BanditType type) {
        // On the map the camera moves to the bandits; elsewhere the map opens with
        // isBanditsInfluence set.
        if (GameEngineController.getContext() instanceof MapActivity) {
            ((CountryMapUpdate) GameEngineController.getContext()).updateCamera(type);
        } else {
            openMap(type, true, null, -1);
        }
    }

    public void updateMissionsButton() {
        // Shows the available missions count, and waits 1 s before recolouring the circle while
        // the cloud plays.
        if (missionsText != null) {
            GameEngineController.runOnUiThread(() -> {
                missionsText.setText(String.valueOf(MissionsController.getInstance().getAvailableMissionsAmount()));
            });
        }

        if (gifMissionsAnimation != null && gifMissionsAnimation.isPlaying()) {
            TimerController.postDelayed(() -> updateMissionsAmount(), 1000);
        } else updateMissionsAmount();
    }

    public void updateMissionsAmount() {
        // Green circle when there is a completed mission or an active achievement, plain
        // otherwise; a null completed list counts as empty.
        List completeMissions = MissionsController.getInstance().getCompleteMissions();
        List activeAchievement = MissionsController.getInstance().getActiveAchievement();

        GameEngineController.runOnUiThread(() -> {
            if ((completeMissions == null || completeMissions.size() == 0) && activeAchievement.size() == 0) {
                missionsCircle.setImageBitmap(GameEngineController.getDisplayMetrics().getBitmap("icCircle"));
            } else {
                missionsCircle.setImageBitmap(GameEngineController.getDisplayMetrics().getBitmap("icCircleGreen"));
            }
        });
    }

    public void startMissionsButtonAnimation() {
        // Plays the cloud once over the missions button, except on the missions screen or while
        // animationMissions is off; it hides when the loop ends.
        if (this instanceof MissionsActivity) {
            return;
        }
        GameEngineController.runOnUiThread(() -> {
            if (animationMissions) {
                gifMissionsImage.setVisibility(View.VISIBLE);
                startAnimationOne(gifMissionsAnimation);
                gifMissionsAnimation.addAnimationListener(loopNumber -> gifMissionsImage.setVisibility(View.GONE));
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
    }

    public void hideBackButton() {
        // Also hides the ad animation drawable.
        backButton.setVisibility(View.INVISIBLE);
        adAnimation.setVisible(false, false);
    }

    public void hideMissionsButton() {
        missionsButton.setVisibility(View.INVISIBLE);
        missionsCircle.setVisibility(View.INVISIBLE);
        missionsText.setVisibility(View.INVISIBLE);
    }

    public void hideNewspaperButton() {
        findViewById(R.id.newspaperButton).setVisibility(View.INVISIBLE);
    }

    public void hideNotificationButton() {
        // Stops the blinking before hiding the button.
        saveStateAnimateMilitaryAnimate();
        notificationButton.setVisibility(View.INVISIBLE);
    }

    public void hideMapButton() {
        mapButton.setVisibility(View.INVISIBLE);
    }

    public void hideMessagesButton() {
        messagesButton.setVisibility(View.INVISIBLE);
    }

    public void hideParleyButton() {
        // Also hides the gift button and the countdown.
        parleyButton.setVisibility(View.INVISIBLE);
        parleyText.setVisibility(View.INVISIBLE);
        comesBack.setVisibility(View.INVISIBLE);
        timeLeft.setVisibility(View.INVISIBLE);
    }

    public void hideSellOutTime() {
        sellOutButton.setVisibility(View.INVISIBLE);
        sellOutTime.setVisibility(View.INVISIBLE);
    }

    public void hideTimeButton() {
        timeLeft.setVisibility(View.INVISIBLE);
    }

    public void hideAllToolBars() {
        btToolbar.setVisibility(View.INVISIBLE);
        adAnimationView.setVisibility(View.INVISIBLE);
        adShade.setVisibility(View.INVISIBLE);
        pointerFirstCell.setVisibility(View.GONE);
        pointerSecondCell.setVisibility(View.GONE);
        pointerThirdCell.setVisibility(View.GONE);
    }

    @Override
    public void checkedChanged() {

    }

    public void checkOnReligionVictory() {
        // Once per install: religious victory when every annexed country, every independent
        // country and every colony share the player's religion and every colony is colonized;
        // empty lists pass.
        if (sharedPreferences.getBoolean("ReligionVictory", false)) {
            return;
        }

        ReligionType ourReligion = ReligionController.getInstance().getReligion().getCurrentReligion();
        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedCountries();

        for (AnnexedCountry country : annexedCountries) {
            if (!country.getReligionType().equals(ourReligion)) {
                return;
            }
        }

        List<Country> countries = CountriesController.getInstance().getCountryNonSort();
        for (Country country : countries) {
            if (!country.getReligion().equals(ourReligion)) {
                return;
            }
        }

        List<Colony> colonies = ColoniesController.getInstance().getColonies();
        for (Colony colony : colonies) {
            if (!colony.isColonized() || !colony.getReligionType().equals(ourReligion)) {
                return;
            }
        }

        GameEngineController.onEvent(EventType.VICTORY_DIALOG, new BundleUtil().mes(R.string.description_religious_victory)
                .title(R.string.title_religious_victory).get());
        GameEngineController.getShared().edit().putBoolean("ReligionVictory", true).apply();
    }

    public void checkOnMilitaryVictory() {
        // Once per install: military victory when no independent country remains and the player
        // annexed every annexed country.
        if (sharedPreferences.getBoolean("MilitaryVictory", false)) {
            return;
        }

        if (CountriesController.getInstance().getCountryNonSort().size() > 0) {
            return;
        }

        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedCountries();
        for (AnnexedCountry country : annexedCountries) {
            if (country.getAnnexedById() != PlayerCountry.getInstance().getId()) {
                return;
            }
        }

        GameEngineController.onEvent(EventType.VICTORY_DIALOG, new BundleUtil().res(R.drawable.bg_military)
                .mes(R.string.end_game_military_win_title)
                .title(R.string.title_military_victory).get());
        GameEngineController.getShared().edit().putBoolean("MilitaryVictory", true).apply();
    }

    @Override
    public void messageUpdated(Message message) {
    }

    /**
     * Uploads the current game as a new cloud save with coverImage, showing progress in
     * loadingCloudSaveDialog; results arrive through callbacks, and after a state save the dialog
     * is queued for closing.
     */
    private class CloudLoadingSaveTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingCloudSaveDialog.show(getSupportFragmentManager(), "saveDialog");
            loadingCloudSaveDialog.updateProgressBar(0);
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> doInBackground()");
            // Waits 1.5 s first when the game state is not being updated.
            if (!GameEngineController.getInstance().isUpdatingGameState()) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(
                    contexts[0], GameServicesController.getInstance().getGoogleSignInAccount());

            GoogleCloudSave.getInstance().save(
                    snapshotsClient,
                    coverImage,
                    new SaveGameManager.OnSaveResult() {
                        @Override
                        public void onSaveProgress(int progress) {
                            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> onSaveProgress()");
                            // No progress updates after the state was saved.
                            if (!isCancelled() && !savedInstanceStateDone) {
                                loadingCloudSaveDialog.updateProgressBar(progress);
                            }
                        }

                        @Override
                        public void onSaveSuccess() {
                            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> onSaveSuccess()");
                            // Success shows the result animation, or queues the dialog for closing
                            // when the state is saved.
                            if (!isCancelled() & loadingCloudSaveDialog != null & fragmentManager != null) {
                                if (!savedInstanceStateDone) {
                                    runOnUiThread(() -> {
                                        loadingCloudSaveDialog.updateProgressBar(100);
                                        loadingCloudSaveDialog.showResultAnimation(true);
                                    });
                                } else {
                                    pendingCloseDialogs.add(loadingCloudSaveDialog);
                                }
                            }
                        }

                        @Override
                        public void onSaveFailure() {
                            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> onSaveFailure()");
                            // Failure closes the dialog and shows CloudSaveFailedDialog, or queues
                            // the closing when the state is saved.
                            if (!isCancelled() & loadingCloudSaveDialog != null & fragmentManager != null) {
                                if (!savedInstanceStateDone) {
                                    runOnUiThread(() -> {
                                        loadingCloudSaveDialog.updateProgressBar(100);
                                        loadingCloudSaveDialog.dismiss();
                                        new CloudSaveFailedDialog().show(getSupportFragmentManager(), "CLOUD_SAVE_FAILED_DIALOG");
                                    });
                                } else {
                                    pendingCloseDialogs.add(loadingCloudSaveDialog);
                                }
                            }
                        }
                    }
            );

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A saved state at this point queues the dialog for closing.
            if (savedInstanceStateDone && loadingCloudSaveDialog != null) {
                pendingCloseDialogs.add(loadingCloudSaveDialog);
            }
        }
    }

    /**
     * Loads a downloaded save: waits for any save thread, removes the bandit notification, loads
     * the JSON into the engine and on success brings up MainActivity; onPostExecute clears the
     * cloud flag and closes the dialog.
     */
    private class CloudLoadingRestartTask extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... objects) {
            KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> doInBackground()");
            // Wait until a running save thread has finished
            boolean saveDone = saveThread == null || !saveThread.isAlive();
            // Polls every second while a save thread lives, raising progress by 1 up to 10.
            // Example: a 3 s wait shows 3.
            while (!saveDone) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                saveDone = saveThread == null || !saveThread.isAlive();
                if (!savedInstanceStateDone && loadingDialog.getProgress() < 10) {
                    loadingDialog.updateProgressBar(loadingDialog.getProgress() + 1);
                }
            }

            // The notification view is removed on the UI thread.
            GameEngineController.runOnUiThread(() -> {
                cancelNotification();
            });

            gameController.loadGameFromCloud(new RestartLoadingListener() {
                @Override
                public void addProgress(int toAdd) {
                }

                @Override
                public void onLoadingProgressChanged(int progress) {
                    KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> progressChanged()");
                    if (!isCancelled() && !savedInstanceStateDone) {
                        loadingDialog.updateProgressBar(progress);
                    }
                }

                @Override
                public void gameLoaded() {
                    // MainActivity starts with CLEAR_TOP and the restart flag clears only while
                    // not cancelled and the state is unsaved.
                    if (!isCancelled() && loadingDialog != null && !savedInstanceStateDone) {
                        KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> gameLoaded, isCancelled == false");

                        if (loadingDialog != null) {
                            GameEngineController.setMainToolBarIsVisible(true);
                            KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> gameLoaded, isCancelled == false, restartLoadingError == false");
                            Intent clearBackStack = new Intent(BaseActivity.this, MainActivity.class);
                            clearBackStack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(clearBackStack);
                            gameController.setRestartInProcess(false);
                        }
                    }
                }
            }, objects[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clears the cloud flag in memory and preferences, closes or queues the dialog, and
            // returns touches.
            gameController.setCloudRestartInProcess(false);
            sharedPreferences.edit().putBoolean("CloudRestartLoadingStatus", false).apply();

            if (!isCancelled() && loadingDialog != null && loadingDialog.getFragmentManager() != null) {
                if (!savedInstanceStateDone) {
                    loadingDialog.updateProgressBar(100);
                    loadingDialog.dismiss();
                } else {
                    pendingCloseDialogs.add(loadingDialog);
                }
            }

            enableClicks();
        }
    }

    /**
     * Runs a full restart: shows or queues loadingDialog, waits for any save thread, calls
     * gameController.restartGame, and on gameLoaded brings up MainActivity.
     */
    private class LoadingRestartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            KievanLog.main("BaseActivity -> LoadingRestartTask -> onPreExecute()");

            super.onPreExecute();
            // The UI counts as not loaded until the restarted screen attaches its tutorial views.
            InteractiveController.getInstance().setUiLoaded(false);

            if (!savedInstanceStateDone) {
                loadingDialog.show(
                        getSupportFragmentManager(),
                        "loading-dialog"
                );
            } else {
                pendingDialogs.add(loadingDialog);
            }

            loadingDialog.updateProgressBar(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            KievanLog.main("BaseActivity -> LoadingRestartTask -> doInBackground()");
            // Wait until a running save thread has finished
            boolean saveDone = saveThread == null || !saveThread.isAlive();
            // Polls every second while a save thread lives, raising progress by 1 up to 20.
            while (!saveDone) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                saveDone = saveThread == null || !saveThread.isAlive();
                if (loadingDialog.getProgress() < 20) {
                    loadingDialog.updateProgressBar(loadingDialog.getProgress() + 1);
                }
            }
            gameController.restartGame(new RestartLoadingListener() {
                @Override
                public void addProgress(int toAdd) {
                    // addProgress adds to the current progress, e.g. 40 plus 5 gives 45.
                    if (!isCancelled()) {
                        int currentToolbarTextProgress = loadingDialog.getProgress();
                        loadingDialog.updateProgressBar(currentToolbarTextProgress + toAdd);
                    }
                }

                @Override
                public void onLoadingProgressChanged(int progress) {
                    KievanLog.main("BaseActivity -> LoadingRestartTask -> progressChanged() " + progress);
                    if (!isCancelled() && !savedInstanceStateDone) {
                        KievanLog.main("BaseActivity -> LoadingRestartTask -> applying progress");
                        loadingDialog.updateProgressBar(progress);
                    }
                }

                @Override
                public void gameLoaded() {
                    if (!isCancelled() && loadingDialog != null && !savedInstanceStateDone) {
                        KievanLog.main("BaseActivity -> LoadingRestartTask -> gameLoaded, isCancelled == false");
                        Context ctx;
                        // The dialog's context, or the engine's when the dialog is detached,
                        // starts MainActivity; queued dialogs and NewGameLoadingStatus are cleared
                        // first.
                        if (loadingDialog.getContext() == null) {
                            ctx = GameEngineController.getContext();
                        } else {
                            ctx = loadingDialog.getContext();
                        }

                        gameController.setRestartInProcess(false);
                        if (loadingDialog != null && ctx != null) {
                            clearPendingDialogs();
                            KievanLog.main("BaseActivity -> LoadingRestartTask -> gameLoaded, isCancelled == false, restartLoadingError == false");
                            gameController.setRestartInProcess(false);
                            sharedPreferences.edit().putBoolean("NewGameLoadingStatus", false).apply();

                            Intent clearBackStack = new Intent(ctx, MainActivity.class);
                            clearBackStack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ctx.startActivity(clearBackStack);
                        }
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            KievanLog.main("BaseActivity -> LoadingRestartTask -> onPostExecute()");

            super.onPostExecute(aVoid);
            // Closes the dialog at 100, or queues the closing when the state is saved, then
            // returns touches.
            if (loadingDialog != null && loadingDialog.getFragmentManager() != null) {
                if (!savedInstanceStateDone) {
                    loadingDialog.updateProgressBar(100);
                    loadingDialog.dismiss();
                } else {
                    pendingCloseDialogs.add(loadingDialog);
                    KievanLog.main("BaseActivity -> LoadingRestartTask -> onPostExecute() Adding loading dialog to pendingCloseDialogs...");
                }
            }

            enableClicks();
        }
    }
}
