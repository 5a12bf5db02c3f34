package com.garvavo.kievanrus.activities;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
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
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.OutlineOpenSansTextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Base of the game screens. It owns the shared toolbar, side buttons and resource overlay, and
 * receives the game's update callbacks through the listed interfaces.
 */
public class BaseActivity extends BaseBillingActivity implements
        MessagesUpdated,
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

    /**
     * Static, so the value is shared by every activity instance.
     */
    public static boolean isBandit;
    public static BanditType banditTypeForNotification;

    /**
     * Static, so it survives switching between activities.
     */
    protected static boolean isTutorialBackPressed = false;
    private static boolean isStart;

    protected InterceptorLayout fullView;

    protected FrameLayout activityContent;
    protected NewsTextView newsView;
    private OpenSansTextView timeLeft;
    protected OpenSansTextView phDate;
    private OpenSansTextView phMoney, phGems, phPopulation, phRating;

    // Overlay with money, gems, population and rate collecting animation
    private GifImageView phAnimationGold, phAnimationGems;
    private LinearLayout phAnimationLayout, phAnimationLayoutGems;
    private View phLayoutPopulationConst;

    // Rate line in overlay
    private OutlineOpenSansTextView phBudget, phBudgetGrowth, phBudgetGems;

    // Rate icons in overlay
    private ImageView imgMoney, imgPopulation, imgRating;

    protected ImageView phFlag;
    protected ImageView emblemBack;
    protected ImageView emblemLarge;
    protected ImageView toolbarShade;
    protected ImageView toolbarGroup;
    protected CustomShapeButton menuButton;
    protected CustomShapeButton btGemsGold;
    protected CustomShapeButton btPlayerResources;
    protected CustomShapeButton researchButton;
    protected ProgressBar researchProgressBar;
    protected CustomShapeButton shopButton;
    protected CustomShapeButton pauseButton;
    protected CustomShapeButton normalButton;
    protected CustomShapeButton acceleratedButton;
    protected ImageView meetingsButton;
    protected ImageView parleyButton;

    // Player country resource bars
    protected ImageView pointerFirstCell, pointerSecondCell, pointerThirdCell;
    protected OpenSansTextView countFirstCellConst, countSecondCell, countThirdCell;
    protected ImageView resourceFirstCell, resourceSecondCell, resourceThirdCell;
    protected ImageView imgGems;

    // Meetings button active circle
    protected OpenSansTextView meetingsText;
    // Parley button active circle
    protected OpenSansTextView parleyText;

    protected ImageView backgroundView;
    protected ImageView messagesButton;
    private ImageView newspaperButton;

    private ImageView piratesInfluenceButton;
    private ImageView robbersInfluenceButton;

    // Missions
    protected ImageView missionsButton;
    protected ImageView missionsCircle;
    protected OpenSansTextView missionsText;

    protected ImageView icCountryInfo;

    private ImageView mapButton;
    protected ImageView notificationButton;
    private ImageView comesBack; // where comes back -> is Gift icon
    public ImageView backButton;
    private Handler playAnimationHandler = new Handler();
    private GifImageView gifMissionsImage;
    private GifDrawable gifMissionsAnimation;

    private GifImageView sellOutButton;
    private OpenSansTextView sellOutTime;

    // Ad view
    private GifImageView adAnimationView;
    private ImageView adShade;
    public GifDrawable adAnimation;

    public ImageView btToolbar;

    private boolean isPlayBtnAnimation;
    private boolean playAnimationStarted;

    /**
     * Starts true, so the play and accelerate buttons do nothing until it is cleared.
     */
    public boolean paused = true;
    private GameEngineController gameController;

    // While set, the settings dialog is not shown.
    public boolean savedInstanceStateDone = false;

    protected int initTutorialTries;

    public FragmentManager fragmentManager;
    private ImageView infoButton;
    public boolean isBackPressed = false;

    // Animation for first time, help to say to player that he can press "play" button.
    private boolean animationPaused = false;
    private ImageView ivPlayAnimFrame;

    SharedPreferences sharedPreferences;

    /**
     * Wraps every screen's layout inside the shared activity_base frame. The shared views are
     * looked up and sized first. The child layout is then inflated into activityContent, fullView
     * becomes the content view, and tutorial setup runs last.
     */
    @Override
    public void setContentView(int layoutResID) {
        // A missing in-app shop controller triggers reloadApp before any view is built.
        if (gameController.getInAppShopController() == null) {
            reloadApp();
        }
        DisplayMetricsHelper metrics = GameEngineController.getDisplayMetrics();

        fullView = new InterceptorLayout(GameEngineController.getContext());
        fullView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        // Inflate the XML file into fullView
        getLayoutInflater().inflate(R.layout.activity_base, fullView, true);

        // On API 28 and above the window dims whatever lies behind it.
        if (Build.VERSION.SDK_INT >= 28) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        activityContent = fullView.findViewById(R.id.activity_content);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) activityContent.getLayoutParams();
            // Content margins scale with the screen. Example for 1080x1920: left
            // (int)(1080/9.643×1.2) = 134, right (int)(1080/9.31×1.2) = 139, top (int)(1920/2.849)
            // = 673, bottom (int)(1920/22.857) = 84. The casts truncate.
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
        // The bottom margin is 9% of screen height, for example 1920 gives 172.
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

        // The gift button is disabled at once and re-enabled 300 ms later below, so a quick double
        // tap cannot grant the bonus twice.
        comesBack.setOnClickListener(v -> {
            comesBack.setClickable(false);

            // When the gift is highlighted by the tutorial, the highlight is cleared and the game
            // resumed before the bonus logic runs.
            if (HighlightController.getInstance().subscriptionNeedClick) {
                HighlightController.getInstance().subscriptionNeedClick = false;
                HighlightController.getInstance().setHighlightTypeTempNull();

                // now game also was paused, let's resume it
                CalendarController.getInstance().resumeGame();

                onHighlightViewClosed();
            }
            // This is the first claim ever, since no start date is stored. The claim time is saved
            // as the start, tomorrow is set to one day later, the countdown is started and the
            // timer is shown. The bonus event carries the current static isStart, which is then
            // cleared so later claims send false.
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
        // Meetings and parley buttons are narrower than the others: a 115 px button width gives
        // 100.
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
        backParams.setMargins(0, (int)(DisplayMetricsHelper.screenHeight * 0.32), 0, 0);

        backButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // isTutorialBackPressed is set on every tap. isBackPressed is set only while a
                // tutorial step or the additional tutorial is active.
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
            // The GIF is stopped right after loading so it does not play while hidden. If loading
            // fails, the image view gets a null drawable.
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
        // The field is reset first, so a failed GIF load leaves null rather than an earlier
        // drawable. animationPaused is set only when loading succeeds.
        adAnimation = null;
        try {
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
                onResourceClicked(IncomeGoldType.ADS, false);
            }
        });

        //region sell out btn
        sellOutButton = fullView.findViewById(R.id.sellOutButton);
        // The sell out button is 87.5% of the standard size. Its text is scaled with it: a 120 px
        // height gives 120 / 6.5 × 0.875 ≈ 16.2 px.
        sellOutButton.getLayoutParams().width = (int) (metrics.getMetrics("btButton").width * 0.875);
        sellOutButton.getLayoutParams().height = (int) (metrics.getMetrics("btButton").height * 0.875);
        sellOutTime = fullView.findViewById(R.id.sellOutTime);
        sellOutTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.getMetrics("btButton").height / 6.5f * 0.875f);
        sellOutButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The sale event is sent only when the network is available; otherwise the player
                // gets an info message.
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
        // Setting a click listener, even a null one, makes the view clickable. Taps on the toolbar
        // background are therefore consumed here instead of reaching the views beneath it.
        toolbarGroup.setOnClickListener(null);
        toolbarGroup.getLayoutParams().height = metrics.getMetrics("toolbarGroup").height;

        // Get texts for upper right window
        phMoney = fullView.findViewById(R.id.phMoney);
        phGems = fullView.findViewById(R.id.phGems);
        phPopulation = fullView.findViewById(R.id.phPopulation);
        phLayoutPopulationConst = fullView.findViewById(R.id.phLayoutPopulation);
        phRating = fullView.findViewById(R.id.phRating);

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
        // The gems animation starts at 80% of the gems field's left offset, for example 200 gives
        // 160.
        phAnimationGemsLayout.setMargins((int)((GameEngineController.getDisplayMetrics().getMetrics("phGems").left) * 0.8), 0, 0, 0);
        phAnimationGems.getLayoutParams().height = metrics.getMetrics("toolbarGroup").height;

        // Money
        phAnimationLayout = fullView.findViewById(R.id.phAnimationLayout);
        phAnimationLayout.getLayoutParams().width = metrics.getMetrics("phMoney").width;
        phAnimationLayout.getLayoutParams().height = metrics.getMetrics("phMoney").height;

        ConstraintLayout.LayoutParams phAnimationLayoutParams = (ConstraintLayout.LayoutParams) phAnimationLayout.getLayoutParams();
        // The money animation is offset by the money field's left plus its height, for example 40
        // + 50 = 90.
        phAnimationLayoutParams.setMargins(metrics.getMetrics("phMoney").left + metrics.getMetrics("phMoney").height , metrics.getMetrics("phMoney").top, 0, 0);

        // Gems
        phAnimationLayoutGems = fullView.findViewById(R.id.phAnimationLayoutGems);
        phAnimationLayout.getLayoutParams().height = metrics.getMetrics("phGems").height;

        ConstraintLayout.LayoutParams phAnimationLayoutParamsGems = (ConstraintLayout.LayoutParams) phAnimationLayoutGems.getLayoutParams();
        phAnimationLayoutParamsGems.setMargins(metrics.getMetrics("phGems").left , metrics.getMetrics("phGems").top, 0, 0);

        phBudget = fullView.findViewById(R.id.phBudget);
        phBudgetGrowth = fullView.findViewById(R.id.phBudgetGrowth);
        phBudgetGems = fullView.findViewById(R.id.phBudgetGems);
        // Icon size comes from the gems metrics and is shared by all four overlay icons.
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
        // Example: a btInfo height of 90 gives a 60 px bottom margin.
        timeParams.setMargins(0, 0, 0, (int)(metrics.getMetrics("btInfo").height / 1.5));

        menuButton = fullView.findViewById(R.id.btMenu);
        setToolbarButtonPosition(menuButton, "btMenu", "btMenu2", metrics);
        menuButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                UserSettingsDialog userSettingsDialog = new UserSettingsDialog();
                KievanLog.main("AnyActivity -> show UserSettingsDialog");
                fragmentManager = getSupportFragmentManager();
                // The dialog is shown only while instance state is not saved, because a fragment
                // transaction after onSaveInstanceState throws IllegalStateException. It is also
                // shown only when no fragment tagged "settingsDialog" exists, so repeated taps
                // never stack a second dialog.
                if (!savedInstanceStateDone && fragmentManager.findFragmentByTag("settingsDialog") == null) {
                    userSettingsDialog.show(fragmentManager, "settingsDialog");
                }
                // While the tutorial runs, the menu button is unchecked right after the dialog
                // opens.
                if (InteractiveController.getInstance().getStep() > 0) {
                    menuButton.setChecked(false);
                }
            }
        });

        researchProgressBar = fullView.findViewById(R.id.researchProgressBar);
        // The progress bar's layers are replaced with bitmaps from DisplayMetricsHelper. The
        // progress layer is wrapped in a horizontal ClipDrawable anchored at START, so the bar's
        // level reveals the bitmap from the leading edge.
        LayerDrawable layers = (LayerDrawable) researchProgressBar.getProgressDrawable();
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
        // Pausing has no invasion or context checks, so it is always possible.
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
                // Play does nothing while paused is true or while the 3D map is the current
                // context. When the game is defeated, the clock is not started, yet the play
                // button is still recorded and shown as checked.
                if (!paused && !(GameEngineController.getContext() instanceof Map3DActivity)) {
                    CalendarController calendarController1 = CalendarController.getInstance();
                    if (calendarController1.getGameTime().getIsDefeated() == 0) {
                        calendarController1.playGameWithSpeed(3000);
                    }

                    calendarController1.setCheckedButton(R.id.playButton);
                    updateSpeedChecked(R.id.playButton);
                    // The first real play press stores FirstPlayPress so the hint is not shown
                    // again. It hides the hint frame and drops every pending callback on
                    // playAnimationHandler.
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
            // Without acceleration bought, the button starts the purchase flow instead of changing
            // speed.
            if (InAppShopController.getInstance().getAccelerationEnabled()) {
                if (InvasionController.getInstance().getInvasionCount().size() == 0) { //can't start the game during the invasion
                    if (!paused && !(GameEngineController.getContext() instanceof Map3DActivity)) {
                        CalendarController calendarController12 = CalendarController.getInstance();
                        if (calendarController12.getGameTime().getIsDefeated() == 0) {
                            // Accelerated speed passes 1500, half the value the normal button
                            // passes.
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

        emblemBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is tested. A touch outside the circle inscribed in the emblem
                // returns true and is consumed, so the click listener never fires for it. A touch
                // inside returns false and reaches clickCountryFlag. Example: for a 200x200 view
                // the centre is (100,100), and a touch at (10,10) gives 90²+90² = 16200, which is
                // not below 100² = 10000, so it is consumed. Halving uses integer division before
                // the float widening, so a 201 px width gives 100.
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
        // Example for a 1920 px screen: the news strip is 96 px high and 480 px from the top.
        newsView.getLayoutParams().height = DisplayMetricsHelper.screenHeight / 20;
        ConstraintLayout.LayoutParams newsParams = (ConstraintLayout.LayoutParams) newsView.getLayoutParams();
        newsParams.setMargins(0, DisplayMetricsHelper.screenHeight / 4, 0, 0);
        newsView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The current context is assumed to be a BaseActivity. The bandit type is cleared
                // after the map opens, while isBandit is left as it is.
                if (isBandit) {
                    ((BaseActivity) GameEngineController.getContext())
                            .openMap(banditTypeForNotification, false, null, -1);
                    banditTypeForNotification = null;
                }
            }
        });

        btToolbar = fullView.findViewById(R.id.btToolbar);
        toolbarShade = fullView.findViewById(R.id.toolbarShade);
        // The toolbar toggle button is 4% of the screen height.
        btToolbar.getLayoutParams().height = (int) (DisplayMetricsHelper.screenHeight * 0.04);
        Glide.with(this)
                .load(R.drawable.bt_toolbar_open)
                .into(btToolbar);

        backgroundView = fullView.findViewById(R.id.backgroundView);

        piratesInfluenceButton = fullView.findViewById(R.id.icPiratesInfluence);
        robbersInfluenceButton = fullView.findViewById(R.id.icRobbersInfluence);

        //Inflate the child view in the parent view.
        getLayoutInflater().inflate(layoutResID, activityContent, true);

        btGemsGold = fullView.findViewById(R.id.btGemsGold);
        btPlayerResources = fullView.findViewById(R.id.btPlayerResources);
        btGemsGold.setToggle();
        btPlayerResources.setToggle();

        setToolbarButtonPosition(btGemsGold, "btGemsGold", "btGemsGold2", metrics);
        setToolbarButtonPosition(btPlayerResources, "btResources", "btResources2", metrics);

        // Gems and gold is the default side tab; player resources is checked only when it was the
        // stored choice.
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

        fullView.findViewById(R.id.clickFirstCell).setOnClickListener(this);
        fullView.findViewById(R.id.clickSecondCell).setOnClickListener(this);
        fullView.findViewById(R.id.clickThreeCell).setOnClickListener(this);

        btGemsGold.setOnClickListener(this);
        btPlayerResources.setOnClickListener(this);

        countFirstCellConst.getLayoutParams().height = metrics.getMetrics("phGems").height;
        ConstraintLayout.LayoutParams btGemsGoldParams = (ConstraintLayout.LayoutParams) countFirstCellConst.getLayoutParams();
        // Example for a 1080 px width: 83 px start margin and 56 px end margin.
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

        // fullView, not the child layout, becomes the window content.
        super.setContentView(fullView);
        activityContent.invalidate();
        activityContent.setVisibility(View.VISIBLE);

        // The UI is flagged as not loaded and clicks are disabled until the tutorial setup runs.
        // The retry counter restarts at zero on every setContentView.
        InteractiveController.getInstance().setUiLoaded(false);
        disableClicks();
        initTutorialTries = 0;
        initTutorial();
    }
}
