/*
 * Central game singleton that wires up the game's controllers, drives each in-game day and saves
 * or resets the whole game state. startGame builds the controllers in a fixed order, registers
 * most of them as observers and pushes the first UI refresh to the current context. On each day
 * change, updateGameData notifies the observers in registration order and then checks the two
 * defeat conditions. saveGame gathers one update string per saved record from the controllers and
 * the player's country and writes them in a single batch, while restartGame drops every table,
 * resets the date and then calls startGame. The Context is shared static state, so
 * getInstance(Context) or bindContext must run before startGame.
 */
package com.garvavo.kievanrus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.SplashActivity;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.CitiesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.DomesticResourcesController;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.DrillLevelController;
import com.garvavo.kievanrus.controllers.EventController;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MilitaryResourcesController;
import com.garvavo.kievanrus.controllers.NewsController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.controllers.PlayerCountryController;
import com.garvavo.kievanrus.controllers.PopulationController;
import com.garvavo.kievanrus.controllers.RatingController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.ResearchController;
import com.garvavo.kievanrus.controllers.RulerController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.controllers.SettingsController;
import com.garvavo.kievanrus.controllers.SpiesController;
import com.garvavo.kievanrus.controllers.TradeController;
import com.garvavo.kievanrus.controllers.TributeController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.CurrentDateUpdated;
import com.garvavo.kievanrus.interfaces.DataLoadingListener;
import com.garvavo.kievanrus.interfaces.DatabaseRepository;
import com.garvavo.kievanrus.interfaces.EventListener;
import com.garvavo.kievanrus.interfaces.GameSpeedUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.interfaces.NewsUpdated;
import com.garvavo.kievanrus.interfaces.PopulationChangedListener;
import com.garvavo.kievanrus.interfaces.ResourcesUpdated;
import com.garvavo.kievanrus.interfaces.RestartLoadingListener;
import com.garvavo.kievanrus.interfaces.RulerChangedListener;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.GameTime;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.Settings;
import com.garvavo.kievanrus.observer.GameControllerObservable;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.CaravanRepository;
import com.garvavo.kievanrus.repository.CitiesRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.repository.DivisionRepository;
import com.garvavo.kievanrus.repository.EventRepository;
import com.garvavo.kievanrus.repository.GameTimeRepository;
import com.garvavo.kievanrus.repository.InAppShopPurchasesRepository;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.LawsRepository;
import com.garvavo.kievanrus.repository.MeetingsHistoryRepository;
import com.garvavo.kievanrus.repository.MeetingsRepository;
import com.garvavo.kievanrus.repository.NewsRepository;
import com.garvavo.kievanrus.repository.OfficersRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.repository.ReligionRepository;
import com.garvavo.kievanrus.repository.ResearchRepository;
import com.garvavo.kievanrus.repository.RulerRepository;
import com.garvavo.kievanrus.repository.TradeCoefficientsRepository;
import com.garvavo.kievanrus.repository.TradeDealsRepository;
import com.garvavo.kievanrus.repository.WarEndDialogRepository;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the observer list behind GameControllerObservable and fans each updateGameData call out to
 * it. The controllers themselves live in static fields that are replaced on every start.
 */
public class GameEngineController implements GameControllerObservable {

    /**
     * Created eagerly when the class loads, so the constructor, and with it the first startTime,
     * runs at that moment rather than on the first getInstance call.
     */
    private static final GameEngineController ourInstance = new GameEngineController();
    /**
     * Created in startGame, or in restartGame if still null. saveGame and the defeat branches of
     * updateGameData dereference it, so they need a prior start.
     */
    private static DatabaseRepository databaseRepository;
    /**
     * Created lazily on the first startGame only and then kept across restarts, so
     * getDisplayMetrics returns null until a game has started.
     */
    private static DisplayMetricsHelper displayMetrics;

    /**
     * Every controller field is reassigned by each startGame call, and every getter returns the
     * instance from the latest start, or null before the first.
     */
    private static ArmyBuildingController armyBuildingController;
    private static InvasionController invasionController;
    private static TradeController tradeController;
    private static InAppShopController inAppShopController;
    private static SettingsController settingsController;
    private static CaravanController caravanController;
    private static LawsController lawsController;
    private static NewsController newsController;
    private static TributeController tributeController;
    private static ResearchController researchController;
    private static DrillLevelController drillLevelController;
    private static SaboteurController saboteurController;
    private static DiplomacyController diplomacyController;
    private static EventController eventController;
    private static ReligionController religionController;
    private static MeetingsController meetingsController;
    private static OfficersController officersController;
    private static DraftController draftController;
    private static FossilBuildingController fossilBuildingController;
    private static DomesticBuildingController domesticBuildingController;
    private static MilitaryResourcesController militaryResourcesController;
    private static SpiesController spiesController;
    private static CountriesController countriesController;
    private static CitiesController citiesController;
    private static AnnexationController annexationController;

