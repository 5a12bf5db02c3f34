/*
 * Hosts the main menu as a three-column grid in which each item opens another game screen,
 * sometimes behind an interstitial ad. On creation it applies restart, cloud load and locale
 * change requests passed as intent extras. On the first start that passes its checks, it confirms
 * that game loading finished, and otherwise restarts the game or reloads the app. On resume it
 * refreshes the menu, preloads a rewarded ad held in static fields, and relaunches any intent the
 * engine kept on its back stack. Ad callbacks stop and restore background music, and a confirmed
 * back press finishes the activity after saving the current game date.
 */
package com.garvavo.kievanrus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.Constants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.CountryDialogMenuAdapter;
import com.garvavo.kievanrus.adapters.MainMenuAdapter;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameNewStartErrorController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.TradeController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MainMenuItemType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.StorageListener;

import java.util.List;

@SuppressWarnings("rawtypes")
public class MainActivity extends BaseActivity implements MainMenuAdapter.MainMenuOnClickListener {

    /**
     * Shared by all instances and set to null when the ad is dismissed, so a non-null value means
     * a loaded rewarded ad that has not yet been shown.
     */
    public static RewardedAd rewardedAd;
    /**
     * True while a rewarded ad request is pending; it blocks a second request until the load or
     * failure callback clears it.
     */
    static boolean videoAdLoading;
    private RecyclerView mainMenu;
    private MainMenuAdapter adapter;
    private InterstitialAd interstitialAd;
    /**
     * Guards against a second interstitial request while one is pending; both load callbacks reset
     * it to false.
     */
    private boolean loadedInterstitialAd = false;
    /**
     * The screen to open once the interstitial is dismissed; null when nothing is waiting.
     */
    private Intent intentAfterAd;
    /**
     * Set only after the loading checks in onStart pass, so every later start of this instance
     * skips them.
     */
    private boolean loadingChecked;
    /**
     * Debounce flag for the back button, cleared by a timer 600 ms after a press.
     */
    private boolean backPressed;
    /**
     * Shared by every interstitial this activity loads: music stops while the ad is shown and
     * resumes once it is dismissed.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            if (UserSettingsController.isPlayMusic()) {
                UserSettingsController.stopBackgroundMusic();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            KievanLog.main("Main Activity -> Interstitial Ad shown, launching activity");
            // Dropped after a single showing, so the next loadInterstitialAd call requests a fresh
            // ad.
            interstitialAd = null;
            GameEngineController.runOnUiThread(() -> {
                if (UserSettingsController.isPlayMusic()) {
                    UserSettingsController.playBackgroundMusic();
                }
                // The game calendar is resumed before the waiting screen is launched, and the
                // intent is then cleared so it cannot start twice.
                CalendarController.getInstance().resumeGame();
                if (intentAfterAd != null) {
                    startActivity(intentAfterAd);
                }
                intentAfterAd = null;
            });
            GameEngineController.getInstance().interstitialAdShown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_empty_recycler_view);
        hideBackButton();
        mainMenu = findViewById(R.id.emptyRecView);
        adapter = new MainMenuAdapter(this, this);
        mainMenu.setAdapter(adapter);
        // Menu items are laid out three per row.
        GridLayoutManager lm = new GridLayoutManager(this, 3);
        lm.setAutoMeasureEnabled(false);
        mainMenu.setLayoutManager(lm);

        if (GameEngineController.isNotStartGameWith3DBattle()) {
            // Called only to create the ads controller; this is skipped when the game starts with
            // a 3D battle.
            AdsController.getInstance();
        }
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // Restart, CloudLoad and ChangeLocale are each applied only while the engine
            // controller is not already restarted, so an activity recreated after the restart does
            // not repeat them; Restart and CloudLoad also need their extra to be true.
            if (intent.hasExtra("Restart") && !GameEngineController.isControllerRestarted() && intent.getExtras().getBoolean("Restart")) {
                GameEngineController.disableClicks();
                KievanLog.main("MainActivity -> onCreate -> super.restartGame " + this.hashCode());
                super.restartGame(true);
            }
            if (intent.hasExtra("CloudLoad") && !GameEngineController.isControllerRestarted() && intent.getExtras().getBoolean("CloudLoad")) {
                KievanLog.main("MainActivity -> onCreate -> super.showCloudSave " + this.hashCode());
                super.showCloudSave();
            }
            if (intent.hasExtra("ChangeLocale") && !GameEngineController.isControllerRestarted()) {
                String locale = intent.getExtras().getString("ChangeLocale");
                // A null or empty locale is ignored.
                if (locale != null && !locale.equals("")) {
                    KievanLog.main("MainActivity -> onCreate -> super.changeLocale to " + locale + " " + this.hashCode());
                    super.changeLocale(locale);
                    FirebaseCrashlytics.getInstance().setCustomKey("Локализация", locale);
                }
            }
            // After a locale switch, the cached maintenance text, trade date and country names are
            // refreshed and the country dialog menu height is reset.
            if (intent.hasExtra("AfterLocale")) {
                PlayerCountry.getInstance().updateMaintenanceText();
                TradeController.getInstance().updateTradeDate();
                CountriesController.getInstance().updateAllCountryNameTrans();
                CountryDialogMenuAdapter.resetMenuHeight();
            }
        }

        // A non-null result means some fossil resources became unavailable after an update, and
        // the engine is told to report them.
        if (GameEngineController.getInstance().getUnavailableFossilResourcesAfterUpdate() != null) {
            GameEngineController.onEvent(EventType.UNAVAILABLE_RESOURCES_AFTER_UPDATE, null);
        }
        // Milliseconds since firstStartGame, divided by 1000 for the log, so 2500 ms is logged as
        // 2.5 seconds.
        double now = System.currentTimeMillis() - Constants.firstStartGame;
        KievanLog.log(((now) / 1000) + " seconds after all loading mainActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back after a back press during the tutorial restarts tutorial initialisation with
        // its try counter reset to zero.
        if (isTutorialBackPressed) {
            isTutorialBackPressed = false;
            initTutorialTries = 0;
            initTutorial();
        }
        if (loadingChecked) {
            return;
        }
        SharedPreferences privateSettings = getApplicationContext().getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        // Read from the private "SharedPrefs" store; when the key is absent the value is false.
        boolean returnedFromSplash = privateSettings.getBoolean("NewGameLoadingStatus", false);

        KievanLog.log("MainActivity onStart() isRestartInProcess " + GameEngineController.isRestartInProcess() + " isNewGameStartError " + GameNewStartErrorController.getInstance().isNewGameStartError());

        boolean preSplashError = false;
        // A start error that is already recorded takes priority over every other check and
        // restarts the game; loadingChecked stays false, so the next start runs the checks again.
        if (GameNewStartErrorController.getInstance().isNewGameStartError()) {
            KievanLog.main("MainActivity -> onStart -> resources loading error, restart " + this.hashCode());
            super.restartGameIfError();
            return;
        }
        // This is consulted only when no restart is running and the splash flag is set; the
        // interrupted-loading check may itself record a start error, which is then read back.
        if (!GameEngineController.isRestartInProcess() && returnedFromSplash) {
            GameNewStartErrorController.getInstance().checkIfRestartLoadingInterrupted();
            if (GameNewStartErrorController.getInstance().isNewGameStartError()) {
                preSplashError = true;
            }
        }
        if (preSplashError) {
            KievanLog.main("MainActivity -> fullRestartGameIfError() checking...");
            // If a restart is running and a loading dialog already exists, nothing more is done;
            // in every other case the whole app is reloaded.
            if (GameEngineController.isRestartInProcess()) {
                if (loadingDialog != null) {
                    return;
                }
            }
            KievanLog.main("MainActivity -> fullRestartGameIfError() ERROR IN GAME LOAD, RESTARTING GAME...");
            reloadApp();
            return;
        }

        boolean loadingError = false;
        // Loading counts as failed when the countries controller is missing or any country slot is
        // null; the loop does not stop at the first null, so every null index is logged.
        CountriesController countriesController = CountriesController.getInstance();
        if (countriesController == null) {
            KievanLog.main("MainActivity -> onStart -> CountriesController null " + this.hashCode());
            loadingError = true;
        } else {
            List<Country> countries = countriesController.getCountryNonSort();
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i) == null) {
                    KievanLog.main("MainActivity -> onStart -> Country " + i + " null");
                    loadingError = true;
                }
            }
        }

        // The non-short-circuit & on two booleans gives the same result as &&; a loading error
        // forces a restart only when the splash flag was set.
        if (returnedFromSplash & loadingError) {
            KievanLog.main("MainActivity -> onStart -> loading error, restart");
            super.restartGameIfError();
            return;
        }
        loadingChecked = true;
        if (returnedFromSplash) {
            // Clears the flag so that a later start is not treated as a return from the splash.
            privateSettings.edit().putBoolean("NewGameLoadingStatus", false).apply();
        }
    }

    @Override
    protected void onResume() {
        // The menu refresh and the rewarded ad preload run before super.onResume.
        desertionUpdated();
        loadRewardedAd();
        if (!GameEngineController.isRestartInProcess()) {
            Intent intent = GameEngineController.getIntentFromBackstack();
            // An intent waiting on the engine back stack is relaunched only when a top activity is
            // recorded; the back stack is cleared afterwards only when that top activity is
            // ParleyWarActivity, compared by canonical class name.
            if (intent != null && GameEngineController.getTopActivity() != null && GameEngineController.getTopActivity().getName().getName().equals(ParleyWarActivity.class.getCanonicalName())) {
                KievanLog.main("BaseActivity -> MainActivity -> onResume() -> start from back stack");
                startActivity(intent);
                GameEngineController.clearBackStack();
                isStartNewActivity = true;
            } else if (intent != null && GameEngineController.getTopActivity() != null) {
                KievanLog.main("BaseActivity -> MainActivity -> onResume() -> start from back stack");
                startActivity(intent);
                isStartNewActivity = true;
            }
        }
        super.onResume();
    }

    public void desertionUpdated() {
        // Posting to the UI thread lets other code call this from any thread; nothing happens
        // before onCreate has created the adapter.
        runOnUiThread(() -> {
            if (adapter != null) {
                // Clearing the recycled pool stops old view holders from being reused, and
                // notifyDataSetChanged then rebinds every item.
                mainMenu.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void menuItemSelected(MainMenuItemType mainMenuItemType) {
        // Taps are ignored while a restart runs, while clicks are disabled, or while the activity
        // is paused.
        if (GameEngineController.isRestartInProcess() || disabledClick || paused) {
            return;
        }
        // Each listed item opens its screen through showInterstitialAd; a menu type with no case
        // here does nothing.
        switch (mainMenuItemType) {
            case ARMY: {
                KievanLog.user("Main Activity -> Army");
                showInterstitialAd(StaffActivity.class);
                break;
            }
            case DRAFT: {
                KievanLog.user("Main Activity -> Draft");
                showInterstitialAd(DraftActivity.class);
                break;
            }
            case TRIBUTE: {
                KievanLog.user("Main Activity -> Tribute");
                showInterstitialAd(TributeActivity.class);
                break;
            }
            case TRADE: {
                KievanLog.user("Main Activity -> Trade");
                showInterstitialAd(TradeActivity.class);
                break;
            }
            case PRODUCTION: {
                KievanLog.user("Main Activity -> Production");
                showInterstitialAd(ProductionActivity.class);
                break;
            }
            case INTERNATIONAL_MEETINGS: {
                KievanLog.user("Main Activity -> International Meetings");
                showInterstitialAd(MeetingsActivity.class);
                break;
            }
            case LAWS: {
                KievanLog.user("Main Activity -> Laws");
                showInterstitialAd(LawsActivity.class);
                break;
            }
            case DIPLOMACY: {
                KievanLog.user("Main Activity -> Diplomacy");
                showInterstitialAd(DiplomacyActivity.class);
                break;
            }
            case RELIGION: {
                KievanLog.user("Main Activity -> Religion");
                showInterstitialAd(ReligionActivity.class);
                break;
            }
            case POPULATION: {
                KievanLog.user("Main Activity -> Population");
                showInterstitialAd(PopulationActivity.class);
                break;
            }
            case STATISTICS: {
                KievanLog.user("Main Activity -> Statistics");
                showInterstitialAd(StatisticsActivity.class);
                break;
            }
            case PARTYS: {
                KievanLog.user("Main Activity -> Partys");
                showInterstitialAd(PartyActivity.class);
                break;
            }
        }
    }

    private void showInterstitialAd(Class c) {
        // The intent is stored first because, when an ad is shown, the dismissal callback launches
        // it.
        intentAfterAd = new Intent(MainActivity.this, c);
        // A load started here finishes later in its callback, so any ad shown on this call must
        // come from an earlier load.
        loadInterstitialAd();
        // The ad is shown only when the engine allows ads, one is already loaded and
        // isAppRunsTenMins holds; otherwise the screen opens at once and the waiting intent is
        // cleared.
        if (GameEngineController.getInstance().isShowInterstitialAd() && interstitialAd != null && GameEngineController.getInstance().isAppRunsTenMins()) {
            interstitialAd.show(MainActivity.this);
        } else {
            KievanLog.main("MainActivity -> Interstitial Ad NOT shown, launching activity");
            startActivity(intentAfterAd);
            intentAfterAd = null;
        }
    }

    private void loadInterstitialAd() {
        // The controller's restartAds flag discards the cached ad one time and is then reset to
        // false.
        if (AdsController.getInstance().restartAds) {
            interstitialAd = null;
            AdsController.getInstance().restartAds = false;
        }
        boolean noAds = false;
        // Ads are off when the shop reports them disabled, or while the interactive controller
        // reports a nonzero step.
        noAds = GameEngineController.getInstance().getInAppShopController().getAdsDisabled();
        if (InteractiveController.getInstance().getStep() != 0) {
            noAds = true;
        }
        // A request is sent only when ads are allowed, the SDK is initialised, the network is up,
        // no ad is cached and no request is pending.
        if (!noAds && AdsController.getInstance().isInitialised() && GameEngineController.isNetworkAvailable() && interstitialAd == null && !loadedInterstitialAd) {
            InterstitialAd.load(GameEngineController.getContext(),
                    AdsController.getInterstitialAdsId(),
                    AdsController.getBuilder(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            KievanLog.toast("Реклама загружена МЕЖСТРАНИЧНАЯ (Admob)");
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                            loadedInterstitialAd = false;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            KievanLog.error("MainActivity-> " + loadAdError.toString());
                            loadedInterstitialAd = false;
                        }
                    });
            // Set right after the request is issued; either callback sets it back to false.
            loadedInterstitialAd = true;
        }
    }

    /**
     * Static so that any code can trigger it without an instance; at most one request is pending
     * at a time, and none is made while an unshown ad is held.
     */
    public static void loadRewardedAd() {
        if (GameEngineController.isNetworkAvailable() && rewardedAd == null && !videoAdLoading && AdsController.getInstance().isInitialised()) {
            KievanLog.main("InAppShopRewardedVideoFragment -> loadRewardedVideoAd()");
            RewardedAd.load(GameEngineController.getContext(), AdsController.getRewardingId(),
                    AdsController.getBuilder(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            // The loaded ad is stored and given its callback on the UI thread, and
                            // only then is the loading flag cleared.
                            GameEngineController.runOnUiThread(() -> {
                                KievanLog.toast("Реклама загружена МАГАЗИН (Admob)");
                                rewardedAd = ad;
                                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        if (UserSettingsController.isPlayMusic()) {
                                            UserSettingsController.stopBackgroundMusic();
                                        }
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        KievanLog.main("Main Activity -> Interstitial Ad shown, launching activity");
                                        GameEngineController.runOnUiThread(() -> {
                                            if (UserSettingsController.isPlayMusic()) {
                                                UserSettingsController.playBackgroundMusic();
                                            }
                                            // When the shop has marked a video reward, the reward
                                            // animation for the stored ad type plays and the mark
                                            // is cleared, so the reward is given only once.
                                            if (InAppShopController.getInstance().isVideoReward()) {
                                                GameEngineController.getBase().startCloudAnimation(InAppShopController.getInstance().getVideoAdType());
                                                InAppShopController.getInstance().setVideoReward(false);
                                            }
                                            // Cleared after dismissal so that the next
                                            // loadRewardedAd call fetches a new ad.
                                            rewardedAd = null;
                                        });
                                    }
                                });
                                videoAdLoading = false;
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            KievanLog.error(loadAdError.toString());
                            videoAdLoading = false;
                        }
                    });
            videoAdLoading = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored within 600 ms of the previous press, and while the invasion list has any
        // entries.
        if (backPressed || InvasionController.getInstance().getInvasionCount().size() > 0) {
            return;
        }
        backPressed = true;
        KievanLog.main("MainActivity -> onBackPressed()");
        TimerController.postDelayed(() -> backPressed = false, 600);
        // During the additional tutorial, or when the interactive step is 1 or more, the default
        // back behaviour runs without confirmation.
        if (InteractiveController.getInstance().isAdditionalTutorialStarted() || InteractiveController.getInstance().getStep() >= 1) {
            super.onBackPressed();
            return;
        }

        // On yes, the confirmation dialog saves the current calendar date and finishes the
        // activity; on no, it re-enables clicks.
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                new BundleUtil()
                        .mes(R.string.dialog_quit_game_message)
                        .confirm(StorageListener.put(() -> {
                            KievanLog.user("Main Activity -> Back button pressed, user chosen Yes to quit game");
                            UserSettingsController.SaveNowDate(CalendarController.getInstance().now);
                            MainActivity.this.finish();
                        }))
                        .negate(StorageListener.put(GameEngineController::enableClicks))
                        .put("callNoBeforeDismiss", true)
                        .put("callNoBeforeDismissOutside", true)
                        .get());
    }

    @Override
    public void finish() {
        // After the base finish, the current calendar date is saved every time, including after a
        // confirmed quit.
        super.finish();
        KievanLog.main("Main Activity -> finish()");
        UserSettingsController.SaveNowDate(CalendarController.getInstance().now);
    }
}
