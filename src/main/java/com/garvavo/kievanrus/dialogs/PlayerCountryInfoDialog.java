/*
 * Shows a full-screen panel about the player's country: editable country and capital names, flag
 * and emblem art, a grid of country parameters that can be expanded, a strip of fossil resources
 * that scrolls by itself, a translucent triangle joining the country's point on the small map to
 * the panel, and a rating panel with three modes. The game calendar is stopped in onResume and
 * resumed in onPause and onDestroyView. The field ratingMenuIndex drives configureHighscoreData,
 * which rebinds the row clicks, sets the sign-in and content visibility, and then fills the values
 * through getHighscoreData. A remote refresh asks HighscoreController for leaderboards and waits
 * for highscoreLoaded or highscoreDisconnect; both end in highscoreUpdated. The flag
 * isHighscoreRefreshed decides whether a disconnect callback still matters.
 */
package com.garvavo.kievanrus.dialogs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.SignInButton;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryConstantsTwo;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.BaseGdxActivity;
import com.garvavo.kievanrus.adapters.CountryParametersAdapter;
import com.garvavo.kievanrus.adapters.CountryResourcesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.HighscoreController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ChangePlayerCountryNameType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.HighscoreType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.HighscoreDisconnect;
import com.garvavo.kievanrus.updated.OnHighscoreLoadedListener;
import com.garvavo.kievanrus.updated.PlayerCountryNameUpdated;
import com.garvavo.kievanrus.updated.SignInUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.EqualSpaceItemDecoration;
import com.garvavo.kievanrus.utils.GlideRequestListener;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

/**
 * Registered as the highscore listener only between onResume and onDestroyView; the day, name and
 * highscore callbacks hop to the UI thread before touching views.
 */