    /**
     * The single Context shared by all methods. getInstance(Context) and bindContext replace it,
     * and startGame, restartGame and updateGameData cast it to listener interfaces after
     * instanceof checks.
     */
    private static Context mContext;

    /**
     * Notified by index in insertion order from updateGameData. Both startGame and restartGame
     * empty it before registering fresh controllers.
     */
    private final ArrayList<GameControllerObserver> observers = new ArrayList<>();

    /**
     * Set at construction and reset by restartGame. It is the base for isAppRunsTenMins and for
     * the first rating prompt.
     */
    private long startTime;
    /**
     * Wall-clock millis of the last rating prompt, with 0 meaning none yet. showRateGame reloads
     * it from settings on every day change.
     */
    private static long lastRateTime;
    /**
     * Overwritten from settings on each showRateGame call, so a value set through setShowRate
     * lasts only until the next day change.
     */
    private static boolean showRate;

    /**
     * Replaces the shared context on every call, even when the game is already running, and then
     * returns the singleton.
     */
    public static GameEngineController getInstance(Context vContext) {
        KievanLog.main("GameEngineController initializing");

        mContext = vContext;

        return ourInstance;
    }

    /**
     * Returns the singleton and leaves the context unchanged.
     */
    public static GameEngineController getInstance() {
        return ourInstance;
    }

    private GameEngineController() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Fake loading progress. Each tick adds a random 0 to 14 to this task's own counter and
     * reports it only while it is at most 95, so the bar never shows 100 before the game is
     * loaded. For example, draws of 10, 14 and 3 report 10, 24 and 27. Once the counter passes 95
     * the task keeps running but stays silent until its timer is cancelled.
     */
    private TimerTask getProgressBarTimerTask(final DataLoadingListener loadingListener) {
        return new TimerTask() {
            int currentProgress = 0;

            @Override
            public void run() {
                // A new Random is built on every tick, so the sequence is not reproducible between
                // runs.
                Random rand = new Random();

                currentProgress += rand.nextInt(15);
                if (currentProgress <= 95) {
                    loadingListener.onProgressChanged(currentProgress);
                }
            }

        };
    }

    /**
     * Same random progress scheme as the other overload, but reported through
     * onLoadingProgressChanged. This is the overload startGame schedules.
     */
    private TimerTask getProgressBarTimerTask(final RestartLoadingListener loadingListener) {
        return new TimerTask() {
            int currentProgress = 0;

            @Override
            public void run() {
                Random rand = new Random();

                currentProgress += rand.nextInt(15);
                if (currentProgress <= 95) {
                    loadingListener.onLoadingProgressChanged(currentProgress);
                }
            }

        };
    }

    /**
     * Builds and registers the controllers on the calling thread while a background Timer sends
     * progress ticks. It then refreshes the UI through the context's listener interfaces, stops
     * the timer, reports gameLoaded, selects the play button and saves the time, in that order.
     */
    public void startGame(final RestartLoadingListener loadingListener) {
        KievanLog.main("GameEngineController -> startGame()");
        Timer progressTimer = new Timer();
        // The first tick fires immediately and later ones every 500 ms, each on the Timer's own
        // thread rather than the caller's.
        progressTimer.scheduleAtFixedRate(getProgressBarTimerTask(loadingListener), 0, 500);

        // Only built once, because the null check keeps the helper from a previous start.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetricsHelper(mContext);
        }
        // Removing the list from itself empties it. Without this, a second start would keep
        // ticking the previous start's controllers, since new instances are not caught by the
        // duplicate check in addObserver.
        observers.removeAll(observers);

        // Registration order is notification order in updateGameData, so the ruler controller gets
        // each day first, then the player country controller, and so on down this method.
        RulerController rulerController = new RulerController(mContext);
        addObserver(rulerController);

        PlayerCountryController playerCountryController = new PlayerCountryController();
        addObserver(playerCountryController);

        // A new repository is created on every start and replaces any previous one.
        databaseRepository = new DatabaseRepositoryImpl(mContext);

        CalendarController calendarController = CalendarController.getInstance();

        // The player's id read here ties the army building, draft, military resources, fossil
        // building, domestic building and drill level controllers to the player's country.
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        countriesController = new CountriesController(mContext);
        addObserver(countriesController);

