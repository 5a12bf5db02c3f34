/*
 * Central singleton of the game engine: it holds the Android context, wires the game controllers
 * into an ordered observer list that receives each new in-game day, and runs the start, restart
 * and cloud-load sequences. Persistence goes two ways. saveGame gathers Savable objects from the
 * controllers into shared pending collections, which executeUpdateToDB flushes in one transaction.
 * saveGameToCloud and loadGameFromCloud turn the whole game state into a JSON object and back,
 * migrating older saves step by step before rewriting the database. getInstance(Context) must run
 * before the static helpers, because they read the stored context, and startGame must run before
 * the day loop so the observer list and calendar controller exist.
 */
package com.garvavo.kievanrus.controllers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Layout;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers3DBattle.Save3DGameController;
import com.garvavo.kievanrus.dialogs.BaseDialog;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.AdsType;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.HighscoreType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.RestartLoadingListener;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.libgdx.model.BorderOnMap;
import com.garvavo.kievanrus.libgdx.model.BorderOnMapDecoder;
import com.garvavo.kievanrus.libgdx.model.ColonyOnMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdxDecoder;
import com.garvavo.kievanrus.libgdx.model.CountryOnMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnMapDecoder;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.SpiesSucceedMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.Achievements;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.ArmyBuildingQueueItem;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.ArmyUnitQueueItem;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Colonization;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.CountryDecoder;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.DiplomacyAssetsDecoder;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.DomesticBuildingQueueItem;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.DrillLevelQueueItem;
import com.garvavo.kievanrus.models.Events;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.FossilBuildingQueueItem;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.GameTime;
import com.garvavo.kievanrus.models.InAppShopPurchases;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.Laws;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.MeetingHistory;
import com.garvavo.kievanrus.models.MeetingHistoryDecoder;
import com.garvavo.kievanrus.models.Mercenaries;
import com.garvavo.kievanrus.models.MilitaryQueueItem;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.Mission;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.models.Party;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.models.QueueItem;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.models.Research;
import com.garvavo.kievanrus.models.ResearchQueueItem;
import com.garvavo.kievanrus.models.SocialVisited;
import com.garvavo.kievanrus.models.SpyReportItem;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.models.Storage;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.models.TradeRates;
import com.garvavo.kievanrus.models.WarHistory;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AchievementRepository;
import com.garvavo.kievanrus.repository.AlliedArmyRepository;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.ArmyBuildingRepository;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.BanditsRepository;
import com.garvavo.kievanrus.repository.BigResearchRepository;
import com.garvavo.kievanrus.repository.CaravanRepository;
import com.garvavo.kievanrus.repository.ColonizationRepository;
import com.garvavo.kievanrus.repository.ColonyRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.repository.DivisionRepository;
import com.garvavo.kievanrus.repository.DomesticBuildingRepository;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.EventRepository;
import com.garvavo.kievanrus.repository.FossilBuildingRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.GameTimeRepository;
import com.garvavo.kievanrus.repository.HighscoreRepository;
import com.garvavo.kievanrus.repository.InAppShopPurchasesRepository;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.LawsRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MapBordersRepository;
import com.garvavo.kievanrus.repository.MapColoniesRepository;
import com.garvavo.kievanrus.repository.MapCountriesRepository;
import com.garvavo.kievanrus.repository.MeetingsHistoryRepository;
import com.garvavo.kievanrus.repository.MeetingsRepository;
import com.garvavo.kievanrus.repository.MercenariesRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.MissionsRepository;
import com.garvavo.kievanrus.repository.NewsRepository;
import com.garvavo.kievanrus.repository.NewspaperRepository;
import com.garvavo.kievanrus.repository.OfficersRepository;
import com.garvavo.kievanrus.repository.PartyRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.repository.PopulationSegmentRepository;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.repository.ReligionRepository;
import com.garvavo.kievanrus.repository.ResearchRepository;
import com.garvavo.kievanrus.repository.Save3DRepository;
import com.garvavo.kievanrus.repository.SocialVisitedRepository;
import com.garvavo.kievanrus.repository.StoragesRepository;
import com.garvavo.kievanrus.repository.TradeDealsRepository;
import com.garvavo.kievanrus.repository.TradeRatesRepository;
import com.garvavo.kievanrus.repository.WarEndDialogRepository;
import com.garvavo.kievanrus.repository.WarHistoryRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DatabaseQueryHelper;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.PostDbUpgrade;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is ever built, and most controller references and flags are static, so they
 * last for the process and every caller of getInstance shares them. The instance fields hold the
 * pending database writes, the observer list and UI state such as map flags and tooltip indices.
 */
public class GameEngineController {

    /**
     * Built when the class loads, so the no-argument getInstance() can return it before any
     * context is bound; the static resource and preference helpers still need getInstance(Context)
     * or bindContext to have run first.
     */
    private final static GameEngineController ourInstance = new GameEngineController();
    /**
     * Activity backstack whose index 0 is the top. addActivity moves an existing entry of the same
     * class to the front instead of adding a second one, so each activity class appears at most
     * once.
     */
    private final static List<StackElement> backstack = new ArrayList<>();
    /**
     * Controllers that updateGameData notifies of each new day, in insertion order. addObserver
     * skips ones already present, so the order in which addAllObservers first adds them is the
     * order in which they run.
     */
    private final ArrayList<GameControllerObserver> observers;
    /**
     * Pending object updates keyed by the Savable's toString, so queuing the same key twice before
     * a flush keeps only the latest object. This map is also the lock that guards all four pending
     * collections.
     */
    private final HashMap<String, Savable> updateDB = new HashMap<>();
    /**
     * Raw SQL update strings waiting for executeUpdateToDB; unlike updateDB these are kept in
     * order and never deduplicated.
     */
    private final ArrayList<String> updateStringDB = new ArrayList<>();
    /**
     * Compiled insert statements queued by addSaveToDB and run at the next flush.
     */
    private final ArrayList<SQLiteStatement> saveDB = new ArrayList<>();
    /**
     * Compiled delete statements queued by addDeleteToDB and run at the next flush.
     */
    private final ArrayList<SQLiteStatement> deleteDB = new ArrayList<>();
    /**
     * Public UI flags read and written directly by other classes; nothing in this class changes
     * them.
     */
    public boolean isStartDialog = false;
    public boolean isAlliedArmies = false;
    /**
     * Id of the country the player controls. getInstance(Context) restores it from the
     * LastPlayedCountryId preference on first launch, and loadGameFromCloud sets it from the
     * loaded save.
     */
    public static int playerCountryId;
    /**
     * Progress listener for the current start, restart or cloud load; startGame sets it to null at
     * the end, which turns the progress helpers into no-ops.
     */
    public static RestartLoadingListener currentLoadingListener;
    /**
     * Context that every static resource, preference and UI helper reads. Each
     * getInstance(Context) or bindContext call replaces it, so it follows the most recent
     * activity.
     */
    private static Context mContext;
    /**
     * Controller references filled by addAllObservers. The lazy instance getters refill a null one
     * by rerunning addAllObservers, which reassigns all of these fields together.
     */
    private static SpiesController spiesController;
    private static SaboteurController saboteurController;
    private static CountriesController countriesController;
    private static MapController mapController;
    private static StorageController storageController;
    private static AnnexationController annexationController;
    private static ArmyBuildingController armyBuildingController;
    private static DomesticBuildingController domesticBuildingController;
    private static FossilBuildingController fossilBuildingController;
    private static CaravanController caravanController;
    private static InvasionController invasionController;
    private static DrillLevelController drillLevelController;
    private static ColoniesController coloniesController;
    private static BanditsController banditsController;
    private static BigResearchController bigResearchController;
    private static AlliedArmyController alliedArmyController;
    private static WarHistoryController warHistoryController;
    private static DiplomacyController diplomacyController;
    /**
     * Built on first use by startGame or getDisplayMetrics and dropped by
     * resetDisplayMetricsHelper.
     */
    private static DisplayMetricsHelper displayMetrics;
    private static ResearchController researchController;
    private static TributeController tributeController;
    private static AchievementController achievementController;
    private static TradeController tradeController;
    private static LawsController lawsController;
    private static ReligionController religionController;
    private static PopulationController populationController;
    private static DraftController draftController;
    private static MilitaryResourcesController militaryResourcesController;
    private static DomesticResourcesController domesticResourcesController;
    private static FossilResourcesController fossilResourcesController;
    private static NewsController newsController;
    private static InAppShopController inAppShopController;
    private static NewspaperController newspaperController;
    private static MeetingsController meetingsController;
    private static PartyController partyController;
    private static MessagesController messagesController;
    private static MercenariesController mercenariesController;
    private static EventController eventController;
    /**
     * Recomputed on every getInstance(Context) from the locale string resource; true only when
     * that resource equals "ar".
     */
    private static boolean isRtl;
    /**
     * Created lazily by getSave3DRepository; clearSave sets it back to null.
     */
    private static Save3DRepository save3DRepository;
    /**
     * True while updateGameData is delivering a day to the observers.
     */
    private static boolean updatingGameState;
    /**
     * Set while startGame or a lazy getter rebuilds the controllers; startGame sets it back to
     * false at its end.
     */
    private static boolean controllersRestarted = false;
    /**
     * Read once by checkAppVersion. It is written into each cloud save and compared with the
     * save's version to decide which migrations run.
     */
    private static String versionName;
    private static boolean mainToolBarIsVisible = true;
    /**
     * True until the first getInstance(Context) call finishes its one-time setup; the constructor
     * also sets it, so the setup runs once per process.
     */
    public static boolean firstLaunch;
    /**
     * Process start time in milliseconds, used by isAppRunsTenMins.
     */
    private final long appRunTime;
    /**
     * Mirrors the FirstStartStatus preference: startGame reads it, restartGame sets it true, and
     * the delayed task in startGame writes it back as false.
     */
    private boolean newStart;
    /**
     * Index of the 2D map tooltip, first chosen in the constructor and picked again by
     * randomizeMapTooltip.
     */
    private int mapTooltip;
    /**
     * Index of the 3D map tooltip, picked by randomize3DMapToolTip.
     */
    private int map3DTooltip;
    private boolean mapLoading;
    private boolean mapActive;
    private boolean backPressedActive;

    /**
     * Map stored by setUnavailableFossilResourcesAfterUpdate and handed back unchanged by its
     * getter.
     */
    private EnumMap<FossilBuildingType, Boolean> unavailableFossilResources;
    /**
     * Collects drop and insert statements for cloud loading and restarting. loadGameFromCloud
     * replaces it with a fresh helper after a failed read.
     */
    private DatabaseQueryHelper databaseQueryHelper;
    /**
     * Set by addAllObservers; startGame uses it right after the observers are built.
     */
    private CalendarController calendarController;
    public boolean isStartAnimationSellOut;
    /**
     * Time of the last interstitial ad. It starts at zero, so isShowInterstitialAd returns true
     * until interstitialAdShown records one.
     */
    private long adShownTime;

    /**
     * While true, updateGameData still notifies the observers but skips the military update and
     * the game-over checks.
     */
    private static boolean restartInProcess = false;
    /**
     * While true, the addUpdateToDB, addSaveToDB and addDeleteToDB methods drop their input, so
     * nothing new is queued during a cloud restart.
     */
    private static boolean cloudRestartInProcess;
    /**
     * Set by getInstance(Context) when the device reports OpenGL ES 3.0 or later.
     */
    public static boolean isGL30 = false;
    /**
     * Cleared for this session once the player supports the Kickstarter; the stored choice lives
     * in Settings.
     */
    private static boolean showKickstarter = true;
    /**
     * Rewarded videos are fetched from Chartboost until it fails to load one; then AdMob serves
     * them.
     */
    private AdsType adsType = AdsType.CHARTBOOST;
    /**
     * Last NetworkUtil status seen by NetworkBroadcastReceiver: 0 none, 1 Wi-Fi or other, 2 mobile.
     */
    private int connectionStatus;
    private boolean mapDialogActive;

    /**
     * Runs once for the singleton: it stamps both sale timers and the app start time with the same
     * clock reading, creates the observer list and query helper, marks the first launch as pending
     * and picks the first map tooltip index.
     */
    private GameEngineController() {

        SellOutInfoController.getInstance().startRateGame = System.currentTimeMillis();
        SellOutInfoController.getInstance().sellOutTime = System.currentTimeMillis();
        appRunTime = System.currentTimeMillis();
        observers = new ArrayList<>();
        databaseQueryHelper = new DatabaseQueryHelper();
        firstLaunch = true;
        mapTooltip = RandomHelper.randomBetween(1, 19);
    }

    public static void setMainToolBarIsVisible(boolean visible) {
        mainToolBarIsVisible = visible;
    }

    public static boolean isMainToolBarIsVisible() {
        return mainToolBarIsVisible;
    }

    /**
     * Each call rebinds the context, loads the app version if needed and recomputes the RTL and
     * OpenGL flags. The first call in a process also restores the player country id, clears the
     * backstack and synchronizes the timer. Returns the same singleton each time.
     */
    public static GameEngineController getInstance(Context context) {
        KievanLog.main("GameEngineController initializing");
        mContext = context;
        checkAppVersion();

        if (firstLaunch) {

            // The preference gives the last played country, but the player-country row with id 1
            // takes precedence when it names a different country; that id is then written back to
            // the preference.
            playerCountryId = getShared().getInt("LastPlayedCountryId", 0);
            PlayerCountry playerCountry = new PlayerCountryRepository().findById(1);
            if (playerCountry != null && playerCountryId != playerCountry.getId()) {
                playerCountryId = playerCountry.getId();
                getShared().edit().putInt("LastPlayedCountryId", playerCountryId).apply();
            }

            KievanLog.main("GameEngineController backstack count: " + backstack.size());

            // A cold start inside MilitaryCampaignsActivity opens MainActivity and finishes the
            // campaign screen.
            if(context instanceof MilitaryCampaignsActivity) {
                Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                context.startActivity(intent);
                ((BaseActivity) context).finish();
            }
            // The backstack is static, so entries left from earlier in the process are dropped
            // here, on the first launch only.
            backstack.clear();

            // Runs once per process, before firstLaunch is cleared below.
            TimerController.firstSynchronizedTime();

            firstLaunch = false;
        }

        // Compared with the locale string resource on every call, so the flag follows the bound
        // context's resources.
        isRtl = getString(R.string.curent_locale).equals("ar");

        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in its lower
        // 16, so 0x30000 is version 3.0 and anything from 3.0 upwards sets the flag.
        isGL30 = configurationInfo.reqGlEsVersion >= 0x30000;

        return ourInstance;
    }

    public static GameEngineController getInstance() {
        return ourInstance;
    }

    public static boolean isRtl() {
        return isRtl;
    }