public class PlayerCountryInfoDialog extends BaseFullScreenDialog implements OnDayChanged,
    PlayerCountryNameUpdated, OnHighscoreLoadedListener, SignInUpdated, HighscoreDisconnect {

  /**
   * The three rating modes are consecutive ints, and the switch arrows step ratingMenuIndex by one
   * and clamp it to 0..2, so they must stay ordered and contiguous.
   */
  public static final int RATING_MENU_TOTAL = 0;
  public static final int RATING_MENU_24H = 1;
  public static final int RATING_MENU_LOCAL = 2;

  private View view;
  private ImageView ivTriangle;
  private ImageView ivMapPoint;
  private ImageView ivExpandedBtn;
  private ImageView ivParamsBackground;
  private RecyclerView rvParameters;
  private RecyclerView rvResources;
  private OpenSansTextView tvCapital;
  private OpenSansTextView tvCountryName;
  private ImageView ivRefresh;
  /**
   * Measured inside a post() after layout, so both this and paramsBgHeightLarge stay 0 until that
   * runnable runs.
   */
  private int paramsBgHeight;
  /**
   * paramsBgHeight scaled by 1.6 in RTL and 1.45 otherwise; for example, 200 px becomes 290 px in
   * LTR.
   */
  private int paramsBgHeightLarge;
  /**
   * These four margins are the collapsed and expanded insets of rvParameters, and the expand
   * handler swaps between them.
   */
  private int rvParamsTopMargin;
  private int rvParamsBottomMargin;
  private int rvParamsTopMarginExtended;
  private int rvParamsBottomMarginExtended;
  private CountryParametersAdapter parametersAdapter;
  private CountryResourcesAdapter resourcesAdapter;
  private LinearLayoutManager layoutManager;
  /**
   * False means collapsed. The expand handler picks the animation direction from the old value and
   * flips it only as its last step.
   */
  private boolean isExpandedParams;
  /**
   * Loaded from the "pause_flag" preference, which defaults to true. onPause writes false when it
   * is true, and the close button only restarts the back-stack intent when it is false.
   */
  private boolean pauseFlag;
  private OpenSansTextView tvRankingTitle;
  private int screenWidth;
  private int screenHeight;
  private SharedPreferences sharedPreferences;
  /**
   * Cached result of the last GameServicesController sign-in check done in
   * configureRatingContainer; onResume and the refresh button read it.
   */
  private boolean isSignedIn;
  /**
   * False only while a remote refresh started by the refresh button is pending. highscoreLoaded
   * and onDestroyView set it back to true, so a later highscoreDisconnect does nothing.
   */
  private boolean isHighscoreRefreshed;
  private RelativeLayout powerScoreContainer;
  private RelativeLayout populationScoreContainer;
  private RelativeLayout incomeScoreContainer;
  private RelativeLayout productionScoreContainer;
  private ImageView ivScoreArmy;
  private ImageView ivScorePopulation;
  private ImageView ivScoreIncome;
  private ImageView ivScoreProduction;
  private OpenSansTextView tvPowerValue;
  private OpenSansTextView tvPopulationValue;
  private OpenSansTextView tvIncomeValue;
  private OpenSansTextView tvProductionValue;
  private ProgressBar pbArmy;
  private ProgressBar pbPopulation;
  private ProgressBar pbIncome;
  private ProgressBar pbProduction;
  /**
   * Current rating mode, one of the RATING_MENU_* values, shared by every click handler and by
   * configureHighscoreData.
   */
  private int ratingMenuIndex;

  /**
   * Static, so the value is shared by all instances; the only write here clears it in
   * onDestroyView.
   */
  public static boolean isCloseDialog = false;

  public PlayerCountryInfoDialog() {}

  @Override
  public void onResume() {
    // Game time stays stopped while the dialog is in front, and onPause resumes it. If the user is
    // signed in, all leaderboards are reloaded and the score is submitted. This needs the engine
    // context to be a BaseActivity.
    super.onResume();
    // Registering here and removing in onDestroyView means only the visible dialog gets
    // highscoreLoaded callbacks.
    HighscoreController.getInstance().setHighscoreListener(this);
    CalendarController.getInstance().stopGame();
    if (isSignedIn) {
      HighscoreController.getInstance().loadAllLeaderboards();
      ((BaseActivity) GameEngineController.getContext()).submitHighScore();
    }
  }

  @Override
  public void onDestroyView() {
    // Tears down what onCreateView and onResume started: the resource auto-scroll, the paused
    // calendar and the highscore listener.
    super.onDestroyView();
    isCloseDialog = false;
    TimerController.getInstance().stopAutoScrollResources();
    // Marks any pending refresh as settled, so a late highscoreDisconnect on the destroyed view
    // shows no internet dialog.
    isHighscoreRefreshed = true;
    CalendarController.getInstance().resumeGame();
    HighscoreController.getInstance().removeHighscoreListener();
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // The preference is read before the early exit, so pauseFlag is valid even when no view is
    // returned.
    onCreateViewTheme();

    sharedPreferences = GameEngineController.getContext().getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
    pauseFlag = sharedPreferences.getBoolean("pause_flag", true);

    // When getShowSell is false the dialog closes at once and returns no view, so none of the
    // fields below are set.
    if (!UpdatesListener.getShowSell()) {
      dismiss();
      return null;
    }
    final DisplayMetricsHelper displayMetricsHelper = GameEngineController.getDisplayMetrics();
    view = inflater.inflate(R.layout.dialog_player_country_info, null, false);
    // The listener gets dismiss and a callback that makes baseDialog visible; GlideRequestListener
    // and the load result decide which one runs.
    Glide.with(GameEngineController.getContext())
        .load(R.drawable.bg_dialog_country_info)
        .listener(new GlideRequestListener<>(this::dismiss, () -> view.findViewById(R.id.baseDialog).setVisibility(View.VISIBLE)))
        .into((ImageView) view.findViewById(R.id.background));

    // Focus goes to the root view so key events reach it. Cancelable makes back cancel the dialog,
    // which runs onCancel.
    view.setFocusableInTouchMode(true);
    view.requestFocus();
    setCancelable(true);

    // Every new view starts in TOTAL mode, which is why the left arrow is hidden below.
    ratingMenuIndex = RATING_MENU_TOTAL;
    ivTriangle = view.findViewById(R.id.ivTriangle);
    ivMapPoint = view.findViewById(R.id.ivMapPoint);
    ivExpandedBtn = view.findViewById(R.id.ivBtnExtended);
    ivParamsBackground = view.findViewById(R.id.ivParamsBackground);
    tvCapital = view.findViewById(R.id.capital);
    tvCountryName = view.findViewById(R.id.countryName);
    tvRankingTitle = view.findViewById(R.id.tvRankingTitle);
    powerScoreContainer = view.findViewById(R.id.powerScoreContainer);
    populationScoreContainer = view.findViewById(R.id.populationScoreContainer);
    incomeScoreContainer = view.findViewById(R.id.incomeScoreContainer);
    productionScoreContainer = view.findViewById(R.id.productionScoreContainer);
    ivScoreArmy = view.findViewById(R.id.ivScoreArmy);
    ivScorePopulation = view.findViewById(R.id.ivScorePopulation);
    ivScoreIncome = view.findViewById(R.id.ivScoreIncome);
    ivScoreProduction = view.findViewById(R.id.ivScoreProduction);
    tvPowerValue = view.findViewById(R.id.tvPowerValue);
    tvPopulationValue = view.findViewById(R.id.tvPopulationValue);
    tvIncomeValue = view.findViewById(R.id.tvIncomeValue);
    tvProductionValue = view.findViewById(R.id.tvProductionValue);
    pbArmy = view.findViewById(R.id.pbArmy);
    pbPopulation = view.findViewById(R.id.pbPopulation);
    pbIncome = view.findViewById(R.id.pbIncome);
    pbProduction = view.findViewById(R.id.pbProduction);
    ImageView ivCapitalEdit = view.findViewById(R.id.editCapitalName);
    ImageView ivCountryEdit = view.findViewById(R.id.editName);
    ivCapitalEdit.setOnClickListener(v -> onShowChangeCountryNameDialog(ChangePlayerCountryNameType.CAPITAL_NAME));
    ivCountryEdit.setOnClickListener(v -> onShowChangeCountryNameDialog(ChangePlayerCountryNameType.COUNTRY_NAME));

    // Screen size is the base for all proportional sizing here and for the full-screen triangle
    // bitmap.
    screenWidth = DisplayMetricsHelper.getScreenWidth();
    screenHeight = DisplayMetricsHelper.getScreenHeight();

    // The top value of the phFlag metrics serves as the vertical unit for the layout. With top =
    // 100, the flag gets a margin of 70, the name 50, the capital 260, the rating header 330, the
    // rating 394 and the resources 620.
    DisplayMetricsHelper.Metrics phFlagMetrics = displayMetricsHelper.getMetrics("phFlag");
    ImageView ivPhFlag = view.findViewById(R.id.phFlag);
    RelativeLayout.LayoutParams layoutParamsPhFlag = (RelativeLayout.LayoutParams) ivPhFlag.getLayoutParams();
    layoutParamsPhFlag.setMargins(0, (int) (phFlagMetrics.top * 0.7), 0, 0);
    ivPhFlag.setLayoutParams(layoutParamsPhFlag);
    ivPhFlag.setBackground(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("phFlag")));

    ((ImageView)view.findViewById(R.id.emblemFrame)).setImageBitmap(displayMetricsHelper.getBitmap("emblemFrame"));
    ((ImageView)view.findViewById(R.id.emblemBack)).setImageBitmap(displayMetricsHelper.getBitmap("emblemBack"));

    ScrollView scrollView = view.findViewById(R.id.ratingContent);
    LinearLayout.LayoutParams layoutParamsRatingContent = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
    // The rating scroll area gets 12% of screen height, for example 230 px on a 1920 px screen.
    layoutParamsRatingContent.height = (int)(screenHeight * 0.12d);

    RelativeLayout.LayoutParams layoutParamsNameContainer = (RelativeLayout.LayoutParams) view.findViewById(R.id.nameContainer).getLayoutParams();
    layoutParamsNameContainer.setMargins(0, (int) (phFlagMetrics.top * 0.5d), 0, 0);
    RelativeLayout.LayoutParams layoutParamsCapitalContainer = (RelativeLayout.LayoutParams) view.findViewById(R.id.capitalContainer).getLayoutParams();
    layoutParamsCapitalContainer.setMargins(0, (int) (phFlagMetrics.top * 2.6d), 0, 0);
    RelativeLayout.LayoutParams layoutParamsRatingHeaderContainer = (RelativeLayout.LayoutParams) view.findViewById(R.id.ratingHeaderContainer).getLayoutParams();
    layoutParamsRatingHeaderContainer.setMargins(0, (int) (phFlagMetrics.top * 3.3d), 0, 0);
    RelativeLayout.LayoutParams layoutParamsRatingContainer = (RelativeLayout.LayoutParams) view.findViewById(R.id.ratingContainer).getLayoutParams();
    layoutParamsRatingContainer.setMargins(0, (int) (phFlagMetrics.top * 3.94d), 0, 0);
    // The rating block is 70% of screen width and centred, so its rows line up under the header
    // whatever the layout XML says.
    layoutParamsRatingContainer.width = (int)(screenWidth * 0.7d);
    layoutParamsRatingContainer.addRule(RelativeLayout.CENTER_HORIZONTAL);

    tvCapital.setMaxWidth((int)(screenWidth * 0.8d));
    tvCountryName.setMaxWidth((int)(screenWidth * 0.8d));
    Bitmap bmParamBackground = GameEngineController.getDisplayMetrics().getBitmap("countryParameters");
    ivParamsBackground.setImageBitmap(bmParamBackground);
    // Runs after the first layout pass, so getHeight returns the real measured height that the
    // expand animation uses as its collapsed size.
    ivParamsBackground.post(() -> {
      RelativeLayout.LayoutParams layoutParamsParamsBackground = (RelativeLayout.LayoutParams) ivParamsBackground.getLayoutParams();
      layoutParamsParamsBackground.setMargins(0, 0, 0, (int) (screenHeight * 0.06d));
      ivParamsBackground.setScaleType(ImageView.ScaleType.FIT_XY);
      paramsBgHeight = ivParamsBackground.getHeight();
      paramsBgHeightLarge = (int) (paramsBgHeight * (GameEngineController.isRtl() ? 1.6f : 1.45f));
    });

    final View buttonsContainer = view.findViewById(R.id.buttonsContainer);
    final RelativeLayout.LayoutParams buttonsContainerParams = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
    buttonsContainerParams.bottomMargin = (int) (phFlagMetrics.top * 0.45d);
    buttonsContainer.setLayoutParams(buttonsContainerParams);

    // refresh rating
    ivRefresh = view.findViewById(R.id.ivRefresh);
    // LOCAL mode only recomputes local values. Other modes need the network; with no network the
    // internet tip is shown, and when signed out nothing happens.
    ivRefresh.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View v) {
        if (ratingMenuIndex == RATING_MENU_LOCAL) {
          configureHighscoreData();
        } else {
          if (GameEngineController.isNetworkAvailable()) {
            if (isSignedIn) {
              // Spinners show, leaderboards are requested and the disconnect timer starts. The
              // refresh button stays hidden until highscoreUpdated shows it again.
              startCircularAnimation();
              HighscoreController.getInstance().loadAllLeaderboards();
              TimerController.getInstance().startHighscoreDisconnect();
              configureRatingContainer();
              // Cleared after the timer starts, so highscoreDisconnect treats this refresh as
              // unanswered until highscoreLoaded sets the flag back.
              isHighscoreRefreshed = false;
              ivRefresh.setVisibility(View.INVISIBLE);
            }
          } else {
            showCheckInternetDialog();
          }
        }
      }
    });

    ImageView ivLeftSwitch = view.findViewById(R.id.ivSwitchLeft);
    ImageView ivRightSwitch = view.findViewById(R.id.ivSwitchRight);
    ivLeftSwitch.setVisibility(View.INVISIBLE);
    // Moves one mode left and clamps at TOTAL, hiding this arrow there. Example: LOCAL(2) goes to
    // 24H(1) with both arrows shown.
    ivLeftSwitch.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View v) {
        ratingMenuIndex--;
        if (ratingMenuIndex < RATING_MENU_TOTAL) ratingMenuIndex = RATING_MENU_TOTAL;
        if (ratingMenuIndex == RATING_MENU_TOTAL) {
          ivLeftSwitch.setVisibility(View.INVISIBLE);
        }
        ivRightSwitch.setVisibility(View.VISIBLE);
        configureHighscoreData();
      }
    });
    // Mirror of the left arrow: steps right, clamps at LOCAL and hides itself there.
    ivRightSwitch.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View v) {
        ratingMenuIndex++;
        if (ratingMenuIndex > RATING_MENU_LOCAL) ratingMenuIndex = RATING_MENU_LOCAL;
        if (ratingMenuIndex == RATING_MENU_LOCAL) {
          ivRightSwitch.setVisibility(View.INVISIBLE);
        }
        ivLeftSwitch.setVisibility(View.VISIBLE);
        configureHighscoreData();
      }
    });

    // Chooses the animation from the state before this click: expanded shrinks from the large
    // height to the base height, collapsed grows the other way.
    ivExpandedBtn.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View view) {
        if (isExpandedParams) {
          animateSlideView(ivParamsBackground, paramsBgHeightLarge, paramsBgHeight);
        } else {
          animateSlideView(ivParamsBackground, paramsBgHeight, paramsBgHeightLarge);
        }

        if (isExpandedParams) {
          ivExpandedBtn.setImageResource(R.drawable.ic_dialog_arrow_up);
        } else {
          ivExpandedBtn.setImageResource(R.drawable.ic_dialog_arrow_down);
        }

        // The runnable reads isExpandedParams when it runs, after the last line of this handler
        // has flipped it, so it always applies the new state. Expanding waits 400 ms of the 500 ms
        // animation before switching the adapter and margins; collapsing switches on the next loop
        // pass.
        TimerController.postDelayed(() -> {
          parametersAdapter.setExpanded(isExpandedParams);
          parametersAdapter.notifyDataSetChanged();

          final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rvParameters.getLayoutParams();
          if (isExpandedParams) {
            layoutParams.topMargin = rvParamsTopMarginExtended;
            layoutParams.bottomMargin = rvParamsBottomMarginExtended;
          } else {
            layoutParams.topMargin = rvParamsTopMargin;
            layoutParams.bottomMargin = rvParamsBottomMargin;
          }
        }, isExpandedParams ? 0L : 400L);

        isExpandedParams = !isExpandedParams;
      }
    });

    ((ImageView)view.findViewById(R.id.emblemLarge)).setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));

    // Ignored unless resumed, so a tap during a transition doesn't dismiss twice or pop the stack
    // twice.
    OpenSansButton closeButton = view.findViewById(R.id.closeButton);
    closeButton.setOnClickListener(
        v -> {
          if (!isResumed()) {
            return;
          }
          dismiss();
          // After popping the top activity, the next back-stack intent is restarted only if
          // pauseFlag is false and the game screen is not a BaseGdxActivity; the preference is
          // then set back to true.
          GameEngineController.removeTopActivity();
          Intent intent = GameEngineController.getIntentFromBackstack();
          if (intent != null && !pauseFlag && !(GameEngineController.getContext() instanceof BaseGdxActivity)) {
            startActivity(intent);
            sharedPreferences.edit().putBoolean("pause_flag", true).apply();
          }
          // Cleared after the check, so pause_flag is not rewritten a second time in this dialog's
          // onPause.
          pauseFlag = false;
        });

    OpenSansButton btnChangeCountry = view.findViewById(R.id.btnChangeCountry);
    btnChangeCountry.setOnClickListener(v -> {
      // Acts only when the engine context is a BaseActivity. The change-country dialog is shown
      // with the calendar's last speed before this dialog is dismissed.
      if (!isResumed()) return;
      if (GameEngineController.getContext() instanceof BaseActivity) {
        GameEngineController.removeTopActivity();
        ((BaseActivity) GameEngineController.getContext()).showChangeCountryDialog(CalendarController.getInstance().getLastSpeed());
        dismiss();
      }
    });

    // Keeps only fossil types mapped to true. Because the source is an EnumMap, the list follows
    // the enum's declaration order.
    EnumMap<FossilBuildingType, Boolean> fuelResMap = GameEngineController.
        getInstance().
        getCountriesController().
        getAvailableFossilResources(
            PlayerCountry.getInstance().getId()
        );

    List<FossilBuildingType> fuelResList = new ArrayList<>();
    for(FossilBuildingType cur : fuelResMap.keySet()) {
      if(fuelResMap.get(cur))
        fuelResList.add(cur);
    }

    // Parameter icons are 80% of the background bitmap's height, for example 120 px for a 150 px
    // bitmap.
    int paramsIconSize = (int) (bmParamBackground.getHeight() * 0.80d);

    // One text line's height from the font metrics (bottom minus top). In RTL it is scaled by 0.8
    // and truncated to an int, so 31 becomes 24.
    int resElementHeight = (int) (tvCountryName.getPaint().getFontMetrics().bottom - tvCountryName.getPaint().getFontMetrics().top);
    if (GameEngineController.isRtl()) {
      resElementHeight *= 0.8f;
    }

    // On a 2000 px screen the LTR margins are 22 (top), 36 (top, expanded), 40 (bottom) and 64
    // (bottom, expanded).
    rvParamsTopMargin = (int) ((GameEngineController.isRtl() ? screenHeight * 0.0146d : screenHeight * 0.011d));
    rvParamsTopMarginExtended = (int) ((GameEngineController.isRtl() ? screenHeight * 0.0140d : screenHeight * 0.0180d));
    rvParamsBottomMargin = (int) (screenHeight * 0.020d);
    rvParamsBottomMarginExtended = (int) (screenHeight * 0.032d);

    rvParameters = view.findViewById(R.id.rvCountryParams);
    // Two columns with auto-measure turned off, so the grid takes its size from the layout params
    // set below rather than from its items.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(GameEngineController.getContext(), 2);
    gridLayoutManager.setAutoMeasureEnabled(false);
    rvParameters.setLayoutManager(gridLayoutManager);
    RelativeLayout.LayoutParams layoutParamsRvCountryParams = (RelativeLayout.LayoutParams) rvParameters.getLayoutParams();
    layoutParamsRvCountryParams.width = (int) (screenWidth * 0.68d);
    layoutParamsRvCountryParams.topMargin = rvParamsTopMargin;
    layoutParamsRvCountryParams.bottomMargin = rvParamsBottomMargin;
    parametersAdapter = new CountryParametersAdapter(GameEngineController.getContext(), true, paramsIconSize, resElementHeight);
    rvParameters.setAdapter(parametersAdapter);

    rvResources = view.findViewById(R.id.countryResourcesRV);
    rvResources.addItemDecoration(new EqualSpaceItemDecoration(10));
    layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    rvResources.setLayoutManager(layoutManager);
    resourcesAdapter = new CountryResourcesAdapter(getActivity(), fuelResList, true);
    resourcesAdapter.setAllItemVisible(true);
    rvResources.setAdapter(resourcesAdapter);

    final RelativeLayout.LayoutParams resourcesParams = (RelativeLayout.LayoutParams)rvResources.getLayoutParams();
    // Caps the width at three phFlag units. Both MATCH_PARENT and WRAP_CONTENT are negative, so
    // they never exceed the cap and are left as they are.
    if(resourcesParams.width > 3 * phFlagMetrics.top) {
      resourcesParams.width = 3 * phFlagMetrics.top;
    }
    resourcesParams.topMargin = (int) (phFlagMetrics.top * 6.2d);
    rvResources.setEnabled(false);
    rvResources.setClickable(false);
    // Intercepting every touch and then ignoring it makes the strip inert to the user, so only the
    // TimerController auto-scroll moves it.
    rvResources.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
      @Override
      public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        return true;
      }
      @Override
      public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
      @Override
      public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    });

    // The order matters: updateViews needs parametersAdapter created above, and
    // configureRatingContainer sets isSignedIn before onResume reads it. configureHighscoreData
    // may turn the spinners back on when nothing is cached.
    updateViews();
    drawTriangle();

    TimerController.getInstance().autoScrollResources(rvResources, resourcesAdapter, layoutManager);
    configureRatingContainer();
    stopCircularAnimation();
    configureHighscoreData();

    // The tutorial check comes after the full setup; when it is running the dialog closes and no
    // view is returned.
    if (InteractiveController.getInstance().isAdditionalTutorialStarted()) {
      dismiss();
      return null;
    }

    return view;
  }

  /**
   * Replaces the click listeners on the four score rows on each call. LOCAL opens a
   * LocalRatingDialog whose "highscoreType" argument is the HighscoreType name; the other modes
   * open the leaderboard for that type, passing true only in TOTAL mode.
   */
  private void configureRatingRows() {
    if (ratingMenuIndex == RATING_MENU_LOCAL) {
      powerScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          LocalRatingDialog dialog = new LocalRatingDialog();
          Bundle bundle = new Bundle();
          bundle.putString("highscoreType", HighscoreType.ARMY.toString());
          dialog.setArguments(bundle);
          dialog.show(((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager(),"local-rating");
        }
      });
      populationScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          LocalRatingDialog dialog = new LocalRatingDialog();
          Bundle bundle = new Bundle();
          bundle.putString("highscoreType", HighscoreType.POPULATION.toString());
          dialog.setArguments(bundle);
          dialog.show(((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager(),"local-rating");
        }
      });
      incomeScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          LocalRatingDialog dialog = new LocalRatingDialog();
          Bundle bundle = new Bundle();
          bundle.putString("highscoreType", HighscoreType.INCOME.toString());
          dialog.setArguments(bundle);
          dialog.show(((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager(),"local-rating");
        }
      });
      productionScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          LocalRatingDialog dialog = new LocalRatingDialog();
          Bundle bundle = new Bundle();
          bundle.putString("highscoreType", HighscoreType.PRODUCTION.toString());
          dialog.setArguments(bundle);
          dialog.show(((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager(),"local-rating");
        }
      });
    } else {
      powerScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          ((BaseActivity) GameEngineController.getContext()).showLeaderboard(
              HighscoreController.getInstance().getLeaderBoardIdByType(HighscoreType.ARMY),
              ratingMenuIndex == RATING_MENU_TOTAL
          );
        }
      });
      populationScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          ((BaseActivity) GameEngineController.getContext()).showLeaderboard(
              HighscoreController.getInstance().getLeaderBoardIdByType(HighscoreType.POPULATION),
              ratingMenuIndex == RATING_MENU_TOTAL
          );
        }
      });
      incomeScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          ((BaseActivity) GameEngineController.getContext()).showLeaderboard(
              HighscoreController.getInstance().getLeaderBoardIdByType(HighscoreType.INCOME),
              ratingMenuIndex == RATING_MENU_TOTAL
          );
        }
      });
      productionScoreContainer.setOnClickListener(new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
          ((BaseActivity) GameEngineController.getContext()).showLeaderboard(
              HighscoreController.getInstance().getLeaderBoardIdByType(HighscoreType.PRODUCTION),
              ratingMenuIndex == RATING_MENU_TOTAL
          );
        }
      });
    }
  }

  /**
   * Refreshes the parameter grid and the names. A custom capital name wins; otherwise the default
   * capital is looked up in CountryConstants.capitals by the player's country id.
   */
  private void updateViews() {
    parametersAdapter.notifyDataSetChanged();
    PlayerCountry country = PlayerCountry.getInstance();
    tvCountryName.setText(country.getResByNameCountry());
    if (country.isCapitalName()) {
      tvCapital.setText(country.getCapitalName());
    } else {
      tvCapital.setText(CountryConstants.capitals[PlayerCountry.getInstance().getId()]);
    }
  }

  /**
   * Animates the view's layout height from start to end over 500 ms, requesting layout on each
   * frame. The AnimatorSet only adds ease-in-out timing.
   */
  public void animateSlideView(final View view, int start, int end) {
    ValueAnimator animator = ValueAnimator.ofInt(start, end).setDuration(500L);
    animator.addUpdateListener(valueAnimator -> {
      int newHeight = (Integer) valueAnimator.getAnimatedValue();
      view.getLayoutParams().height = newHeight;
      view.requestLayout();
    });
    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(new AccelerateDecelerateInterpolator());
    set.play(animator);
    set.start();
  }

  /**
   * Draws the translucent triangle on a full-screen bitmap. The apex is the country's small-map
   * point, stored as fractions of screen size; the base lies at 76.8% of height and spans 15% of
   * width on each side of the centre. Example on 1080x1920 with the point at (0.4, 0.3): apex
   * (432, 576), base from (378, 1474.56) to (702, 1474.56).
   */
  private void drawTriangle() {
    Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(getResources().getColor(R.color.colorWhiteTransparent));
    // Alpha 150 replaces whatever alpha the colour resource has.
    paint.setAlpha(150);
    paint.setAntiAlias(true);

    int countryId = PlayerCountry.getInstance().getId();
    // Integer division happens before the float conversion, so an odd width loses half a pixel:
    // 1081 gives 540.
    float cx = screenWidth / 2;
    float startX = cx - 0.15f * screenWidth;
    float topX = screenWidth * CountryConstantsTwo.coordinatesOnSmallMap[countryId][0];
    float startY = screenHeight * CountryConstantsTwo.coordinatesOnSmallMap[countryId][1];
    float topY = screenHeight * 0.768f;
    float stopX = cx + 0.15f * screenWidth;
    float stopY = screenHeight * 0.768f;

    Path path = new Path();
    path.moveTo(topX, startY);
    path.lineTo(startX, topY);
    path.lineTo(stopX, stopY);
    path.lineTo(topX, startY);
    path.close();
    canvas.drawPath(path, paint);
    ivTriangle.setImageBitmap(bitmap);
    // The map-point marker is moved to the apex, offset by half the point size so that its centre,
    // not its corner, sits on the point.
    int ptSize = (int)(DisplayMetricsHelper.pointSize / 2f);
    RelativeLayout.LayoutParams layoutParamsTriangle = (RelativeLayout.LayoutParams) ivMapPoint.getLayoutParams();
    layoutParamsTriangle.setMargins((int)topX - ptSize, (int)startY - ptSize, 0, 0);
  }

  /**
   * Raises an engine event carrying the enum name; the rename dialog itself is opened by whoever
   * handles CHANGE_PLAYER_COUNTRY_NAME.
   */
  public void onShowChangeCountryNameDialog(ChangePlayerCountryNameType type) {
    GameEngineController.onEvent(EventType.CHANGE_PLAYER_COUNTRY_NAME, new BundleUtil().type(type.name()).get());
  }

  /**
   * Checks sign-in again on every call and caches the result. Signed out: LOCAL shows its content
   * and hides the sign-in prompt, while other modes show the prompt instead. Signed in: the
   * content shows, with the production row hidden in LOCAL.
   */
  private void configureRatingContainer() {
    final Context context = GameEngineController.getContext();
    final boolean isSignedIn = GameServicesController.getInstance().checkIfSignedIn(context);
    if (!isSignedIn) {
      this.isSignedIn = false;
      view.findViewById(R.id.signInContainer).setVisibility(ratingMenuIndex == RATING_MENU_LOCAL ? View.GONE : View.VISIBLE);
      view.findViewById(R.id.ratingContent).setVisibility(ratingMenuIndex == RATING_MENU_LOCAL ? View.VISIBLE : View.GONE);
      OpenSansTextView signInTextView = view.findViewById(R.id.tvSignInText);
      signInTextView.setText(context.getString(R.string.tip_log_in_to_google_to_view_rating));
      SignInButton btnSignIn = view.findViewById(R.id.dialogSignIn);
      btnSignIn.setOnClickListener(view -> ((BaseActivity) context).startSignInFromMenu());
    } else {
      view.findViewById(R.id.ratingContent).setVisibility(View.VISIBLE);
      this.isSignedIn = true;
      powerScoreContainer.setVisibility(View.VISIBLE);
      populationScoreContainer.setVisibility(View.VISIBLE);
      incomeScoreContainer.setVisibility(View.VISIBLE);
      productionScoreContainer.setVisibility(ratingMenuIndex == RATING_MENU_LOCAL ? View.GONE : View.VISIBLE);
      view.findViewById(R.id.signInContainer).setVisibility(View.GONE);
    }
  }

  @Override
  public void onDayChanged(Date date) {
    GameEngineController.runOnUiThread(() -> {
      updateViews();
    });
  }

  @Override
  public void playerCountryNameUpdated() {
    GameEngineController.runOnUiThread(() -> {
      updateViews();
    });
  }

  @Override
  public void highscoreLoaded() {
    GameEngineController.runOnUiThread(() -> {
      isHighscoreRefreshed = true;
      highscoreUpdated();
    });
  }

  /**
   * Rebinds the rows, fixes visibility and the title for the current mode, then fills the values.
   * LOCAL first recomputes all countries' armies, so the local army rating reflects current
   * forces.
   */
  private void configureHighscoreData() {
    configureRatingRows();
    switch (ratingMenuIndex) {
      case RATING_MENU_TOTAL:
        configureRatingContainer();
        tvRankingTitle.setText(R.string.title_ranking_among_players);
        break;
      case RATING_MENU_24H:
        configureRatingContainer();
        tvRankingTitle.setText(R.string.description_rating_among_players_in_24_hours);
        break;
      case RATING_MENU_LOCAL:
        CountriesController.getInstance().updateAllCountryArmy();
        configureRatingContainer();
        tvRankingTitle.setText(R.string.description_rating_among_countries);
        break;
      default:break;
    }
    getHighscoreData();
  }

  /**
   * LOCAL shows three local values with production hidden. Remote modes show cached rank strings
   * when everything is cached; otherwise the spinners stay on until highscoreUpdated or another
   * call finds the cache full.
   */
  private void getHighscoreData() {
    HighscoreController highscoreController = HighscoreController.getInstance();
    if (ratingMenuIndex == RATING_MENU_LOCAL) {
      productionScoreContainer.setVisibility(View.GONE);
      tvPowerValue.setText(highscoreController.getLocalHighscore(HighscoreType.ARMY));
      tvIncomeValue.setText(highscoreController.getLocalHighscore(HighscoreType.INCOME));
      tvPopulationValue.setText(highscoreController.getLocalHighscore(HighscoreType.POPULATION));
      stopCircularAnimation();
    } else {
      productionScoreContainer.setVisibility(View.VISIBLE);
      if (highscoreController.isAllScoreCached(ratingMenuIndex == RATING_MENU_TOTAL)) {
        if (ratingMenuIndex == RATING_MENU_TOTAL) {
          tvPowerValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.ARMY));
          tvIncomeValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.INCOME));
          tvPopulationValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.POPULATION));
          tvProductionValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.PRODUCTION));
        } else if (ratingMenuIndex == RATING_MENU_24H) {
          tvPowerValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.ARMY_24H));
          tvIncomeValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.INCOME_24H));
          tvPopulationValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.POPULATION_24H));
          tvProductionValue.setText(highscoreController.getHighscoreRankStringByType(HighscoreType.PRODUCTION_24H));
        }
        stopCircularAnimation();
      } else {
        startCircularAnimation();
      }
    }
  }

  /**
   * Blanks the four values and swaps each score icon for its progress bar.
   */
  private void startCircularAnimation() {
    tvPowerValue.setText("");
    tvIncomeValue.setText("");
    tvPopulationValue.setText("");
    tvProductionValue.setText("");
    ivScoreArmy.setVisibility(View.INVISIBLE);
    ivScorePopulation.setVisibility(View.INVISIBLE);
    ivScoreIncome.setVisibility(View.INVISIBLE);
    ivScoreProduction.setVisibility(View.INVISIBLE);
    pbArmy.setVisibility(View.VISIBLE);
    pbPopulation.setVisibility(View.VISIBLE);
    pbIncome.setVisibility(View.VISIBLE);
    pbProduction.setVisibility(View.VISIBLE);
  }

  /**
   * Reverses startCircularAnimation but leaves the text alone; getHighscoreData fills the text.
   */
  private void stopCircularAnimation() {
    ivScoreArmy.setVisibility(View.VISIBLE);
    ivScorePopulation.setVisibility(View.VISIBLE);
    ivScoreIncome.setVisibility(View.VISIBLE);
    ivScoreProduction.setVisibility(View.VISIBLE);
    pbArmy.setVisibility(View.GONE);
    pbPopulation.setVisibility(View.GONE);
    pbIncome.setVisibility(View.GONE);
    pbProduction.setVisibility(View.GONE);
  }

  @Override
  public void signInUpdated() {
    configureRatingContainer();
    if (isSignedIn) {
      ratingMenuIndex = RATING_MENU_TOTAL;
      HighscoreController.getInstance().loadAllLeaderboards();
      configureHighscoreData();
    }
  }

  @Override
  public void highscoreDisconnect() {
    // Acts only while a refresh is pending. It shows the internet tip and redraws from whatever is
    // cached, which also brings the refresh button back.
    if (!isHighscoreRefreshed) {
      GameEngineController.runOnUiThread(() -> {
        showCheckInternetDialog();
        highscoreUpdated();
      });
    }
  }

  /**
   * Shared end of a refresh: shows the refresh button, hides the spinners, then re-reads values
   * and visibility for the current mode.
   */
  private void highscoreUpdated() {
    ivRefresh.setVisibility(View.VISIBLE);
    stopCircularAnimation();
    getHighscoreData();
    configureRatingContainer();
  }

  private void showCheckInternetDialog() {
    // Raises a BASE_INFO event with the diplomat background and the connection tip; the engine's
    // event handler shows it.
    GameEngineController.onEvent(
      EventType.BASE_INFO,
      new BundleUtil()
        .res(R.drawable.bg_diplomat)
        .mes(R.string.tip_unable_to_connect_check_internet_connection)
        .get()
    );
  }

  @Override
  public void onPause() {
    super.onPause();
    // Game time resumes whenever the dialog pauses; onResume stops it again if the dialog comes
    // back.
    CalendarController.getInstance().resumeGame();
    // A true flag is stored as false, so the next dialog reads false and its close button may
    // restart the back-stack intent.
    if (pauseFlag) {
      sharedPreferences.edit().putBoolean("pause_flag", false).apply();
    }
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialog) {
    // Cancelling by back key or outside tap pops the top activity, just as the close button does.
    GameEngineController.removeTopActivity();
    super.onCancel(dialog);
  }
}