        DomesticResourcesController domesticResourcesController = new DomesticResourcesController();
        addObserver(domesticResourcesController);

        FossilResourcesController fossilResourcesController = new FossilResourcesController();
        addObserver(fossilResourcesController);

        PopulationController populationController = new PopulationController();
        addObserver(populationController);

        armyBuildingController = new ArmyBuildingController(mContext, playerCountry.getId());
        addObserver(armyBuildingController);

        draftController = new DraftController(mContext, playerCountry.getId());
        addObserver(draftController);

        militaryResourcesController = new MilitaryResourcesController(mContext, playerCountry.getId());
        addObserver(militaryResourcesController);

        fossilBuildingController = new FossilBuildingController(mContext, playerCountry.getId());
        addObserver(fossilBuildingController);

        domesticBuildingController = new DomesticBuildingController(mContext, playerCountry.getId());
        addObserver(domesticBuildingController);

        spiesController = new SpiesController(mContext);
        addObserver(spiesController);

        saboteurController = new SaboteurController(mContext);
        addObserver(saboteurController);

        drillLevelController = new DrillLevelController(mContext, playerCountry.getId());
        addObserver(drillLevelController);

        tradeController = new TradeController(mContext);
        addObserver(tradeController);

        // Annexation is built but not registered, so it gets no dayChangedEvent. The in-app shop
        // and settings controllers below are likewise not registered.
        annexationController = new AnnexationController(mContext);

        diplomacyController = new DiplomacyController(mContext);
        addObserver(diplomacyController);

        // The rating controller is reachable only through the observer list, because it has no
        // field or getter.
        RatingController ratingController = new RatingController();
        addObserver(ratingController);

        invasionController = new InvasionController(mContext);
        addObserver(invasionController);

        caravanController = new CaravanController(mContext);
        addObserver(caravanController);

        tributeController = new TributeController(mContext);
        addObserver(tributeController);

        researchController = new ResearchController(mContext);
        addObserver(researchController);

        eventController = new EventController(mContext);
        addObserver(eventController);

        lawsController = new LawsController(mContext);
        addObserver(lawsController);

        religionController = new ReligionController(mContext);
        addObserver(religionController);

        meetingsController = new MeetingsController(mContext);
        addObserver(meetingsController);

        officersController = new OfficersController(mContext);
        addObserver(officersController);

        citiesController = new CitiesController(mContext);
        addObserver(citiesController);

        inAppShopController = new InAppShopController(mContext);

        settingsController = new SettingsController(mContext);

        newsController = new NewsController(mContext);
        addObserver(newsController);

        KievanLog.main("GameEngineController -> Controllers-Observers initialized");

        // Only a context that implements all five interfaces gets the calendar listener and these
        // initial refresh calls. A context missing any one of them gets none of them.
        if (mContext instanceof PopulationChangedListener
                && mContext instanceof CurrentDateUpdated
                && mContext instanceof ResourcesUpdated
                && mContext instanceof RulerChangedListener
                && mContext instanceof GameSpeedUpdated) {
            // The calendar listener is attached only when isPlayed() returns false. The cast
            // assumes the context also implements CalendarOnDayChangedListener, which the check
            // above does not test.
            if (!calendarController.isPlayed()) {
                calendarController.setCalendarListener((CalendarOnDayChangedListener) mContext);
            }
            ((PopulationChangedListener) mContext).populationChanged();
            ((CurrentDateUpdated) mContext).refreshCurrentDate(CalendarController.getInstance().getCurrentDateString());
            ((ResourcesUpdated) mContext).onResourcesUpdated();
            ((RulerChangedListener) mContext).rulerChanged(RulerController.getInstance().getCurrentRuler());
            ((GameSpeedUpdated) mContext).updateGameSpeedSwitch();
        }

        // The news refresh is checked on its own, so it can run even when the five-interface block
        // above was skipped.
        if (mContext instanceof NewsUpdated) {
            ((NewsUpdated) mContext).onNewsUpdated();
        }

        KievanLog.log("CURRENT RESOURCE SET = " + mContext.getString(R.string.resource_set));

        // The timer is stopped before gameLoaded, so no new progress tick starts after loading is
        // reported. A tick that is already running is not interrupted by Timer.cancel.
        progressTimer.cancel();