    /**
     * Runs the package lookup only while versionName is null. The field is set to an empty string
     * before the lookup, so if the lookup throws, the version stays empty and no retry is made.
     */
    private static void checkAppVersion() {
        if (versionName == null) {
            versionName = "";

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the value to onLoadingProgressChanged, and does nothing once startGame has cleared
     * the listener.
     */
    public void setLoadingListener(Integer progress) {
        if (currentLoadingListener != null) {
            currentLoadingListener.onLoadingProgressChanged(progress);
        }
    }

    /**
     * Passes the value to addProgress, and does nothing when no listener is set.
     */
    public void addLoadingListener(Integer progress) {
        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(progress);
        }
    }

    /**
     * Shared final stage of a fresh start (both flags false), a restart (isGameRestarted) and a
     * cloud load (isLoadFromCloud). It rebuilds the observer list, commits pending database
     * upgrades, refreshes the calendar views, ends the loading dialog, leaves the game paused and
     * clears the restart and first-start preference flags. Controllers must already be reset by
     * the caller when data changed.
     */
    public void startGame(
            RestartLoadingListener loadingListener,
            boolean isGameRestarted,
            boolean isLoadFromCloud
    ) {
        Context context = getContext().getApplicationContext();
        SharedPreferences shared = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

        KievanLog.main("GameEngineController -> startGame()");
        // True on the very first start and after restartGame, because both leave FirstStartStatus
        // true until the delayed task below clears it.
        newStart = shared.getBoolean("FirstStartStatus", true);
        KievanLog.main("GameEngineController -> startGame() -> newStart = " + newStart);

        // Stays true while the controllers are rebuilt and is set back to false as the last step
        // of this method.
        controllersRestarted = true;
        currentLoadingListener = loadingListener;

        // A restart begins with 3 and a fresh local start with 1; a cloud load sends no starting
        // value here.
        if (isGameRestarted) {
            setLoadingListener(3);
        } else if (!isLoadFromCloud) {
            setLoadingListener(1);
        }

        UserSettingsController.init();
        // The music flag is forced on at every start, after the user settings are reloaded by
        // init().
        UserSettingsController.bugfixMusic = true;

        // узнавать, Загрузился ли уже этот экран
        if (!isGameRestarted && !isLoadFromCloud) {
            // Runs only on a plain local start; restart and cloud-load paths skip both
            // interrupted-loading checks.
            GameNewStartErrorController.getInstance().checkIfRestartLoadingInterrupted();
        }

        // узнавать, Загрузился ли этот экран
        if (!isGameRestarted && !isLoadFromCloud) {
            // Also limited to a plain local start, and runs after the restart check above.
            GameNewStartErrorController.getInstance().checkIfPlayerCountryLoadingInterrupted();
        }

        // проверка возможно старта при прерываниях загрузки
        if (GameNewStartErrorController.getInstance().isTutorialResetFailed()
                & !isLoadFromCloud) {
            // When an earlier tutorial reset was recorded as failed and this is not a cloud load,
            // the tutorial step is set again: step 1 when the tutorial should launch, otherwise
            // step 0 with the easy-mode timer started.
            if (UserSettingsController.isLaunchTutorial()) {
                InteractiveController.getInstance().setStep(1);
            } else {
                InteractiveController.getInstance().setStep(0);
                SellOutInfoController.getInstance().setStartEasyTime();
            }

        }

        // Empties the observer list; addAllObservers clears it again and refills it in its fixed
        // order.
        observers.removeAll(new ArrayList<>(observers));

        addLoadingListener(2);
        // On a restart the increments inside this call add up to 85, on any other start to 19.
        addAllObservers(isGameRestarted);

        // Kept across restarts; only built here when resetDisplayMetricsHelper or a fresh process
        // left it null.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetricsHelper();
        }

        InteractiveController.getInstance();
        HighlightController.getInstance();
        // Both singletons above are created here without being added as observers.
        inAppShopController = InAppShopController.getInstance();

        // Runs only after every controller has been created by addAllObservers.
        PostDbUpgrade.commitUpgrades();
        if (currentLoadingListener != null) {
            // On a restart the bar gains 2 before addAllObservers, 85 inside it, then 3 here and 2
            // below, 92 in all after the starting 3, before the final 97.
            currentLoadingListener.addProgress(isGameRestarted ? 3 : 0);
        }

        KievanLog.main("GameEngineController -> Controllers-Observers initialized");

        // On a restart, an activity that implements OnDayChanged gets the calendar's current date,
        // parsed back from its display string.
        if (isGameRestarted && mContext instanceof OnDayChanged) {
            Date date = DateFormatHelper.parseDate(CalendarController.getInstance().getCurrentDateString());
            ((OnDayChanged) mContext).onDayChanged(date);
        }
        // Refreshes the calendar display and the speed switch on every start, with the calendar's
        // current date string.
        UpdatesListener.updateCalendarView(CalendarController.getInstance().getCurrentDateString());

        UpdatesListener.updateGameSpeedSwitch();

        // When the tutorial is not set to launch, the activity is told on its UI thread that the
        // tutorial is closed.
        if (mContext instanceof BaseActivity && !UserSettingsController.isLaunchTutorial()) {
            ((BaseActivity) mContext).runOnUiThread(() -> ((BaseActivity) mContext).tutorialClosed());
        }

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 2 : 0);
        }

        KievanLog.main("CURRENT RESOURCE SET = " + getString(R.string.resource_set));

        // finalCorrections runs before the helper's executor is recycled.
        getDisplayMetrics().finalCorrections();
        DisplayMetricsHelper.recycleExecutor();

        if (currentLoadingListener != null) {
            // Jumps straight to 97 before the dialog closes, whatever the steps added up to.
            currentLoadingListener.onLoadingProgressChanged(97);
        }

        // From here currentLoadingListener is null, so setLoadingListener and addLoadingListener
        // do nothing until the next start. loadingListener itself is a required argument, called
        // directly.
        TimerController.getInstance().cancelLoadingDialog();
        loadingListener.gameLoaded();
        currentLoadingListener = null;

        // Every start ends paused: the pause button is checked and the game time saved.
        calendarController.setCheckedButton(R.id.pauseButton);
        calendarController.saveTime();

        // Java groups this as (isGameRestarted && RestoreLoadingStatus) || isLoadFromCloud. Either
        // case clears the restore flag and any recorded new-game start error.
        if (isGameRestarted && shared.getBoolean("RestoreLoadingStatus", false) || isLoadFromCloud) {
            shared.edit().putBoolean("RestoreLoadingStatus", false).apply();

            if (GameNewStartErrorController.getInstance().isNewGameStartError()) {
                GameNewStartErrorController.getInstance().setNewGameStartError(false);
            }
        }

        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).runOnUiThread(() -> TimerController.postDelayed(() -> {
                if (shared.getBoolean("RestartLoadingStatus", false)) {
                    shared.edit().putBoolean("RestartLoadingStatus", false).apply();
                }

                if (newStart) {
                    newStart = false;
                    shared.edit().putBoolean("FirstStartStatus", newStart).apply();
                }
            }, 1500));

            // Also cleared here at once, without waiting for the delayed task.
            if (shared.getBoolean("RestartLoadingStatus", false)) {
                shared.edit().putBoolean("RestartLoadingStatus", false).apply();
            }
        }

        // Both restarts and cloud loads set the NotificationUpdate preference to false.
        if (isGameRestarted || isLoadFromCloud) {
            getShared().edit().putBoolean("NotificationUpdate", false).apply();
        }

        controllersRestarted = false;
    }

    /**
     * Builds the observer list in a fixed order, which is the order updateGameData delivers each
     * day. The player country comes first, then annexation, diplomacy and caravans, the resource
     * buildings, storage, resources, population, draft and military output, then spies, trade,
     * events, invasions, religion, research, laws, news and the rest. Some controllers are only
     * cached, not observed: countries, map, in-app shop, achievements and highscores. It also
     * restores the 3D battle save controller and its repository from user settings.
     */
    private void addAllObservers(boolean isGameRestarted) {
        long start = System.currentTimeMillis();

        // The list is cleared first, so a lazy getter that reruns this method rebuilds it from
        // scratch instead of appending to it.
        observers.clear();
        //добавляем все контроллеры, которые крутятся постоянно
        addObserver(PlayerCountryController.getInstance());

        // Progress steps differ by path: the restart sizes in this method total 85, the first-load
        // sizes 19.
        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 5 : 0);
        }
        // Must be set here, since startGame calls calendarController right after this method
        // returns.
        calendarController = CalendarController.getInstance();
        //делаем первую иициализацию класса, чтобы создалась база, если ее нет
        PlayerCountry.getInstance();

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 7 : 4);
        }
        // Cached only; CountriesController is never added as an observer, although getCountries
        // reads this field.
        countriesController = CountriesController.getInstance();
        annexationController = AnnexationController.getInstance();
        addObserver(annexationController);
        diplomacyController = DiplomacyController.getInstance();
        addObserver(diplomacyController);
        //цепляем и контроллер карты
        mapController = MapController.getInstance();

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 30 : 11);
        }

        caravanController = CaravanController.getInstance();
        addObserver(caravanController);

        //контроллеры, добывающие игровые ресурсы
        fossilBuildingController = FossilBuildingController.getInstance();
        addObserver(fossilBuildingController);
        domesticBuildingController = DomesticBuildingController.getInstance();
        addObserver(domesticBuildingController);
        armyBuildingController = ArmyBuildingController.getInstance();
        addObserver(armyBuildingController);
        storageController = StorageController.getInstance();
        addObserver(storageController);

        domesticResourcesController = DomesticResourcesController.getInstance();
        addObserver(domesticResourcesController);
        fossilResourcesController = FossilResourcesController.getInstance();
        addObserver(fossilResourcesController);
        populationController = PopulationController.getInstance();
        addObserver(populationController);
        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 3 : 0);
        }
        draftController = DraftController.getInstance();
        addObserver(draftController);
        militaryResourcesController = MilitaryResourcesController.getInstance();
        addObserver(militaryResourcesController);

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 5 : 1);
        }

        //все контроллеры, которые потом вызываются на основании расчета других контроллеров
        spiesController = SpiesController.getInstance();
        addObserver(spiesController);
        saboteurController = SaboteurController.getInstance();
        addObserver(saboteurController);
        drillLevelController = DrillLevelController.getInstance();
        addObserver(drillLevelController);
        tradeController = TradeController.getInstance();
        addObserver(tradeController);
        // RatingController is observed but not kept in a field.
        RatingController ratingController = RatingController.getInstance();
        addObserver(ratingController);
        eventController = EventController.getInstance();
        addObserver(eventController);
        invasionController = InvasionController.getInstance();
        addObserver(invasionController);
        mercenariesController = MercenariesController.getInstance();
        addObserver(mercenariesController);

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 5 : 0);
        }
        // Fetched again here, after the copy set in startGame, without being observed.
        inAppShopController = InAppShopController.getInstance();

        religionController = ReligionController.getInstance();
        addObserver(religionController);
        tributeController = TributeController.getInstance();
        addObserver(tributeController);
        researchController = ResearchController.getInstance();
        addObserver(researchController);
        lawsController = LawsController.getInstance();
        addObserver(lawsController);
        meetingsController = MeetingsController.getInstance();
        addObserver(meetingsController);
        partyController = PartyController.getInstance();
        addObserver(partyController);

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 5 : 0);
        }
        newspaperController = NewspaperController.getInstance();
        addObserver(newspaperController);
        messagesController = MessagesController.getInstance();
        addObserver(messagesController);
        // Cached without being observed.
        achievementController = AchievementController.getInstance();

        InteractiveController.getInstance();
        coloniesController = ColoniesController.getInstance();
        addObserver(coloniesController);
        banditsController = BanditsController.getInstance();
        addObserver(banditsController);

        //load 3D model save
        save3DGameController = UserSettingsController.getInstance().getSave3DGame();
        // A 3D battle save kept in user settings is reused; otherwise a new controller is made, so
        // the field is never null after this point.
        if (save3DGameController == null) {
            save3DGameController = Save3DGameController.ourInstance();
        }

        //создается инстанс репозитория битвы
        getSave3DRepository().setMapOpen(UserSettingsController.getInstance().getMapOpen());

        //загружается ID текущего инвейда
        save3DGameController.invasionId = UserSettingsController.getInstance().getInvasionId();

        // Big research, missions, allied armies and war history come after the colonies and
        // bandits.
        bigResearchController = BigResearchController.getInstance();
        addObserver(bigResearchController);
        MissionsController missionsController = MissionsController.getInstance();
        addObserver(missionsController);
        alliedArmyController = AlliedArmyController.getInstance();
        addObserver(alliedArmyController);
        warHistoryController = WarHistoryController.getInstance();
        addObserver(warHistoryController);

        // Created here but neither cached nor observed.
        HighscoreController.getInstance();

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(isGameRestarted ? 25 : 3);
        }

        // News is the last observer, so each day it runs after every other controller.
        newsController = NewsController.getInstance();
        addObserver(newsController);

        // Adds Crashlytics custom keys with the player's gold, gold growth and available fossil
        // resources, read after the controllers are in place; later crash reports carry them.
        FirebaseCrashlytics.getInstance().setCustomKey("Доход золота",
                PlayerCountry.getInstance().getMainResources().getBudget() + " (+" +
                        PlayerCountry.getInstance().getMainResources().getBudgetGrowth() + ")");
        FirebaseCrashlytics.getInstance().setCustomKey("Список доступных ресурсов",
                countriesController.getAvailableFossilString(PlayerCountry.getInstance().getId()));

        // Elapsed milliseconds are divided by 1000 so the log shows seconds.
        double time = System.currentTimeMillis() - start;
        KievanLog.log((time / 1000) + " seconds after all Observers");
    }

    public static Context getContext() {
        return mContext;
    }

    public boolean isNewStart() {
        return newStart;
    }

    /**
     * Rebinds the context only, without the version, locale and OpenGL checks of
     * getInstance(Context).
     */
    public static void bindContext(Context context) {
        mContext = context;
    }

    /**
     * Creates the helper on demand and marks controllersRestarted, as the lazy controller getters
     * do.
     */
    public static DisplayMetricsHelper getDisplayMetrics() {
        if (displayMetrics == null) {
            controllersRestarted = true;
            displayMetrics = new DisplayMetricsHelper();
        }
        return displayMetrics;
    }

    /**
     * The next getDisplayMetrics call, or the next startGame, builds a new helper.
     */
    public static void resetDisplayMetricsHelper() {
        displayMetrics = null;
    }

    /**
     * The lazy getters treat a null field as lost static state: they set controllersRestarted,
     * fetch the singleton and rerun addAllObservers(false), which reassigns every controller field
     * and rebuilds the observer list. Nothing here sets controllersRestarted back to false;
     * setControllerRestarted or the next startGame does.
     */
    public DraftController getDraftController() {
        if (draftController == null) {
            controllersRestarted = true;
            draftController = DraftController.getInstance();
            addAllObservers(false);
        }
        return draftController;
    }

    public MilitaryResourcesController getMilitaryResourcesController() {
        if (militaryResourcesController == null) {
            controllersRestarted = true;
            militaryResourcesController = MilitaryResourcesController.getInstance();
            addAllObservers(false);
        }
        return militaryResourcesController;
    }

    /**
     * Same recovery as getDraftController, here for the fossil building controller.
     */
    public FossilBuildingController getFossilBuildingController() {
        if (fossilBuildingController == null) {
            controllersRestarted = true;
            fossilBuildingController = FossilBuildingController.getInstance();
            addAllObservers(false);
        }
        return fossilBuildingController;
    }

    public FossilResourcesController getFossilResourcesController() {
        if (fossilResourcesController == null) {
            controllersRestarted = true;
            fossilResourcesController = FossilResourcesController.getInstance();
            addAllObservers(false);
        }
        return fossilResourcesController;
    }

    public DomesticBuildingController getDomesticBuildingController() {
        if (domesticBuildingController == null) {
            controllersRestarted = true;
            domesticBuildingController = DomesticBuildingController.getInstance();
            addAllObservers(false);
        }
        return domesticBuildingController;
    }

    public DomesticResourcesController getDomesticResourcesController() {
        if (domesticResourcesController == null) {
            controllersRestarted = true;
            domesticResourcesController = DomesticResourcesController.getInstance();
            addAllObservers(false);
        }
        return domesticResourcesController;
    }

    /**
     * Same recovery as getDraftController, here for the spies controller.
     */
    public SpiesController getSpiesController() {
        if (spiesController == null) {
            controllersRestarted = true;
            spiesController = SpiesController.getInstance();
            addAllObservers(false);
        }
        return spiesController;
    }

    public CountriesController getCountriesController() {
        if (countriesController == null) {
            controllersRestarted = true;
            countriesController = CountriesController.getInstance();
            addAllObservers(false);
        }
        return countriesController;
    }

    /**
     * Rebuilding also refills the map field, even though the map controller is never an observer.
     */
    public MapController getMapController() {
        if (mapController == null) {
            controllersRestarted = true;
            mapController = MapController.getInstance();
            addAllObservers(false);
        }
        return mapController;
    }

    public SaboteurController getSaboteurController() {
        if (saboteurController == null) {
            controllersRestarted = true;
            saboteurController = SaboteurController.getInstance();
            addAllObservers(false);
        }
        return saboteurController;
    }

    public DrillLevelController getDrillLevelController() {
        if (drillLevelController == null) {
            controllersRestarted = true;
            drillLevelController = DrillLevelController.getInstance();
            addAllObservers(false);
        }
        return drillLevelController;
    }

    public InvasionController getInvasionController() {
        if (invasionController == null) {
            controllersRestarted = true;
            invasionController = InvasionController.getInstance();
            addAllObservers(false);
        }
        return invasionController;
    }

    public CaravanController getCaravanController() {
        if (caravanController == null) {
            controllersRestarted = true;
            caravanController = CaravanController.getInstance();
            addAllObservers(false);
        }
        return caravanController;
    }

    public PartyController getPartyController() {
        if (partyController == null) {
            controllersRestarted = true;
            partyController = PartyController.getInstance();
            addAllObservers(false);
        }
        return partyController;
    }

    public PopulationController getPopulationController() {
        if (populationController == null) {
            controllersRestarted = true;
            populationController = PopulationController.getInstance();
            addAllObservers(false);
        }
        return populationController;
    }

    public TradeController getTradeController() {
        if (tradeController == null) {
            controllersRestarted = true;
            tradeController = TradeController.getInstance();
            addAllObservers(false);
        }
        return tradeController;
    }

    public ResearchController getResearchController() {
        if (researchController == null) {
            controllersRestarted = true;
            researchController = ResearchController.getInstance();
            addAllObservers(false);
        }
        return researchController;
    }

    public LawsController getLawsController() {
        if (lawsController == null) {
            controllersRestarted = true;
            lawsController = LawsController.getInstance();
            addAllObservers(false);
        }
        return lawsController;
    }

    public ReligionController getReligionController() {
        if (religionController == null) {
            controllersRestarted = true;
            religionController = ReligionController.getInstance();
            addAllObservers(false);
        }
        return religionController;
    }

    /**
     * Only creates the singleton; it sets no flag and does not rebuild the observer list.
     */
    public InAppShopController getInAppShopController() {
        if (inAppShopController == null) {
            inAppShopController = InAppShopController.getInstance();
        }
        return inAppShopController;
    }

    public MeetingsController getMeetingsController() {
        if (meetingsController == null) {
            controllersRestarted = true;
            meetingsController = MeetingsController.getInstance();
            addAllObservers(false);
        }
        return meetingsController;
    }

    /**
     * Refetches the singleton and sets controllersRestarted but does not rerun addAllObservers, so
     * the observer list is left as it was.
     */
    public AnnexationController getAnnexationController() {
        if (annexationController == null) {
            controllersRestarted = true;
            annexationController = AnnexationController.getInstance();
        }
        return annexationController;
    }

    /**
     * Reruns addAllObservers like the other getters but does not set controllersRestarted.
     */
    public NewsController getNewsController() {
        if (newsController == null) {
            newsController = NewsController.getInstance();
            addAllObservers(false);
        }
        return newsController;
    }

    public TributeController getTributeController() {
        if (tributeController == null) {
            controllersRestarted = true;
            tributeController = TributeController.getInstance();
            addAllObservers(false);
        }
        return tributeController;
    }

    public ArmyBuildingController getArmyBuildingController() {
        if (armyBuildingController == null) {
            controllersRestarted = true;
            armyBuildingController = ArmyBuildingController.getInstance();
            addAllObservers(false);
        }
        return armyBuildingController;
    }

    public StorageController getStorageController() {
        if (storageController == null) {
            controllersRestarted = true;
            storageController = StorageController.getInstance();
            addAllObservers(false);
        }
        return storageController;
    }

    public NewspaperController getNewspaperController() {
        if (newspaperController == null) {
            controllersRestarted = true;
            newspaperController = NewspaperController.getInstance();
            addAllObservers(false);
        }
        return newspaperController;
    }

    /**
     * Like getAnnexationController, this sets controllersRestarted but does not rebuild the
     * observer list.
     */
    public AchievementController getAchievementController() {
        if (achievementController == null) {
            controllersRestarted = true;
            achievementController = AchievementController.getInstance();
        }
        return achievementController;
    }

    public MessagesController getMessagesController() {
        if (messagesController == null) {
            controllersRestarted = true;
            messagesController = MessagesController.getInstance();
            addAllObservers(false);
        }
        return messagesController;
    }

    /**
     * Logs the missing controller before the usual rebuild.
     */
    public ColoniesController getColoniesController() {
        if (coloniesController == null) {
            KievanLog.log("GameEngineController -> coloniesController == null");
            controllersRestarted = true;
            coloniesController = ColoniesController.getInstance();
            addAllObservers(false);
        }
        return coloniesController;
    }

    /**
     * Static and without null recovery: it reads countriesController as addAllObservers left it.
     */
    public static List<Country> getCountries() {
        return countriesController.getCountries();
    }

    /**
     * Returns the field as addAllObservers set it, with no null recovery.
     */
    public DiplomacyController getDiplomacyController() {
        return diplomacyController;
    }

    /**
     * Officers, settings and ad type are served straight from their singletons or fields, with no
     * caching here.
     */
    public OfficersController getOfficersController() {
        return OfficersController.getInstance();
    }

    public SettingsController getSettingsController() {
        return SettingsController.getInstance();
    }

    public AdsType getAdsType() {
        return adsType;
    }

    public void setAdsType(AdsType adsType) {
        this.adsType = adsType;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setMapDialogActive(boolean mapDialogActive) {
        this.mapDialogActive = mapDialogActive;
    }

    public static void setShowKickstarter(boolean showKickstarter) {
        GameEngineController.showKickstarter = showKickstarter;
    }

    /**
     * Set by addAllObservers from user settings, or created lazily; clearSave and restartGame set
     * it back to null.
     */
    private static Save3DGameController save3DGameController;

    /**
     * Never returns null: a missing controller is created again on each call after clearSave.
     */
    public static Save3DGameController getSave3DGameController() {
        if (save3DGameController == null) {
            save3DGameController = Save3DGameController.ourInstance();
        }

        return save3DGameController;
    }

    /**
     * Created on first use; addAllObservers calls this to restore the open-map flag.
     */
    public static Save3DRepository getSave3DRepository() {
        if (save3DRepository == null) {
            save3DRepository = new Save3DRepository();
        }

        return save3DRepository;
    }

    /**
     * Main game preferences file; startGame, loadGameFromCloud and restartGame open the same file
     * by name.
     */
    public static SharedPreferences getShared() {
        return getContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Separate preferences file named after UserSettingsController.
     */
    public static SharedPreferences getSharedUser() {
        return getContext().getSharedPreferences("UserSettingsController", Context.MODE_PRIVATE);
    }

    /**
     * Casts the stored context, so it may only be called while a BaseActivity is bound.
     */
    public static BaseActivity getBase() {
        return (BaseActivity) getContext();
    }

    /**
     * Static synchronized, so one save at a time holds the class lock. It queues every Savable
     * from the player country and the controllers, builds raw SQL for other countries and the
     * current big research, then runs the raw SQL and flushes all pending queues to the database.
     * saveWithAchievements also writes purchases, achievements and the other countries.
     */
    synchronized public static void saveGame(boolean saveWithAchievements) {

        KievanLog.main("GameEngineController -> saveGame()");
        long startTime = System.currentTimeMillis();

        // Purchases, local achievements and the other countries are included only when
        // saveWithAchievements is true.
        if (saveWithAchievements) {
            addUpdateToDB(InAppShopController.getInstance().getPurchases());
        }
        // Game time, the player country and its four resource groups are queued first; later
        // entries with the same toString key would replace them.
        addUpdateToDB(CalendarController.getInstance().getGameTime());
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        addUpdateToDB(playerCountry);
        addUpdateToDB(playerCountry.getMainResources());
        addUpdateToDB(playerCountry.getMilitaryResources());
        addUpdateToDB(playerCountry.getFossilResources());
        addUpdateToDB(playerCountry.getDomesticResources());
        List<Savable> savableList;
        // Each list is copied first and walked from the end, so the loop only reads the copy and
        // never the controller's live list.
        savableList = new ArrayList<>(ArmyBuildingController.getInstance().getArmyBuildingQueueItems());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(DraftController.getInstance().getArmyUnitQueueItems());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(MilitaryResourcesController.getInstance().getMilitaryQueueItems());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(FossilBuildingController.getInstance().getFossilBuildingQueueItems());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(DomesticBuildingController.getInstance().getDomesticBuildingQueueItems());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(DrillLevelController.getInstance().getDrillLevelQueueItems());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(SpiesController.getInstance().getSpyDivisions());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(SaboteurController.getInstance().getSaboteurDivisions());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(InvasionController.getInstance().getInvasions());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(StorageController.getInstance().getStorages());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(ResearchController.getInstance().getResearchQueue());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        // Laws, news, research and events are single objects queued directly, without a copied
        // list.
        addUpdateToDB(LawsController.getInstance().getLaws());
        savableList = new ArrayList<>(ReligionController.getInstance().getReligionList());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(MeetingsController.getInstance().getMeetings());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(CaravanController.getInstance().getCaravanList());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(PartyController.getInstance().getPartyList());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        addUpdateToDB(NewsController.getInstance());
        addUpdateToDB(ResearchController.getInstance().getResearch());
        savableList = new ArrayList<>(playerCountry.getArmyBuildings());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(playerCountry.getFossilBuildings());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(playerCountry.getPopulationSegments());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(playerCountry.getDomesticBuildings());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(playerCountry.getArmyUnits());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(DiplomacyController.getInstance().getDiplomacyAssets());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(OfficersController.getInstance().getOfficers());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(TradeController.getInstance().getTradeDeals());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        savableList = new ArrayList<>(AnnexationController.getInstance().getAnnexedCountries());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }
        if (saveWithAchievements) {
            addUpdateToDB(AchievementController.getInstance().getLocalAchievements());
        }
        addUpdateToDB(EventController.getInstance().getEvents());
        savableList = new ArrayList<>(NewspaperController.getInstance().getNewspaperActiveNewsList());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }

        // Colonies and colonizations are walked from the end over the controller's lists directly,
        // without a copy.
        List<Colony> colonies = ColoniesController.getInstance().getColonies();
        for (int i = colonies.size() - 1; i >= 0; i--) {
            addUpdateToDB(colonies.get(i));
        }

        List<Colonization> colonizations = ColoniesController.getInstance().getColonizations();
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            addUpdateToDB(colonizations.get(i));
        }

        // Bandits are walked forward; a null unit list is replaced with an empty one on the
        // bandits object, and its units are then queued from a copy.
        List<Bandits> banditsList = BanditsController.getInstance().getBanditsList();
        for (int i = 0; i < banditsList.size(); i++) {
            Bandits bandits = banditsList.get(i);
            addUpdateToDB(bandits);

            if (bandits.getArmyUnits() == null) {
                bandits.setArmyUnits(new ArrayList<>());
            }

            List<ArmyUnit> banditsArmyUnits = new ArrayList<>(bandits.getArmyUnits());
            for (int j = banditsArmyUnits.size() - 1; j >= 0; j--) {
                addUpdateToDB(banditsArmyUnits.get(j));
            }
        }

        savableList = new ArrayList<>(MercenariesController.getInstance().getMercenariesList());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }

        savableList = new ArrayList<>(AlliedArmyController.getInstance().getAlliedArmies());
        for (int i = savableList.size() - 1; i >= 0; i--) {
            addUpdateToDB(savableList.get(i));
        }

        // Raw SQL strings built here run before the queued objects are flushed.
        List<String> listSQL = new ArrayList<>();
        // Re-enters the class lock that this synchronized static method already holds, so it
        // causes no extra waiting.
        synchronized (GameEngineController.class) {
            final boolean finalSaveWithAchievements = saveWithAchievements;
            if (finalSaveWithAchievements) {
                // Countries are copied from the unsorted list and walked from the end; the index
                // check skips positions beyond the copy's size.
                List<Country> countryList = new ArrayList<>(CountriesController.getInstance().getCountryNonSort());
                Country country;
                List<ArmyUnit> countryUnits;
                for (int i = countryList.size() - 1; i >= 0; i--) {
                    if (i < countryList.size()) {
                        country = countryList.get(i);

                        if (country != null) {
                            // A country with fresh army data gets a full object update plus one
                            // SQL string per army unit, and its flag is then cleared so the units
                            // are written once; any other country only gets its relationship SQL
                            // string.
                            if (country.isUpateLastDateArmy()) {
                                addUpdateToDB(country);
                            } else {
                                listSQL.add(country.getUpdateRelationshipString());
                            }

                            if (country.isUpateLastDateArmy()) {//как только пришли новые данные, постараемся их использовать
                                countryUnits = new ArrayList<>(country.getArmyUnits());
                                for (int j = countryUnits.size() - 1; j >= 0; j--) {
                                    listSQL.add(countryUnits.get(j).getUpdateStringForCountry());
                                }
                                country.setUpateLastDateArmy(false);
                            }
                        }
                    }
                }
                // Logged only when countries were included in this save.
                long timeSave = System.currentTimeMillis();
                KievanLog.log((double) (timeSave - startTime) / 1000 + " seconds after country");
            }

            // Locale.US keeps %d in ASCII digits whatever the device locale is. Example: 12 days
            // stored for the current big research give DAYS_RESEARCH = 12 and the research type's
            // name quoted in the WHERE clause.
            BigResearchType bigResearchType = PlayerCountry.getInstance().getCurrentResearch();
            listSQL.add(String.format(
                    Locale.US, "UPDATE BIG_RESEARCH SET  DAYS_RESEARCH = %d WHERE BIG_RESEARCH_TYPE = '%s'",
                    BigResearchController.getInstance().getDays(bigResearchType),
                    String.valueOf(bigResearchType))
            );

            // Elapsed time before any database work, so the time taken to build the save can be
            // split from the time spent writing it.
            long timeSaveSQL = System.currentTimeMillis() - startTime;

            // The raw strings run first, then executeUpdateToDB flushes every queued object,
            // string and statement, including those queued earlier by other code, and empties the
            // queues.
            DatabaseHelper.update(listSQL);
            executeUpdateToDB();
            // Time spent in the two database calls: total elapsed minus the build time taken
            // above.
            long time = System.currentTimeMillis() - startTime - timeSaveSQL;

            KievanLog.log((double) (System.currentTimeMillis() - startTime) / 1000 + " all seconds // " +
                    (double) (time) / 1000 + " seconds for BD / " + (double) (System.currentTimeMillis() - startTime - time) / 1000 + " seconds for create SQL");

            KievanLog.main("GameEngineController - game saved");
        }
    }

    /**
     * Disposes the 3D battle save and drops both references; getSave3DGameController and
     * getSave3DRepository then create new ones on demand. save3DGameController must be non-null
     * when this is called.
     */
    public void clearSave() {
        save3DGameController.dispose();

        save3DGameController = null;
        save3DRepository = null;
    }

    /**
     * Builds the cloud save as one JSON object. Each section is serialized by Jackson on its own
     * and stored under a fixed key; loadGameFromCloud reads the same keys. Returns the object's
     * text, which also holds the app version and a set of preference flags.
     */
    public String saveGameToCloud() {
        KievanLog.main("GameEngineController -> saveGameToCloud() started");
        long startTime = System.currentTimeMillis();
        JSONObject cloudSaveJson = new JSONObject();
        // Each section becomes its own pretty-printed JSON text stored as a string value, so the
        // cloud object is JSON whose values are JSON strings; loadGameFromCloud reads them back
        // with getString and readValue.
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

        try {
            // Stored first so the loader can choose which migrations to run.
            cloudSaveJson.put("versionName", versionName);

            cloudSaveJson.put("playerCountry", ow.writeValueAsString(PlayerCountry.getInstance()));
            // Size logging serializes the whole growing object after each step and logs the
            // difference from the previous size.
            int sizeToJSONPlayerCountry = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to PlayerCountry : " + sizeToJSONPlayerCountry + " symbols");

            // The 3D tutorial state is stored as the text of a boolean and read back with
            // getBoolean.
            cloudSaveJson.put("isEndTutorial", ow.writeValueAsString(UserSettingsController.getInstance().is3DTutorialEnd()));

            cloudSaveJson.put("purchases", ow.writeValueAsString(InAppShopController.getInstance().getPurchases()));
            cloudSaveJson.put("time", ow.writeValueAsString(CalendarController.getInstance().getGameTime()));
            cloudSaveJson.put("research", ow.writeValueAsString(ResearchController.getInstance().getResearch()));
            cloudSaveJson.put("laws", ow.writeValueAsString(LawsController.getInstance().getLaws()));
            cloudSaveJson.put("events", ow.writeValueAsString(EventController.getInstance().getEvents()));
            cloudSaveJson.put("socialVisited", ow.writeValueAsString(InAppShopController.getInstance().getSocialVisited()));
            cloudSaveJson.put("achievements", ow.writeValueAsString(AchievementController.getInstance().getLocalAchievements()));
            int sizeToJSONModels = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to Other models purchases, time, research, laws, religion, settings, events, socialVisited : " + (sizeToJSONModels - sizeToJSONPlayerCountry) + " symbols");

            cloudSaveJson.put("religionList", ow.writeValueAsString(ReligionController.getInstance().getReligionList()));
            int sizeToJSONreligionList = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON religionList: " + (sizeToJSONreligionList - sizeToJSONModels) + " symbols");

            cloudSaveJson.put("draftQueue", ow.writeValueAsString(DraftController.getInstance().getArmyUnitQueueItems()));
            cloudSaveJson.put("militaryQueue", ow.writeValueAsString(MilitaryResourcesController.getInstance().getMilitaryQueueItems()));
            int sizeToJSONmilitaryQueueAndDraftqueue = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON militaryQueue, draftQueue: " + (sizeToJSONmilitaryQueueAndDraftqueue - sizeToJSONreligionList) + " symbols");
            cloudSaveJson.put("armyBuildingQueue", ow.writeValueAsString(ArmyBuildingController.getInstance().getArmyBuildingQueueItems()));
            cloudSaveJson.put("fossilBuildingQueue", ow.writeValueAsString(FossilBuildingController.getInstance().getFossilBuildingQueueItems()));
            cloudSaveJson.put("domesticBuildingQueue", ow.writeValueAsString(DomesticBuildingController.getInstance().getDomesticBuildingQueueItems()));
            int sizeToJSONarmyBuildingQueue = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON armyBuildingQueue, fossilBuildingQueue, domesticBuildingQueue: " + (sizeToJSONarmyBuildingQueue - sizeToJSONmilitaryQueueAndDraftqueue) + " symbols");
            cloudSaveJson.put("drillLevelQueue", ow.writeValueAsString(DrillLevelController.getInstance().getDrillLevelQueueItems()));

            cloudSaveJson.put("researchQueue", ow.writeValueAsString(ResearchController.getInstance().getResearchQueue()));
            int sizeToresearchQueueAndDrillLevelQueue = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON researchQueue, drillLevelQueue: " + (sizeToresearchQueueAndDrillLevelQueue - sizeToJSONarmyBuildingQueue) + " symbols");

            cloudSaveJson.put("spyDivisions", ow.writeValueAsString(SpiesController.getInstance().getSpyDivisions()));
            cloudSaveJson.put("saboteurDivisions", ow.writeValueAsString(SaboteurController.getInstance().getSaboteurDivisions()));
            int sizeSpyAndSaboteurDivisions = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON spyDivisions, saboteurDivisions: " + (sizeSpyAndSaboteurDivisions - sizeToresearchQueueAndDrillLevelQueue) + " symbols");
            // Diplomacy, meeting history, map and countries are written in their decoder forms;
            // the loader also accepts the older plain keys.
            cloudSaveJson.put("diplomacyAssetsDecoder", ow.writeValueAsString(DiplomacyController.getInstance().getDiplomacyAssetsDecoder()));
            int diplomacyAssetsDecoder = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON diplomacyAssetsDecoder: " + (diplomacyAssetsDecoder - sizeSpyAndSaboteurDivisions) + " symbols");
            cloudSaveJson.put("officers", ow.writeValueAsString(OfficersController.getInstance().getOfficers()));
            int officers = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON officers: " + (officers - diplomacyAssetsDecoder) + " symbols");
            cloudSaveJson.put("invasions", ow.writeValueAsString(InvasionController.getInstance().getInvasions()));
            int sizeToJSONinvasion = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON invasions: " + (sizeToJSONinvasion - officers) + " symbols");
            cloudSaveJson.put("caravans", ow.writeValueAsString(CaravanController.getInstance().getCaravanList()));
            int sizeToJSONcaravans = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON caravans: " + (sizeToJSONcaravans - sizeToJSONinvasion) + " symbols");
            cloudSaveJson.put("tradeDeals", ow.writeValueAsString(TradeController.getInstance().getTradeDeals()));
            int sizeToJSONtradeDeals = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON tradeDeals: " + (sizeToJSONtradeDeals - sizeToJSONcaravans) + " symbols");
            cloudSaveJson.put("meetings", ow.writeValueAsString(MeetingsController.getInstance().getMeetings()));
            int sizeToJSONTmeetings = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON meetings: " + (sizeToJSONTmeetings - sizeToJSONtradeDeals) + " symbols");
            cloudSaveJson.put("meetingsHistoryDecoder", ow.writeValueAsString(MeetingsController.getInstance().getMeetingsHistoryDecoder()));
            int sizeToJSONTmeetingsHistoryDecoder = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON meetingsHistoryDecoder: " + (sizeToJSONTmeetingsHistoryDecoder - sizeToJSONTmeetings) + " symbols");
            cloudSaveJson.put("partys", ow.writeValueAsString(PartyController.getInstance().getPartyList()));
            int sizeToJSONpartys = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON partys: " + (sizeToJSONpartys - sizeToJSONTmeetingsHistoryDecoder) + " symbols");

            cloudSaveJson.put("storages", ow.writeValueAsString(StorageController.getInstance().getStorages()));
            int sizeToJSONstorages = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON storages: " + (sizeToJSONstorages - sizeToJSONpartys) + " symbols");
            cloudSaveJson.put("news", ow.writeValueAsString(NewsController.getInstance().getNewsList()));
            cloudSaveJson.put("newspaper", ow.writeValueAsString(NewspaperController.getInstance().getNewspaperActiveNewsList()));
            int sizeToJSONnews = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON news, newspaper: " + (sizeToJSONnews - sizeToJSONstorages) + " symbols");

            cloudSaveJson.put("messagesSimple", ow.writeValueAsString(MessagesController.getInstance().getSimpleMessages()));
            int sizeToJSONmessagesSimple = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON messagesSimple: " + (sizeToJSONmessagesSimple - sizeToJSONnews) + " symbols");
            cloudSaveJson.put("messagesWithLosses", ow.writeValueAsString(MessagesController.getInstance().getMessagesWithLosses()));
            int sizeToJSONmessagesWithLosses = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON messagesWithLosses: " + (sizeToJSONmessagesWithLosses - sizeToJSONmessagesSimple) + " symbols");
            cloudSaveJson.put("messagesWinReward", ow.writeValueAsString(MessagesController.getInstance().getWarWinMessages()));
            int sizeToJSONmessagesWinReward = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON messagesWinReward: " + (sizeToJSONmessagesWinReward - sizeToJSONmessagesWithLosses) + " symbols");
            cloudSaveJson.put("messagesSpies", ow.writeValueAsString(MessagesController.getInstance().getMessagesSpiesSucceed()));
            int sizeToJSONmessagesSpies = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON messagesSpies: " + (sizeToJSONmessagesSpies - sizeToJSONmessagesWinReward) + " symbols");

            // The map is saved as two decoder lists: the countries on the 2D map and the borders.
            cloudSaveJson.put("mapCountriesGdxDecoder", ow.writeValueAsString(MapController.getInstance().getCountriesOnGdxDecoder()));
            cloudSaveJson.put("mapBordersDecoder", ow.writeValueAsString(MapController.getInstance().getBordersOnMapDecoder()));
            int sizeToJSONmap = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to mapCountriesGdxDecoder and mapBordersDecoder : " + (sizeToJSONmap - sizeToJSONmessagesSpies) + " symbols");

            cloudSaveJson.put("colonies", ow.writeValueAsString(ColoniesController.getInstance().getColonies()));
            cloudSaveJson.put("colonizations", ow.writeValueAsString(ColoniesController.getInstance().getColonizations()));
            int sizeToJSONcoloniesAndColonizations = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to colonies and colonizations : " + (sizeToJSONcoloniesAndColonizations - sizeToJSONmap) + " symbols");

            cloudSaveJson.put("banditsList", ow.writeValueAsString(BanditsController.getInstance().getBanditsList()));
            int sizeToJSONbanditsList = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to banditsList : " + (sizeToJSONbanditsList - sizeToJSONcoloniesAndColonizations) + " symbols");

            // The big research map goes in as written by Jackson, with enum names as keys.
            cloudSaveJson.put("researchHashMap", ow.writeValueAsString(BigResearchController.getInstance().getResearchHashMap()));
            int sizeToJSONresearchHashMap = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to researchHashMap : " + (sizeToJSONresearchHashMap - sizeToJSONbanditsList) + " symbols");

            cloudSaveJson.put("missions", ow.writeValueAsString(MissionsController.getInstance().getAllMissions()));
            int sizeToJSONmissions = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to missions : " + (sizeToJSONmissions - sizeToJSONresearchHashMap) + " symbols");

            cloudSaveJson.put("mercenariesList", ow.writeValueAsString(MercenariesController.getInstance().getMercenariesList()));
            int sizeToJSONmercenariesList = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON mercenariesList: " + (sizeToJSONmercenariesList - sizeToJSONmissions) + " symbols");

            cloudSaveJson.put("alliedArmies", ow.writeValueAsString(AlliedArmyController.getInstance().getAlliedArmies()));
            int sizeToJSONalliedArmies = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON alliedArmies: " + (sizeToJSONalliedArmies - sizeToJSONmercenariesList) + " symbols");

            cloudSaveJson.put("warHistory", ow.writeValueAsString(WarHistoryController.getInstance().getWarHistoryList()));
            int sizeToJSONwarHistory = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON warHistory: " + (sizeToJSONwarHistory - sizeToJSONalliedArmies) + " symbols");

            cloudSaveJson.put("highScore", ow.writeValueAsString(HighscoreController.getInstance().getHighscoreList()));
            int sizeHighScore = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON highScore: " + (sizeHighScore - sizeToJSONwarHistory) + " symbols");

            cloudSaveJson.put("annexedCountries", ow.writeValueAsString(AnnexationController.getInstance().getAnnexedCountries()));
            int sizeAnnexedCountries = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON annexedCountries: " + (sizeAnnexedCountries - sizeHighScore) + " symbols");

            cloudSaveJson.put("countriesDecoder", ow.writeValueAsString(CountriesController.getInstance().getCountriesDecoders()));
            int sizeAllSave = String.valueOf(cloudSaveJson).length();
            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to All Countries Decoder: " + (sizeAllSave - sizeAnnexedCountries) + " symbols");

            KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> size to JSON to after all : " + sizeAllSave + " symbols");

            // SharedPreferences
            SharedPreferences shared = getContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
            // Preference flags are stored as the strings "true" or "false"; JSONObject.getBoolean
            // accepts those strings when the save is loaded.
            cloudSaveJson.put("ReligionVictory", ow.writeValueAsString(shared.getBoolean("ReligionVictory", false)));
            cloudSaveJson.put("MilitaryVictory", ow.writeValueAsString(shared.getBoolean("MilitaryVictory", false)));
            cloudSaveJson.put("DiplomacyTutorialFinished", ow.writeValueAsString(shared.getBoolean("DiplomacyTutorialFinished", false)));
            cloudSaveJson.put("AnnexedTutorialFinished", ow.writeValueAsString(shared.getBoolean("AnnexedTutorialFinished", false)));
            cloudSaveJson.put("AttackTutorialFinished", ow.writeValueAsString(shared.getBoolean("AttackTutorialFinished", false)));
            cloudSaveJson.put("MeetingsTutorialFinished", ow.writeValueAsString(shared.getBoolean("MeetingsTutorialFinished", false)));
            cloudSaveJson.put("FirstLossWar", ow.writeValueAsString(shared.getBoolean("FirstLossWar", false)));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        long timeSave = System.currentTimeMillis();
        KievanLog.google("GoogleCloudSave GameEngineController -> saveGameToCloud() -> game saved. Elapsed time : " + (double) (timeSave - startTime) / 1000 + " seconds");

        // On an exception the sections added so far are still returned, so a failure after the
        // first steps yields a partial object.
        return String.valueOf(cloudSaveJson);
    }

    /**
     * Replaces the local game with a cloud save. Every section is read with Jackson, older key
     * formats and decoders are turned into models, and version migrations run in order. A drop
     * statement for each table and an insert for each object are queued and run in one
     * transaction. On success every controller is reset and startGame runs as a cloud load; on a
     * read error the current game is started again.
     */
    public void loadGameFromCloud(RestartLoadingListener loadingCloudListener, JSONObject cloudSaveJson) {
        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() START");

        // The whole save is logged as text before anything is read.
        String cloudSaveJsonString = cloudSaveJson.toString();
        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() -> cloudSaveJson " + cloudSaveJsonString);

        CalendarController calendarController = CalendarController.getInstance();
        // The game is paused and the loading dialog is shown before anything else is touched.
        calendarController.pauseGame();
        TimerController.getInstance().startLoadingDialog(loadingCloudListener);

        String cloudSaveVersion;
        try {
            cloudSaveVersion = cloudSaveJson.getString("versionName");
        } catch (JSONException e) {
            e.printStackTrace();
            cloudSaveVersion = "";
        }
        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Cloud save app version code = " + cloudSaveVersion);

        // A save without a version, or one whose versionName cannot be read, is treated as 1.2.1.
        cloudSaveVersion = cloudSaveVersion.equals("") ? "1.2.1" : cloudSaveVersion;

        //DropStatements inicialization
        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Add drop statements to Transaction");

        // The social-visited table drop is queued first, followed by the full set of game-table
        // drops. clearToDB inside that call empties the pending update queues, so earlier queued
        // writes are discarded.
        databaseQueryHelper.addToStatementList(new SocialVisitedRepository().createDropStatement());
        addDropStatementsToTransaction();

        //Sqllite statements and controllers inicialization
        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored and unknown enum constants become null, so fields written
        // by other app versions do not abort the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Loading data from JSON and adding SQLite statements to Transaction");

        // Optional sections start as null or empty lists, so a key missing from an older save
        // leaves an empty default.
        InAppShopPurchases purchases = null;
        GameTime gameTime = null;
        Research research = null;
        Laws laws = null;
        Religion religion = null;
        Events events = null;
        Achievements achievements = null;

        List<Religion> religionList = new ArrayList<>();
        List<ResearchQueueItem> researchQueue = null;
        List<ArmyUnitQueueItem> draftQueue = null;
        List<MilitaryQueueItem> militaryQueue = null;
        List<FossilBuildingQueueItem> fossilBuildingQueue = null;
        List<DomesticBuildingQueueItem> domesticBuildingQueue = null;
        List<DrillLevelQueueItem> drillLevelQueue = null;
        List<ArmyBuildingQueueItem> armyBuildingQueue = null;
        List<ArmyBuilding> armyBuildings = null;
        List<ArmyUnit> armyUnits = new ArrayList<>();
        List<DomesticBuilding> domesticBuildings = null;
        List<FossilBuilding> fossilBuildings = null;
        List<PopulationSegment> populationSegments = null;

        List<DiplomacyAssets> diplomacyAssets = new ArrayList<>();
        List<DiplomacyAssetsDecoder> diplomacyAssetsDecoder = new ArrayList<>();
        List<Country> countriesList = new ArrayList<>();
        List<CountryDecoder> countriesDecoder = new ArrayList<>();
        List<Officer> officers;

        List<Invasion> invasions;
        List<Division> spyDivisions;
        List<Division> saboteurDivisions;
        List<Caravan> caravans;
        List<TradeDeal> tradeDeals;
        List<Meeting> meetings;
        List<MeetingHistory> meetingHistories = new ArrayList<>();
        List<MeetingHistoryDecoder> meetingHistoriesDecoder = new ArrayList<>();
        List<AnnexedCountry> annexedCountries;
        List<Party> partyList;
        List<Storage> storageList;
        List<NewspaperNews> newspaperNewsList;
        List<Message> oldMessageList;
        List<MessageWithLosses> messageWithLossesList;
        List<SpiesSucceedMessage> messageSpiesList;
        List<WarWinMessage> messageRewardList = new ArrayList<>();

        SocialVisited socialVisited = new SocialVisited();
        List<CountryOnMap> countriesOnMap = new ArrayList<>();
        List<CountryOnMapDecoder> countriesOnMapDecoder = new ArrayList<>();
        List<CountryOnGdx> countriesOnGdxWithBooleans = new ArrayList<>();
        List<CountryOnGdxDecoder> countriesOnGdxDecoder = new ArrayList<>();
        List<BorderOnMap> bordersOnMapList = new ArrayList<>();
        List<BorderOnMapDecoder> bordersOnMapDecoder = new ArrayList<>();
        List<Colony> colonyList = new ArrayList<>();
        List<Colonization> colonizationList = new ArrayList<>();
        List<ColonyOnMap> colonyOnMapList = new ArrayList<>();
        List<Bandits> banditsArrayList = new ArrayList<>();
        HashMap<BigResearchType, Integer> researchHashMap = new HashMap<>();
        List<Mission> missionList = new ArrayList<>();
        List<Mercenaries> mercenariesList = new ArrayList<>();
        List<AlliedArmy> alliedArmyList = new ArrayList<>();
        List<WarHistory> warHistoryList = new ArrayList<>();
        Map<HighscoreType, Integer> highscoreList = new HashMap<>();

        // playerId stays 0 until the player country is read.
        int playerId = 0;
        // Set by either catch block; once true, the queued statements are discarded and the method
        // returns early.
        boolean loadFailed = false;
        boolean isEndTutorial;

        try {
            // The player country carries its buildings, units, population segments and four
            // resource groups, which are unpacked below.
            PlayerCountry playerCountry = mapper.readValue(cloudSaveJson.getString("playerCountry"), PlayerCountry.class);

            MainResources mainResources = playerCountry.getMainResources();

            mainResources.setBudget(mainResources.getBudget());

            MilitaryResources militaryResources = playerCountry.getMilitaryResources();
            DomesticResources domesticResources = playerCountry.getDomesticResources();
            FossilResources fossilResources = playerCountry.getFossilResources();
            purchases = mapper.readValue(cloudSaveJson.getString("purchases"), InAppShopPurchases.class);
            gameTime = mapper.readValue(cloudSaveJson.getString("time"), GameTime.class);
            // The loaded game always comes back paused.
            gameTime.setCheckedButton(R.id.pauseButton);

            research = mapper.readValue(cloudSaveJson.getString("research"), Research.class);
            laws = mapper.readValue(cloudSaveJson.getString("laws"), Laws.class);

            events = mapper.readValue(cloudSaveJson.getString("events"), Events.class);
            // Religion and achievements are optional keys; a null religion or achievements object
            // changes how the migration steps below behave.
            if (!cloudSaveJson.isNull("religion"))
                religion = mapper.readValue(cloudSaveJson.getString("religion"), Religion.class);
            if (!cloudSaveJson.isNull("achievements"))
                achievements = mapper.readValue(cloudSaveJson.getString("achievements"), Achievements.class);

            Context context = getContext();
            SharedPreferences shared = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            // Victory flags are overwritten from the save, but tutorial flags are only raised: a
            // tutorial already finished on this device stays finished.
            editor.putBoolean("ReligionVictory", !cloudSaveJson.isNull("ReligionVictory") ? cloudSaveJson.getBoolean("ReligionVictory") : false);
            editor.putBoolean("MilitaryVictory", !cloudSaveJson.isNull("MilitaryVictory") ? cloudSaveJson.getBoolean("MilitaryVictory") : false);
            if (!shared.getBoolean("DiplomacyTutorialFinished", false)) {
                editor.putBoolean("DiplomacyTutorialFinished", !cloudSaveJson.isNull("DiplomacyTutorialFinished") ? cloudSaveJson.getBoolean("DiplomacyTutorialFinished") : false);
            }
            if (!shared.getBoolean("AnnexedTutorialFinished", false)) {
                editor.putBoolean("AnnexedTutorialFinished", !cloudSaveJson.isNull("AnnexedTutorialFinished") ? cloudSaveJson.getBoolean("AnnexedTutorialFinished") : false);
            }
            if (!shared.getBoolean("AttackTutorialFinished", false)) {
                editor.putBoolean("AttackTutorialFinished", !cloudSaveJson.isNull("AttackTutorialFinished") ? cloudSaveJson.getBoolean("AttackTutorialFinished") : false);
            }
            if (!shared.getBoolean("MeetingsTutorialFinished", false)) {
                editor.putBoolean("MeetingsTutorialFinished", !cloudSaveJson.isNull("MeetingsTutorialFinished") ? cloudSaveJson.getBoolean("MeetingsTutorialFinished") : false);
            }
            if (!shared.getBoolean("FirstLossWar", false)) {
                editor.putBoolean("FirstLossWar", !cloudSaveJson.isNull("FirstLossWar") ? cloudSaveJson.getBoolean("FirstLossWar") : false);
            }

            // The 3D tutorial flag is copied only when it is not already finished locally.
            if (!UserSettingsController.getInstance().is3DTutorialEnd()) {
                isEndTutorial = !cloudSaveJson.isNull("isEndTutorial") ? cloudSaveJson.getBoolean("isEndTutorial") : false;
                UserSettingsController.getInstance().setSaveTutorialEnd(isEndTutorial);
            }

            // FirstPlayPress is always set, and all the edits above are applied together.
            editor.putBoolean("FirstPlayPress", true);
            editor.apply();

            // The religion list keeps its empty default when the key is missing.
            if (!cloudSaveJson.isNull("religionList"))
                religionList = mapper.readValue(cloudSaveJson.getString("religionList"), new TypeReference<List<Religion>>() {
            });
            QueueItemRepository queueItemRepository = new QueueItemRepository();

            // The seven queues are required keys: a missing one makes getString throw and the load
            // fails.
            researchQueue = mapper.readValue(cloudSaveJson.getString("researchQueue"), new TypeReference<List<ResearchQueueItem>>() {
            });
            draftQueue = mapper.readValue(cloudSaveJson.getString("draftQueue"), new TypeReference<List<ArmyUnitQueueItem>>() {
            });
            militaryQueue = mapper.readValue(cloudSaveJson.getString("militaryQueue"), new TypeReference<List<MilitaryQueueItem>>() {
            });
            fossilBuildingQueue = mapper.readValue(cloudSaveJson.getString("fossilBuildingQueue"), new TypeReference<List<FossilBuildingQueueItem>>() {
            });
            domesticBuildingQueue = mapper.readValue(cloudSaveJson.getString("domesticBuildingQueue"), new TypeReference<List<DomesticBuildingQueueItem>>() {
            });
            drillLevelQueue = mapper.readValue(cloudSaveJson.getString("drillLevelQueue"), new TypeReference<List<DrillLevelQueueItem>>() {
            });
            armyBuildingQueue = mapper.readValue(cloudSaveJson.getString("armyBuildingQueue"), new TypeReference<List<ArmyBuildingQueueItem>>() {
            });
            // These lists are the player country's own lists, so the migrations edit the player
            // country's data in place.
            armyBuildings = playerCountry.getArmyBuildings();
            armyUnits = playerCountry.getArmyUnits();
            domesticBuildings = playerCountry.getDomesticBuildings();
            fossilBuildings = playerCountry.getFossilBuildings();
            populationSegments = playerCountry.getPopulationSegments();

            // Each pair reads the older plain key when present, otherwise the decoder key;
            // decoders are turned into models further down.
            if (!cloudSaveJson.isNull("diplomacyAssets"))
                diplomacyAssets = mapper.readValue(cloudSaveJson.getString("diplomacyAssets"), new TypeReference<List<DiplomacyAssets>>() {
            });
            else if (!cloudSaveJson.isNull("diplomacyAssetsDecoder"))
                diplomacyAssetsDecoder = mapper.readValue(cloudSaveJson.getString("diplomacyAssetsDecoder"), new TypeReference<List<DiplomacyAssetsDecoder>>() {
            });

            // Officers, divisions, invasions, caravans, trade deals and meetings are required keys
            // as well.
            officers = mapper.readValue(cloudSaveJson.getString("officers"), new TypeReference<List<Officer>>() {
            });
            spyDivisions = mapper.readValue(cloudSaveJson.getString("spyDivisions"), new TypeReference<List<Division>>() {
            });
            saboteurDivisions = mapper.readValue(cloudSaveJson.getString("saboteurDivisions"), new TypeReference<List<Division>>() {
            });
            invasions = mapper.readValue(cloudSaveJson.getString("invasions"), new TypeReference<List<Invasion>>() {
            });
            caravans = mapper.readValue(cloudSaveJson.getString("caravans"), new TypeReference<List<Caravan>>() {
            });
            tradeDeals = mapper.readValue(cloudSaveJson.getString("tradeDeals"), new TypeReference<List<TradeDeal>>() {
            });
            meetings = mapper.readValue(cloudSaveJson.getString("meetings"), new TypeReference<List<Meeting>>() {
            });
            // Meeting history, like diplomacy assets, comes from either the plain key or the
            // decoder key.
            if (!cloudSaveJson.isNull("meetingsHistory"))
                meetingHistories = mapper.readValue(cloudSaveJson.getString("meetingsHistory"), new TypeReference<List<MeetingHistory>>() {
            });
            else if (!cloudSaveJson.isNull("meetingsHistoryDecoder"))
                meetingHistoriesDecoder = mapper.readValue(cloudSaveJson.getString("meetingsHistoryDecoder"), new TypeReference<List<MeetingHistoryDecoder>>() {
            });
            annexedCountries = mapper.readValue(cloudSaveJson.getString("annexedCountries"), new TypeReference<List<AnnexedCountry>>() {
            });
            partyList = mapper.readValue(cloudSaveJson.getString("partys"), new TypeReference<List<Party>>() {
            });
            storageList = mapper.readValue(cloudSaveJson.getString("storages"), new TypeReference<List<Storage>>() {
            });
            newspaperNewsList = mapper.readValue(cloudSaveJson.getString("newspaper"), new TypeReference<List<NewspaperNews>>() {
            });
            oldMessageList = mapper.readValue(cloudSaveJson.getString("messagesSimple"), new TypeReference<List<Message>>() {
            });
            messageWithLossesList = mapper.readValue(cloudSaveJson.getString("messagesWithLosses"), new TypeReference<List<MessageWithLosses>>() {
            });
            messageSpiesList = mapper.readValue(cloudSaveJson.getString("messagesSpies"), new TypeReference<List<SpiesSucceedMessage>>() {
            });
            if (!cloudSaveJson.isNull("messagesWinReward"))
                messageRewardList = mapper.readValue(cloudSaveJson.getString("messagesWinReward"), new TypeReference<List<WarWinMessage>>() {
            });

            if (!cloudSaveJson.isNull("socialVisited"))
                socialVisited = mapper.readValue(cloudSaveJson.getString("socialVisited"), SocialVisited.class);

            // The map comes as either the plain country list or its decoder form; both are merged
            // below with the 3D map entries.
            if (!cloudSaveJson.isNull("mapCountries"))
                countriesOnMap = mapper.readValue(cloudSaveJson.getString("mapCountries"), new TypeReference<List<CountryOnMap>>() {
            });
            else if (!cloudSaveJson.isNull("mapCountriesDecoder"))
                countriesOnMapDecoder = mapper.readValue(cloudSaveJson.getString("mapCountriesDecoder"), new TypeReference<List<CountryOnMapDecoder>>() {
            });

            if (!cloudSaveJson.isNull("mapCountriesGdxDecoder"))
                countriesOnGdxDecoder = mapper.readValue(cloudSaveJson.getString("mapCountriesGdxDecoder"), new TypeReference<List<CountryOnGdxDecoder>>() {
            });

            if (!cloudSaveJson.isNull("mapBorders"))
                bordersOnMapList = mapper.readValue(cloudSaveJson.getString("mapBorders"), new TypeReference<List<BorderOnMap>>() {
            });
            else if (!cloudSaveJson.isNull("mapBordersDecoder"))
                bordersOnMapDecoder = mapper.readValue(cloudSaveJson.getString("mapBordersDecoder"), new TypeReference<List<BorderOnMapDecoder>>() {
            });
            // Countries come from either the plain key or the decoder key; decoded countries are
            // appended to the same list.
            if (!cloudSaveJson.isNull("countries"))
                countriesList = mapper.readValue(cloudSaveJson.getString("countries"), new TypeReference<List<Country>>() {
            });
            else if (!cloudSaveJson.isNull("countriesDecoder"))
                countriesDecoder = mapper.readValue(cloudSaveJson.getString("countriesDecoder"), new TypeReference<List<CountryDecoder>>() {
            });

            // The optional sections below keep their empty defaults when missing.
            if (!cloudSaveJson.isNull("mapColonies"))
                colonyOnMapList = mapper.readValue(cloudSaveJson.getString("mapColonies"), new TypeReference<List<ColonyOnMap>>() {
            });

            if (!cloudSaveJson.isNull("colonies"))
                colonyList = mapper.readValue(cloudSaveJson.getString("colonies"), new TypeReference<List<Colony>>() {
            });

            if (!cloudSaveJson.isNull("colonizations"))
                colonizationList = mapper.readValue(cloudSaveJson.getString("colonizations"), new TypeReference<List<Colonization>>() {
            });

            if (!cloudSaveJson.isNull("banditsList"))
                banditsArrayList = mapper.readValue(cloudSaveJson.getString("banditsList"), new TypeReference<List<Bandits>>() {
            });

            if (!cloudSaveJson.isNull("researchHashMap"))
                researchHashMap = mapper.readValue(cloudSaveJson.getString("researchHashMap"), new TypeReference<HashMap<BigResearchType, Integer>>() {
            });

            if (!cloudSaveJson.isNull("missions"))
                missionList = mapper.readValue(cloudSaveJson.getString("missions"), new TypeReference<List<Mission>>() {
            });

            if (!cloudSaveJson.isNull("mercenariesList"))
                mercenariesList = mapper.readValue(cloudSaveJson.getString("mercenariesList"), new TypeReference<List<Mercenaries>>() {
            });

            if (!cloudSaveJson.isNull("alliedArmies"))
                alliedArmyList = mapper.readValue(cloudSaveJson.getString("alliedArmies"), new TypeReference<List<AlliedArmy>>() {
            });

            if (!cloudSaveJson.isNull("warHistory"))
                warHistoryList = mapper.readValue(cloudSaveJson.getString("warHistory"), new TypeReference<List<WarHistory>>() {
            });

            if (!cloudSaveJson.isNull("highScore"))
                highscoreList = mapper.readValue(cloudSaveJson.getString("highScore"), new TypeReference<Map<HighscoreType, Integer>>() {
            });


            // Decoder entries are turned into models and appended, so the plain and decoder forms
            // end up in the same lists.
            for (MeetingHistoryDecoder meetingHistoryDecoder : meetingHistoriesDecoder) {
                MeetingHistory meetingHistory = new MeetingHistory(meetingHistoryDecoder);
                meetingHistories.add(meetingHistory);
            }

            for(DiplomacyAssetsDecoder assetDecoder : diplomacyAssetsDecoder){
                DiplomacyAssets asset = new DiplomacyAssets(assetDecoder);
                diplomacyAssets.add(asset);
            }
            for (BorderOnMapDecoder bordersOnMapDecod : bordersOnMapDecoder) {
                BorderOnMap borderOnMap = new BorderOnMap(bordersOnMapDecod);
                bordersOnMapList.add(borderOnMap);
            }

            for (CountryDecoder countryDecod : countriesDecoder) {
                Country country = new Country(countryDecod);
                countriesList.add(country);
            }
            // Trade rates are copied into the field that the insert loop reads with
            // getTradeRatesNew.
            for (Country country : countriesList) {
                if (country.getTradeRates() != null) {
                    country.setTradeRatesNew(country.getTradeRates().getTrade());
                }
            }
            // Countries and colonies from every map format end up in one list of CountryOnGdx
            // entries. The boolean argument marks colonies, which the insert loop sends to the
            // colonies table and all others to the countries table.
            for (CountryOnGdxDecoder countryOnGdxDecod : countriesOnGdxDecoder) {
                CountryOnGdx countryOnGdx = new CountryOnGdx(countryOnGdxDecod);
                countriesOnGdxWithBooleans.add(countryOnGdx);
            }
            for (ColonyOnMap colonyOnMap : colonyOnMapList) {
                CountryOnGdx countryOnGdx = new CountryOnGdx(colonyOnMap.getColonyId(),true);
                countryOnGdx.setAnnexedById(colonyOnMap.getColonizedById());
                countryOnGdx.setStubUpdated(colonyOnMap.isStubUpdated());
                countriesOnGdxWithBooleans.add(countryOnGdx);
            }
            for (CountryOnMapDecoder countryOnMapDecoder : countriesOnMapDecoder) {
                CountryOnMap countryOnMap = new CountryOnMap(countryOnMapDecoder);
                countriesOnMap.add(countryOnMap);
            }
            for (CountryOnMap countryOnMap : countriesOnMap) {
                CountryOnGdx countryOnGdx = new CountryOnGdx(countryOnMap.getCountryId(),false);
                countryOnGdx.setAnnexedById(countryOnMap.getAnnexedById());
                countriesOnGdxWithBooleans.add(countryOnGdx);
            }

            // migrate saves made by older app versions step by step
            if (!versionName.equals(cloudSaveVersion)) {
                // The list holds each version that needs a migration step, followed by the running
                // version. A save's version maps to the first step it still lacks; the loop then
                // applies that step and every later one in order until it reaches the running
                // version's index.
                List<String> listVersionWar = Arrays.asList("1.2.48", "1.2.52", "1.2.54", "1.2.59", "1.2.61", "1.2.66", versionName);
                int indexVersionWar = listVersionWar.indexOf(cloudSaveVersion);

                // A listed version starts at its own step. An unlisted one is mapped below.
                if (indexVersionWar <= -1) {
                    // For 1.2.x saves, patches 5-47 start at 1.2.48, 49-51 at 1.2.52, 53 at
                    // 1.2.54, 55-58 at 1.2.59, 60 at 1.2.61 and 62-65 at 1.2.66. Example: "1.2.50"
                    // gives substring(4) = "50", so steps 1.2.52 through 1.2.66 run. The "1.2.1"
                    // default gives patch 1, which maps to the running version, so no step runs.
                    if(cloudSaveVersion.substring(2,3).equals("2")) {
                        int numberVersion = Integer.parseInt(cloudSaveVersion.substring(4));

                        if (numberVersion > 4 && numberVersion < 48) {
                            indexVersionWar = listVersionWar.indexOf("1.2.48");
                        } else if (numberVersion == 49 || numberVersion == 50 || numberVersion == 51) {
                            indexVersionWar = listVersionWar.indexOf("1.2.52");
                        } else if (numberVersion == 53) {
                            indexVersionWar = listVersionWar.indexOf("1.2.54");
                        } else if (numberVersion == 55 || numberVersion == 56 || numberVersion == 57 || numberVersion == 58) {
                            indexVersionWar = listVersionWar.indexOf("1.2.59");
                        } else if (numberVersion == 60) {
                            indexVersionWar = listVersionWar.indexOf("1.2.61");
                        } else if (numberVersion == 62 || numberVersion == 63 || numberVersion == 64 || numberVersion == 65) {
                            indexVersionWar = listVersionWar.indexOf("1.2.66");
                        } else {
                            indexVersionWar = listVersionWar.indexOf(versionName);
                        }
                    } else {
                        indexVersionWar = listVersionWar.indexOf(versionName);
                    }
                }

                // Each pass runs one step and then moves the index on; every case ends in break,
                // so the steps never fall through into each other.
                while(indexVersionWar < listVersionWar.indexOf(versionName)) {
                    switch (listVersionWar.get(indexVersionWar)){
                        case "1.2.48":
                            // achievements added
                            if (achievements == null) {
                                // A save without achievements has them rebuilt from its own data:
                                // gold amount and income, annexations by the player (with those
                                // whose CountryConstants.votes entry is 0 counted separately) and
                                // a first military win when any annexation exists or a WAR_WIN
                                // losses message is found.
                                int annexedCount = 0;
                                int yesAnnexedCount = 0;

                                for (AnnexedCountry annexedCountry : annexedCountries) {
                                    if (annexedCountry.getAnnexedById() == playerCountry.getId()) {
                                        annexedCount++;
                                        if (CountryConstants.votes[annexedCountry.getCountryId()] == 0) {
                                            yesAnnexedCount++;
                                        }
                                    }
                                }

                                // The static achievementController set by addAllObservers is reset
                                // and filled, and its local achievements become the ones inserted
                                // for this save.
                                achievementController.resetLocalAchievements();
                                achievementController.checkAchievementsGoldAmount(mainResources.getBudget());
                                achievementController.checkAchievementsGoldIncome(mainResources.getBudgetGrowth());
                                achievementController.checkAchievementsAnnexation(annexedCount, yesAnnexedCount);
                                // Any annexation counts as a win; only when there is none are the
                                // losses messages searched for WAR_WIN.
                                boolean isWarWin = annexedCount > 0 || yesAnnexedCount > 0 ? true : false;
                                if (!isWarWin) {
                                    for (MessageWithLosses messageWithLosses : messageWithLossesList) {
                                        if (messageWithLosses.getType().equals(MessageType.WAR_WIN)) {
                                            isWarWin = true;
                                            break;
                                        }
                                    }
                                }
                                if (isWarWin) {
                                    achievementController.applyAchievement(AchievementType.MILITARY_FIRST_WIN);
                                }

                                achievements = achievementController.getLocalAchievements();
                            }
                            // charge the cost of researched industry levels to budgetMinus
                            for (IndustryType industryType : IndustryType.values()) {
                                // For each industry with a researched level, the level is raised
                                // by one for every queued item of that type with a positive
                                // amount. The sum of i*50 over 1..level is then added to
                                // budgetMinus. Example: level 2 plus one queued item gives 3, so
                                // 50 + 100 + 150 = 300.
                                int countIndustry = research.getLevelForType(industryType);
                                if (countIndustry != 0) {
                                    BigDecimal needGold = BigDecimal.ZERO;
                                    for (QueueItem queueItem : researchQueue) {
                                        if (queueItem.getType().equals(industryType) && queueItem.getAmount().compareTo(BigInteger.ZERO) > 0) {
                                            countIndustry++;
                                        }
                                    }
                                    for (int i = 1; i <= countIndustry; i++) {
                                        needGold = needGold.add(BigDecimal.valueOf(i).multiply(BigDecimal.valueOf(50)).setScale(0, RoundingMode.HALF_EVEN));
                                    }
                                    mainResources.setBudgetMinus(mainResources.getBudgetMinus() + needGold.longValue());
                                }
                            }
                            //выполняем удаление очереди текущих исследований
                            for (QueueItem queueItem : researchQueue) {
                                // Research queue items with days still left are emptied: both
                                // amount and days are set to zero.
                                if (queueItem.getDaysLeft().compareTo(BigInteger.ZERO) > 0) {
                                    queueItem.setAmount(BigInteger.ZERO);
                                    queueItem.setDaysLeft(BigInteger.ZERO);
                                }
                            }
                            break;
                        case "1.2.52":
                            // bandit war rewards are now delivered by caravans
                            getInstance().getCaravanController().resetCaravanList(caravans);
                            // Each war reward won against bandits is turned into a caravan
                            // carrying the gold, gems, military and domestic goods, returned ships
                            // and luck, with empty fossil resources, days left -1, no trade and a
                            // binding to its message. The reward message is then emptied, and the
                            // simple message with the same id gets the caravan's id.
                            for (WarWinMessage rewardMessage : messageRewardList) {
                                if (rewardMessage.isBattleAgainstBandits) {
                                    // dropResources is called on the new fossil, military and
                                    // domestic objects so they act as empty resource groups.
                                    FossilResources emptyFossil = new FossilResources();
                                    emptyFossil.dropResources();
                                    Caravan caravan = new Caravan();
                                    caravan.setDaysLeft(-1);
                                    caravan.setIsTrade(0);
                                    caravan.setCountryId(PlayerCountry.getInstance().getId());
                                    caravan.setGoldResources(rewardMessage.goldReward);
                                    caravan.setGems(String.valueOf(rewardMessage.gemsReward));
                                    caravan.setMilitaryResources(new MilitaryResources(rewardMessage.militaryResources));
                                    caravan.setFossilResources(emptyFossil);
                                    caravan.setDomesticResources(new DomesticResources(rewardMessage.domesticResources));
                                    caravan.setReturnedShips(rewardMessage.returnedShipAmount);
                                    caravan.setLuck(rewardMessage.luck);
                                    caravan.setBindToMessage(true);
                                    getInstance().getCaravanController().sendCaravan(caravan);
                                    MilitaryResources emptyMilitary = new MilitaryResources();
                                    emptyMilitary.dropResources();
                                    DomesticResources emptyDomestic = new DomesticResources();
                                    emptyDomestic.dropResources();
                                    rewardMessage.militaryResources = emptyMilitary;
                                    rewardMessage.domesticResources = emptyDomestic;
                                    rewardMessage.goldReward = BigDecimal.ZERO.toString();
                                    for (Message simpleMessage : oldMessageList) {
                                        if (simpleMessage.messageId == rewardMessage.messageId) {
                                            simpleMessage.caravanId = caravan.getCaravanId();
                                        }
                                    }
                                }
                            }

                            // reset storages and refund their upgrades as daily gold
                            BigDecimal storageRefund = BigDecimal.ZERO;
                            // Storages are reset to level 0 with no pending upgrade, and each
                            // level is refunded as daily gold: level n of the gold storage returns
                            // 30*n, any other storage 15*n. Example: gold storage at level 2 gives
                            // 30 + 60 = 90. storageList must hold at least one entry per
                            // StorageType.
                            for (int i = StorageType.values().length - 1; i >= 0; i--) {
                                Storage storage = storageList.get(i);
                                int storageLevel = storage.getStorageLevel();
                                for (int level = 1; level <= storageLevel; level++) {
                                    storageRefund = storageRefund.add(new BigDecimal(storage.getStorageType().equals(StorageType.GOLD) ? 30 : 15).multiply(new BigDecimal(level)));
                                }
                                storage.setStorageLevel(0);
                                storage.setDaysToUpgrade(0);
                            }
                            // When ECONOMY_THREE_RENT_PAID is stored as -1 the refund is dropped;
                            // otherwise ECONOMY_TWO_WAREHOUSING at -1 cuts it to 75%, rounded
                            // half-even. Example: 90 becomes 67.5, which rounds to 68.
                            if (researchHashMap.get(BigResearchType.ECONOMY_THREE_RENT_PAID) != null
                                    && researchHashMap.get(BigResearchType.ECONOMY_THREE_RENT_PAID).intValue() == -1) {
                                storageRefund = BigDecimal.ZERO;
                            } else if (researchHashMap.get(BigResearchType.ECONOMY_TWO_WAREHOUSING) != null
                                    && researchHashMap.get(BigResearchType.ECONOMY_TWO_WAREHOUSING).intValue() == -1) {
                                storageRefund = storageRefund.multiply(BigDecimal.valueOf(0.75)).setScale(0, RoundingMode.HALF_EVEN);
                            }
                            // The refund is added as gold per day, not as a one-time payment.
                            playerCountry.addResourcesByType(OtherResourceType.GOLD_PER_DAY, storageRefund);

                            // forges are capped at 99, the excess is refunded as wood and stone
                            long forgeAmount = 0;
                            long forgeExcess = 0;
                            // Forges are capped at 99: only the first forge entry found from the
                            // end is checked, and anything above 99 is counted as excess. Example:
                            // 120 forges become 99 with an excess of 21.
                            for (int i = armyBuildings.size() - 1; i >= 0; i--) {
                                if (armyBuildings.get(i).getType() == ArmyBuildType.FORGE) {
                                    forgeAmount = armyBuildings.get(i).getAmount();
                                    if (forgeAmount > 99) {
                                        armyBuildings.get(i).setAmount(99L);
                                        forgeExcess = forgeAmount - 99;
                                        forgeAmount = 99;
                                    }
                                    break;
                                }
                            }
                            // A queued forge order that would push the total over 99 is cut to the
                            // room left, and the rest joins the excess. Example: 90 built and 15
                            // queued leave room for 9 and add 6 to the excess.
                            for (int i = armyBuildingQueue.size() - 1; i >= 0; i--) {
                                if (armyBuildingQueue.get(i).getType() == ArmyBuildType.FORGE) {
                                    QueueItem queueItem = armyBuildingQueue.get(i);
                                    long queueAmount = queueItem.getAmount().longValue();
                                    // The amount is zero-checked first because it is used as a
                                    // divisor in the new day count below.
                                    if (queueAmount != 0 && forgeAmount + queueAmount > 99) {
                                        long allowedAmount = 99 - forgeAmount;
                                        forgeExcess += queueAmount - allowedAmount;
                                        queueItem.setAmount(BigInteger.valueOf(allowedAmount));
                                        // Days shrink in proportion using integer division of days
                                        // per unit. Example: 30 days for 15 forges is 2 per forge,
                                        // so 9 forges take 18 days.
                                        queueItem.setDaysLeft(new BigDecimal(allowedAmount * (queueItem.getDaysLeft().longValue() / queueAmount)).toBigInteger());
                                    }
                                    break;
                                }
                            }
                            // Each forge of excess returns 16000 SAWMILL and 12800 QUARRY
                            // resources. Example: an excess of 21 gives 336000 and 268800.
                            playerCountry.addResourcesByType(FossilBuildingType.SAWMILL, new BigDecimal(16000L * forgeExcess));
                            playerCountry.addResourcesByType(FossilBuildingType.QUARRY, new BigDecimal(12800L * forgeExcess));

                            // recalculate draft queue days
                            for (int i = draftQueue.size() - 1; i >= 0; i--) {
                                // Draft queue days are recomputed as amount * unit build time /
                                // drill speed coefficient, rounded to two places, then raised to
                                // at least amount * 0.01 and to at least 1. Example: 10 units of
                                // build time 3 at coefficient 2 give 15 days; 1 unit of time 1 at
                                // coefficient 4 gives 0.25, which becomes 1.
                                ArmyUnitQueueItem queueItem = draftQueue.get(i);
                                BigDecimal daysLeft = new BigDecimal(queueItem.getAmount())
                                        .multiply(new BigDecimal(ArmyUnitFactory.costBuild(queueItem.getType()).getTime()))
                                        .divide(playerCountry.getDrillUnitSpeedCoeff(), 2, RoundingMode.HALF_EVEN)
                                        .setScale(2, RoundingMode.UP);
                                BigDecimal minDaysLeft = new BigDecimal(queueItem.getAmount()).multiply(new BigDecimal(0.01));
                                if (daysLeft.compareTo(minDaysLeft) <= 0) {
                                    daysLeft = minDaysLeft.setScale(2, RoundingMode.UP);
                                }
                                if (daysLeft.compareTo(BigDecimal.ONE) <= 0) {
                                    daysLeft = BigDecimal.ONE;
                                }
                                // toBigInteger drops the fraction, so 15.5 days would be stored as
                                // 15.
                                queueItem.setDaysLeft(daysLeft.toBigInteger());
                            }

                            // The calendar is set to the save's own date, and countries without a
                            // last gem reward date get that date.
                            Calendar calendar = (Calendar) calendarController.getCurrentDate().clone();
                            calendar.set(gameTime.getYear(), gameTime.getMonth(), gameTime.getDay());
                            for (Country country : countriesList) {
                                if (country.getLastRewardGemsDate() == null) {
                                    country.setLastRewardGemsDate(DateFormatHelper.formatDateCountryUpdate(calendar.getTime()));
                                }
                            }

                            // BUY_WAR messages have their gem cost recomputed from the target
                            // country and the player country.
                            for (int i = oldMessageList.size() - 1; i >= 0; i--) {
                                if (oldMessageList.get(i).type == MessageType.BUY_WAR) {
                                    for (int j = countriesList.size() - 1; j >= 0; j--) {
                                        if (countriesList.get(j).getId() == oldMessageList.get(i).targetCountryId) {
                                            oldMessageList.get(i).cost = new BigDecimal(EventController.getInstance()
                                                    .calculateGemsMessage(countriesList.get(j), playerCountry));
                                        }
                                    }
                                }
                            }

                            // Main population is rebuilt as the sum of all population segments.
                            BigDecimal population = BigDecimal.ZERO;
                            for (int i = playerCountry.getPopulationSegments().size() - 1; i >= 0; i--) {
                                population = population.add(playerCountry.getPopulationSegments().get(i).getCount());
                            }
                            playerCountry.getMainResources().setPopulation(population.toBigInteger());
                            break;
                        case "1.2.54":
                            //add religions
                            if (religion != null) {
                                // A single saved religion becomes a list entry tied to the player
                                // country.
                                religion.setCountryId(playerCountry.getId());
                                religionList.add(religion);
                            }
                            // annexedCountries
                            for (AnnexedCountry annexedCountry : annexedCountries) {
                                // Each annexed country takes its religion from
                                // CountryConstants.religions by country id, pays tribute and
                                // starts with tension 10, halved to 5 when that religion matches
                                // the player's current one.
                                ReligionType reoligionType = ReligionType.values()[CountryConstants.religions[annexedCountry.getCountryId()]];
                                annexedCountry.setReligionType(reoligionType);
                                annexedCountry.setPayingTribute(true);
                                annexedCountry.setTensityLevel(10 / (religion != null && religion.getCurrentReligion().equals(reoligionType) ? 2 : 1));
                            }
                            // colonies
                            for (Colony colony : colonyList) {
                                // Each colony gets a religion drawn by RandomHelper across all
                                // ReligionType values, so repeating the migration can give
                                // different religions.
                                int numberReligion = RandomHelper.randomBetween(0, ReligionType.values().length - 1);
                                colony.setReligionType(ReligionType.values()[numberReligion]);
                            }
                            // invasions
                            for (Invasion invasion : invasions) {
                                // Any country at war with the player, as invader or as target, has
                                // its relationship set to 0.
                                if (invasion.getInvaderCountryId() == playerCountry.getId()) {
                                    for (Country country : countriesList) {
                                        if (country.getId() == invasion.getTargetCountryId()) {
                                            country.setRelationship(0.0);
                                        }
                                    }
                                } else if (invasion.getTargetCountryId() == playerCountry.getId()) {
                                    for (Country country : countriesList) {
                                        if (country.getId() == invasion.getInvaderCountryId()) {
                                            country.setRelationship(0.0);
                                        }
                                    }
                                }
                            }
                            break;
                        case "1.2.59":
                            // diplomacyAssets
                            for (AnnexedCountry annexedCountry : annexedCountries) {
                                // Diplomacy assets of annexed countries are replaced by a fresh
                                // asset from DiplomacyController; tension above 50 doubles its
                                // requested product amount.
                                for (int i = diplomacyAssets.size() - 1; i >= 0; i--) {
                                    if (diplomacyAssets.get(i).getCountryId() == annexedCountry.getCountryId()) {
                                        diplomacyAssets.remove(diplomacyAssets.get(i));
                                    }
                                }
                                DiplomacyController.getInstance().resetAnnexedDiplomacyAsset(annexedCountry.getCountryId());
                                DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(annexedCountry.getCountryId());
                                if(annexedCountry.getTensityLevel() > 50) {
                                    diplomacyAsset.setRequestedProductAmount(diplomacyAsset.getRequestedProductAmount() * 2);
                                }
                                diplomacyAssets.add(diplomacyAsset);
                            }
                            //Если есть очередь флотов то обнуляем
                            if (!playerCountry.isSeaAccess()) {
                                // Without sea access, warships are removed from defence and return
                                // invasions, and an invasion left with a count of 0 or less is
                                // deleted.
                                for (int i = invasions.size() - 1; i >= 0; i--) {
                                    Invasion invasion = invasions.get(i);
                                    if (invasion.getMilitaryAction() == MilitaryActionType.DEFENCE || invasion.getMilitaryAction() == MilitaryActionType.RETURN) {
                                        invasion.setWarships(BigInteger.ZERO);
                                        if (invasion.getCount().compareTo(BigInteger.ZERO) <= 0) {
                                            invasions.remove(invasion);
                                        }
                                    }
                                }
                                // Allied armies lose their warships, and an army left with no
                                // swordsmen, spearmen, archers, horsemen or siege weapons is
                                // removed.
                                for (int i = alliedArmyList.size() - 1; i >= 0; i--) {
                                    AlliedArmy alliedArmy = alliedArmyList.get(i);
                                    alliedArmy.setAmountByType(ArmyUnitType.WARSHIP, BigInteger.ZERO);
                                    if (alliedArmy.getSwordsmen().add(alliedArmy.getSpearmen()).add(alliedArmy.getArchers()).add(alliedArmy.getHorsemen()).add(alliedArmy.getSiegeWeapon()).compareTo(BigInteger.ZERO) <= 0) {
                                        alliedArmyList.remove(alliedArmy);
                                    }
                                }
                                // Warship upkeep is reduced by the current warship amount before
                                // the amount is set to zero.
                                playerCountry.updateAddMaintenanceArmy(ArmyUnitType.WARSHIP, new BigDecimal(playerCountry.getArmyUnitByType(ArmyUnitType.WARSHIP).getAmount()).negate());
                                playerCountry.setArmyUnitByType(ArmyUnitType.WARSHIP, BigDecimal.ZERO);
                                // Queued warships are cancelled, and their cost is refunded per
                                // unit of the last cancelled warship order's amount.
                                ResourceCostAdapter adapter1 = new ResourceCostAdapter(getContext());
                                BigDecimal amountCurrent = BigDecimal.ZERO;
                                for (ArmyUnitQueueItem queueItem : draftQueue) {
                                    if (queueItem.getType() == ArmyUnitType.WARSHIP) {
                                        amountCurrent = new BigDecimal(queueItem.getAmount());
                                        queueItem.setAmount(BigInteger.ZERO);
                                        queueItem.setDaysLeft(BigInteger.ZERO);
                                    }
                                }
                                // addResourceCancel fills the adapter with the refund per unit of
                                // the warship cost.
                                adapter1.addResourceCancel(ArmyUnitFactory.costBuild(ArmyUnitType.WARSHIP));

                                for (ResourceCostAdapter.ResourceCost resourceCost : adapter1.getResourceCosts()) {
                                    // Each refund is rounded down to a whole number.
                                    playerCountry.addResourcesByType(resourceCost.type, resourceCost.amount.multiply(amountCurrent).setScale(0, BigDecimal.ROUND_DOWN));
                                }

                                // Shipyards are set to zero and queued shipyards cancelled, with
                                // the shipyard cost refunded the same way.
                                playerCountry.getArmyBuildingByType(ArmyBuildType.SHIPYARD).setAmount(0);
                                ResourceCostAdapter addapter2 = new ResourceCostAdapter(getContext());

                                for (ArmyBuildingQueueItem queueItem : armyBuildingQueue) {
                                    if (queueItem.getType() == ArmyBuildType.SHIPYARD) {
                                        amountCurrent = new BigDecimal(queueItem.getAmount());
                                        queueItem.setAmount(BigInteger.ZERO);
                                        queueItem.setDaysLeft(BigInteger.ZERO);
                                    }
                                }
                                addapter2.addResourceCancel(ArmyBuildingFactory.costBuild(ArmyBuildType.SHIPYARD));

                                for (ResourceCostAdapter.ResourceCost resourceCost : addapter2.getResourceCosts()) {
                                    playerCountry.addResourcesByType(resourceCost.type, resourceCost.amount.multiply(amountCurrent).setScale(0, BigDecimal.ROUND_DOWN));
                                }
                            }
                            break;
                        // Marks the four tutorials as finished and resets SelectCountryTimer to 0,
                        // whatever the save held.
                        case "1.2.61":
                            // mark tutorials as finished
                            shared.edit().putBoolean("DiplomacyTutorialFinished", true).apply();
                            shared.edit().putBoolean("AnnexedTutorialFinished", true).apply();
                            shared.edit().putBoolean("AttackTutorialFinished", true).apply();
                            shared.edit().putBoolean("MeetingsTutorialFinished", true).apply();
                            shared.edit().putInt("SelectCountryTimer", 0).apply();
                            break;
                        // Adds the twelve standard missions, each made with id 0, its type, the
                        // type's name and 1, to the loaded mission list.
                        case "1.2.66":
                            // add mission list
                            List<Mission> listMission = new ArrayList<>();
                            listMission.add(new Mission(0, MissionType.STANDARD_NONAGRESSION, MissionType.STANDARD_NONAGRESSION.toString(), 1));
                            listMission.add(new Mission(0, MissionType.STANDARD_TRADE_AGREEMENT, MissionType.STANDARD_TRADE_AGREEMENT.toString(), 1));
                            listMission.add(new Mission(0, MissionType.DEFENCIVE_ALLIANCE, MissionType.DEFENCIVE_ALLIANCE.toString(), 1));
                            listMission.add(new Mission(0, MissionType.RESEARCH_CONTRACT, MissionType.RESEARCH_CONTRACT.toString(), 1));
                            listMission.add(new Mission(0, MissionType.OFFEND_STATE, MissionType.OFFEND_STATE.toString(), 1));
                            listMission.add(new Mission(0, MissionType.MAKE_REVOLUTION, MissionType.MAKE_REVOLUTION.toString(), 1));
                            listMission.add(new Mission(0, MissionType.SEND_ALLIED_ARMY, MissionType.SEND_ALLIED_ARMY.toString(), 1));
                            listMission.add(new Mission(0, MissionType.MISSIONARY_WORK, MissionType.MISSIONARY_WORK.toString(), 1));
                            listMission.add(new Mission(0, MissionType.ROB_PROVINCE, MissionType.ROB_PROVINCE.toString(), 1));
                            listMission.add(new Mission(0, MissionType.INTIMIDATE_PROVINCE, MissionType.INTIMIDATE_PROVINCE.toString(), 1));
                            listMission.add(new Mission(0, MissionType.SEND_MERCENARIES, MissionType.SEND_MERCENARIES.toString(), 1));
                            listMission.add(new Mission(0, MissionType.HELP_PROVINCE, MissionType.HELP_PROVINCE.toString(), 1));
                            // The controller merges the new missions into the loaded list; that
                            // list is what the insert loop writes.
                            MissionsController.getController().addMissionsToExternalList(missionList ,listMission);

                            ArrayList<Integer> divisionId = new ArrayList<>();
                            // The ids 0-999 are shuffled; spy divisions take the first ones and
                            // saboteur divisions the next, so all ids are distinct while the
                            // divisions number 1000 or fewer. Example: 3 spy and 2 saboteur
                            // divisions take positions 0-2 and 3-4.
                            for (int i = 0; i < 1000; i++) {
                                divisionId.addAll(Collections.singleton(i));
                            }
                            Collections.shuffle(divisionId);

                            for (int i = 0; i < spyDivisions.size(); i++) {
                                spyDivisions.get(i).setId(divisionId.get(i));
                            }
                            for (int i = 0; i < saboteurDivisions.size(); i++) {
                                saboteurDivisions.get(i).setId(divisionId.get(i + spyDivisions.size()));
                            }
                            // A missing bot help date becomes an empty string.
                            for (DiplomacyAssets diplomacyAsset : diplomacyAssets) {
                                if (diplomacyAsset.getDateAskHelpFromBot() == null) {
                                    diplomacyAsset.setDateAskHelpFromBot("");
                                }
                            }

                            // Production flags are read from the raw player-country text. The
                            // slice runs from "militaryResources" to 4 characters before
                            // "seaAccess".
                            String playerCountryString = cloudSaveJson.getString("playerCountry");
                            String militaryString = playerCountryString.substring(playerCountryString.indexOf("militaryResources"), playerCountryString.indexOf("seaAccess") - 4);

                            // In pretty-printed output a key is followed by a quote, space, colon
                            // and space, so the value starts 4 characters after the key's end.
                            // Example: "isProduceShields" is 16 characters, so the character at
                            // key index + 20 is read, and only 't' counts as true.
                            boolean isProduceShields = militaryString.substring(militaryString.indexOf("isProduceShields") + 16 + 4, militaryString.indexOf("isProduceShields") + 16 + 5).equals("t") ? true : false;
                            boolean isProduceHelmets = militaryString.substring(militaryString.indexOf("isProduceHelmets") + 16 + 4, militaryString.indexOf("isProduceHelmets") + 16 + 5).equals("t") ? true : false;
                            boolean isProduceShips = militaryString.substring(militaryString.indexOf("isProduceShips") + 14 + 4, militaryString.indexOf("isProduceShips") + 14 + 5).equals("t") ? true : false;
                            boolean isProduceBows = militaryString.substring(militaryString.indexOf("isProduceBows") + 13 + 4, militaryString.indexOf("isProduceBows") + 13 + 5).equals("t") ? true : false;
                            boolean isProduceSpears = militaryString.substring(militaryString.indexOf("isProduceSpears") + 15 + 4, militaryString.indexOf("isProduceSpears") + 15 + 5).equals("t") ? true : false;
                            boolean isProduceSwords = militaryString.substring(militaryString.indexOf("isProduceSwords") + 15 + 4, militaryString.indexOf("isProduceSwords") + 15 + 5).equals("t") ? true : false;

                            // Each flag becomes a produce status of 1 or 0 on the loaded military
                            // resources.
                            militaryResources.setProduceStatusShields(isProduceShields ? 1 : 0);
                            militaryResources.setProduceStatusHelmets(isProduceHelmets ? 1 : 0);
                            militaryResources.setProduceStatusShips(isProduceShips ? 1 : 0);
                            militaryResources.setProduceStatusBows(isProduceBows ? 1 : 0);
                            militaryResources.setProduceStatusSpears(isProduceSpears ? 1 : 0);
                            militaryResources.setProduceStatusSwords(isProduceSwords ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    indexVersionWar++;
                }

            }


            //проверка на покупки, если есть хоть одна, то прописываем
            InAppShopPurchases purchasesCurrent = inAppShopController.getNonConsumablePurchases();
            // First-purchase flags are ORed with this device's non-consumable purchases, so a flag
            // set on either side stays set.
            boolean isFirstPurchase = purchases.isFirstPurchase() || purchasesCurrent.isFirstPurchase();
            purchases.setFirstPurchase(isFirstPurchase);
            boolean isFirstPurchaseGems = purchases.isFirstPurchaseGems() || purchasesCurrent.isFirstPurchaseGems();
            purchases.setFirstPurchaseGems(isFirstPurchaseGems);

            PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
            // An insert is queued for each loaded object; none runs until
            // loadGameStateInTransaction.
            databaseQueryHelper.addToInsertStatementList(playerCountryRepository.createInsertStatement(playerCountry));

            // Kept outside the try so the player id survives for playerCountryId after the
            // transaction.
            playerId = playerCountry.getId();
            MainResourcesRepository mainResourcesRepository = new MainResourcesRepository();
            databaseQueryHelper.addToInsertStatementList(mainResourcesRepository.createInsertStatement(mainResources));
            MilitaryResourcesRepository militaryResourcesRepository = new MilitaryResourcesRepository();
            databaseQueryHelper.addToInsertStatementList(militaryResourcesRepository.createInsertStatement(militaryResources));
            DomesticResourcesRepository domesticResourcesRepository = new DomesticResourcesRepository();
            databaseQueryHelper.addToInsertStatementList(domesticResourcesRepository.createInsertStatement(domesticResources));
            FossilResourcesRepository fossilResourcesRepository = new FossilResourcesRepository();
            databaseQueryHelper.addToInsertStatementList(fossilResourcesRepository.createInsertStatement(fossilResources));
            InAppShopPurchasesRepository inAppShopPurchasesRepository = new InAppShopPurchasesRepository();
            databaseQueryHelper.addToInsertStatementList(inAppShopPurchasesRepository.createInsertStatement(purchases));
            GameTimeRepository gameTimeRepository = new GameTimeRepository();
            databaseQueryHelper.addToInsertStatementList(gameTimeRepository.createInsertStatement(gameTime));
            ResearchRepository researchRepository = new ResearchRepository();
            databaseQueryHelper.addToInsertStatementList(researchRepository.createInsertStatement(research));
            LawsRepository lawsRepository = new LawsRepository();
            databaseQueryHelper.addToInsertStatementList(lawsRepository.createInsertStatement(laws));
            EventRepository eventRepository = new EventRepository();
            databaseQueryHelper.addToInsertStatementList(eventRepository.createInsertStatement(events));

            // Achievements are inserted only when the save had them or the 1.2.48 step rebuilt
            // them.
            if (achievements != null) {
                AchievementRepository achievementRepository = new AchievementRepository();
                databaseQueryHelper.addToInsertStatementList(achievementRepository.createInsertStatement(achievements));
            }

            for (Religion religionLocal : religionList) {
                ReligionRepository religionRepository = new ReligionRepository();
                databaseQueryHelper.addToInsertStatementList(religionRepository.createInsertStatement(religionLocal));
            }


            // All seven queues share one queue table, told apart by their QueueItemType.
            for (QueueItem queueItem : researchQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.RESEARCH));
            }

            for (QueueItem queueItem : draftQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.ARMY_UNIT));
            }

            for (QueueItem queueItem : militaryQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.MILITARY));
            }

            for (QueueItem queueItem : fossilBuildingQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.FOSSIL_BUILDING));
            }

            for (QueueItem queueItem : domesticBuildingQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.DOMESTIC_BUILDING));
            }

            for (QueueItem queueItem : drillLevelQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.DRILL_LEVEL));
            }

            for (QueueItem queueItem : armyBuildingQueue) {
                databaseQueryHelper.addToInsertStatementList(queueItemRepository.createInsertStatement(queueItem, QueueItemType.ARMY_BUILDING));
            }

            // The player country's buildings, units and population segments are inserted from the
            // lists the migrations edited.
            for (ArmyBuilding armyBuilding : armyBuildings) {
                ArmyBuildingRepository armyBuildingRepository = new ArmyBuildingRepository();
                databaseQueryHelper.addToInsertStatementList(armyBuildingRepository.createInsertStatement(armyBuilding));
            }
            for (ArmyUnit armyUnit : armyUnits) {
                ArmyUnitRepository armyUnitRepository = new ArmyUnitRepository();
                databaseQueryHelper.addToInsertStatementList(armyUnitRepository.createInsertStatement(armyUnit));
            }
            for (DomesticBuilding domesticBuilding : domesticBuildings) {
                DomesticBuildingRepository domesticBuildingRepository = new DomesticBuildingRepository();
                databaseQueryHelper.addToInsertStatementList(domesticBuildingRepository.createInsertStatement(domesticBuilding));
            }
            for (FossilBuilding fossilBuilding : fossilBuildings) {
                FossilBuildingRepository fossilBuildingRepository = new FossilBuildingRepository();
                databaseQueryHelper.addToInsertStatementList(fossilBuildingRepository.createInsertStatement(fossilBuilding));
            }
            for (PopulationSegment populationSegment : populationSegments) {
                PopulationSegmentRepository populationSegmentRepository = new PopulationSegmentRepository();
                databaseQueryHelper.addToInsertStatementList(populationSegmentRepository.createInsertStatement(populationSegment));
            }

            for (DiplomacyAssets diplomacyAsset : diplomacyAssets) {
                DiplomacyRepository diplomacyRepository = new DiplomacyRepository();
                databaseQueryHelper.addToInsertStatementList(diplomacyRepository.createInsertStatement(diplomacyAsset));
            }
            for (Officer officer : officers) {
                OfficersRepository officersRepository = new OfficersRepository();
                databaseQueryHelper.addToInsertStatementList(officersRepository.createInsertStatement(officer));
            }
            for (Division spyDivision : spyDivisions) {
                DivisionRepository divisionRepository = new DivisionRepository();
                databaseQueryHelper.addToInsertStatementList(divisionRepository.createInsertStatement(spyDivision));
            }
            for (Division saboteurDivision : saboteurDivisions) {
                DivisionRepository divisionRepository = new DivisionRepository();
                databaseQueryHelper.addToInsertStatementList(divisionRepository.createInsertStatement(saboteurDivision));
            }
            for (Invasion invasion : invasions) {
                InvasionRepository invasionRepository = new InvasionRepository();
                databaseQueryHelper.addToInsertStatementList(invasionRepository.createInsertStatement(invasion));
            }
            for (Caravan caravan : caravans) {
                CaravanRepository caravanRepository = new CaravanRepository();
                databaseQueryHelper.addToInsertStatementList(caravanRepository.createInsertStatement(caravan));
            }
            for (TradeDeal tradeDeal : tradeDeals) {
                TradeDealsRepository tradeDealsRepository = new TradeDealsRepository();
                databaseQueryHelper.addToInsertStatementList(tradeDealsRepository.createInsertStatement(tradeDeal));
            }
            for(AlliedArmy alliedArmy : alliedArmyList) {
                AlliedArmyRepository alliedArmyRepository = new AlliedArmyRepository();
                databaseQueryHelper.addToInsertStatementList(alliedArmyRepository.createInsertStatement(alliedArmy));
            }
            for (Meeting meeting : meetings) {
                MeetingsRepository meetingsRepository = new MeetingsRepository();
                databaseQueryHelper.addToInsertStatementList(meetingsRepository.createInsertStatement(meeting));
            }
            for (MeetingHistory meetingHistory : meetingHistories) {
                MeetingsHistoryRepository meetingsHistoryRepository = new MeetingsHistoryRepository();
                databaseQueryHelper.addToInsertStatementList(meetingsHistoryRepository.createInsertStatement(meetingHistory));
            }
            for (AnnexedCountry annexedCountry : annexedCountries) {
                AnnexationRepository annexationRepository = new AnnexationRepository();
                databaseQueryHelper.addToInsertStatementList(annexationRepository.createInsertStatement(annexedCountry));
            }
            for (Party party : partyList) {
                PartyRepository partyRepository = new PartyRepository();
                databaseQueryHelper.addToInsertStatementList(partyRepository.createInsertStatement(party));
            }
            for (Storage storage : storageList) {
                StoragesRepository storagesRepository = new StoragesRepository();
                databaseQueryHelper.addToInsertStatementList(storagesRepository.createInsertStatement(storage));
            }
            for (NewspaperNews newspaperNews : newspaperNewsList) {
                NewspaperRepository newspaperRepository = new NewspaperRepository();
                databaseQueryHelper.addToInsertStatementList(newspaperRepository.createInsertStatement(newspaperNews));
            }
            for (Message message : oldMessageList) {
                MessagesRepository messagesRepository = new MessagesRepository();
                databaseQueryHelper.addToInsertStatementList(messagesRepository.createInsertStatement(message));
            }
            // Each casualty becomes one row with the message id, unit type, a side code and the
            // count: "1" for the player, "0" for the opposing country and "2" for the allied army.
            for (MessageWithLosses messageWithLosses : messageWithLossesList) {
                if (messageWithLosses.playerCasualties != null) {
                    Set<ArmyUnitType> playerCasualtiesKeySet = messageWithLosses.playerCasualties.keySet();
                    for (ArmyUnitType armyUnitType : playerCasualtiesKeySet) {
                        MessagesRepository messagesRepository = new MessagesRepository();
                        databaseQueryHelper.addToInsertStatementList(messagesRepository.createInsertStatement(String.valueOf(messageWithLosses.messageId), String.valueOf(armyUnitType), "1", String.valueOf(messageWithLosses.playerCasualties.get(armyUnitType))));
                    }
                }
                // Desertion messages store only the player's casualties.
                if (messageWithLosses.getType() != MessageType.DESERTION) {
                    Set<ArmyUnitType> countryCasualtiesKeySet = messageWithLosses.countryCasualties.keySet();
                    for (ArmyUnitType armyUnitType : countryCasualtiesKeySet) {
                        MessagesRepository messagesRepository = new MessagesRepository();
                        databaseQueryHelper.addToInsertStatementList(messagesRepository.createInsertStatement(String.valueOf(messageWithLosses.messageId), String.valueOf(armyUnitType), "0", String.valueOf(messageWithLosses.countryCasualties.get(armyUnitType).toString())));
                    }
                    if(messageWithLosses.alliedArmyCasualties != null) {
                        Set<ArmyUnitType> alliedArmyCasualtiesKeySet = messageWithLosses.alliedArmyCasualties.keySet();
                        for (ArmyUnitType armyUnitType : alliedArmyCasualtiesKeySet) {
                            MessagesRepository messagesRepository = new MessagesRepository();
                            databaseQueryHelper.addToInsertStatementList(messagesRepository.createInsertStatement(String.valueOf(messageWithLosses.messageId), String.valueOf(armyUnitType), "2", String.valueOf(messageWithLosses.alliedArmyCasualties.get(armyUnitType).toString())));
                        }
                    }
                }
            }
            // Each spy report item becomes its own row under the message's id.
            for (SpiesSucceedMessage messageSpies : messageSpiesList) {
                List<SpyReportItem> messageSpiesReport = messageSpies.report;
                for (SpyReportItem spyReportItem : messageSpiesReport) {
                    MessagesRepository messagesRepository = new MessagesRepository();
                    databaseQueryHelper.addToInsertStatementList(messagesRepository.createInsertStatement(messageSpies.messageId, spyReportItem));
                }
            }
            for (WarWinMessage messageReward : messageRewardList) {
                MessagesRepository messagesRepository = new MessagesRepository();
                databaseQueryHelper.addToInsertStatementList(messagesRepository.createInsertStatement(messageReward));
            }

            // Colonies go to the map colonies table and every other entry to the map countries
            // table.
            for(CountryOnGdx countryOnGdx : countriesOnGdxWithBooleans) {
                if(countryOnGdx.isThisColony()) {
                    MapColoniesRepository mapColoniesRepository = new MapColoniesRepository();
                    databaseQueryHelper.addToInsertStatementList(mapColoniesRepository.createInsertStatement(countryOnGdx));
                } else {
                    MapCountriesRepository mapCountriesRepository = new MapCountriesRepository();
                    databaseQueryHelper.addToInsertStatementList(mapCountriesRepository.createInsertStatement(countryOnGdx));
                }
            }
            for (BorderOnMap borderOnMap : bordersOnMapList) {
                MapBordersRepository mapBordersRepository = new MapBordersRepository();
                databaseQueryHelper.addToInsertStatementList(mapBordersRepository.createInsertStatement(borderOnMap));
            }

            // Social visits and invites are ORed with this device's local state, so a visit
            // recorded on either side is kept.
            SocialVisited socialVisitedFromLocalSave = InAppShopController.getInstance().getSocialVisited();
            SocialVisited newSocialVisited = new SocialVisited();
            newSocialVisited.setFacebookVisited(socialVisited.getFacebookVisited() || socialVisitedFromLocalSave.getFacebookVisited());
            newSocialVisited.setInstagramVisited(socialVisited.getInstagramVisited() || socialVisitedFromLocalSave.getInstagramVisited());
            newSocialVisited.setTwitterVisited(socialVisited.getTwitterVisited() || socialVisitedFromLocalSave.getTwitterVisited());
            newSocialVisited.setVkontakteVisited(socialVisited.getVkontakteVisited() || socialVisitedFromLocalSave.getVkontakteVisited());
            newSocialVisited.setFacebookInvited(socialVisited.getFacebookInvited() || socialVisitedFromLocalSave.getFacebookInvited());
            newSocialVisited.setTwitterInvited(socialVisited.getTwitterInvited() || socialVisitedFromLocalSave.getTwitterInvited());
            newSocialVisited.setVkontakteInvited(socialVisited.getVkontakteInvited() || socialVisitedFromLocalSave.getVkontakteInvited());
            databaseQueryHelper.addToInsertStatementList(new SocialVisitedRepository().createInsertStatement(newSocialVisited));

            // Colonies, colonizations, bandits and their units, big research days, missions, war
            // history, mercenaries and highscores follow.
            for (Colony colony : colonyList) {
                ColonyRepository colonyRepository = new ColonyRepository();
                databaseQueryHelper.addToInsertStatementList(colonyRepository.createInsertStatement(colony));
            }

            for (Colonization colonization : colonizationList) {
                ColonizationRepository colonizationRepository = new ColonizationRepository();
                databaseQueryHelper.addToInsertStatementList(colonizationRepository.createInsertStatement(colonization));
            }

            BanditsRepository banditsRepository = new BanditsRepository();
            for (Bandits bandits : banditsArrayList) {
                databaseQueryHelper.addToInsertStatementList(banditsRepository.createInsertStatement(bandits));

                if (bandits.getArmyUnits() != null) {
                    List<ArmyUnit> banditsArmyUnits = new ArrayList<>(bandits.getArmyUnits());
                    for (int j = banditsArmyUnits.size() - 1; j >= 0; j--) {
                        databaseQueryHelper.addToInsertStatementList((new ArmyUnitRepository()).createInsertStatement(banditsArmyUnits.get(j)));
                    }
                }
            }

            // One row per big research type with its stored day count.
            for (Map.Entry<BigResearchType, Integer> entry : researchHashMap.entrySet()) {
                databaseQueryHelper.addToInsertStatementList(new BigResearchRepository().createInsertStatement(entry.getKey(), entry.getValue()));
            }

            MissionsRepository missionsRepository = new MissionsRepository();

            //if diplomacy This tutorial Finished
            for (Mission mission : missionList) {
                // If old save and DIPLOMACY tutorial finished add complete mission
                if (mission.getMissionType().equals(MissionType.MISSION_DIPLOMACY) && mission.isActive() &&
                        shared.getBoolean("DiplomacyTutorialFinished", false)) {
                    // In a save whose diplomacy tutorial is finished, an active MISSION_DIPLOMACY
                    // entry is replaced by the controller's completed mission of the same type.
                    for (Mission missionLocal : MissionsController.getController().getCompleteMissions()) {
                        if (missionLocal.getMissionType().equals(mission.getMissionType())) {
                            databaseQueryHelper.addToInsertStatementList(missionsRepository.createInsertStatement(missionLocal));
                        }
                    }
                } else {
                    // Every other mission is inserted as loaded.
                    databaseQueryHelper.addToInsertStatementList(missionsRepository.createInsertStatement(mission));
                }
            }

            WarHistoryRepository warHistoryRepository = new WarHistoryRepository();
            for (WarHistory warHistory : warHistoryList) {
                databaseQueryHelper.addToInsertStatementList(warHistoryRepository.createInsertStatement(warHistory));
            }

            for (Mercenaries mercenaries : mercenariesList) {
                MercenariesRepository mercenariesRepository = new MercenariesRepository();
                databaseQueryHelper.addToInsertStatementList(mercenariesRepository.createInsertStatement(mercenaries));
            }

            HighscoreRepository highscoreRepository = new HighscoreRepository();
            for (Map.Entry<HighscoreType, Integer> entry : highscoreList.entrySet()) {
                databaseQueryHelper.addToInsertStatementList(highscoreRepository.createInsertStatement(entry.getKey(), entry.getValue()));
            }

            CountryRepository countryRepository = new CountryRepository();
            // Each other country gets its four resource groups, its trade rates, its army units
            // and then its own row.
            for (Country country : countriesList) {
                MainResources mainResources1 = country.getMainResources();
                databaseQueryHelper.addToInsertStatementList(mainResourcesRepository.createInsertStatement(mainResources1));
                MilitaryResources militaryResources1 = country.getMilitaryResources();
                databaseQueryHelper.addToInsertStatementList(militaryResourcesRepository.createInsertStatement(militaryResources1));
                DomesticResources domesticResources1 = country.getDomesticResources();
                databaseQueryHelper.addToInsertStatementList(domesticResourcesRepository.createInsertStatement(domesticResources1));
                FossilResources fossilResources1 = country.getFossilResources();
                databaseQueryHelper.addToInsertStatementList(fossilResourcesRepository.createInsertStatement(fossilResources1));

                TradeRates tradeRates = country.getTradeRatesNew();
                databaseQueryHelper.addToInsertStatementList(new TradeRatesRepository().createInsertStatement(tradeRates));

                for (ArmyUnit armyUnit : country.getArmyUnits()) {
                    databaseQueryHelper.addToInsertStatementList(new ArmyUnitRepository().createInsertStatement(armyUnit));
                }

                databaseQueryHelper.addToInsertStatementList(countryRepository.createInsertStatement(country));
            }
        } catch (IOException e) {
            // Jackson's JsonProcessingException is an IOException and lands here. On either error
            // the remaining reads and inserts are skipped. The queued drops and inserts are then
            // discarded and the current game is started again.
            KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Error: " + e.getMessage());
            // Jackson read errors land here as IOException, and JSON key errors in the next catch.
            e.printStackTrace();
            loadFailed = true;
        } catch (JSONException e) {
            KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Error: " + e.getMessage());
            e.printStackTrace();
            loadFailed = true;
        }

        // The query helper is replaced before returning, and the game starts as a cloud load with
        // the local data.
        if (loadFailed) {
            databaseQueryHelper = new DatabaseQueryHelper();
            startGame(loadingCloudListener, false, true);
            return;
        }

        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Transaction list creation finished, executing transaction");
        // Runs every queued drop and insert together.
        databaseQueryHelper.loadGameStateInTransaction();
        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Transaction executed!");

        InAppShopPurchasesRepository inAppShopPurchasesRepository = new InAppShopPurchasesRepository();
        // This device's non-consumable purchases are saved again after the transaction has
        // replaced the purchases table.
        inAppShopPurchasesRepository.save(inAppShopController.getNonConsumablePurchases());

        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Reseting controllers");
        // The player country is dropped and every controller reset, so they reload their state
        // from the new tables; the backstack is cleared with them.
        PlayerCountry.dropPlayerCountry();
        CalendarController.getInstance().reset();
        PlayerCountryController.getInstance().reset();
        CountriesController.getInstance().reset();
        FossilResourcesController.getInstance().reset();
        PopulationController.getInstance().reset();
        ArmyBuildingController.getInstance().reset();
        DraftController.getInstance().reset();
        MilitaryResourcesController.getInstance().reset();
        FossilBuildingController.getInstance().reset();
        DomesticBuildingController.getInstance().reset();
        DomesticResourcesController.getInstance().reset();
        SpiesController.getInstance().reset();
        SaboteurController.getInstance().reset();
        DrillLevelController.getInstance().reset();
        TradeController.getInstance().reset();
        AnnexationController.getInstance().reset();
        DiplomacyController.getInstance().reset();
        RatingController.getInstance().reset();
        InvasionController.getInstance().reset();
        CaravanController.getInstance().reset();
        TributeController.getInstance().reset();
        ResearchController.getInstance().reset();
        EventController.getInstance().reset();
        LawsController.getInstance().reset();
        ReligionController.getInstance().reset();
        MeetingsController.getInstance().reset();
        OfficersController.getInstance().reset();
        PartyController.getInstance().reset();
        StatisticsController.getInstance().reset();
        StorageController.getInstance().reset();
        InAppShopController.getInstance().reset();
        NewspaperController.getInstance().reset();
        NewsController.getInstance().reset();
        MessagesController.getInstance().reset();
        MapController.getInstance().reset();
        AdsController.getInstance().reset();
        ColoniesController.getInstance().reset();
        BanditsController.getInstance().reset();
        BigResearchController.getInstance().reset();
        MissionsController.getInstance().reset();
        AchievementController.getInstance().reset();
        MercenariesController.getInstance().reset();
        AlliedArmyController.getInstance().reset();
        WarHistoryController.getInstance().reset();
        HighscoreController.getInstance().reset();
        backstack.clear();

        KievanLog.google("GoogleCloudSave GameEngineController -> loadGameFromCloud() Starting game");

        // The loaded player id becomes the current one and is stored as the last played country.
        playerCountryId = playerId;

        SharedPreferences sharedPreferences = getContext().getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("LastPlayedCountryId", playerCountryId).apply();

        // startGame rebuilds the observers, resumes the calendar display and closes the loading
        // dialog.
        startGame(loadingCloudListener, false, true);
    }

    /**
     * Starts a new game on the same device. It wipes every game table at once, writes a fresh game
     * date and the device's purchases, resets every controller and the tutorial state, marks a
     * first start and clears the victory and first-loss flags. startGame then finishes as a
     * restart.
     */
    public void restartGame(RestartLoadingListener loadingListener) {
        long appStartTime = System.currentTimeMillis();

        Context context = getContext().getApplicationContext();
        SharedPreferences shared = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

        // Marks the restart in progress; startGame clears this flag again.
        shared.edit().putBoolean("RestartLoadingStatus", true).apply();

        currentLoadingListener = loadingListener;
        if (loadingListener != null) {
            loadingListener.addProgress(1);
        }

        KievanLog.main("GameEngineController -> restartGame()");
        CalendarController calendarController = CalendarController.getInstance();
        calendarController.pauseGame();
        // With the observer list empty, no controller is notified of a day while data is being
        // dropped.
        observers.clear();

        // The drops run at once through executeInTransaction, with no inserts queued after them.
        addDropStatementsToTransaction();
        databaseQueryHelper.executeInTransaction();

        // The 3D battle save is disposed here and its reference cleared further down.
        if (save3DGameController != null) {
            save3DGameController.dispose();
        }

        Calendar calendar = Calendar.getInstance();

        // The new game starts on 1 January 862; Calendar months start at zero, matching the 0
        // passed to GameTime.
        calendar.set(Calendar.YEAR, 862);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendarController.setCurrentDate(calendar);
        // The play button passed here is replaced by the pause button a few steps later.
        calendarController.setTime(new GameTime(862, 0, 1, R.id.playButton, 0));
        calendarController.setBugfixDoubleWin(false);
        GameTimeRepository timeRepository = new GameTimeRepository();
        timeRepository.save(calendarController.getGameTime());
        // Non-consumable purchases are written back so they survive the wipe.
        InAppShopPurchases purchasesCurrent = inAppShopController.getNonConsumablePurchases();
        InAppShopPurchasesRepository purchasesRepository = new InAppShopPurchasesRepository();
        purchasesRepository.save(purchasesCurrent);

        if (loadingListener != null) {
            loadingListener.addProgress(1);
        }
        // The game is paused again after the save, so it stays paused until the player starts it.
        calendarController.setCheckedButton(R.id.pauseButton);
        calendarController.pauseGame();

        // Same reset order as the cloud load, without the calendar reset but with the tutorial
        // state reset and the 3D save controller cleared.
        PlayerCountry.dropPlayerCountry();
        PlayerCountryController.getInstance().reset();
        CountriesController.getInstance().reset();
        FossilResourcesController.getInstance().reset();
        PopulationController.getInstance().reset();
        ArmyBuildingController.getInstance().reset();
        DraftController.getInstance().reset();
        MilitaryResourcesController.getInstance().reset();
        FossilBuildingController.getInstance().reset();
        DomesticBuildingController.getInstance().reset();
        DomesticResourcesController.getInstance().reset();
        SpiesController.getInstance().reset();
        SaboteurController.getInstance().reset();
        DrillLevelController.getInstance().reset();
        TradeController.getInstance().reset();
        AnnexationController.getInstance().reset();
        DiplomacyController.getInstance().reset();
        RatingController.getInstance().reset();
        InvasionController.getInstance().reset();
        CaravanController.getInstance().reset();
        TributeController.getInstance().reset();
        ResearchController.getInstance().reset();
        EventController.getInstance().reset();
        LawsController.getInstance().reset();
        ReligionController.getInstance().reset();
        MeetingsController.getInstance().reset();
        OfficersController.getInstance().reset();
        PartyController.getInstance().reset();
        StatisticsController.getInstance().reset();
        StorageController.getInstance().reset();
        InAppShopController.getInstance().reset();
        NewspaperController.getInstance().reset();
        NewsController.getInstance().reset();
        MessagesController.getInstance().reset();
        MapController.getInstance().reset();
        AdsController.getInstance().reset();
        ColoniesController.getInstance().reset();
        BanditsController.getInstance().reset();
        BigResearchController.getInstance().reset();
        MissionsController.getInstance().reset();
        AchievementController.getInstance().reset();
        MercenariesController.getInstance().reset();
        AlliedArmyController.getInstance().reset();
        WarHistoryController.getInstance().reset();
        HighscoreController.getInstance().reset();
        InteractiveController.getInstance().resetTutorialStartedState();
        save3DGameController = null;
        backstack.clear();

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(2);
        }

        SharedPreferences.Editor editor = shared.edit();
        // Diplomacy setup for the new game is marked as not done yet.
        editor.putBoolean("NewGameDiplomacyInitialised", false).apply();

        // The rating and sale timers restart from now, as they did at construction.
        SellOutInfoController.getInstance().startRateGame = System.currentTimeMillis();
        SellOutInfoController.getInstance().sellOutTime = System.currentTimeMillis();

        // newStart and its preference are set together, so startGame reads true.
        newStart = true;
        shared.edit().putBoolean("FirstStartStatus", newStart).apply();

        // Victory and first-loss flags are cleared; the tutorial flags are left as they are.
        shared.edit().putBoolean("ReligionVictory", false).apply();
        shared.edit().putBoolean("MilitaryVictory", false).apply();
        shared.edit().putBoolean("FirstLossWar", false).apply();

        if (currentLoadingListener != null) {
            currentLoadingListener.addProgress(1);
        }

        double time = System.currentTimeMillis() - appStartTime;
        KievanLog.log(time / 1000 + " seconds for clear gameDate and Controller");

        // Hands over to startGame as a restart, which sets the progress to 3 and clears
        // RestartLoadingStatus.
        startGame(loadingListener, true, false);
    }

    /**
     * 600000 ms is ten minutes since the singleton was built.
     */
    public boolean isAppRunsTenMins() {
        long timeNow = System.currentTimeMillis();
        return (timeNow - appRunTime) >= 600000;
    }

    /**
     * 300000 ms is five minutes since the last recorded interstitial.
     */
    public boolean isShowInterstitialAd() {
        long timeNow = System.currentTimeMillis();
        return (timeNow - adShownTime) >= 300000;
    }

    public void interstitialAdShown() {
        adShownTime = System.currentTimeMillis();
    }

    /**
     * Queues a drop for each game table on the query helper, without running any of them. Callers
     * run them with executeInTransaction or loadGameStateInTransaction. It first empties the
     * pending update queues, so stale object writes cannot be flushed over the new data.
     */
    private void addDropStatementsToTransaction() {
        clearToDB();
        databaseQueryHelper.addToStatementList(new CountryRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MainResourcesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MilitaryResourcesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new FossilResourcesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new DomesticResourcesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new ArmyBuildingRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new FossilBuildingRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new DomesticBuildingRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new PopulationSegmentRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new ArmyUnitRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new TradeRatesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new PlayerCountryRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new CaravanRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new DivisionRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new GameTimeRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new InvasionRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new QueueItemRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new AnnexationRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new TradeDealsRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new ResearchRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new EventRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new LawsRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new ReligionRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new DiplomacyRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new InAppShopPurchasesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MeetingsRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MeetingsHistoryRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new NewspaperRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new NewsRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new OfficersRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new WarEndDialogRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new PartyRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new StoragesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MessagesRepository().createDropStatement());
        // The messages repository has separate drops for its losses, spy-success and reward
        // tables.
        databaseQueryHelper.addToStatementList(new MessagesRepository().createDropStatementLosses());
        databaseQueryHelper.addToStatementList(new MessagesRepository().createDropStatementSuccesed());
        databaseQueryHelper.addToStatementList(new MapCountriesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MapBordersRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MapColoniesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new ColonyRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new ColonizationRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new BanditsRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MessagesRepository().createDropStatementReward());
        databaseQueryHelper.addToStatementList(new BigResearchRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MissionsRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new AchievementRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new MercenariesRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new AlliedArmyRepository().createDropStatement());
        databaseQueryHelper.addToStatementList(new WarHistoryRepository().createDropStatement());

        // DELETE FROM sqlite_sequence resets the AUTOINCREMENT counters of every table, so new
        // rows number from 1 again.
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement resetAutoincrementStatement = sqLiteDatabase.compileStatement("DELETE FROM sqlite_sequence");
        databaseQueryHelper.addToStatementList(resetAutoincrementStatement);
    }

    /**
     * Delivers a new day to each observer in list order, then, unless a restart is in progress,
     * refreshes military actions and checks the two defeat conditions. Low population is checked
     * first; the rating check runs only when population is enough.
     */
    public void updateGameData(Date date) {
        updatingGameState = true;
        KievanLog.timer("GameEngineController -> updateGameData()");

        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).dayChangedEvent(date);
        }

        if (!restartInProcess) {

            UpdatesListener.update(MilitaryActionsUpdated.class);

            // The population floor is the player country's CountryConstants.populations entry
            // divided by 15. Example: an entry of 150000 ends the game once the player cannot
            // cover 10000.
            double populationCount = CountryConstants.populations[PlayerCountry.getInstance().getId()] / 15.0;
            if (!PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.POPULATION, BigDecimal.valueOf(populationCount))) {
                KievanLog.timer("GameEngineController -> game over, low population");
                gameOverByPopulation();
            } else if (PlayerCountry.getInstance().getMainResources().getRating() < 1) {
                KievanLog.timer("GameEngineController -> game over, low rating");
                gameOverByRating();
            }
        }

        updatingGameState = false;
    }

    /**
     * Only when a BaseActivity is bound: clicks are blocked, then on the UI thread the rating view
     * updates, the defeat cause is stored as RATING, the game time is marked defeated and saved,
     * and DEFEAT is raised with false.
     */
    public void gameOverByRating() {
        if (mContext instanceof BaseActivity) {
            disableClicks();
            runOnUiThread(() -> {
                if (mContext instanceof BaseActivity) {
                    ((BaseActivity) mContext).updateRatingUI();
                }

                Context context = getContext().getApplicationContext();
                SharedPreferences shared = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                shared.edit().putString("DefeatCause", "RATING").apply();
                CalendarController.getInstance().getGameTime().setIsDefeated(1);
                GameTimeRepository timeRepository = new GameTimeRepository();
                timeRepository.update(CalendarController.getInstance().getGameTime());

                onEvent(EventType.DEFEAT, new BundleUtil().bool(false).get());
            });
        }
    }

    /**
     * Same as the rating defeat, but the population view is refreshed first, the cause is
     * POPULATION and the DEFEAT bundle carries true.
     */
    public void gameOverByPopulation() {
        if (mContext instanceof BaseActivity) {
            disableClicks();
            UpdatesListener.update(PopulationUpdated.class);
            runOnUiThread(() -> {

                Context context = getContext().getApplicationContext();
                SharedPreferences shared = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                shared.edit().putString("DefeatCause", "POPULATION").apply();
                CalendarController.getInstance().getGameTime().setIsDefeated(1);
                GameTimeRepository timeRepository = new GameTimeRepository();
                timeRepository.update(CalendarController.getInstance().getGameTime());

                onEvent(EventType.DEFEAT, new BundleUtil().bool(true).get());
            });
        }
    }

    /**
     * Ignores an observer already in the list, so repeated calls keep the first position.
     */
    public void addObserver(GameControllerObserver observer) {
        if (!observers.contains(observer)) {
            KievanLog.main("GameEngineController -> added observer: " + observer.toString());
            observers.add(observer);
        }
    }

    public static boolean isRestartInProcess() {
        return restartInProcess;
    }

    public boolean isCloudRestartInProcess() {
        return cloudRestartInProcess;
    }

    public static boolean isControllerRestarted() {
        return controllersRestarted;
    }

    public void setControllerRestarted(boolean restartedState) {
        controllersRestarted = restartedState;
    }

    public void setRestartInProcess(boolean state) {
        restartInProcess = state;
    }

    public void setCloudRestartInProcess(boolean state) {
        cloudRestartInProcess = state;
    }

    /**
     * Returns the flag that updateGameData sets during its day loop.
     */
    synchronized public boolean isUpdatingGameState() {
        return updatingGameState;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getMapTooltip() {
        return mapTooltip;
    }

    public int getMap3DTooltip() {
        return map3DTooltip;
    }

    /**
     * Picks a new 2D tooltip index in the range given to RandomHelper, the same range the
     * constructor uses.
     */
    public void randomizeMapTooltip(){
        mapTooltip = RandomHelper.randomBetween(1, 19);
    }

    public void randomize3DMapToolTip(){
        map3DTooltip = RandomHelper.randomBetween(1, 6);
    }

    public boolean isMapLoading() {
        return mapLoading;
    }

    public void setMapLoading(boolean mapLoading) {
        this.mapLoading = mapLoading;
    }

    public boolean isMapActive() {
        return mapActive;
    }

    public void setMapActive(boolean mapActive) {
        this.mapActive = mapActive;
    }

    public boolean isBackPressedActive() {
        return backPressedActive;
    }

    public void setBackPressedActive(boolean status) {
        this.backPressedActive = status;
    }

    public EnumMap<FossilBuildingType, Boolean> getUnavailableFossilResourcesAfterUpdate() {
        return unavailableFossilResources;
    }

    public void setUnavailableFossilResourcesAfterUpdate(EnumMap<FossilBuildingType, Boolean> unavailableFossilResources) {
        this.unavailableFossilResources = unavailableFossilResources;
    }

    /*SQL UPDATE DATABASE*/
    public static void addUpdateToDB(Savable savable) {
        if (savable == null) {
            KievanLog.error("SQL: GameEngineController -> addUpdateToDB(Savable): NULL savable");
            return;
        }
        // Queued objects are keyed by toString, so a second object with the same key replaces the
        // first. All queue methods lock updateDB and drop their input while a cloud restart is in
        // progress.
        synchronized (ourInstance.updateDB) {
            if (!cloudRestartInProcess) {
                ourInstance.updateDB.put(savable.toString(), savable);
            }
        }
    }

    public static void addUpdateToDB(String savable) {
        if (savable == null) {
            KievanLog.error("SQL: GameEngineController -> addUpdateToDB(String): NULL savable");
            return;
        }
        // Strings are appended in order, under the same lock as the object map.
        synchronized (ourInstance.updateDB) {
            if (!cloudRestartInProcess) {
                ourInstance.updateStringDB.add(savable);
            }
        }
    }

    public static void addUpdateToDB(List<String> savable) {
        if (savable == null) {
            KievanLog.error("SQL: GameEngineController -> addUpdateToDB(List<String>): NULL savable");
            return;
        }
        synchronized (ourInstance.updateDB) {
            if (!cloudRestartInProcess) {
                ourInstance.updateStringDB.addAll(savable);
            }
        }
    }

    public static void addSaveToDB(SQLiteStatement savable) {
        if (savable == null) {
            KievanLog.error("SQL: GameEngineController -> addSaveToDB(SQLiteStatement): NULL savable");
            return;
        }
        // Inserts and deletes are queued under the same lock and cleared at the same flush.
        synchronized (ourInstance.updateDB) {
            if (!cloudRestartInProcess) {
                ourInstance.saveDB.add(savable);
            }
        }
    }

    public static void addDeleteToDB(SQLiteStatement savable) {
        if (savable == null) {
            KievanLog.error("SQL: GameEngineController -> addDeleteToDB(SQLiteStatement): NULL savable");
            return;
        }
        synchronized (ourInstance.updateDB) {
            if (!cloudRestartInProcess) {
                ourInstance.deleteDB.add(savable);
            }
        }
    }

    /**
     * Hands all four queues to one DatabaseRepositoryImpl transaction and then clears them under
     * the same lock, so nothing can be queued between the write and the clear.
     */
    public static void executeUpdateToDB() {
        synchronized (ourInstance.updateDB) {
            DatabaseRepositoryImpl databaseRepositoryImpl = new DatabaseRepositoryImpl();
            databaseRepositoryImpl.startTransaction(ourInstance.updateDB, ourInstance.updateStringDB, ourInstance.saveDB, ourInstance.deleteDB);
            ourInstance.updateDB.clear();
            ourInstance.updateStringDB.clear();
            ourInstance.saveDB.clear();
            ourInstance.deleteDB.clear();
        }
    }

    /**
     * Discards everything pending without writing it.
     */
    public static void clearToDB() {
        synchronized (ourInstance.updateDB) {
            ourInstance.updateDB.clear();
            ourInstance.updateStringDB.clear();
            ourInstance.saveDB.clear();
            ourInstance.deleteDB.clear();
        }
    }

    // touches are blocked by setting FLAG_NOT_TOUCHABLE on the window and allowed again by clearing it
    public static void disableClicksTemporary(int time) {
        // Touches are blocked right away on the calling thread and unblocked by the timer after
        // time milliseconds, with disabledClick tracking the same state.
        BaseActivity.disabledClick = true;
        ((BaseActivity) GameEngineController.getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        TimerController.postDelayed(() -> {
            ((BaseActivity) GameEngineController.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            BaseActivity.disabledClick = false;
        }, time);
    }

    /**
     * Does nothing unless a BaseActivity is bound; the window flag is set on the UI thread, while
     * disabledClick is set at once.
     */
    public static void disableClicks() {
        if (getContext() instanceof BaseActivity) {
            BaseActivity.disabledClick = true;
            runOnUiThread(() -> ((BaseActivity) GameEngineController.getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        }
    }

    /**
     * The reverse of disableClicks, with the same BaseActivity check.
     */
    public static void enableClicks() {
        if (getContext() instanceof BaseActivity) {
            BaseActivity.disabledClick = false;
            runOnUiThread(() -> ((BaseActivity) GameEngineController.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        }
    }

    /**
     * Events reach the activity only when a BaseActivity is bound; otherwise they are dropped.
     */
    public static void onEvent(EventType type, Bundle bundle) {
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).onEvent(type, bundle);
        }
    }

    /*RESOURCES HELPER*/
    public static void runOnUiThread(Runnable runnable) {
        // The runnable is dropped without running when the bound context is not an
        // AppCompatActivity.
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity)context).runOnUiThread(runnable);
        }
    }
    /**
     * These resource helpers read mContext directly, so a context must be bound first.
     */
    public static String getString(int resourceId) {
        return mContext.getString(resourceId);
    }
    public static String getString(int resourceId, Object... formatArgs) {
        return mContext.getString(resourceId, formatArgs);
    }
    public static int getColor(int id) {
        return ContextCompat.getColor(mContext, id);
    }
    public static Drawable getDrawable(int resourceId) { return ResourcesCompat.getDrawable(mContext.getResources(), resourceId, null); }

    /*STACK HELPER*/
    public static StackElement getTopActivity() {
        // Index 0 is the top of the stack; returns null when the stack is empty.
        if (backstack.size() > 0) {
            return backstack.get(0);
        }
        return null;
    }

    /**
     * Entries added from an activity carry FLAG_ACTIVITY_NO_HISTORY.
     */
    public static void addActivityToStack(Activity activity) {
        StackElement element = new StackElement(activity.getClass());
        element.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
        addActivity(element);
    }

    /**
     * An entry whose activity class is already present is moved to the top as the new element;
     * otherwise the element is added at the top.
     */
    public static void addActivity(StackElement element) {
        KievanLog.main("GameEngineController -> addActivity - " + element.getName().getName());
        boolean isNew = true;
        for (int i = 0; i < backstack.size(); i++) {
            if (backstack.get(i).getName().equals(element.getName())) {
                backstack.remove(i);
                backstack.add(0, element);
                isNew = false;
                break;
            }
        }
        if (isNew) {
            backstack.add(0, element);
        }
    }

    /**
     * Removes the first entry with the same activity class, if there is one.
     */
    public static void removeActivity(StackElement element) {
        KievanLog.main("GameEngineController -> removeActivity - " + element.getName().getName());

        for (int i = 0; i < backstack.size(); i++) {
            if (backstack.get(i).getName().equals(element.getName())) {
                backstack.remove(i);
                break;
            }
        }
    }

    public static void removeTopActivity() {
        if (backstack.size() > 0) {
            backstack.remove(0);
        }
    }

    public static void clearBackStack() {
        backstack.clear();
    }

    public static int sizeBackStack() {
        return backstack.size();
    }

    /**
     * Rebuilds an Intent for the top entry, or returns null for an empty stack or the
     * PlayerCountryInfoDialog. Numeric fields are copied when they are -1 or greater and the tab
     * id when it is 0 or greater, so smaller values count as unset; object fields are copied when
     * not null.
     */
    public static Intent getIntentFromBackstack() {
        Intent intent = null;
        StackElement element = GameEngineController.getTopActivity();
        if (element != null) {
            String activityName = String.valueOf(element.getName());
            // The class name is compared in its "class ..." toString form.
            if (!activityName.equals("class com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog")) {
                Context context = GameEngineController.getContext();
                intent = new Intent(context, element.getName());
                if (element.getFlag() >= -1) {
                    intent.setFlags(element.getFlag());
                }
                if (element.isBanditsInfluence()) {
                    intent.putExtra("isBanditsInfluence", true);
                }
                if (element.isCreateCaravan()) {
                    intent.putExtra("createCaravan", true);
                }
                if (element.getActionId() >= -1) {
                    intent.putExtra("actionId", element.getActionId());
                }
                if (element.getCountryId() >= -1) {
                    intent.putExtra("countryId", element.getCountryId());
                }
                if (element.getInvasionId() >= -1) {
                    intent.putExtra("invasionId", element.getInvasionId());
                }
                if (element.getLastSpeed() >= -1) {
                    intent.putExtra("LastSpeed", element.getLastSpeed());
                }
                if (element.getActionType() != null) {
                    intent.putExtra("actionType", element.getActionType());
                }
                if (element.getCoefTrade() != null) {
                    intent.putExtra("coefTrade", element.getCoefTrade());
                }
                if (element.getMission() != null) {
                    intent.putExtra("mission", element.getMission());
                }
                if (element.getResourcesOffer() != null) {
                    intent.putExtra("ResourcesOffer", element.getResourcesOffer());
                }
                if(element.getBanditsType() != null) {
                    intent.putExtra("banditsType", element.getBanditsType());
                }
                if(element.getBigResearchGdxType() != null) {
                    intent.putExtra("BigResearchGdxType", element.getBigResearchGdxType());
                }
                if(element.getCountryType() != null) {
                    intent.putExtra("OrderCountryType", element.getCountryType());
                }
                if(element.getDialogType() != null) {
                    intent.putExtra("ParleyDialogType", element.getDialogType());
                }
                if(element.getTabId() >= 0) {
                    intent.putExtra("tabId", element.getTabId());
                }
            }
        }
        return intent;
    }

    /**
     * After layout, re-sets the TextView text with explicit line breaks
     * at the ends of the laid-out lines.
     * @param textView
     *        target textView, where add multiline text
     *
     */
    public static void editTextViewForMultiLines(TextView textView){
        // Waits 100 ms so the layout exists. Each line runs from the previous line's end to
        // getLineEnd(i), and "\n" goes between lines but not after the last. Example: "ab cd" laid
        // out as "ab " and "cd" becomes "ab \ncd". Text with no laid-out lines is left as it is.
        TimerController.postDelayed(() -> {
            Layout layout = textView.getLayout();
            String text = textView.getText().toString();
            String result = "";
            int last = 0;
            if(textView.getLineCount() > 0) {
                for (int i = 0; i < textView.getLineCount(); i++) {
                    int end = layout.getLineEnd(i);
                    String line = text.substring(last, end);
                    last = end;
                    result = result + line + (i != textView.getLineCount() - 1 ? "\n" : "");
                }
                textView.setText(result);
            }
        }, 100);
    }

    /**
     * check if the current locale is an eastern one
     * @return boolean
     */
    public boolean isEast(){
        // Only the locale codes "ar", "zh" and "ja" count as eastern.
        Context context = getContext();
        String mCurrentLanguageCode = context.getString(R.string.curent_locale);
        return mCurrentLanguageCode.equals("ar") ||
                mCurrentLanguageCode.equals("zh") ||
                mCurrentLanguageCode.equals("ja");

    }

    /**
     * Dismisses every BaseDialog and other DialogFragment among the bound activity's fragments;
     * the context must be a BaseActivity.
     */
    public void closeAllDialogs() {
        BaseActivity activity = (BaseActivity) mContext;
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseDialog) {
                ((BaseDialog) fragment).dismiss();
            } else if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * A missing ConnectivityManager or no active network counts as offline.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True when no 3D repository exists yet, the map is not open, or the bound context is already
     * the 3D map screen.
     */
    public static boolean isNotStartGameWith3DBattle(){
        return save3DRepository == null || !UserSettingsController.getInstance().getMapOpen() || mContext instanceof Map3DActivity;
    }

    /**
     * Returns false, meaning a dialog may open, only when all of these hold: the bound context is
     * not the 3D map; there is no invasion count, pending war end or saved 3D battle; no
     * additional tutorial or tutorial step is active; the activity is not finishing; getShowSell
     * is true; no restart is running; and no subscription click is pending. Otherwise returns
     * true.
     */
    public static boolean isNotAvailableStartAnyDialog() {
        return (!(GameEngineController.getContext() instanceof Map3DActivity)
                && !(InvasionController.getInstance().getInvasionCount().size() > 0 || InvasionController.getInstance().getCurrentWarEnd() != null || getSave3DRepository().isSaved()
                || InteractiveController.getInstance().isAdditionalTutorialStarted()
                || InteractiveController.getInstance().getStep() != 0
                || mContext instanceof AppCompatActivity && ((AppCompatActivity) mContext).isFinishing())
                && UpdatesListener.getShowSell()
                && !restartInProcess
                && !HighlightController.getInstance().subscriptionNeedClick) ? false: true;
    }
}
