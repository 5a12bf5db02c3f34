/*
 * Shows one country's details in a full-screen dialog. The details are relationship, votes, area,
 * population, military strength against the player, religion, capital, resources and past wars. It
 * also holds a three-tab grid of diplomatic and military actions. onCreateView reads the country
 * id from the arguments and pauses the game calendar. It builds the views and the menu adapter in
 * a fixed order, and onDestroyView resumes the calendar and stops resource auto-scrolling. A tap
 * on a menu item goes through the callback built in createAdapter to one of the show* methods.
 * Most of these post a GameEngineController event whose bundle carries a StorageListener confirm
 * callback. The CountryDeleted, RelationsUpdated and countryInfoUpdated callbacks refresh parts of
 * the UI on the UI thread.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.adapters.CountryDialogMenuAdapter;
import com.garvavo.kievanrus.adapters.CountryEmblemsAdapter;
import com.garvavo.kievanrus.adapters.CountryResourcesAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MercenariesController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.PlayerCountryController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.WarHistoryController;
import com.garvavo.kievanrus.enums.CountryMenuItemType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.GlideRequestListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Implements CountryDeleted and RelationsUpdated so the game can push deletion and relationship
 * changes into an open dialog. country and countryId must be set before configureViews runs,
 * because it reads both right away.
 */
public class CountryInfoAllDialog extends BaseFullScreenDialog implements CountryDeleted, RelationsUpdated {

    private OpenSansTextView tvRelation;
    private CountryDialogMenuAdapter menuAdapter;
    private RecyclerView rvMenu;
    private OpenSansTextView tvCountryName;
    private ImageView iconCountry;
    private ImageView imgReligion;
    /**
     * Fetched once in onCreateView and read by most methods afterwards. Only onResume, the
     * ASK_HELP branch, showCoupDetatDialog and the trade-break confirm look the country up again
     * through the controllers.
     */
    private Country country;
    /**
     * The dialog's key into every controller lookup. It comes from the fragment arguments through
     * BundleUtil.getCountyId.
     */
    private int countryId;
    /**
     * Taken from GameEngineController.getContext() instead of the fragment's own context. It is
     * cast to AppCompatActivity and BaseActivity, so it must be an activity.
     */
    private Context context;
    private ImageView firstTabMenu;
    private ImageView twoTabMenu;
    private ImageView threeTabMenu;

    private ProgressBar progressBar;
    private ImageView countryEmblemBackground;
    private ImageView enemyEmblemBackground;
    private OpenSansTextView tvOther;
    private OpenSansTextView tvPopulation;
    private OpenSansTextView tvSquare;
    private OpenSansTextView tvVotes;
    private OpenSansTextView tvReligion;
    /**
     * True while the diplomacy tutorial is running for this country. The second and third tab
     * listeners advance the tutorial step only while it is set.
     */
    private boolean isTutorial;
    private ImageView ivRelation;
    private OpenSansButton btnHelp;
    private OpenSansTextView textCapital;
    private OpenSansTextView textResource;
    private ImageView iconResource;
    private ImageView iconParley;

    /**
     * Selected tab code handed to CountryDialogMenuAdapter. The codes are 3 for the first tab, 4
     * for the second and 5 for the third. It starts at 3 so the first tab opens by default, which
     * matches the images set in setImages.
     */
    private int selectMenu = 3;
    /**
     * Item height passed to the menu adapter. It is -1 until configureViews computes it, so
     * createAdapter must run after configureViews.
     */
    private int height = -1;
    private ImageView countryEmblem;
    private ImageView enemyEmblem;

    @Override
    public void onResume() {
        super.onResume();
        if (CountriesController.getInstance().getCountryById(countryId) == null) {
            dismiss();
        }

        // A step above zero means the extra diplomacy tutorial is in progress.
        if (InteractiveController.getInstance().getAdditionalStep() > 0) {

            DiplomacyController diplomacyController = DiplomacyController.getInstance();
            InteractiveController.getInstance().setTutorialCountryId(countryId);

            DiplomacyAssets diplomacyAssets = diplomacyController.getDiplomacyAsset(countryId);

            // Steps 1 and 2 expect no embassy. The current state is saved before the embassy is
            // destroyed so the controller can restore it later.
            if (InteractiveController.getInstance().getAdditionalStep() < 3) {
                if (diplomacyAssets.getHasEmbassy() == 1) {
                    diplomacyController.saveDiplomacyState(countryId);
                    diplomacyController.embassyDestroy(countryId);
                }
            } else {
                // Step 4 clears the trade agreement so the tutorial can ask the player to request
                // one.
                if (InteractiveController.getInstance().getAdditionalStep() == 4) {
                    diplomacyAssets.setHasTradeAgreement(0);
                    diplomacyAssets.setTradeAgreementRequestDays(0);
                }
                diplomacyAssets.setHasEmbassy(1);
                diplomacyAssets.setEmbassyBuildDays(0);
                // From step 8 on, the trade agreement is treated as already signed.
                if (InteractiveController.getInstance().getAdditionalStep() > 7) {
                    diplomacyAssets.setHasTradeAgreement(1);
                    diplomacyAssets.setTradeAgreementRequestDays(0);
                }
            }

            // Clears blockers that would stop the tutorial's actions: the angry flag, the parley
            // end date and any embassy build time.
            diplomacyAssets.setAngryCountry(false);
            diplomacyAssets.setEndDayParley(DateFormatHelper.parseDateCountryUpdate("01.01.101"));
            diplomacyAssets.setEmbassyBuildDays(0);
            // Raises the relationship to at least 25 for the tutorial. Higher values are kept.
            if (country.getRelationship() < 25) {
                country.setRelationship(25);
            }

            // Resets the yearly uphold-sovereignty counter so that action is not blocked by its
            // once-a-year cooldown during the tutorial.
            country.setUpholdSovereigntyAmount(0);
            ((BaseActivity) context).onBackPressedForTutorialDialog(getDialog());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        onCreateViewTheme();
        context = GameEngineController.getContext();
        // If a war-end dialog is on screen, this dialog closes at once and shows no view.
        if (((AppCompatActivity) context).getSupportFragmentManager()
                .findFragmentByTag(EventType.WAR_END.toString()) != null) {
            dismiss();
            return null;
        }

        // Inflated without a parent. The layout params are then adjusted by hand in
        // configureViews.
        View view = inflater.inflate(R.layout.dialog_country_info_all,
                null,
                false);
        Bundle args = getArguments();
        // A missing view or missing arguments leave no country to show, so the dialog closes.
        if (view == null || args == null) {
            dismiss();
            return null;
        }
        // Lets the root view take focus when it is created.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The dialog can only be cancelled by back or an outside tap once the diplomacy tutorial
        // is finished, so the tutorial cannot be skipped by closing it.
        setCancelable(GameEngineController
                .getShared()
                .getBoolean("DiplomacyTutorialFinished", false));
        // Pauses the game calendar while the dialog is open. onDestroyView resumes it.
        CalendarController.getInstance().stopGame();
        countryId = BundleUtil.getCountyId(args);
        country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null) {
            dismiss();
            return null;
        }
        // Army and resources are recomputed before any view reads the country's numbers.
        CountriesController.getInstance().updateCountryArmy(country);
        CountriesController.getInstance().updateCountryResources(country);

        // The tutorial starts only for a non-barbarian country, only while the diplomacy tutorial
        // is unfinished, and only when the player is not at war with the country and no defeat
        // dialog is pending.
        if (!country.isBarbarian()
                && !GameEngineController
                .getShared()
                .getBoolean("DiplomacyTutorialFinished", false)
                && !InvasionController.getInstance()
                .isPlayerInWarWithCountry(countryId)
                && !UpdatesListener.closeDefeatDialog()) {
            isTutorial = true;
            InteractiveController.getInstance().setStartAdditionalTutorial(true);
            InteractiveController.getInstance().setTutorialCountryId(countryId);
        }

        configureViews(view);
        createAdapter();

        configureResources(view);
        configureLastWars(view);

        setImages(view);
        // The optional "tab" argument opens the second (2) or third (3) tab. isTutorial is cleared
        // around performClick so this programmatic click does not advance the tutorial step.
        if (args.containsKey("tab")) {
            if (args.getInt("tab") == 2) {
                isTutorial = false;
                twoTabMenu.performClick();
            } else if (args.getInt("tab") == 3) {
                isTutorial = false;
                threeTabMenu.performClick();
            }
            isTutorial = true;
        }
        // Hands the root view to the tutorial controller so it can point at the dialog's views.
        InteractiveController.getInstance().diplomacyUiLoaded((ViewGroup) view);
        return view;
    }