        // Loaded is reported first, and only then is the calendar's play button selected and the
        // time saved.
        loadingListener.gameLoaded();
        calendarController.setCheckedButton(R.id.playButton);
        calendarController.saveTime();

    }

    public static Context getContext() {
        return mContext;
    }

    /*
     * different activities can be attached as context
     */
    public static void bindContext(Context context) {
        // Replaces only the context. No controller or listener is rebound, so later calls pick up
        // the new context lazily.
        mContext = context;
    }

    public static DisplayMetricsHelper getDisplayMetrics() {
        return displayMetrics;
    }

    /**
     * Delegates to the current countries controller and throws NullPointerException if no game has
     * been started.
     */
    public static List<Country> getCountries() {
        return countriesController.getCountries();
    }

    /**
     * Queues the given amount of an army building type on the player's army building controller.
     */
    public void addArmyBuildingItem(ArmyBuildType type, BigInteger amount) {
        armyBuildingController.addBuildingToQueue(type, amount);
    }

    /**
     * Instance getters hand out the static controller built by the latest startGame. A caller that
     * holds a returned reference across a restart keeps the old, unregistered instance.
     */
    public DraftController getDraftController() {
        return draftController;
    }

    public MilitaryResourcesController getMilitaryResourcesController() {
        return militaryResourcesController;
    }

    public FossilBuildingController getFossilBuildingController() {
        return fossilBuildingController;
    }

    public DomesticBuildingController getDomesticBuildingController() {
        return domesticBuildingController;
    }

    public SpiesController getSpiesController() {
        return spiesController;
    }

    public CountriesController getCountriesController() {
        return countriesController;
    }

    public SaboteurController getSaboteurController() {
        return saboteurController;
    }

    public DrillLevelController getDrillLevelController() {
        return drillLevelController;
    }

    public InvasionController getInvasionController() {
        return invasionController;
    }

    public CaravanController getCaravanController() {
        return caravanController;
    }

    public TradeController getTradeController() {
        return tradeController;
    }

    public ResearchController getResearchController() {
        return researchController;
    }

    public EventController getEventController() {
        return eventController;
    }

    public LawsController getLawsController() {
        return lawsController;
    }

    public ReligionController getReligionController() {
        return religionController;
    }

    public DiplomacyController getDiplomacyController() {
        return diplomacyController;
    }

    public InAppShopController getInAppShopController() {
        return inAppShopController;
    }

    public MeetingsController getMeetingsController() {
        return meetingsController;
    }

    public AnnexationController getAnnexationController() {
        return annexationController;
    }

    public NewsController getNewsController() {
        return newsController;
    }

    public OfficersController getOfficersController() {
        return officersController;
    }

    /**
     * Static accessors like this and getArmyBuildingController work without the singleton
     * reference, but they also return null before the first start.
     */
    public static TributeController getTributeController() {
        return tributeController;
    }

    public static ArmyBuildingController getArmyBuildingController() {
        return armyBuildingController;
    }

    public SettingsController getSettingsController() {
        return settingsController;
    }

    /**
     * Collects one update string per saved record into a list and writes them all through a single
     * databaseRepository.update call. It depends on every controller built by startGame being
     * non-null. The elapsed time is logged at the end.
     */
    public static void saveGame() {
        KievanLog.main("GameEngineController -> saveGame()");
        long tStart = System.currentTimeMillis();

        List<String> updateStrings = new ArrayList<>();

        // Global records come first: purchases, game time, the player's country and its four
        // resource sets, then research.
        updateStrings.add(inAppShopController.getPurchases().getUpdateString());

        CalendarController calendarController = CalendarController.getInstance();
        updateStrings.add(calendarController.getGameTime().getUpdateString());

        PlayerCountry playerCountry = PlayerCountry.getInstance();
        updateStrings.add(playerCountry.getUpdateString());
        updateStrings.add(playerCountry.getMainResources().getUpdateString());
        updateStrings.add(playerCountry.getMilitaryResources().getUpdateString());
        updateStrings.add(playerCountry.getFossilResources().getUpdateString());
        updateStrings.add(playerCountry.getDomesticResources().getUpdateString());

        updateStrings.add(researchController.getResearch().getUpdateString());

        // Each loop re-reads size() and the list on every pass, so it always walks the live lists
        // held by the player's country and the controllers.
        for(int i = 0; i < playerCountry.getArmyBuildings().size(); i++){
            updateStrings.add(playerCountry.getArmyBuildings().get(i).getUpdateString());
        }

        for(int i = 0; i < playerCountry.getFossilBuildings().size(); i++){
            updateStrings.add(playerCountry.getFossilBuildings().get(i).getUpdateString());
        }

        for(int i = 0; i < playerCountry.getPopulationSegments().size(); i++){
            updateStrings.add(playerCountry.getPopulationSegments().get(i).getUpdateString());
        }

        for(int i = 0; i < playerCountry.getDomesticBuildings().size(); i++){
            updateStrings.add(playerCountry.getDomesticBuildings().get(i).getUpdateString());
        }

        for(int i = 0; i < playerCountry.getArmyUnits().size(); i++){
            updateStrings.add(playerCountry.getArmyUnits().get(i).getUpdateString());
        }

        for (int i = 0; i < researchController.getResearchQueue().size(); i++) {
            updateStrings.add(researchController.getResearchQueue().get(i).getUpdateString());
        }

        // Laws and religion are single records, while the loops around them save one string per
        // list element.
        updateStrings.add(lawsController.getLaws().getUpdateString());

        updateStrings.add(religionController.getReligion().getUpdateString());

        for (int i = 0; i < diplomacyController.getDiplomacyAssets().size(); i++) {
            updateStrings.add(diplomacyController.getDiplomacyAssets().get(i).getUpdateString());
        }

        for (int i = 0; i < officersController.getOfficers().size(); i++) {
            updateStrings.add(officersController.getOfficers().get(i).getUpdateString());
        }

        for (int i = 0; i < armyBuildingController.getQueue().size(); i++) {
            updateStrings.add(armyBuildingController.getQueue().get(i).getUpdateString());
        }

        for (int i = 0; i < draftController.getArmyUnitQueueItems().size(); i++) {
            updateStrings.add(draftController.getArmyUnitQueueItems().get(i).getUpdateString());
        }

        for (int i = 0; i < militaryResourcesController.getMilitaryQueueItems().size(); i++) {
            updateStrings.add(militaryResourcesController.getMilitaryQueueItems().get(i).getUpdateString());
        }

        for (int i = 0; i < fossilBuildingController.getFossilBuildingQueueItems().size(); i++) {
            updateStrings.add(fossilBuildingController.getFossilBuildingQueueItems().get(i).getUpdateString());
        }

        for (int i = 0; i < domesticBuildingController.getDomesticBuildingQueueItems().size(); i++) {
            updateStrings.add(domesticBuildingController.getDomesticBuildingQueueItems().get(i).getUpdateString());
        }

        for (int i = 0; i < drillLevelController.getDrillLevelQueueItems().size(); i++) {
            updateStrings.add(drillLevelController.getDrillLevelQueueItems().get(i).getUpdateString());
        }

        for (int i = 0; i < spiesController.getSpyDivisions().size(); i++) {
            updateStrings.add(spiesController.getSpyDivisions().get(i).getUpdateString());
        }

        for (int i = 0; i < saboteurController.getSaboteurDivisions().size(); i++) {
            updateStrings.add(saboteurController.getSaboteurDivisions().get(i).getUpdateString());
        }

        for (int i = 0; i < invasionController.getInvasions().size(); i++) {
            updateStrings.add(invasionController.getInvasions().get(i).getUpdateString());
        }

        for (int i = 0; i < caravanController.getCaravanList().size(); i++) {
            updateStrings.add(caravanController.getCaravanList().get(i).getUpdateString());
        }

        for (int i = 0; i < tradeController.getTradeDeals().size(); i++) {
            updateStrings.add(tradeController.getTradeDeals().get(i).getUpdateString());
        }

        // The trade coefficients are one record saved after the per-deal strings.
        updateStrings.add(tradeController.getTradeCoefficients().getUpdateString());

        for (int i = 0; i < meetingsController.getMeetings().size(); i++) {
            updateStrings.add(meetingsController.getMeetings().get(i).getUpdateString());
        }

        for (int i = 0; i < meetingsController.getMeetingsHistory().size(); i++) {
            updateStrings.add(meetingsController.getMeetingsHistory().get(i).getUpdateString());
        }

        for (int i = 0; i < annexationController.getAnnexedCountries().size(); i++) {
            updateStrings.add(annexationController.getAnnexedCountries().get(i).getUpdateString());
        }

        // The settings record is saved before the per-country data below.
        updateStrings.add(settingsController.getSettings().getUpdateString());

        // For each country in the countries controller, the country row comes first and is
        // followed by its resources, buildings, population segments, units and military queue
        // items.
        for(int i = 0; i < countriesController.getCountries().size(); i++){
            Country country = countriesController.getCountries().get(i);

            updateStrings.add(country.getUpdateString());

            // A null resource set is logged and skipped, so the save still goes ahead without that
            // country's set. Null building, segment, unit or queue lists below are skipped without
            // logging.
            if (country.getMainResources() != null) {
                updateStrings.add(country.getMainResources().getUpdateString());
            } else {
                Log.e("KievanRus", "ERROR, Country getMainResources() == null");
            }

            if (country.getMilitaryResources() != null) {
                updateStrings.add(country.getMilitaryResources().getUpdateString());
            } else {
                Log.e("KievanRus", "ERROR, Country getMilitaryResources() == null");
            }

            if (country.getFossilResources() != null) {
                updateStrings.add(country.getFossilResources().getUpdateString());
            } else {
                Log.e("KievanRus", "ERROR, Country getFossilResources() == null");
            }

            if (country.getDomesticResources() != null) {
                updateStrings.add(country.getDomesticResources().getUpdateString());
            } else {
                Log.e("KievanRus", "ERROR, Country getDomesticResources() == null");
            }

            if (country.getArmyBuildings() != null) {
                for (int j = 0; j < country.getArmyBuildings().size(); j++) {
                    updateStrings.add(country.getArmyBuildings().get(j).getUpdateString());
                }
            }

            if (country.getFossilBuildings() != null) {
                for (int j = 0; j < country.getFossilBuildings().size(); j++) {
                    updateStrings.add(country.getFossilBuildings().get(j).getUpdateString());
                }
            }

            if (country.getPopulationSegments() != null) {
                for(int j = 0; j < country.getPopulationSegments().size(); j++){
                    updateStrings.add(country.getPopulationSegments().get(j).getUpdateString());
                }
            }

            if (country.getArmyUnits() != null) {
                for(int j = 0; j < country.getArmyUnits().size(); j++){
                    updateStrings.add(country.getArmyUnits().get(j).getUpdateString());
                }
            }

            if (country.getCountryMilitaryQueueItems() != null) {
                for(int j = 0; j < country.getCountryMilitaryQueueItems().size(); j++){
                    updateStrings.add(country.getCountryMilitaryQueueItems().get(j).getUpdateString());
                }
            }
        }

        // The event and news controllers each supply a single string, added last.
        updateStrings.add(eventController.getUpdateString());
        updateStrings.add(newsController.getUpdateString());

        // The whole list goes to the repository in one call. How it is applied depends on
        // DatabaseRepository.update.
        databaseRepository.update(updateStrings);

        long tEnd = System.currentTimeMillis();
        long tDelta = tEnd - tStart;
        // Converts milliseconds to seconds, so 1534 ms logs as 1.534 seconds.
        double elapsedSeconds = tDelta / 1000.0;
        KievanLog.log(String.valueOf(elapsedSeconds) + " seconds");
        KievanLog.main("GameEngineController - game saved");

    }

    /**
     * Resets the game in place. It pauses the calendar, clears dialogs and observers, drops every
     * table, resets the game date and saved time, drops the player country, resets a preference
     * flag and then runs startGame with the same listener.
     */
    public void restartGame(final RestartLoadingListener loadingListener) {
        KievanLog.main("GameEngineController -> restartGame()");

        // Pausing first keeps day ticks from reaching the controllers while their tables are being
        // dropped.
        CalendarController.getInstance().pauseGame();

        // Any context other than SplashActivity is cast to BaseActivity, so such a context must
        // extend BaseActivity or this line throws ClassCastException.
        if (!(mContext instanceof SplashActivity)) {
            ((BaseActivity) mContext).clearPendingDialogs();
        }

        // Emptying the list stops the old controllers from receiving day events before startGame
        // registers new ones.
        observers.removeAll(observers);

        dropAllTables();

        // The repository may not exist yet if no game has been started, and it is needed below for
        // dropAutoincrementIndexes.
        if (databaseRepository == null) {
            databaseRepository = new DatabaseRepositoryImpl(mContext);
        }

        ((DatabaseRepositoryImpl)databaseRepository).dropAutoincrementIndexes();

        // Only year, month and day are set to 1 January 862. The hour, minute and other fields
        // keep the current wall-clock values from Calendar.getInstance.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(862, Calendar.JANUARY, 1);
        CalendarController.getInstance().setCurrentDate(currentDate);

        // The reset date is written immediately into the freshly dropped game time table.
        GameTimeRepository gameTimeRepository = new GameTimeRepository(mContext);
        gameTimeRepository.save(CalendarController.getInstance().getGameTime());

        // The pause button is selected and the game paused again after the date reset. startGame
        // later selects the play button.
        CalendarController.getInstance().setCheckedButton(R.id.pauseButton);
        CalendarController.getInstance().pauseGame();

        // Drops the PlayerCountry singleton so the startGame below reads the player's id from
        // whatever getInstance returns after the drop.
        PlayerCountry.dropPlayerCountry();

        // Sets NewGameDiplomacyInitialised to false in the private SharedPrefs file. apply writes
        // it asynchronously.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("NewGameDiplomacyInitialised", false).apply();

        // Resetting startTime restarts both the ten-minute check and the first rating-prompt delay
        // from the restart.
        startTime = System.currentTimeMillis();
        startGame(loadingListener);
    }

    /**
     * 600000 ms is ten minutes since construction or the last restart.
     */
    public boolean isAppRunsTenMins() {
        return System.currentTimeMillis() - startTime >= 600000L;
    }

    /**
     * Persists the time as a string in settings, then updates the cached field. Because
     * showRateGame reloads from settings, the persisted value is the one that counts.
     */
    public static void setLastRateTime(long time) {
        Settings settings = settingsController.getSettings();
        settings.setLastRateTime(String.valueOf(time));
        settingsController.setSettings(settings);

        lastRateTime = time;
    }

    /**
     * Only sets the cached flag, which showRateGame replaces from settings on the next day change.
     */
    public static void setShowRate(boolean showRate) {
        GameEngineController.showRate = showRate;
    }

    /**
     * Runs on every day change. With prompting enabled (showRate == 1), the first prompt comes
     * once 15 minutes (900000 ms) have passed since startTime, and later ones 30 minutes (1800000
     * ms) after lastRateTime. For example, with lastRateTime 0 and 16 minutes since start the
     * prompt fires, while 29 minutes after a previous prompt it does not.
     */
    private void showRateGame() {
        Settings settings = settingsController.getSettings();
        showRate = settings.getShowRate() == 1;
        // Long.valueOf throws NumberFormatException if the stored last rate time is not a plain
        // number.
        lastRateTime = Long.valueOf(settings.getLastRateTime());

        if (showRate) {
            boolean show = false;
            // first prompt after 15 minutes of play, repeated prompts every 30 minutes
            if (lastRateTime == 0 && System.currentTimeMillis() - startTime >= 900000L) {
                show = true;
            } else if (lastRateTime > 0 && (System.currentTimeMillis() - lastRateTime) >= 1800000L) {
                show = true;
            }

            // lastRateTime is not updated here, so once the condition holds the event fires on
            // every day change until setLastRateTime records a new time.
            if (show && mContext instanceof EventListener) {
                ((EventListener) mContext).onEvent(EventType.RATE_GAME, null);
            }
        }
    }

    /**
     * Opens a new repository for each table on the current context and drops it, covering every
     * table listed here.
     */
    public void dropAllTables() {
        CountryRepository countryRepository = new CountryRepository(mContext);
        countryRepository.dropTable();

        PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository(mContext);
        playerCountryRepository.dropTable();

        CaravanRepository caravanRepository = new CaravanRepository(mContext);
        caravanRepository.dropTable();

        DivisionRepository divisionRepository = new DivisionRepository(mContext);
        divisionRepository.dropTable();

        GameTimeRepository gameTimeRepository = new GameTimeRepository(mContext);
        gameTimeRepository.dropTable();

        InvasionRepository invasionRepository = new InvasionRepository(mContext);
        invasionRepository.dropTable();

        QueueItemRepository queueItemRepository = new QueueItemRepository(mContext);
        queueItemRepository.dropTable();

        RulerRepository rulerRepository = new RulerRepository(mContext);
        rulerRepository.dropTable();

        AnnexationRepository annexationRepository = new AnnexationRepository(mContext);
        annexationRepository.dropTable();

        TradeDealsRepository tradeDealsRepository = new TradeDealsRepository(mContext);
        tradeDealsRepository.dropTable();

        TradeCoefficientsRepository tradeCoefficientsRepository = new TradeCoefficientsRepository(mContext);
        tradeCoefficientsRepository.dropTable();

        ResearchRepository researchRepository = new ResearchRepository(mContext);
        researchRepository.dropTable();

        EventRepository eventRepository = new EventRepository(mContext);
        eventRepository.dropTable();

        LawsRepository lawsRepository = new LawsRepository(mContext);
        lawsRepository.dropTable();

        ReligionRepository religionRepository = new ReligionRepository(mContext);
        religionRepository.dropTable();

        DiplomacyRepository diplomacyRepository = new DiplomacyRepository(mContext);
        diplomacyRepository.dropTable();

        InAppShopPurchasesRepository purchasesRepository = new InAppShopPurchasesRepository(mContext);
        purchasesRepository.dropTable();

        // Meetings and meeting history are separate tables, and both are dropped.
        MeetingsRepository meetingsRepository = new MeetingsRepository(mContext);
        meetingsRepository.dropTable();
        MeetingsHistoryRepository meetingsHistoryRepository = new MeetingsHistoryRepository(mContext);
        meetingsHistoryRepository.dropTable();

        NewsRepository newsRepository = new NewsRepository(mContext);
        newsRepository.dropTable();

        OfficersRepository officersRepository = new OfficersRepository(mContext);
        officersRepository.dropTable();

        CitiesRepository citiesRepository = new CitiesRepository(mContext);
        citiesRepository.dropTable();

        WarEndDialogRepository warEndDialogRepository = new WarEndDialogRepository(mContext);
        warEndDialogRepository.dropTable();
    }

    /**
     * Runs once per in-game day. It may post a rating prompt, notifies every observer in
     * registration order, refreshes military UI, then checks the defeat conditions against the
     * state the observers just updated.
     */
    @Override
    public void updateGameData() {
        KievanLog.timer("GameEngineController -> updateGameData()");
        showRateGame();

        // Index-based iteration reads size() on every pass, so an observer added to the list
        // during the loop is also notified on this day.
        for (int i = 0; i < observers.size(); i++) {
            GameControllerObserver gameObserver = observers.get(i);
            gameObserver.dayChangedEvent();
        }

        // The military UI refresh comes after all observers have processed the day.
        if (mContext instanceof MilitaryActionsUpdated) {
            MilitaryActionsUpdated militaryActionsUpdated = (MilitaryActionsUpdated) mContext;

            militaryActionsUpdated.militaryActionsUpdated();
        }

        // Population is checked before rating, so when both fail the cause is POPULATION. For
        // example, a population of 99999 with a rating of 0 reports POPULATION.
        if (PlayerCountry.getInstance().getMainResources().getPopulation().
                compareTo(new BigInteger("100000")) < 0) {
                // population below the minimum ends the game
                KievanLog.timer("GameEngineController -> game over, low population");

                // Defeat takes effect only when the context is an EventListener. Otherwise it is
                // only logged, the game keeps running and the check repeats the next day.
                if (mContext instanceof EventListener) {
                    KievanLog.log("Defeat population");
                    CalendarController.getInstance().pauseGame();

                    // The defeated flag is stored on the shared game time and written both through
                    // the batch update string and through GameTimeRepository.update.
                    GameTime gameTime = CalendarController.getInstance().getGameTime();
                    gameTime.setIsDefeated(1);

                    List<String> updateStrings = new ArrayList<>();
                    updateStrings.add(gameTime.getUpdateString());
                    databaseRepository.update(updateStrings);
                    new GameTimeRepository(mContext).update(gameTime);

                    // The bundle's caused key tells the listener which condition ended the game.
                    Bundle bundle = new Bundle();
                    bundle.putString("caused", "POPULATION");
                    ((EventListener) mContext).onEvent(EventType.DEFEAT, bundle);
                }
        } else if (PlayerCountry.getInstance().getMainResources().getRating() < 1) {
                // rating below 1 ends the game
                KievanLog.timer("GameEngineController -> game over, low rating");

                // Rating below 1 means 0 or negative. This branch pauses, stores the defeated flag
                // through the batch update only and reports the cause as RATING.
                if (mContext instanceof EventListener) {
                    KievanLog.log("Defeat rating");
                    CalendarController.getInstance().pauseGame();

                    GameTime gameTime = CalendarController.getInstance().getGameTime();
                    gameTime.setIsDefeated(1);

                    List<String> updateStrings = new ArrayList<>();
                    updateStrings.add(gameTime.getUpdateString());
                    databaseRepository.update(updateStrings);

                    Bundle bundle = new Bundle();
                    bundle.putString("caused", "RATING");
                    ((EventListener) mContext).onEvent(EventType.DEFEAT, bundle);
                }
        }
    }

    /**
     * Duplicates are detected with contains, which uses equals, so the same instance is never
     * registered twice and its notification position stays where it was first added.
     */
    @Override
    public void addObserver(GameControllerObserver gameObserver) {
        if (!observers.contains(gameObserver)) {
            KievanLog.main("GameEngineController -> added observer: " + gameObserver.toString());
            observers.add(gameObserver);
        }
    }

    /**
     * Removes the first equal entry. Nothing happens if it is absent.
     */
    @Override
    public void removeObserver(GameControllerObserver gameObserver) {
        observers.remove(gameObserver);
    }

}
