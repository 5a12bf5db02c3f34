package com.garvavo.kievanrus.activities;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.BaseCloseableDialog;
import com.garvavo.kievanrus.dialogs.PlayerCountryInfoDialog;
import com.garvavo.kievanrus.dialogs.PlayerCountrySelectDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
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
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Shared base for the game's screens: routes resource and mission clicks to their screens, manages
 * the toolbar and side buttons, runs the daily bonus countdown, and handles the game-services menu
 * entries (sign-in, leaderboards, achievements, cloud save).
 */
public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged,
        PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated, TutorialViewControl,
        UserSettingsDialog.UserMenuClickListener, UserSettingsDialog.GooglePlayServicesListener,
        View.OnClickListener, ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    public FragmentManager fragmentManager;
    SharedPreferences sharedPreferences;

    public boolean paused = true, savedInstanceStateDone;
    private boolean animationPaused = false, leaderboardIsShown;
    public GifDrawable adAnimation;
    private OpenSansTextView timeLeft;
    private OpenSansTextView sellOutTime;
    private ImageView robbersInfluenceButton, piratesInfluenceButton, mapButton,
            newspaperButton, adShade, comesBack;
    protected ImageView notificationButton, emblemBack, messagesButton, meetingsButton,
            icCountryInfo;
    protected CustomShapeButton menuButton, shopButton, normalButton, acceleratedButton,
            pauseButton, researchButton;
    protected ProgressBar researchProgressBar;

    private GifImageView sellOutButton;
    private BaseCloseableDialog baseCloseableDialog;
    private List<DialogFragment> pendingDialogs;
    protected InterceptorLayout fullView;
    private static boolean showCloudSave;

    public boolean isPaused() {
        return paused;
    }

    /**
     * Picks the screen for a clicked resource, mission or income entry, records it for
     * highlighting there, and navigates. Nothing happens while a highlight is already active, so
     * repeated taps cannot queue a second jump.
     */
    public void onResourceClicked(Enum resourceType, boolean isProductChange) {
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

        IndustryType indType = IndustryType.getInd(type);
        // The embassy entry maps to an industry but is not highlighted. NOTHING means resourceType
        // is not an industry and falls through to the income switch below.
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
                // Already on the draft screen: re-run the highlight on the current content instead
                // of starting the same activity again.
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

                // Same rule as the draft screen: the shop re-highlights itself rather than
                // restarting.
                if (this instanceof InAppShopActivity) {
                    HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
                    return;
                }

                needContinue = true;
                // The shop stays on the back stack so Back returns to the caller. From the parley
                // trade/result screen it opens without history instead.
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
                    // The only branch that leaves nextClass null. The check after the switch turns
                    // this into the settings dialog instead of an activity start.
                    case SAVE_GAME:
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
                // The gold mine entry leads to the shop, not production. The calendar is resumed
                // and the highlight cleared first, because the shop does not highlight this item.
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
                // A resourceType with no IndustryType mapping must be an IncomeGoldType. Any other
                // enum throws ClassCastException here.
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
                    // Unlike its neighbours, OFFICER sets no highlight and keeps the staff screen
                    // on the back stack.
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

        // Reached only from SAVE_GAME. Every other branch assigns nextClass, so new Intent below
        // never gets a null class.
        if (nextClass == null && needContinue && indType.equals(IndustryType.MISSION)) {
            UserSettingsDialog userSettingsDialog = new UserSettingsDialog();
            KievanLog.main("AnyActivity -> show UserSettingsDialog");

            fragmentManager = getSupportFragmentManager();
            // Showing a dialog after onSaveInstanceState throws IllegalStateException. The tag
            // lookup prevents stacking a second settings dialog on repeated taps.
            if (!savedInstanceStateDone && fragmentManager.findFragmentByTag("settingsDialog") == null) {
                userSettingsDialog.show(fragmentManager, "settingsDialog");
            }
            return;
        }

        Intent intent = new Intent(c, nextClass);
        // Only missions that set needContinue pass their name on. Diplomacy missions without it
        // open the screen without a "mission" extra.
        if (indType.equals(IndustryType.MISSION) && needContinue) {
            intent.putExtra("mission", type);
        }

        // Missionary work opens the religion screen on tab 1.
        if (indType.equals(IndustryType.MISSION) && needContinue && nextClass == ReligionActivity.class) {
            intent.putExtra("tabId", 1);
        }

        if (nextClass == InAppShopActivity.class) {
            switch (indType) {
                // indType is NOTHING only when the income switch ran, so the cast matches the one
                // above. Ads open shop tab 4 and every other income entry opens tab 0. GEMS,
                // FREE_GEMS, SUBSCRIPTION and the gold mine open the shop with no tab extra.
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

        // With FLAG_ACTIVITY_NO_HISTORY the target leaves the back stack once the user moves on,
        // so Back skips it.
        if (isContinueDirectly) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            AdsController.getInstance().reset();
        }
        startActivity(intent);

        // && binds tighter than ||. The current screen closes unless it is MainActivity or the
        // click was GEMS/FREE_GEMS, and it always closes on the parley trade/result screen.
        if (indType != IndustryType.GEMS && indType != IndustryType.FREE_GEMS && !(this instanceof MainActivity)
                || this instanceof ParleyTradeOrResultActivity) {
            finish();
        }
    }

    public void onCloseEdgeButton() {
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

    /**
     * Locks the toolbar: side buttons are hidden, menu, shop and research switch to their
     * alternate bitmaps, and every toolbar click listener is removed. No listeners are restored
     * here.
     */
    public void onCloseAllButton() {
        onCloseEdgeButton();
        DisplayMetricsHelper displayMetricsHelper = GameEngineController.getDisplayMetrics();
        menuButton.setBitmapNormal(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btMenu2")));
        menuButton.setBitmapActive(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btMenu2")));
        shopButton.setBitmapNormal(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btShop2")));
        shopButton.setBitmapActive(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btShop2")));
        LayerDrawable layerDrawable = (LayerDrawable) researchProgressBar.getProgressDrawable();
        layerDrawable.setDrawableByLayerId(android.R.id.background,
                new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("btResearchParley")));
        // The progress layer is wrapped in a horizontal ClipDrawable from START, so the bar's
        // level reveals the image left to right.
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
        // Keeps a reference to the most recently attached closeable dialog. A later one replaces
        // the earlier.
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

    /**
     * Every navigation from these screens passes through here, so clicks are disabled before the
     * new activity starts. This blocks double taps that would launch two screens.
     */
    @Override
    public void startActivity(Intent intent) {
        GameEngineController.disableClicks();
        if (PlayerCountryInfoDialog.isCloseDialog) {
            CalendarController.getInstance().resumeGame();
        }
        super.startActivity(intent);
    }

    /**
     * Hides the countdown and stores a start date two days before now.
     */
    public void resetBonusTimer() {
        turnOffTimeLeft();
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.add(Calendar.DAY_OF_MONTH, -2);
        UserSettingsController.setIsStartDate(gregorianCalendar);
        UserSettingsController.SaveFirstDate();
    }

    /**
     * Counts down from now to the stored "tomorrow" and shows it as HH:MM. When isErrorTime is
     * set, the stored now and tomorrow are used unchanged.
     */
    public void updateTimerText() {

        if (!CalendarController.getInstance().isErrorTime) {
            CalendarController.getInstance().now = new GregorianCalendar();
            if (CalendarController.getInstance().tomorrow == null) {
                CalendarController.getInstance().tomorrow = CalendarController.getInstance().now;
                CalendarController.getInstance().tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                // The target is one day minus one minute from the moment the countdown started, so
                // a fresh countdown begins at 23:59.
                CalendarController.getInstance().tomorrow.add(Calendar.MINUTE, -1);
            }
        }

        // Milliseconds left. For example, 5,430,000 ms gives 1 hour and 1,830,000 ms left, which
        // is 30 minutes, so "01:30" is shown.
        long DateDiff = CalendarController.getInstance().tomorrow.getTime().getTime() - CalendarController.getInstance().now.getTime().getTime();

        long hs = 1000 * 60 * 60;
        long ms = 1000 * 60;
        long HoursDiff = DateDiff / hs;
        long MinutesDiff = DateDiff % hs / ms;
        // A full 24 hours is shown as 23:59, so the hour never reads 24.
        if (HoursDiff == 24) {
            HoursDiff = 23;
            MinutesDiff = 59;
        }
        // A zero or negative remainder ends the countdown. The BASE_INFO dialog is removed and the
        // timer stopped.
        if (HoursDiff > 0 || MinutesDiff > 0) {
            String onTwoDigits, onTwoDigits_2;

            // Zero-pads to two digits: 7 becomes "07". Negative values never get here.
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
            // The countdown label is never made visible over the 3D map screen, but its text is
            // still updated.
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
        timeLeft.setVisibility(View.GONE);
        TimerController.getInstance().endCountDownTimerComesBack();
    }

    @Override
    public void finish() {
        super.finish();
        KievanLog.main("BaseActivity -> finish()");
    }

    /**
     * Replays the ad GIF once. A paused animation is started again first, then reset rewinds it to
     * the first frame.
     */
    public void repeatAnimation() {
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
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                .mes(R.string.description_progress_will_be_deleted_with_gold_and_gems)
                .confirm(StorageListener.put(() -> {
                    // Ignores a second confirm while a restart is already running.
                    if (GameEngineController.isRestartInProcess()) return;
                    CalendarController.getInstance().setLastSpeed(R.id.pauseButton);
                    CalendarController.getInstance().setSideCheckedButton(R.id.btGemsGold);
                    GameEngineController.setMainToolBarIsVisible(true);
                    KievanLog.user("RestartGameDialog -> user chosen Yes");
                    // Outside MainActivity, the back stack is cleared and MainActivity is brought
                    // up with CLEAR_TOP and the "Restart" extra. RestartLoadingStatus is saved so
                    // the restart can be picked up there.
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
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void showChangeCountryDialog(int lastSpeed) {
        Bundle extras = new Bundle();
        extras.putInt("LastSpeed", lastSpeed);
        FragmentManager myFragmentManager = getSupportFragmentManager();
        PlayerCountrySelectDialog playerCountrySelectDialog = new PlayerCountrySelectDialog();
        playerCountrySelectDialog.setArguments(extras);
        playerCountrySelectDialog.show(myFragmentManager, "chooseCountry");
    }

    @Override
    public void showLeaderBoardsFromMenu() {
        // The score is submitted before the leaderboard opens, so the shown rating includes the
        // current income.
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

        // The flag is static so it survives the switch to another activity instance. It is cleared
        // first and set only when leaving a BaseGdxActivity screen with Back.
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

    /**
     * Relaunches this screen with its own intent after the locale change, with "ChangeLocale" and
     * "AfterLocale" extras so the new instance can tell it was restarted for this.
     */
    protected void changeLocale(String locale) {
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
        // Silent sign-in asks for the Drive app-folder scope along with games sign-in, which cloud
        // saves need.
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
                            // Game-services popups are anchored to popupView, at the bottom
                            // centre.
                            gamesClient.setViewForPopups(findViewById(R.id.popupView));
                            gamesClient.setGravityForPopups(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            onConnected(signedInAccount);
                        } else {
                            // A failed silent sign-in is only logged. The player can still sign in
                            // from the menu.
                            Exception exception = task.getException();
                            KievanLog.google("Base Activity -> signInSilently() -> completed with error: " + exception +
                                    " Player still can sign-in explicitly using UI button");
                        }
                    }
                });
    }
}