    private void setImages(View view) {
        // Tablets load the artwork directly with setImageResource. Phones load most of it through
        // Glide at Target.SIZE_ORIGINAL, so Glide does not downscale it to the view's size.
        ImageView ivCapital = view.findViewById(R.id.ivIconCapital);
        ImageView viewConst1 = view.findViewById(R.id.viewConst11);
        ImageView threeTabMenuSub = view.findViewById(R.id.threeTabMenuSub);
        ImageView viewConst2 = view.findViewById(R.id.viewConst12);
        ImageView ivClose = view.findViewById(R.id.ivClose);
        ImageView iconBarbarian = view.findViewById(R.id.iconBarbarian);
        ImageView firstTabMenuSub = view.findViewById(R.id.firstTabMenuSub);
        ImageView twoTabMenuSub = view.findViewById(R.id.twoTabMenuSub);
        if (isTablet()) {
            ivCapital.setImageResource(R.drawable.ic_info_capital);
            iconBarbarian.setImageResource(R.drawable.ic_info_barbarian);
            viewConst1.setImageResource(R.drawable.bt_wood_unselected);
            firstTabMenuSub.setImageResource(R.drawable.ic_menu_tab_war);
            twoTabMenuSub.setImageResource(R.drawable.ic_menu_tab_union);
            threeTabMenuSub.setImageResource(R.drawable.ic_menu_tab_surprise);
            viewConst2.setImageResource(R.drawable.bt_wood_unselected);
            ivClose.setImageResource(R.drawable.ic_close_dialog_wood);
        } else {
            ivCapital.setImageResource(R.drawable.ic_info_capital);
            // Glide is bound to the application context, so these loads are not tied to this
            // fragment's lifecycle.
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_info_barbarian)
                    .override(Target.SIZE_ORIGINAL)
                    .into(iconBarbarian);
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.bt_wood_unselected)
                    .override(Target.SIZE_ORIGINAL)
                    .into(viewConst1);
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_menu_tab_war)
                    .override(Target.SIZE_ORIGINAL)
                    .into(firstTabMenuSub);
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_menu_tab_union)
                    .override(Target.SIZE_ORIGINAL)
                    .into(twoTabMenuSub);
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.ic_menu_tab_surprise)
                    .override(Target.SIZE_ORIGINAL)
                    .into(threeTabMenuSub);
            Glide.with(getActivity().getApplicationContext())
                    .load(R.drawable.bt_wood_unselected)
                    .override(Target.SIZE_ORIGINAL)
                    .into(viewConst2);
            ivClose.setImageResource(R.drawable.ic_close_dialog_wood);
        }
        // The first tab starts selected, which matches the initial selectMenu value of 3.
        firstTabMenu.setImageResource(R.drawable.bt_wood_selected);
        twoTabMenu.setImageResource(R.drawable.bt_wood_unselected);
        threeTabMenu.setImageResource(R.drawable.bt_wood_unselected);
    }

    private void configureViews(View view) {
        // Binds the views, fills in the country's figures, and wires the close button, the tab
        // buttons and the help button. It also sets the menu background height and the bottom
        // margin that the menu grid depends on.
        tvRelation = view.findViewById(R.id.tvRelation);
        rvMenu = view.findViewById(R.id.rvMenuContainer);

        tvVotes = view.findViewById(R.id.tvVotes);
        tvSquare = view.findViewById(R.id.tvSquare);
        tvPopulation = view.findViewById(R.id.tvPopulation);
        tvOther = view.findViewById(R.id.tvOther);
        iconCountry = view.findViewById(R.id.iconCountry);
        tvReligion = view.findViewById(R.id.tvReligion);
        imgReligion = view.findViewById(R.id.imgReligion);
        textCapital = view.findViewById(R.id.textCapital);
        tvCountryName = view.findViewById(R.id.tvCountryName);
        countryEmblemBackground = view.findViewById(R.id.countryEmblemBackground);
        enemyEmblemBackground = view.findViewById(R.id.enemyEmblemBackground);
        countryEmblem = view.findViewById(R.id.countryEmblem);
        enemyEmblem = view.findViewById(R.id.enemyEmblem);
        firstTabMenu = view.findViewById(R.id.firstTabMenu);
        twoTabMenu = view.findViewById(R.id.twoTabMenu);
        threeTabMenu = view.findViewById(R.id.threeTabMenu);
        iconResource = view.findViewById(R.id.iconResource);
        textResource = view.findViewById(R.id.textResource);
        iconParley = view.findViewById(R.id.iconParley);

        ivRelation = view.findViewById(R.id.imgRelation);
        btnHelp = view.findViewById(R.id.btnHelp);
        // The relation icon is chosen from the rounded relationship truncated to int.
        ivRelation.setImageResource(IconFactory.getTensityIconDiplomacy(
                (int) country.getRoundedRelationship()));
        iconParley.setImageResource(R.drawable.ic_parley_defence_emblem);
        iconCountry.setImageBitmap(ResByName.countryEmblemById(countryId));
        tvCountryName.setText(CountryConstants.namesId[countryId]);
        // Empty listeners make these two views clickable, so their taps are consumed here.
        tvCountryName.setOnClickListener(v -> {});
        iconCountry.setOnClickListener(v -> {});
        view
                .findViewById(R.id.ivClose)
                .setOnClickListener(v -> {
                    // The MilitaryActionsUpdated broadcast is sent on every close tap, even when
                    // the tap is then ignored.
                    UpdatesListener.update(MilitaryActionsUpdated.class);
                    // clicked is set for 500 ms by the menu callback in createAdapter. A close tap
                    // inside that window does not dismiss.
                    if (clicked) {
                        return;
                    }
                    dismiss();
                });
        // The listener gets two callbacks. One dismisses the dialog and the other makes baseDialog
        // visible, so the dialog content appears only through this background request.
        Glide
                .with(GameEngineController.getContext())
                .load(R.drawable.bg_dialog_country_enemy)
                .listener(new GlideRequestListener<>(() -> dismiss(), () -> view
                        .findViewById(R.id.baseDialog)
                        .setVisibility(View.VISIBLE)))
                .into((ImageView) view.findViewById(R.id.background));

        ImageView backgroundMenu = view.findViewById(R.id.backgroundMenu);
        ViewGroup.LayoutParams lp = backgroundMenu.getLayoutParams();
        // The menu background height is the screen height divided by 2.852. On a 1080 px high
        // screen that is 378.68, so the height is 378.
        lp.height = (int) (DisplayMetricsHelper.getScreenHeight() / 2.852);
        backgroundMenu.setBackgroundResource(R.drawable.bg_send_army);
        DisplayMetricsHelper displayMetrics = GameEngineController.getDisplayMetrics();
        // The adapter's item height is 85% of the menu background height. For 1080 px: 378.68 ×
        // 0.85 = 321.88, which truncates to 321.
        height = (int) ((DisplayMetricsHelper.getScreenHeight() / 2.852) * 0.85);

        CountriesController.getInstance().updateCountryArmy(country);

        NumberHelp.set(tvVotes, country.getVotes());
        NumberHelp.set(tvSquare, country.getArea());
        NumberHelp.set(tvPopulation, country.getMainResources().getPopulation());
        // The military figure is shown divided by ten with BigInteger truncation, so 1234 shows as
        // 123.
        NumberHelp.set(tvOther, country.getMilitaryTotalPotential().divide(BigInteger.TEN));

        tvReligion.setText(StringsFactory.getReligionTitle(country.getReligion()));
        imgReligion.setImageResource(IconFactory.getReligion(country.getReligion()));
        textCapital.setText(CountryConstants.capitals[countryId]);

        // Both emblem frames use the same cached "icMapEmblem" bitmap. The left frame shows the
        // player's emblem and the right frame shows this country's emblem.
        countryEmblemBackground.setBackground(new BitmapDrawable(getResources(), displayMetrics.getBitmap("icMapEmblem")));
        enemyEmblemBackground.setBackground(new BitmapDrawable(getResources(), displayMetrics.getBitmap("icMapEmblem")));

        countryEmblem.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
        enemyEmblem.setImageBitmap(ResByName.countryEmblemById(countryId));

        progressBar = view.findViewById(R.id.mapCountryDialogForcesProgressBar);

        // Must run after progressBar is bound just above.
        configurePotentialView();

        // Barbarian countries get no diplomacy. The relation and votes rows collapse to zero
        // height, and the three tabs with their sub-icons, the help button and the requested
        // resource are hidden.
        if (country.isBarbarian()) {
            view.findViewById(R.id.ivRelation)
                    .getLayoutParams().height = 0;
            view.findViewById(R.id.ivVotes)
                    .getLayoutParams().height = 0;
            view.findViewById(R.id.firstTabMenu)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.firstTabMenuSub)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.twoTabMenu)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.twoTabMenuSub)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.threeTabMenu)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.threeTabMenuSub)
                    .setVisibility(View.GONE);
            btnHelp.setVisibility(View.GONE);
            iconResource.setVisibility(View.GONE);
            textResource.setVisibility(View.GONE);
        } else {
            // Non-barbarian countries show the pending help request and the relation text, and
            // hide the barbarian marker views.
            configureHelpContainer();
            view.findViewById(R.id.barbarianLayout)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.iconBarbarian)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.textBarbarian)
                    .setVisibility(View.GONE);

            double relation = country.getRoundedRelationship();
            tvRelation.setText(StringsFactory.getRelationColorText(relation));
        }

        // Each tab listener ignores taps on the tab that is already selected. Otherwise it swaps
        // the wooden button images, stores the tab code and rebuilds the menu adapter for that
        // tab.
        firstTabMenu.setOnClickListener(v -> {
            if (selectMenu != 3) {
                firstTabMenu.setImageResource(R.drawable.bt_wood_selected);
                twoTabMenu.setImageResource(R.drawable.bt_wood_unselected);
                threeTabMenu.setImageResource(R.drawable.bt_wood_unselected);
                selectMenu = 3;
                createAdapter();
            }
        });

        twoTabMenu.setOnClickListener(v -> {
            if (selectMenu != 4) {
                firstTabMenu.setImageResource(R.drawable.bt_wood_unselected);
                twoTabMenu.setImageResource(R.drawable.bt_wood_selected);
                threeTabMenu.setImageResource(R.drawable.bt_wood_unselected);
                selectMenu = 4;
                createAdapter();
                // During the tutorial, opening the second tab counts as completing a step.
                // diplomacyUiLoaded(null) lets the tutorial controller react without a new root
                // view.
                if (isTutorial) {
                    InteractiveController.getInstance().incAdditionalStep();
                    InteractiveController.getInstance().diplomacyUiLoaded(null);
                }
            }
        });

        threeTabMenu.setOnClickListener(v -> {
            if (selectMenu != 5) {
                firstTabMenu.setImageResource(R.drawable.bt_wood_unselected);
                twoTabMenu.setImageResource(R.drawable.bt_wood_unselected);
                threeTabMenu.setImageResource(R.drawable.bt_wood_selected);
                selectMenu = 5;
                createAdapter();
                // The third tab advances the tutorial step in the same way as the second.
                if (isTutorial) {
                    InteractiveController.getInstance().incAdditionalStep();
                    InteractiveController.getInstance().diplomacyUiLoaded(null);
                }
            }
        });

        // OnOneClickListener is used for the help button. While at war, an info dialog is shown
        // instead of sending the requested resource.
        btnHelp.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                boolean isAtWarWith = InvasionController.getInstance()
                        .isPlayerInWarWithCountry(countryId);
                if (isAtWarWith) {
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil()
                                    .res(R.drawable.bg_diplomat)
                                    .mes(R.string.dialog_we_are_at_war)
                                    .get());
                } else {
                    sendHelp();
                }
            }
        });

        // The grid is pulled down by 80% of the wooden tab button's intrinsic height when the tabs
        // are visible. For barbarians the tabs are gone, so the offset is a small negative value:
        // on a 1080 px screen, -1080 / 75 truncates to -14.
        int offset;
        if (!country.isBarbarian()) {
            offset = (int) (GameEngineController.getDrawable(R.drawable.bt_wood_unselected).getIntrinsicHeight() * 0.8);
        } else {
            offset = -DisplayMetricsHelper.getScreenHeight() / 75;
        }

        // Reuses the same layout params whose height was set above. The cast assumes the menu
        // background sits in a RelativeLayout.
        RelativeLayout.LayoutParams menuLayoutParams = (RelativeLayout.LayoutParams) backgroundMenu.getLayoutParams();
        menuLayoutParams.bottomMargin = offset;
    }

    private void configurePotentialView() {
        // Sets the progress bar to the player's share, from 0 to 100, of the combined military
        // potential. Both potentials are divided by ten first, so a potential below 10 counts as
        // zero. The equality test comes first, so two zeros give 50 and never reach the division.
        BigInteger playerMilitaryPotential = PlayerCountry.getInstance().getMilitaryPotential(null).divide(BigInteger.TEN);
        BigInteger countryMilitaryPotential = country.getMilitaryPotential().divide(BigInteger.TEN);

        progressBar.setMax(100);
        if (countryMilitaryPotential.compareTo(playerMilitaryPotential) == 0) {
            progressBar.setProgress(50);
        } else if (countryMilitaryPotential.equals(BigInteger.ZERO)) {
            progressBar.setProgress(100);
        } else if (playerMilitaryPotential.equals(BigInteger.ZERO)) {
            progressBar.setProgress(0);
        } else {
            // Example: player 300 and country 100 give 300 × 100 / 400 = 75. Integer division
            // truncates, so 200 and 100 give 66.
            BigInteger total = playerMilitaryPotential.add(countryMilitaryPotential);
            BigInteger part = playerMilitaryPotential.multiply(new BigInteger("100")).divide(total);
            progressBar.setProgress(part.intValue());
        }
    }

    private void configureHelpContainer() {
        // Shows the resource this country has asked the player for, with its amount. A request
        // exists only when both the product type and the amount are non-zero.
        boolean isHasHelp;
        DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        isHasHelp = assets.getRequestedProductType() != 0 && assets.getRequestedProductAmount() != 0;

        if (isHasHelp) {
            // Types 1, 2 and 3 pick the military, fossil or domestic product for the icon. Any
            // other type leaves the icon as it was, but the amount is still shown.
            switch (assets.getRequestedProductType()) {
                case 1:
                    iconResource.setImageResource(IconFactory.getResourceTrade(assets.getRequestedMilitaryProduct().toString()));
                    break;
                case 2:
                    iconResource.setImageResource(IconFactory.getResourceTrade(assets.getRequestedFossilProduct().toString()));
                    break;
                case 3:
                    iconResource.setImageResource(IconFactory.getResourceTrade(assets.getRequestedDomesticProduct().toString()));
                    break;
                default:
                    break;
            }
            textResource.setText(NumberHelp.get(assets.getRequestedProductAmount()));
        } else {
            // Nothing here makes these views visible again, so once a request is gone they stay
            // hidden for the rest of this dialog.
            btnHelp.setVisibility(View.GONE);
            iconResource.setVisibility(View.GONE);
            textResource.setVisibility(View.GONE);
        }
    }

    private void createAdapter() {
        // Called on creation and on every tab change. Each call builds a new four-column grid and
        // a new adapter for the current selectMenu, so any earlier adapter is dropped.
        rvMenu.setLayoutManager(new GridLayoutManager(context, 4));
        menuAdapter = new CountryDialogMenuAdapter(context, selectMenu, countryId, height, type -> {
            // Debounce: after a tap, further taps and the close button are ignored for 500 ms.
            if (clicked) {
                return;
            }
            clicked = true;
            TimerController.postDelayed(() -> {
                clicked = false;
            }, 500);

            // The checks run in a fixed order. First, an attack or sabotage while a defensive
            // alliance exists. Then asking for help when the embassy is built. Then the reduced
            // menu while at war. Only after these does the general switch run.
            DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
            if ((type.equals(CountryMenuItemType.ATTACK)
                    || type.equals(CountryMenuItemType.SABOTAGE))
                    && assets.getHasDefensiveAlliance() == 1) {
                // Attacking an ally first asks to break the alliance. The confirm only breaks it
                // and does not start the attack. The "callNoBeforeDismiss" flags go to the confirm
                // dialog.
                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                        new BundleUtil()
                                .mes(R.string.tip_terminate_alliance_before_attack)
                                .confirm(StorageListener.put(() -> DiplomacyController.getInstance()
                                        .breakDefensiveAllianceForAttack(countryId)))
                                .res(R.drawable.bg_diplomat)
                                .put("callNoBeforeDismiss", true)
                                .put("callNoBeforeDismissOutside", true)
                                .get());
            } else if (assets.getHasEmbassy() == 1
                    && assets.getEmbassyBuildDays() == 0
                    && type.equals(CountryMenuItemType.ASK_HELP)) {
                CountriesController controller = CountriesController.getInstance();
                // Uses the unrounded relationship, so 74.6 is still refused even though it would
                // display as 75.
                double relationship = controller.getCountryById(countryId).getRelationship();
                if (relationship < 75.0) {
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil()
                                    .res(R.drawable.bg_diplomat)
                                    .mes(R.string.raise_relationship_to_75)
                                    .gravity(Gravity.CENTER)
                                    .get());
                } else {
                    DiplomacyController diplomacyController = DiplomacyController.getInstance();
                    // If the yearly cooldown has passed, a confirm is offered. Its callback sends
                    // the request to the bot, refreshes the whole menu and shows the country's
                    // reply.
                    if (diplomacyController.isTimeIsUp(countryId)) {
                        GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                                new BundleUtil()
                                        .mes(R.string.title_sure_want_to_ask_for_help_from_this_state)
                                        .mesTwo(R.string.description_stronger_state_send_more_resources)
                                        .exit()
                                        .confirm(StorageListener.put(() -> {
                                            diplomacyController.sendAskHelpFromBot(
                                                    CountriesController.getInstance()
                                                            .getCountryById(countryId)
                                            );
                                            menuAdapter.notifyDataSetChanged();
                                            GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                                                    new BundleUtil()
                                                            .id(country.getId())
                                                            .mes(R.string.dialog_trade_deal_buy_message)
                                                            .get());
                                        }))
                                        .get());
                    } else {
                        // When the cooldown is still running, the next allowed date is shown under
                        // the once-a-year message. If the stored date does not parse, only the
                        // message appears.
                        Date date = DateFormatHelper.parseDate(DiplomacyController.getInstance()
                                .getDiplomacyAsset(countryId)
                                .getDateAskHelpFromBot());
                        String gameTime = "";
                        if (date != null) {
                            // the request becomes available again one year after the last one
                            String formatDate = DateFormatHelper.formatDate(date);
                            // The formatted date is split on dots as day.month.year. The month is
                            // reduced by one because Calendar months are zero-based. Example:
                            // "15.03.1205" becomes set(1206, 2, 15), which formats back as
                            // "15.03.1206".
                            String[] split = formatDate.split("\\.");
                            Calendar calendar = (Calendar) Calendar.getInstance().clone();
                            calendar.set(Integer.parseInt(split[2]) + 1,
                                    Integer.parseInt(split[1]) - 1,
                                    Integer.parseInt(split[0]));
                            gameTime = DateFormatHelper.formatDate(calendar.getTime());
                        }

                        StringBuilder builder = new StringBuilder();
                        builder.append(GameEngineController
                                .getString(R.string.action_can_be_performed_once_a_year));
                        builder.append("\n");
                        builder.append(gameTime);
                        GameEngineController.onEvent(EventType.BASE_INFO,
                                new BundleUtil()
                                        .res(R.drawable.bg_diplomat)
                                        .mes(builder.toString())
                                        .gravity(Gravity.CENTER)
                                        .get());
                    }
                }
            } else if (InvasionController.getInstance()
                    .isPlayerInWarWithCountry(countryId)
                    && !InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                if (type.equals(CountryMenuItemType.ATTACK)) {
                    showAttackCountryDialog();
                } else if (type.equals(CountryMenuItemType.ESPIONAGE)) {
                    showEspionageDialog();
                } else if (type.equals(CountryMenuItemType.SABOTAGE)) {
                    showSabotageDialog();
                } else if (type.equals(CountryMenuItemType.SURRENDER_WITHOUT_FORCE)) {
                    showDemandSurrenderDialog();
                } else if (type.equals(CountryMenuItemType.COUP_DETAT)) {
                    showCoupDetatDialog();
                } else if (type.equals(CountryMenuItemType.OFFEND)) {
                    showOffendDialog();
                } else {
                    showInWarDialog();
                }
            } else {
                // DEFENSIVE_ALLIANCE and ASK_HELP share one handler. ASK_HELP only reaches it when
                // the embassy branch above did not match, for example with no embassy. In that
                // case showDefensiveAllianceDialog sends the player to build one first. Items with
                // no case do nothing.
                switch (type) {
                    case ATTACK:
                        showAttackCountryDialog();
                        break;
                    case ESPIONAGE:
                        showEspionageDialog();
                        break;
                    case SABOTAGE:
                        showSabotageDialog();
                        break;
                    case SURRENDER_WITHOUT_FORCE:
                        showDemandSurrenderDialog();
                        break;
                    case COUP_DETAT:
                        showCoupDetatDialog();
                        break;
                    case OFFEND:
                        showOffendDialog();
                        break;
                    case ROB_RESOURCES:
                        showRobResourcesDialog();
                        break;
                    case REQUEST_FOR_ATTACK:
                        showRequestForAttackDialog();
                        break;
                    case BUILD_EMBASSY:
                        showBuildEmbassyDialog();
                        break;
                    case NONAGGRESSION_PACT:
                        showPeaceTreatyDialog();
                        break;
                    case DEFENSIVE_ALLIANCE:
                    case ASK_HELP:
                        showDefensiveAllianceDialog();
                        break;
                    case TRADE_AGREEMENT:
                        showTradeAgreementDialog();
                        break;
                    case RESEARCH_AGREEMENT:
                        showResearchContractDialog();
                        break;
                    case SEND_TROOPS:
                        showSendTroopsDialog();
                        break;
                    case CALL_TO_ARMS:
                        showCallToArmsDialog();
                        break;
                    case BRIBE:
                        showBribeDialog();
                        break;
                    case GIVE_ARMY:
                        showSendArmyDialog();
                        break;
                    case GIVE_COLONY:
                        showSendColonyDialog();
                        break;
                    case GIVE_PRESENT:
                        showSendPresentDialog();
                        break;
                    case IMPROVE_RELATIONSHIP:
                        showSendHelpDialog();
                        break;
                    case UPHOLD_SOVEREIGNTY:
                        showUpholdSovereigntyDialog();
                        break;
                    case MISSIONARY_WORK:
                        showMissionaryDialog();
                        break;
                    default:
                        break;
                }
            }
        });

        // notifyDataSetChanged right after setAdapter forces the new adapter to bind at once.
        rvMenu.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    private void configureResources(View view) {
        // Fills the horizontal strip of the country's available fossil resources and starts
        // TimerController's auto-scroll over it. onDestroyView stops the auto-scroll.
        RecyclerView rvResources = view.findViewById(R.id.rvResources);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        if (!GameEngineController.isRtl()) {
            // Outside right-to-left layouts the list stacks from the end.
            layoutManager.setStackFromEnd(true);
        }
        rvResources.setLayoutManager(layoutManager);
        // the list only scrolls automatically, user touches are swallowed
        rvResources.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });

        // The controller returns availability per resource type. Only the types mapped to true are
        // shown.
        EnumMap<FossilBuildingType, Boolean> foodCommodities = GameEngineController.getInstance()
                .getCountriesController()
                .getAvailableFossilResources(countryId, new ArrayList<>(), new ArrayList<>());
        List<FossilBuildingType> countryResources = new ArrayList<>();
        for (FossilBuildingType type : foodCommodities.keySet()) {
            if (foodCommodities.get(type).booleanValue()) {
                countryResources.add(type);
            }
        }
        CountryResourcesAdapter countryResourcesAdapter =
                new CountryResourcesAdapter(getActivity(), countryResources, true);
        // Marks all items visible before the adapter is attached.
        countryResourcesAdapter.setAllItemVisible(true);
        rvResources.setAdapter(countryResourcesAdapter);
        TimerController.getInstance().autoScrollResources(rvResources, countryResourcesAdapter, layoutManager);
    }

    private void configureLastWars(View view) {
        // Shows the emblems of countries from this country's war history. With no wars, the title
        // and the list are hidden and no adapter is created.
        Set linkedHashSet = WarHistoryController.getInstance()
                .getWarsByCountry(countryId);
        RecyclerView rvWar = view.findViewById(R.id.rvWar);
        if (linkedHashSet.size() == 0) {
            view.findViewById(R.id.tvWar).setVisibility(View.GONE);
            rvWar.setVisibility(View.GONE);
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setStackFromEnd(true);
        rvWar.setLayoutManager(layoutManager);
        // The set is copied into a list in its own iteration order. The list stacks from the end.
        CountryEmblemsAdapter lastWarsAdapter = new CountryEmblemsAdapter(context, new ArrayList<>(linkedHashSet));
        rvWar.setAdapter(lastWarsAdapter);
    }

    private void sendHelp() {
        // Sends the player's resource to fulfil this country's current request, then refreshes the
        // help views. If the request no longer exists, nothing is sent and the help controls are
        // hidden.
        DiplomacyAssets assets = DiplomacyController.getInstance()
                .getDiplomacyAsset(countryId);
        boolean isHasHelp = assets.getRequestedProductType() != 0
                && assets.getRequestedProductAmount() != 0;
        if (isHasHelp) {
            String resourceTradeKey;
            // Type 2 maps to fossil and type 3 to domestic. Any other type, including 1, sends the
            // military product, so an unexpected type falls back to military here rather than
            // being skipped as in configureHelpContainer.
            switch (assets.getRequestedProductType()) {
                case 2:
                    resourceTradeKey = assets.getRequestedFossilProduct().toString();
                    break;
                case 3:
                    resourceTradeKey = assets.getRequestedDomesticProduct().toString();
                    break;
                default:
                    resourceTradeKey = assets.getRequestedMilitaryProduct().toString();
                    break;
            }
            DiplomacyController.getInstance().sendHelp(BigDecimal.valueOf(assets.getRequestedProductAmount()),
                    countryId, resourceTradeKey);
        }
        configureHelpContainer();
    }

    private void showAttackCountryDialog() {
        // Blocks taps for 1000 ms so the attack dialog cannot be opened twice.
        GameEngineController.disableClicksTemporary(1000);
        ShowDialogs.attackCountry(countryId);
    }

    private void showEspionageDialog() {
        GameEngineController.disableClicksTemporary(1000);
        // Espionage and sabotage share the SPY_SABOTAGE event. Espionage posts it directly with
        // isSpy set and InvasionId 0, while sabotage goes through ShowDialogs.
        Bundle tempBundle = new BundleUtil().id(countryId).get();
        tempBundle.putBoolean("isSpy", true);
        tempBundle.putInt("InvasionId", 0);
        GameEngineController.onEvent(EventType.SPY_SABOTAGE, tempBundle);
    }

    private void showSabotageDialog() {
        GameEngineController.disableClicksTemporary(1000);
        ShowDialogs.sabotageCountry(countryId);
    }

    private void showDemandSurrenderDialog() {
        // A demand already made this year shows the date of the new year, when it becomes
        // available again. Otherwise a warning confirm runs demandSurrender and asks this dialog
        // to refresh through UpdatesListener.updateFrag.
        if (country.getSurrenderDemandsAmount() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(GameEngineController.getString(R.string.tip_require_to_join_next_year));
            builder.append("\n");
            builder.append(CalendarController.getInstance().getNewYearDate());
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil()
                            .res(R.drawable.bg_diplomat)
                            .mes(builder.toString())
                            .gravity(Gravity.CENTER)
                            .get());
        } else {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.description_require_to_join_us)
                            .mesTwo(R.string.title_this_may_lead_to_war)
                            .confirm(StorageListener.put(() -> {
                                CountriesController.getInstance().demandSurrender(countryId);
                                UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                            }))
                            .get());
        }
    }

    private void showRobResourcesDialog() {
        // Robbery is limited by getRobberiesPerYear in the same way. After a confirmed robbery
        // only the ROB_RESOURCES menu cell is redrawn.
        if (country.getRobberiesPerYear() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(GameEngineController.getString(R.string.tip_their_warehouses_still_not_full));
            builder.append("\n");
            builder.append(CalendarController.getInstance().getNewYearDate());
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil()
                            .mes(builder.toString())
                            .gravity(Gravity.CENTER)
                            .get());
        } else {
            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                    new BundleUtil()
                            .mes(R.string.tip_demand_resources_with_strong_army)
                            .no(R.string.war_end_dialog_btn_title_dismiss)
                            .yes(R.string.title_demand)
                            .res(R.drawable.bg_diplomat)
                            .confirm(StorageListener.put(() -> {
                                CountriesController.getInstance().robResources(country);
                                updateMenuItem(CountryMenuItemType.ROB_RESOURCES);
                            }))
                            .get());
        }
    }

    private void showCoupDetatDialog() {
        // The country is looked up again because it may have been annexed since the dialog opened.
        // An annexed country gets the annexed message instead.
        CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
        if (countriesController.getCountryById(countryId) == null) {
            GameEngineController.onEvent(EventType.EVENT_INFO,
                    new BundleUtil()
                            .mes(GameEngineController.getString(R.string.trade_annexed_country_name))
                            .get());
        } else {
            // If an insurrection campaign against this country is already running, the
            // instant-finish dialog for that campaign opens instead of a new order.
            if (MercenariesController.getInstance().isCampaignToCountry(countryId)) {
                GameEngineController.onEvent(EventType.INSTANT_BUILD,
                        new BundleUtil()
                                .type(MilitaryActionType.INSURRECTION.name())
                                .id(MercenariesController.getInstance().getIdByCountry(countryId))
                                .get());
            } else {
                int resourceString;
                // The hint depends on the rounded relationship: below 30, below 70, or 70 and
                // above. Example: 45.2 rounds to 45 and picks the middle message.
                double relationship = country.getRoundedRelationship();
                if (relationship < 30.0) {
                    resourceString = R.string.tip_revolution_is_right_decision;
                } else if (relationship < 70.0) {
                    resourceString = R.string.tip_revolution_more_loyal_measures;
                } else {
                    resourceString = R.string.tip_revolution_good_relationship;
                }
                BigDecimal value = CountriesController.getInstance().getCoupDetatCost(country);
                int distancePlayer = CountryDistances.getDistancePlayer(countryId, 0.3333333333333333);

                // Arguments read by InsurrectionConfirmationMilitaryDialog: the hint, the sword
                // cost, the distance and a friendship label with 75.
                Bundle args = new Bundle();
                args.putInt("messageInt", resourceString);
                args.putSerializable("valueOne", value);
                args.putInt("iconOne", R.drawable.ic_resources_sword);
                args.putInt("valueTwo", distancePlayer);
                args.putString(
                        "valueThree",
                        context.getString(R.string.diplomacy_relation_friendship) + " (75)"
                );

                InsurrectionConfirmationMilitaryDialog dialog = new InsurrectionConfirmationMilitaryDialog();
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "dialog");

                // The listener is attached after show(). That works because onPositive can only
                // fire on a later user tap.
                dialog.setListener(new BaseConfirmationMilitaryDialog.ConfirmationListener() {
                    @Override
                    public void onPositive() {
                        // Re-checked on confirm, since the country may have been annexed while the
                        // dialog was open.
                        if (GameEngineController
                                .getInstance()
                                .getCountriesController()
                                .getCountryById(countryId) == null) {
                            GameEngineController.onEvent(EventType.EVENT_INFO,
                                    new BundleUtil()
                                            .mes(GameEngineController.getString(R.string.trade_annexed_country_name))
                                            .get());
                            return;
                        }
                        ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(1);
                        resourceCostAdapter.addResource(MilitaryBuildingType.SWORD, value);
                        // The sword cost is paid through GemsInstantController. Only when the
                        // purchase callback runs is the campaign created and its remaining days
                        // shown.
                        GemsInstantController.getInstance().buyResourceOnGems(resourceCostAdapter,
                                countryId, 0, () -> {
                                    int campaignId = MercenariesController.getInstance()
                                            .addMercenariesCampaign(countryId, 1);
                                    int daysLeft = MercenariesController.getInstance()
                                            .getMercenariesById(campaignId)
                                            .getDaysLeft();
                                    GameEngineController.onEvent(EventType.BASE_INFO,
                                            new BundleUtil()
                                                    .mes(GameEngineController
                                                            .getString(R.string.diplomacy_coup_military_equipment_sent)
                                                            + "\n"
                                                            + "(" + CalendarController
                                                            .getInstance()
                                                            .getFormatTime(daysLeft) + ")")
                                                    .get());
                                    // Refreshes adapter position 4 directly instead of looking the
                                    // cell up through updateMenuItem.
                                    menuAdapter.notifyItemChanged(4);
                                });
                    }

                    @Override
                    public void onNegative() {}
                });
            }
        }
    }

    private void showRequestForAttackDialog() {
        // When the meetings controller reports no wars, an ANNEXED_DATA event with false is shown.
        // Otherwise the yearly limit is checked before the attack request opens.
        if (GameEngineController.getInstance().getMeetingsController().getNoWars()) {
            GameEngineController.onEvent(EventType.ANNEXED_DATA,
                    new BundleUtil().bool(false).get());
        } else if (country.getSendAttackPerYear() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(GameEngineController
                    .getString(R.string.action_can_be_performed_once_a_year));
            builder.append("\n");
            builder.append(CalendarController.getInstance().getNewYearDate());
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil()
                            .res(R.drawable.bg_diplomat)
                            .mes(builder.toString())
                            .gravity(Gravity.CENTER)
                            .get());
        } else {
            GameEngineController.onEvent(EventType.ASK_ATTACK,
                    new BundleUtil().id(countryId).get());
        }
    }

    private void showOffendDialog() {
        // The abuse action only needs confirmation. offendCountry runs in the callback.
        GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                new BundleUtil()
                        .mes(R.string.confirmation_sure_want_to_abuse)
                        .mesTwo(R.string.title_this_may_lead_to_war)
                        .confirm(StorageListener.put(() ->
                                CountriesController.getInstance().offendCountry(country)))
                        .get());
    }

    private void showBuildEmbassyDialog() {
        // An embassy counts as built only when getHasEmbassy() is 1 and no build days remain. A
        // built embassy offers destruction. None, or one still under construction, opens the build
        // dialog.
        GameEngineController.disableClicksTemporary(1000);
        DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        if (diplomacyAsset.getHasEmbassy() == 1 && diplomacyAsset.getEmbassyBuildDays() == 0) {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.diplomacy_confirmation_dialog_message_destroy_embassy)
                            .mesTwo(R.string.diplomacy_tip_relations_will_worse)
                            .confirm(StorageListener.put(() -> {
                                KievanLog.user("MapActivity -> user chosen Yes to destroy embassy");
                                DiplomacyController.getInstance().embassyDestroy(countryId);
                            }))
                            .get());
        } else {
            ShowDialogs.buildEmbassy(country);
        }
    }

    private void showPeaceTreatyDialog() {
        // Needs a finished embassy, the same test used by the alliance, trade and research
        // handlers. A pending request opens the instant-finish dialog. A term of 0 means no
        // treaty, so one is offered. Otherwise the treaty can be broken.
        GameEngineController.disableClicksTemporary(1000);
        DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        if (assets.getHasEmbassy() == 0
                || (assets.getHasEmbassy() == 1 && assets.getEmbassyBuildDays() > 0)) {
            ShowDialogs.firstBuildEmbassy(countryId);
        } else if (assets.getPeaceTreatyRequestDays() > 0) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil()
                            .type(MilitaryActionType.DIPLOMACY_ASSET.name())
                            .id(countryId)
                            .get());
        } else if (assets.getPeaceTreatyTerm() == 0) {
            GameEngineController.onEvent(EventType.DIPLOMACY_TREATY,
                    new BundleUtil().id(countryId).get());
        } else {
            GameEngineController.onEvent(EventType.DIPLOMACY_TREATY_BREAK,
                    new BundleUtil().id(countryId).get());
        }
    }

    /**
     * Public so other code can open it. signDefensiveAllianceDialog also uses it as its confirm
     * action. The embassy and pending-request checks match showPeaceTreatyDialog. A new alliance
     * broadcasts MilitaryActionsUpdated, and an existing one can be broken after confirmation.
     */
    public void showDefensiveAllianceDialog() {
        DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        if (diplomacyAsset.getHasEmbassy() == 0
                || (diplomacyAsset.getHasEmbassy() == 1 && diplomacyAsset.getEmbassyBuildDays() > 0)) {
            ShowDialogs.firstBuildEmbassy(countryId);
        } else if (diplomacyAsset.getDefensiveAllianceRequestDays() > 0) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil()
                            .type(MilitaryActionType.DEFENSIVE_ALLIANCE.name())
                            .id(countryId)
                            .get());
        } else if (diplomacyAsset.getHasDefensiveAlliance() == 0) {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.confirmation_offer_defensive_alliance)
                            .mesTwo(R.string.description_defensive_alliance)
                            .exit()
                            .confirm(StorageListener.put(() -> {
                                DiplomacyController.getInstance().addDefensiveAlliance(countryId);
                                UpdatesListener.update(MilitaryActionsUpdated.class);
                            }))
                            .get());
        } else {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.confirmation_terminate_alliance_before_attack)
                            .mesTwo(R.string.description_this_will_worsen_relations)
                            .exit()
                            .confirm(StorageListener.put(() -> DiplomacyController.getInstance()
                                    .breakDefensiveAlliance(countryId, false, true)))
                            .get());
        }
    }

    public void showTradeAgreementDialog() {
        // A pending trade request opens the instant-finish dialog. Without an active agreement the
        // trade offer opens. With one, a confirm lets the player break it.
        GameEngineController.disableClicksTemporary(1000);
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        if (diplomacyAssets.getHasEmbassy() == 0
                || (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() > 0)) {
            ShowDialogs.firstBuildEmbassy(countryId);
        } else if (diplomacyAssets.getTradeAgreementRequestDays() > 0) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil()
                            .type(MilitaryActionType.TRADE_ASSET.name())
                            .id(countryId)
                            .get());
        } else if (!DiplomacyController.getInstance().countryHasActiveTradeAgreement(countryId)) {
            GameEngineController.onEvent(EventType.TRADE_AGREEMENT,
                    new BundleUtil().id(countryId).get());
        } else {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.diplomacy_trade_break_confirmation_dialog_message)
                            .confirm(StorageListener.put(() -> {
                                KievanLog.user("MapActivity -> user chosen Yes to break trade agreement");
                                DiplomacyAssets diplomacyAsset = DiplomacyController
                                        .getInstance()
                                        .getDiplomacyAsset(countryId);
                                // Breaking the agreement also lowers the relationship by
                                // RandomHelper.randomBetween(1.0, 5.0). Both changed objects are
                                // queued for the database before listeners and mission
                                // availability are updated.
                                diplomacyAsset.setHasTradeAgreement(0);
                                country.setRelationship(country.getRelationship()
                                        - RandomHelper.randomBetween(1.0, 5.0));
                                GameEngineController.addUpdateToDB(country);
                                GameEngineController.addUpdateToDB(diplomacyAsset);
                                UpdatesListener.update(MilitaryActionsUpdated.class);
                                UpdatesListener.update(RelationsUpdated.class);
                                MissionsController
                                        .getInstance()
                                        .updateMissionsAvailability(MissionType.STANDARD_TRADE_AGREEMENT.toString());
                            }))
                            .get());
        }
    }

    private void showResearchContractDialog() {
        // Requires a finished embassy. It then signs a contract when none exists or cancels the
        // existing one, and cancelling needs no confirmation.
        DiplomacyController diplomacyController = DiplomacyController.getInstance();
        DiplomacyAssets diplomacyAsset = diplomacyController.getDiplomacyAsset(countryId);
        if (diplomacyAsset.getHasEmbassy() == 0
                || (diplomacyAsset.getHasEmbassy() == 1 && diplomacyAsset.getEmbassyBuildDays() > 0)) {
            ShowDialogs.firstBuildEmbassy(countryId);
        } else if (diplomacyAsset.getHasResearchContract() == 0) {
            signResearchContract();
        } else {
            cancelResearchContract();
        }
    }

    private void signResearchContract() {
        // Below a rounded relationship of 70 the contract is refused, and the confirm button opens
        // the send-help dialog to improve relations instead.
        if (country.getRoundedRelationship() < 70.0) {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.tip_impossible_sign_research_contract)
                            .mesTwo(R.string.description_research_contract)
                            .no(R.string.war_end_dialog_btn_title_dismiss)
                            .yes(R.string.title_improve_relationship)
                            .confirm(StorageListener.put(() -> showSendHelpDialog()))
                            .get());
        } else {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.tip_research_contract_have_good_relations)
                            .mesTwo(R.string.description_research_contract)
                            .no(R.string.war_end_dialog_btn_title_dismiss)
                            .yes(R.string.foreign_queries_btn_ok)
                            .confirm(StorageListener.put(() -> DiplomacyController.getInstance()
                                    .signResearchContract(countryId)))
                            .get());
        }
    }

    private void cancelResearchContract() {
        DiplomacyController.getInstance().cancelResearchContract(countryId);
    }

    private void showSendTroopsDialog() {
        // An existing allied army heading to this country takes priority. Movement stage 1 offers
        // a withdrawal, stage 2 opens the instant-finish dialog for the return trip, and any other
        // stage opens the instant-finish dialog for the advance.
        AlliedArmy alliedArmy = AlliedArmyController.getInstance()
                .getAlliedArmyToCountry(countryId, true);
        if (alliedArmy != null) {
            if (alliedArmy.getMovementStage() == 1) {
                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                        new BundleUtil()
                                .mes(R.string.confirmation_sure_to_withdraw_troops)
                                .confirm(StorageListener.put(() -> {
                                    AlliedArmyController.getInstance().cancelMilitaryAction(alliedArmy);
                                    GameEngineController.onEvent(EventType.BASE_INFO,
                                            new BundleUtil().mes(R.string.dialog_troops_returning_home).get());
                                }))
                                .get());
            } else if (alliedArmy.getMovementStage() == 2) {
                GameEngineController.onEvent(EventType.INSTANT_BUILD,
                        new BundleUtil()
                                .type(MilitaryActionType.ALLIED_ARMY_RETURN.name())
                                .id(alliedArmy.getAlliedArmyId())
                                .get());
            } else {
                GameEngineController.onEvent(EventType.INSTANT_BUILD,
                        new BundleUtil()
                                .type(MilitaryActionType.ALLIED_ARMY.name())
                                .id(alliedArmy.getAlliedArmyId())
                                .get());
            }
        } else if (DiplomacyController.getInstance().getDiplomacyAsset(countryId).getHasDefensiveAlliance() == 0) {
            // Sending troops needs a defensive alliance, and the prompt leads to the alliance
            // dialog.
            signDefensiveAllianceDialog(GameEngineController
                    .getString(R.string.tip_to_send_army_need_defensive_alliance));
        } else {
            // Army availability depends on whether the target has sea access. With no units
            // available, the player is offered hiring instead.
            if (PlayerCountryController.getInstance().isNoArmyAvailable(country.isSeaAccess())) {
                showHireArmyDialog();
            } else {
                // SEND_ARMY with false opens the send-troops mode. showSendArmyDialog opens the
                // same event with true for giving an army.
                GameEngineController.onEvent(EventType.SEND_ARMY,
                        new BundleUtil().id(countryId).bool(false).get());
            }
        }
    }

    private void showCallToArmsDialog() {
        // Allied armies coming from this country are looked up with 0 first, then with 1. A match
        // for 0 opens its instant-finish dialog, and a match for 1 goes to the cancel flow.
        AlliedArmy alliedArmy = AlliedArmyController.getInstance()
                .getAlliedArmyFromCountry(countryId, 0);
        if (alliedArmy != null) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil()
                            .type(MilitaryActionType.ALLIED_ARMY_BOT.name())
                            .id(alliedArmy.getAlliedArmyId())
                            .get());
        } else {
            AlliedArmy playerHelp = AlliedArmyController.getInstance()
                    .getAlliedArmyFromCountry(countryId, 1);
            if (playerHelp != null) {
                showCancelAlliedCampaignDialog(playerHelp);
            } else if (DiplomacyController.getInstance().getDiplomacyAsset(countryId).getHasDefensiveAlliance() == 0) {
                signDefensiveAllianceDialog(GameEngineController
                        .getString(R.string.tip_to_send_request_need_defensive_alliance));
            } else if (!InvasionController.getInstance().getPlayerUnderAttack()) {
                GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                        new BundleUtil()
                                .id(countryId)
                                .mes(R.string.our_troops_will_not_visit_you)
                                .get());
            } else if (!AlliedArmyController.getInstance().isArmyHaveEnoughTime(countryId)) {
                GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                        new BundleUtil()
                                .id(countryId)
                                .mes(R.string.our_troops_will_not_have_time)
                                .get());
            } else if (!AlliedArmyController.getInstance().isCountryHaveEnoughArmy(countryId)) {
                // The refusal includes the date the country's army returns, formatted into the
                // our_troops_are_away string.
                String returnDate = AlliedArmyController.getInstance().getArmyReturnDate(countryId);
                String message = GameEngineController.getString(R.string.our_troops_are_away, returnDate);
                GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                        new BundleUtil()
                                .id(countryId)
                                .mes(message)
                                .get());
            } else {
                AlliedArmyController.getInstance().callToArms(countryId);
                GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                        new BundleUtil()
                                .id(countryId)
                                .mes(R.string.diplomacy_our_army_sent_to_help)
                                .get());
            }
        }
    }

    private void signDefensiveAllianceDialog(String tipTitle) {
        // The confirm button reopens showDefensiveAllianceDialog, which checks the embassy and
        // alliance state again before offering anything.
        GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                new BundleUtil()
                        .mes(tipTitle)
                        .no(R.string.war_end_dialog_btn_title_dismiss)
                        .yes(R.string.title_defensive_alliance)
                        .confirm(StorageListener.put(() -> showDefensiveAllianceDialog()))
                        .get());
    }

    private void showCancelAlliedCampaignDialog(AlliedArmy alliedArmy) {
        // Only an army sent because the player asked for help can be cancelled here. In any other
        // case the tap does nothing.
        if (alliedArmy.isPlayerTakesHelp()) {
            GameEngineController.onEvent(EventType.COUNTRY_MESSAGE,
                    new BundleUtil()
                            .id(countryId)
                            .mes(R.string.confirmation_sure_no_need_help)
                            .confirm(StorageListener.put(() -> AlliedArmyController.getInstance()
                                    .cancelMilitaryAction(alliedArmy)))
                            .get());
        }
    }

    private void showBribeDialog() {
        // Bribing needs a pending meeting of the player, and without one the tap does nothing. The
        // cost is votes × the meeting's bribe coefficient × (int)(101 − relationship). Example: 3
        // votes, coefficient 2 and relationship 40.7 give 101 − 40.7 = 60.3, which truncates to
        // 60, so the cost is 360.
        Meeting playerPendingMeeting = MeetingsController.getInstance().getPlayerPendingMeeting();
        if (country != null && playerPendingMeeting != null) {
            int bribeCoefByType = MeetingsController.getInstance().getBribeCoefByType(playerPendingMeeting);
            int value = country.getVotes()
                    * bribeCoefByType
                    * (int) (101.0 - country.getRelationship());
            int title = StringsFactory.getMeetingsType(playerPendingMeeting.getType());
            Bundle bundle = new BundleUtil()
                    .title(title)
                    .mesTwo(R.string.diplomacy_bribed_votes_amount)
                    .no(R.string.cancel)
                    .yes(R.string.title_bribe)
                    .confirm(StorageListener.put(() -> {
                        ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(1);
                        resourceCostAdapter.addResource(OtherResourceType.GOLD, value);
                        // Gold is paid through the gems purchase flow. Only after it succeeds is
                        // the meeting vote changed and the dialog's figures refreshed.
                        GemsInstantController.getInstance().buyResourceOnGems(resourceCostAdapter, () -> {
                            MeetingsController.getInstance().bribeCountry(playerPendingMeeting, countryId, true);
                            countryInfoUpdated();
                            GameEngineController.onEvent(EventType.BASE_INFO,
                                    new BundleUtil()
                                            .res(R.drawable.bg_diplomat)
                                            .mes(R.string.diplomacy_bribe_they_changed_decision)
                                            .get());
                        });
                    }))
                    .get();
            // The cost and vote count are added after the bundle is built, for the confirm dialog
            // to show.
            bundle.putInt("cost", value);
            bundle.putInt("votes", country.getVotes());
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG, bundle);
        }
    }

    private void showSendArmyDialog() {
        if (PlayerCountryController.getInstance().isNoArmyAvailable(country.isSeaAccess())) {
            showHireArmyDialog();
        } else {
            GameEngineController.onEvent(EventType.SEND_ARMY,
                    new BundleUtil().id(countryId).bool(true).get());
        }
    }

    private void showHireArmyDialog() {
        // Offers to open the draft screen when the player has no units. The current activity is
        // finished unless it is MainActivity, so the activity stack does not grow.
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                new BundleUtil()
                        .mes(R.string.description_there_are_no_military_units)
                        .no(R.string.war_end_dialog_btn_title_dismiss)
                        .yes(R.string.hire)
                        .confirm(StorageListener.put(() -> {
                            startActivity(new Intent(
                                    context,
                                    DraftActivity.class
                            ));
                            // The draft screen is also pushed onto GameEngineController's own
                            // activity stack.
                            GameEngineController.addActivity(new StackElement(DraftActivity.class));
                            Context localContext = context;
                            if (!(localContext instanceof MainActivity)) {
                                ((BaseActivity) localContext).finish();
                            }
                        }))
                        .get());
    }

    private void showSendColonyDialog() {
        // With no colonies of their own, the player gets an info message if no free colonies
        // exist. Otherwise the confirm closes this dialog and opens colonization. A player who has
        // colonies gets the send-colony dialog with colonyId -1 and isSell false.
        int playerId = PlayerCountry.getInstance().getId();
        ColoniesController colonyController = ColoniesController.getInstance();
        if (colonyController.getColoniesByColonizerId(playerId).size() == 0) {
            if (colonyController.getFreeColonies().size() == 0) {
                GameEngineController.onEvent(EventType.BASE_INFO,
                        new BundleUtil()
                                .res(R.drawable.bg_colonization)
                                .mes(R.string.title_have_no_colonies)
                                .get());
            } else {
                String text = GameEngineController.getString(R.string.title_have_no_colonies);
                String description = GameEngineController.getString(R.string.tip_send_colonizers);
                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                        new BundleUtil()
                                .res(R.drawable.bg_colonization)
                                .mes(text + " " + description)
                                .no(R.string.cancel)
                                .yes(R.string.espionage_btn_title_send)
                                .confirm(StorageListener.put(
                                        () -> {
                                            dismiss();
                                            UpdatesListener.onResourceClicked(IndustryType.COLONIZATION, false);
                                        }
                                ))
                                .get());
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("colonyId", -1);
            bundle.putInt("countryId", countryId);
            bundle.putBoolean("isSell", false);
            GameEngineController.onEvent(EventType.SEND_COLONY, bundle);
        }
    }

    private void showSendPresentDialog() {
        // The present dialog opens only if PlayerCountryController reports that the player has
        // goods to ship.
        if (PlayerCountryController.getInstance().isNoResources(true, false)) {
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil()
                            .res(R.drawable.bg_diplomat)
                            .mes(R.string.diplomacy_you_have_no_goods_to_ship)
                            .get());
        } else {
            GameEngineController.onEvent(EventType.SEND_RESOURCE_DIALOG,
                    new BundleUtil().id(countryId).get());
        }
    }

    private void showSendHelpDialog() {
        GameEngineController.onEvent(EventType.SEND_HELP,
                new BundleUtil().id(countryId).get());
    }

    private void showUpholdSovereigntyDialog() {
        // The yearly limit is skipped while the extra tutorial runs, and onResume also resets the
        // counter then. After a confirmed action only the UPHOLD_SOVEREIGNTY cell is redrawn.
        boolean needShowCooldownDialog = country.getUpholdSovereigntyAmount() > 0
                && !InteractiveController.getInstance().isAdditionalTutorialStarted();
        if (needShowCooldownDialog) {
            StringBuilder builder = new StringBuilder();
            builder.append(GameEngineController
                    .getString(R.string.action_can_be_performed_once_a_year));
            builder.append("\n");
            builder.append(CalendarController.getInstance().getNewYearDate());
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil()
                            .res(R.drawable.bg_diplomat)
                            .mes(builder.toString())
                            .gravity(Gravity.CENTER)
                            .get());
        } else {
            GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG,
                    new BundleUtil()
                            .mes(R.string.description_support_sovereignty)
                            .no(R.string.war_end_dialog_btn_title_dismiss)
                            .yes(R.string.title_support_sovereignty)
                            .confirm(StorageListener.put(() -> {
                                CountriesController.getInstance().upholdSovereignty(country);
                                updateMenuItem(CountryMenuItemType.UPHOLD_SOVEREIGNTY);
                            }))
                            .get());
        }
    }

    private void showMissionaryDialog() {
        ReligionController religionController = ReligionController.getInstance();
        // A religion entry for this country means missionary work is already running there, so the
        // instant-finish dialog opens.
        if (religionController.getReligionByCountryId(countryId) != null) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                    new BundleUtil()
                            .type(MilitaryActionType.MISSIONARY_WORK.name())
                            .id(countryId)
                            .get());
        } else {
            Bundle bundle = new BundleUtil()
                    .res(R.drawable.bg_missionary)
                    .mes(R.string.description_missionary_work)
                    .get();
            // The cost is derived from the country's population. It is shown in dark red when the
            // player's gold does not cover it, but the confirm is still offered.
            BigDecimal missionaryCost = religionController
                    .getMissionaryCost(new BigDecimal(country.getMainResources().getPopulation()));
            bundle.putSerializable("valueOne", missionaryCost);
            if (!PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, missionaryCost)) {
                bundle.putInt("valueOneColor", R.color.colorDarkRed);
            }
            // The confirm id is stored under "idConfirm" directly instead of through
            // BundleUtil.confirm. Gold goes through the gems purchase flow, and the campaign
            // starts only in its success callback.
            bundle.putInt("idConfirm", StorageListener.put(() -> {
                ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(1);
                resourceCostAdapter.addResource(OtherResourceType.GOLD, missionaryCost);
                GemsInstantController.getInstance().buyResourceOnGems(resourceCostAdapter, countryId, 0, () -> {
                    religionController.addMissionaryCampaign(countryId, false);
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil()
                                    .mes(R.string.diplomacy_missionaries_dispatched)
                                    .res(R.drawable.bg_missionary)
                                    .get());
                    updateMenuItem(CountryMenuItemType.MISSIONARY_WORK);
                });
            }));
            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        }
    }

    /**
     * Fallback for every action that is not allowed while at war.
     */
    private void showInWarDialog() {
        GameEngineController.onEvent(EventType.BASE_INFO,
                new BundleUtil()
                        .res(R.drawable.bg_diplomat)
                        .mes(R.string.dialog_we_are_at_war)
                        .get());
    }

    private void updateMenuItem(CountryMenuItemType type) {
        // Redraws one menu cell. It does nothing before the adapter exists, or when the current
        // tab does not hold that item and the adapter returns -1.
        if (menuAdapter != null) {
            int position = menuAdapter.getItemPosition(type);
            if (position == -1) {
                return;
            }
            menuAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void countryDeleted(int countryId) {
        if (countryId == this.countryId) {
            dismiss();
        } else if (CountriesController.getInstance().getNonBarbarianCountriesAmount() <= 1) {
            countryInfoUpdated();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TimerController.getInstance().stopAutoScrollResources();
        CalendarController.getInstance().resumeGame();
    }

    @Override
    public void relationsUpdated() {
        if (!country.isBarbarian()) {
            GameEngineController.runOnUiThread(() -> {
                configureHelpContainer();
                tvRelation.setText(StringsFactory.getRelationColorText(country.getRoundedRelationship()));
                ivRelation.setImageResource(IconFactory.getTensityIconDiplomacy((int) country.getRoundedRelationship()));
                updateMenuItem(CountryMenuItemType.NONAGGRESSION_PACT);
                updateMenuItem(CountryMenuItemType.TRADE_AGREEMENT);
                updateMenuItem(CountryMenuItemType.DEFENSIVE_ALLIANCE);
                updateMenuItem(CountryMenuItemType.RESEARCH_AGREEMENT);
                updateMenuItem(CountryMenuItemType.SEND_TROOPS);
                updateMenuItem(CountryMenuItemType.CALL_TO_ARMS);
                updateMenuItem(CountryMenuItemType.BUILD_EMBASSY);
                updateMenuItem(CountryMenuItemType.ASK_HELP);
            });
        }
    }

    @Override
    public void relationsUpdated(int countryId) {
        if (this.countryId == countryId) {
            GameEngineController.runOnUiThread(this::relationsUpdated);
        }
    }

    @Override
    public void relationUpdated(int countryId, double relationship) {
        if (this.countryId == countryId) {
            GameEngineController.runOnUiThread(() -> {
                tvRelation.setText(StringsFactory.getRelationColorText(Math.round(relationship)));
                ivRelation.setImageResource(IconFactory.getTensityIcon(
                        100 - (int) country.getRoundedRelationship()));
            });
        }
    }

    public void countryInfoUpdated() {
        // Refreshes the strength bar, religion, area and population, then rebuilds the adapter's
        // items for the current tab. Votes and the military figure are not refreshed here.
        GameEngineController.runOnUiThread(() -> {
            configurePotentialView();
            tvReligion.setText(StringsFactory.getReligionTitle(country.getReligion()));
            imgReligion.setImageResource(IconFactory.getReligion(country.getReligion()));
            NumberHelp.set(tvSquare, country.getArea());
            NumberHelp.set(tvPopulation, country.getMainResources().getPopulation());
            menuAdapter.resetMenuItems();
            menuAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Variant for broadcasts about any country. It refreshes only when the id matches this
     * dialog's country.
     */
    public void countryInfoUpdated(int countryId) {
        if (this.countryId == countryId) {
            countryInfoUpdated();
        }
    }

    private boolean isTablet() {
        // Treats the device as a tablet when the resource_set string matches one of three
        // smallest-width names.
        String resourceSet = GameEngineController.getContext().getString(R.string.resource_set);
        return resourceSet.equals("sw590dp") ||
                resourceSet.equals("sw700dp") ||
                resourceSet.equals("sw780dp");
    }
}
