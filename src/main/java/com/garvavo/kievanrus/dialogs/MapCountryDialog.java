/*
 * Shows a map pop-up for one country and lets the player act on it: embassy, trade agreement,
 * peace treaty, war, sabotage and espionage. onCreateView reads the country id from the arguments,
 * and configureViewsWithType lays the six buttons out around the flag, fills in the emblems and
 * the forces bar, and wires the tap handlers. updateDiplomacyStatus turns the country's
 * DiplomacyAssets into boolean flags, and the set*ButtonBackground methods choose each button's
 * bitmap from those flags. onDayChanged runs the update again every game day and refreshes the
 * changed buttons on the UI thread. Each tap handler calls an action method that raises a
 * GameEngineController event or a ShowDialogs prompt, then closes the dialog or calls
 * delayedReset, depending on the flags.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.SelectorCreator;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MapCountryDialog extends BaseCloseableDialog implements CountryDeleted, CalendarOnDayChangedListener {

    /**
     * Annexing country used by testAnnexAnotherCountry. It is static, so every instance of the
     * dialog shares the same value.
     */
    private static int idAnnexor = 1;
    /**
     * Id of the country this dialog shows, taken from the "CountryId" argument in onCreateView.
     * Every lookup and action in the class uses it.
     */
    private int countryId;
    /**
     * Set only at the end of testAnnexCountries; onDestroy then deletes the country once the
     * dialog itself is being destroyed.
     */
    private boolean destroyCountry;

    /**
     * The diplomacy flags below are written only by updateDiplomacyStatus. Apart from embassyWait,
     * which is recomputed on every call, each one only ever changes from false to true, so it
     * stays true for the life of the dialog even if the diplomacy state later moves back.
     */
    private boolean embassyAvailable;
    private boolean embassyActive;
    private boolean embassyWait;
    private boolean tradeAgreementAvailable;
    private boolean tradeAgreementActive;
    private boolean peaceTreatyAvailable;
    private boolean peaceTreatyActive;
    private boolean warsAvailable;
    private boolean sabotageAvailable;

    private ImageView sabotageButton;
    private ImageView warButton;
    private ImageView tradeButton;
    private ImageView nonagressionButton;
    private ImageView embassyButton;
    private ImageView espionageButton;

    /**
     * The latest drawables built by the set*ButtonBackground methods. configureViewsWithType reads
     * their bitmaps to size the button margins, so each setter must run before its drawable is
     * read.
     */
    private BitmapDrawable bitmapWarDrawable;
    private BitmapDrawable bitmapTradeDrawable;
    private BitmapDrawable bitmapNonagressionDrawable;
    private BitmapDrawable bitmapEmbassyDrawable;
    private BitmapDrawable bitmapWarDrawableShade;
    private BitmapDrawable bitmapTradeDrawableShade;
    private BitmapDrawable bitmapNonagressionDrawableShade;
    private BitmapDrawable bitmapEmbassyDrawableShade;
    private BitmapDrawable bitmapSabotageDrawable;
    private BitmapDrawable bitmapSabotageDrawableShade;

    /**
     * Assigned in configureViewsWithType before any set*ButtonBackground call, which all load
     * their bitmaps by name through it.
     */
    private DisplayMetricsHelper displayMetrics;

    //******************************************************************************************************************
    // Standard Dialog Stuff
    //******************************************************************************************************************
    public void onResume() {
        super.onResume();
        // Registers for calendar day changes so the button states follow the game clock;
        // onDestroyView removes this listener again.
        CalendarController.getInstance().addOnDayChangedListener(this);
        // Only when a "mission" argument is present is the root view passed to the highlight
        // controller.
        if (getArguments().containsKey("mission")) {
            HighlightController.getInstance().uiLoaded((ViewGroup) getView());
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the day listener before the view goes away, so no later day change queues UI
        // work for this dialog, and clears the map-dialog flag that onCreateView set.
        CalendarController.getInstance().removeOnDayChangedListener(this);
        GameEngineController.getInstance().setMapDialogActive(false);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup savedInstanceState, Bundle savedInstanaceState) {
        Bundle bundle = getArguments();
        // The base class inflates the layout; a null result or missing arguments leads to
        // dismissal and a null view below.
        View v = super.onCreateView(inflater, "map", R.layout.dialog_map_country, true);
        if (v != null && bundle != null) {
            // Marks a map dialog as open on the engine; onDestroyView clears this mark.
            GameEngineController.getInstance().setMapDialogActive(true);
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            // countryId has to be set before configureViewsWithType, because everything it does
            // looks the country up by this id.
            countryId = bundle.getInt("CountryId");
            configureViewsWithType(v);
            return v;
        } else {
            dismiss();
            return null;
        }
    }

    /**
     * Builds the whole dialog UI for countryId: close and info buttons, name, flag, emblems, the
     * six action buttons with margins computed from the screen and bitmap widths, the forces bar,
     * initial visibility and dimming, and the click handlers. If the country no longer exists it
     * logs, dismisses and returns before touching any view.
     */
    public void configureViewsWithType(View v) {

        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if(country == null) {
            KievanLog.user("MapCountryDialog Error: country == null! Dialog closed.");
            dismiss();
            return;
        }

        ((OpenSansButton) v.findViewById(R.id.mapCountryDialogButtonClose)).setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                dismiss();
            }
        });

        ((OpenSansButton) v.findViewById(R.id.mapCountryDialogButtonInfo)).setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                // The info tap forwards the id in a bundle for the detail event, then calls
                // delayedReset instead of closing this dialog.
                Bundle bundle = new Bundle();
                bundle.putSerializable("CountryId", countryId);
                GameEngineController.getInstance().onEvent(EventType.COUNTRY_DETAIL_INFO, bundle);
                delayedReset();
            }
        });
        // Before this point the diplomacy flags are filled in with andSet true. The button fields
        // and displayMetrics are still unset at that stage, so a refresh of the buttons would have
        // nothing to draw on.
        Context context = GameEngineController.getContext();

        // update all diplomacy statuses without refreshing the buttons
        updateDiplomacyStatus(true);
        ((OpenSansTextView) v.findViewById(R.id.mapCountryDialogCountryName)).setText(ResByName.stringByName(country.getName(), context.getPackageName(), context).toUpperCase());

        // Must be set before the first set*ButtonBackground call further down.
        displayMetrics = GameEngineController.getDisplayMetrics();

        ImageView phFlag = (ImageView) v.findViewById(R.id.phFlag);
        RelativeLayout.LayoutParams phFlagParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        phFlagParams.setMargins(0, 0, 0, 0);
        phFlagParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        phFlag.setLayoutParams(phFlagParams);
        // The flag bitmap's width is stored in width and is part of the horizontal offset of every
        // action button below.
        BitmapDrawable phFlagDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("phFlag"));
        int width = phFlagDrawable.getBitmap().getWidth();
        phFlag.setBackground(phFlagDrawable);

        ImageView phEmblemBack = (ImageView) v.findViewById(R.id.emblemBack);
        phEmblemBack.setImageBitmap(displayMetrics.getBitmap("emblemBack"));
        RelativeLayout.LayoutParams phEmblemBackParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        phEmblemBackParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        phEmblemBack.setLayoutParams(phEmblemBackParams);

        ImageView phEmblem = (ImageView) v.findViewById(R.id.emblemLarge);
        // The large emblem shows the target country, while the two small emblems further down show
        // the player and the target side by side.
        phEmblem.setImageBitmap(ResByName.countryEmblemById(countryId));

        AppCompatActivity activity = (AppCompatActivity) GameEngineController.getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The margin formula below uses this screen width. For example, with screenWidth 1080, a
        // flag width of 300 and an embassy bitmap width of 100, the common part is 1080/2 - 100 -
        // 150 - 100 = 190.
        int screenWidth = DisplayMetricsHelper.getScreenWidth();

        embassyButton = (ImageView) v.findViewById(R.id.btEmbassy);
        embassyButton.setScaleType(ImageView.ScaleType.CENTER);
        // The background is set first because it assigns bitmapEmbassyDrawable, whose bitmap the
        // margin calculation reads next.
        setEmbassyButtonBackground();

        Bitmap bitmapEmbassy = bitmapEmbassyDrawable.getBitmap();
        ViewGroup.MarginLayoutParams phEmbassyButtonParams = (ViewGroup.MarginLayoutParams) embassyButton.getLayoutParams();
        // Adds the common offset plus one fifth of the flag width to the left margin. With the
        // example numbers that is 190 + 60 = 250 extra pixels.
        phEmbassyButtonParams.leftMargin = phEmbassyButtonParams.leftMargin
                + (screenWidth / 2 - bitmapEmbassy.getWidth()
                - (width / 2)
                - bitmapEmbassy.getWidth()) + (int) (width / 5f);

        tradeButton = (ImageView) v.findViewById(R.id.btTrade);
        tradeButton.setScaleType(ImageView.ScaleType.CENTER);
        setTradeButtonBackground();

        Bitmap bitmapTrade = bitmapTradeDrawable.getBitmap();
        RelativeLayout.LayoutParams phTradeButtonParams = (RelativeLayout.LayoutParams) tradeButton.getLayoutParams();
        // The same offset as the embassy button, but only width/7.5 is added (40 with a 300-wide
        // flag, giving 230). The embassy bitmap width is used here too, not the trade bitmap
        // width.
        phTradeButtonParams.leftMargin = phTradeButtonParams.leftMargin
                + (screenWidth / 2 - bitmapEmbassy.getWidth()
                - (width / 2)
                - bitmapEmbassy.getWidth())
                + (int) (width / 7.5f);
        // Moves the trade button down by one embassy bitmap height so it sits below the embassy
        // button.
        phTradeButtonParams.topMargin = phTradeButtonParams.topMargin + bitmapEmbassy.getHeight();

        nonagressionButton = (ImageView) v.findViewById(R.id.btNonagression);
        nonagressionButton.setScaleType(ImageView.ScaleType.CENTER);
        setNonagressionButtonBackground();

        ViewGroup.MarginLayoutParams phBtNonagressionButtonParams = (ViewGroup.MarginLayoutParams) nonagressionButton.getLayoutParams();
        phBtNonagressionButtonParams.leftMargin = phBtNonagressionButtonParams.leftMargin
                + (screenWidth / 2 - bitmapEmbassy.getWidth() -
                (width / 2) - bitmapEmbassy.getWidth())
                + (int) (width / 5f);
        // Stacks the peace-treaty button below the trade button. It adds the trade button's
        // already updated top margin plus the trade bitmap height, so this line must run after the
        // trade margin has been changed.
        phBtNonagressionButtonParams.topMargin = phBtNonagressionButtonParams.topMargin
                + phTradeButtonParams.topMargin + bitmapTrade.getHeight();

        warButton = (ImageView) v.findViewById(R.id.btWar);
        warButton.setScaleType(ImageView.ScaleType.CENTER);
        setWarButtonBackground();

        Bitmap bitmapWar = bitmapWarDrawable.getBitmap();
        ViewGroup.MarginLayoutParams phWarButtonParams = (ViewGroup.MarginLayoutParams) warButton.getLayoutParams();
        // The war button mirrors the embassy button on the right side, using the right margin with
        // the same formula.
        phWarButtonParams.rightMargin = phWarButtonParams.rightMargin
                + (screenWidth / 2 - bitmapEmbassy.getWidth() -
                (width / 2) - bitmapEmbassy.getWidth())
                + (int) (width / 5f);

        sabotageButton = (ImageView) v.findViewById(R.id.btSabotage);
        sabotageButton.setScaleType(ImageView.ScaleType.CENTER);
        setSabotageButtonBackground();
        Bitmap bitmapSabotage = bitmapSabotageDrawable.getBitmap();

        ViewGroup.MarginLayoutParams phSaboteurButtonParams = (ViewGroup.MarginLayoutParams) sabotageButton.getLayoutParams();
        // The sabotage button mirrors the trade button on the right: width/7.5 is added and it is
        // moved down by the war bitmap height.
        phSaboteurButtonParams.rightMargin = phSaboteurButtonParams.rightMargin
                + (screenWidth / 2
                - bitmapEmbassy.getWidth()
                - (width / 2)
                - bitmapEmbassy.getWidth())
                + (int) (width / 7.5f);
        phSaboteurButtonParams.topMargin = phSaboteurButtonParams.topMargin
                + bitmapWar.getHeight();

        espionageButton = (ImageView) v.findViewById(R.id.btEspionage);
        espionageButton.setScaleType(ImageView.ScaleType.CENTER);

        // The espionage button has no state-dependent image, so its selector is built once here
        // and is never refreshed by updateDiplomacyStatus.
        BitmapDrawable bdEspionage = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapEspionage"));
        BitmapDrawable bdEspionageShade = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapEspionageShade"));

        espionageButton.setBackground(SelectorCreator.makeSelector(bdEspionage, SelectorCreator.combineDrawables(bdEspionage, bdEspionageShade)));

        ViewGroup.MarginLayoutParams phBtEspionageButtonParams = (ViewGroup.MarginLayoutParams) espionageButton.getLayoutParams();
        phBtEspionageButtonParams.rightMargin = phBtEspionageButtonParams.rightMargin
                + (screenWidth / 2 - bitmapEmbassy.getWidth() -
                (width / 2) - bitmapEmbassy.getWidth())
                + (int) (width / 5f);
        // Stacks espionage below sabotage by adding the sabotage button's updated top margin and
        // the sabotage bitmap height.
        phBtEspionageButtonParams.topMargin = phBtEspionageButtonParams.topMargin
                + phSaboteurButtonParams.topMargin + bitmapSabotage.getHeight();

        ImageView phCountryEmblemBackground = (ImageView) v.findViewById(R.id.countryEmblemBackground);
        Drawable phCountryEmblemBackgroundDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("icMapEmblem1"));
        phCountryEmblemBackground.setBackground(phCountryEmblemBackgroundDrawable);

        ImageView phEnemyEmblemBackground = (ImageView) v.findViewById(R.id.enemyEmblemBackground);
        Drawable phEnemyEmblemBackgroundDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("icMapEmblem2"));
        phEnemyEmblemBackground.setBackground(phEnemyEmblemBackgroundDrawable);

        ImageView phCountryEmblem = (ImageView) v.findViewById(R.id.countryEmblem);
        phCountryEmblem.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));

        ImageView phEnemyEmblem = (ImageView) v.findViewById(R.id.enemyEmblem);
        phEnemyEmblem.setImageBitmap(ResByName.countryEmblemById(countryId));

        // Brings the country's army up to date so that getMilitaryPotential below reflects it.
        CountriesController.getInstance().updateCountryArmy(country);

        // Both potentials are divided by 10 with integer division, so any potential below 10
        // counts as zero in the comparison.
        BigInteger playerPotential = PlayerCountry.getInstance().getMilitaryPotential(null).divide(new BigInteger("10"));
        BigInteger countryPotential = country.getMilitaryPotential().divide(new BigInteger("10"));

        ProgressBar pb = ((ProgressBar) v.findViewById(R.id.mapCountryDialogForcesProgressBar));
        pb.setMax(100);
        // The equal case is checked first, so two zero potentials give 50 and the general branch
        // never divides by zero. For example, player 300 and country 100 become 30 and 10;
        // 30*100/(30+10) gives 75.
        if (countryPotential.compareTo(playerPotential) == 0) {
            pb.setProgress(50);
        } else if(countryPotential.equals(BigInteger.ZERO)) {
            pb.setProgress(100);
        } else if(playerPotential.equals(BigInteger.ZERO)) {
            pb.setProgress(0);
        } else {
            BigInteger totalPotential = playerPotential.add(countryPotential);
            pb.setProgress((playerPotential.multiply(new BigInteger("100")).divide(totalPotential)).intValue());
        }

        // Embassy, peace and trade actions are hidden for barbarian countries; war, sabotage and
        // espionage stay visible.
        if (country.isBarbarian()) {
            embassyButton.setVisibility(View.INVISIBLE);
            nonagressionButton.setVisibility(View.INVISIBLE);
            tradeButton.setVisibility(View.INVISIBLE);
        }

        // The embassy button is disabled only when the embassy can neither be built, cancelled nor
        // rushed. updateDiplomacyStatus enables it again when one of those states appears.
        if (!(embassyActive || embassyAvailable || embassyWait)) {
            embassyButton.setEnabled(false);
        }

        // The trade button is dimmed when no agreement can be made or cancelled, unless an embassy
        // is active while none is available. That expression reduces to embassyAvailable ||
        // !embassyActive.
        if (!(tradeAgreementActive || tradeAgreementAvailable)) {
            if (embassyAvailable || (!embassyAvailable && !embassyActive)) {
                tradeButton.setAlpha(0.5f);
            }
        }

        if (!(peaceTreatyActive || peaceTreatyAvailable)) {
            if (embassyAvailable || (!embassyAvailable && !embassyActive)) {
                nonagressionButton.setAlpha(0.5f);
            }
        }

        // After the action, the dialog closes, except while the embassy is still being built. In
        // that case delayedReset keeps it open.
        embassyButton.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                KievanLog.user("MapCountryDialog -> embassy tapped, countryId == "+countryId);
                buildEmbassy(countryId);
                if (!embassyWait) {
                    dismiss();
                } else {
                    delayedReset();
                }
            }
        });

        nonagressionButton.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                KievanLog.user("MapCountryDialog -> peace treaty tapped, countryId == " + countryId);
                peaceTreaty(countryId);
                // The dialog closes when exactly one of the two peace flags is true. Because the
                // flags never reset, both can be true after a state change, and then the dialog
                // stays open through delayedReset.
                if ((peaceTreatyAvailable && !peaceTreatyActive) ||
                        (!peaceTreatyAvailable && peaceTreatyActive)) {
                    dismiss();
                } else {
                    delayedReset();
                }
            }
        });

        tradeButton.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                KievanLog.user("MapCountryDialog -> trade agreement tapped, countryId == "+countryId);
                tradeDeal(countryId);
                // This uses the same exactly-one rule as the peace button, applied to the two
                // trade flags.
                if ((tradeAgreementAvailable && !tradeAgreementActive) ||
                        (!tradeAgreementAvailable && tradeAgreementActive)) {
                    dismiss();
                } else {
                    delayedReset();
                }
            }
        });

        // Espionage always closes the dialog after raising its event.
        espionageButton.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                KievanLog.user("MapCountryDialog -> trade agreement tapped, countryId == "+countryId);
                espionage(countryId);
                dismiss();
            }
        });

        sabotageButton.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                KievanLog.user("MapCountryDialog -> trade agreement tapped, countryId == "+countryId);
                sabotage(countryId);
                // The dialog closes if sabotage was off cooldown when the flags were last updated;
                // otherwise it stays open through delayedReset.
                if (sabotageAvailable) {
                    dismiss();
                } else {
                    delayedReset();
                }
            }

        });

        warButton.setOnClickListener(new OnOneClickListener() {
            public void onOneClick(View v) {
                attackCountry(countryId);
                // The dialog closes if war was allowed at the last update; otherwise it stays open
                // through delayedReset.
                if (warsAvailable) {
                    dismiss();
                } else {
                    delayedReset();
                }
            }
        });
    }

    // this method updates information about present status of relations with selected country;
    // the buttons are refreshed on the UI thread only when 'andSet' is false
    private void updateDiplomacyStatus(boolean andSet) {
        // With andSet true (the initial call) only the flags change. With false (each day change)
        // every flag that turns true also queues a refresh of its button. A missing country closes
        // the dialog.
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null){
            KievanLog.user("MapCountryDialog Error: country == null! Dialog closed.");
            dismiss();
            return;
        }

        // `&` binds tighter than `&&`, so each test below reads as !flag && (all of the asset
        // conditions). The `&` parts are evaluated together, with no short-circuit among them.
        DiplomacyAssets diplomacyAssets = GameEngineController.getInstance().getDiplomacyController().getDiplomacyAsset(countryId);
        // The embassy can be built when none exists and no build days remain. When the refresh
        // runs, a disabled embassy button is re-enabled and the dimmed trade and peace buttons
        // return to full opacity.
        if (!embassyAvailable && diplomacyAssets.getHasEmbassy() == 0 & diplomacyAssets.getEmbassyBuildDays() == 0) {
            embassyAvailable = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    // The refresh runs later on the UI thread. If the fragment has been detached
                    // by then, it does nothing instead of touching the views.
                    if (!isAdded()) return;
                    setEmbassyButtonBackground();
                    if (!embassyButton.isEnabled()) {
                        embassyButton.setEnabled(true);
                        tradeButton.setAlpha(1.0f);
                        nonagressionButton.setAlpha(1.0f);
                    }
                });
            }
        }

        // The embassy counts as active once it exists and its build days have reached zero.
        if (!embassyActive && diplomacyAssets.getHasEmbassy() == 1 & diplomacyAssets.getEmbassyBuildDays() == 0) {
            embassyActive = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setEmbassyButtonBackground();
                    if (!embassyButton.isEnabled()) {
                        embassyButton.setEnabled(true);
                        tradeButton.setAlpha(1.0f);
                        nonagressionButton.setAlpha(1.0f);
                    }
                });
            }
        }

        // Recomputed every call rather than latched: the embassy exists but still has build days
        // left. The embassy tap handler reads this to decide whether to close.
        embassyWait = (diplomacyAssets.getHasEmbassy() == 1 & diplomacyAssets.getEmbassyBuildDays() > 0);
        // A peace treaty can be proposed only with a finished embassy, no treaty term running and
        // no pending request days.
        if (!peaceTreatyAvailable && diplomacyAssets.getHasEmbassy() == 1 & diplomacyAssets.getEmbassyBuildDays() == 0
                & diplomacyAssets.getPeaceTreatyTerm() == 0 & diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
            peaceTreatyAvailable = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setNonagressionButtonBackground();
                    if (nonagressionButton.getAlpha() != 1) {
                        tradeButton.setAlpha(1.0f);
                        nonagressionButton.setAlpha(1.0f);
                    }
                });
            }
        }

        // A treaty counts as active when its term is positive and no request is pending.
        if (!peaceTreatyActive && diplomacyAssets.getPeaceTreatyTerm() > 0 & diplomacyAssets.getPeaceTreatyRequestDays() == 0) {
            peaceTreatyActive = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setNonagressionButtonBackground();
                    if (nonagressionButton.getAlpha() != 1) {
                        tradeButton.setAlpha(1.0f);
                        nonagressionButton.setAlpha(1.0f);
                    }
                });
            }
        }

        // A trade agreement can be proposed with a finished embassy, no agreement and no pending
        // request days.
        if (!tradeAgreementAvailable && diplomacyAssets.getHasEmbassy() == 1 & diplomacyAssets.getEmbassyBuildDays() == 0
                & diplomacyAssets.getHasTradeAgreement() == 0 & diplomacyAssets.getTradeAgreementRequestDays() == 0) {
            tradeAgreementAvailable = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setTradeButtonBackground();
                    if (tradeButton.getAlpha() != 1) {
                        tradeButton.setAlpha(1.0f);
                        nonagressionButton.setAlpha(1.0f);
                    }
                });
            }
        }

        // The agreement counts as active when the asset records one and no request is pending.
        if (!tradeAgreementActive && diplomacyAssets.getHasTradeAgreement() == 1
                & diplomacyAssets.getTradeAgreementRequestDays() == 0) {
            tradeAgreementActive = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setTradeButtonBackground();
                    if (tradeButton.getAlpha() != 1) {
                        tradeButton.setAlpha(1.0f);
                        nonagressionButton.setAlpha(1.0f);
                    }
                });
            }
        }

        // War stays blocked only while the meetings controller forbids wars and the country is not
        // barbarian. Barbarians can always be attacked.
        if (!warsAvailable) {
            if (GameEngineController.getInstance().getMeetingsController().getNoWars()
                    && !country.isBarbarian()) {
                //leave warsAvailable false, no need to refresh button
            } else {
                warsAvailable = true;
                if (!andSet) {
                    ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                        if (!isAdded()) return;
                        setWarButtonBackground();
                    });
                }
            }
        }

        // Sabotage becomes available once the saboteur cooldown for this country reaches zero.
        if (!sabotageAvailable && GameEngineController.getInstance().getSaboteurController().
                getCooldownTime(country.getId()) == 0) {
            sabotageAvailable = true;
            if (!andSet) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setSabotageButtonBackground();
                });
            }
        }
    }

    /**
     * Picks the embassy image: build when one is available, cancel when it is active, otherwise
     * the wait image. Availability is checked first, so it wins if both latched flags are true.
     */
    private void setEmbassyButtonBackground() {
        if (embassyAvailable){
            bitmapEmbassyDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapEmbassy"));
        } else if (embassyActive){
            bitmapEmbassyDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapEmbassyCancel"));
        } else {
            bitmapEmbassyDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapEmbassyWait"));
        }
        // The button background is a selector built from the plain drawable and that drawable
        // combined with the shade bitmap.
        bitmapEmbassyDrawableShade = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapEmbassyShade"));
        embassyButton.setBackground(SelectorCreator.makeSelector(bitmapEmbassyDrawable, SelectorCreator.combineDrawables(bitmapEmbassyDrawable, bitmapEmbassyDrawableShade)));
    }

    /**
     * Chooses the trade image in this order: available, active, then wait while an embassy is
     * active and none is available. Any other state falls back to the plain trade image.
     */
    private void setTradeButtonBackground() {
        if (tradeAgreementAvailable){
            bitmapTradeDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapTrade"));
        } else if (tradeAgreementActive){
            bitmapTradeDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapTradeCancel"));
        } else if (!embassyAvailable && embassyActive){
            bitmapTradeDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapTradeWait"));
        } else {
            bitmapTradeDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapTrade"));
        }
        bitmapTradeDrawableShade = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapTradeShade"));
        tradeButton.setBackground(SelectorCreator.makeSelector(bitmapTradeDrawable, SelectorCreator.combineDrawables(bitmapTradeDrawable, bitmapTradeDrawableShade)));
    }

    /**
     * Uses the same order of checks as the trade image, applied to the peace-treaty flags and
     * bitmaps.
     */
    private void setNonagressionButtonBackground() {
        if (peaceTreatyAvailable){
            bitmapNonagressionDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapNonagression"));
        } else if (peaceTreatyActive){
            bitmapNonagressionDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapNonagressionCancel"));
        } else if (!embassyAvailable && embassyActive){
            bitmapNonagressionDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapNonagressionWait"));
        } else {
            bitmapNonagressionDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapNonagression"));
        }
        bitmapNonagressionDrawableShade = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapNonagressionShade"));
        nonagressionButton.setBackground(SelectorCreator.makeSelector(bitmapNonagressionDrawable, SelectorCreator.combineDrawables(bitmapNonagressionDrawable, bitmapNonagressionDrawableShade)));
    }

    /**
     * The war image is either the plain one or the wait image, depending on warsAvailable.
     */
    private void setWarButtonBackground() {
        if (warsAvailable){
            bitmapWarDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapWar"));
        } else {
            bitmapWarDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapWarWait"));
        }
        bitmapWarDrawableShade = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapWarShade"));
        warButton.setBackground(SelectorCreator.makeSelector(bitmapWarDrawable, SelectorCreator.combineDrawables(bitmapWarDrawable, bitmapWarDrawableShade)));
    }

    /**
     * The sabotage image is either the plain one or the wait image, depending on
     * sabotageAvailable.
     */
    private void setSabotageButtonBackground() {
        if (sabotageAvailable){
            bitmapSabotageDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapSabotage"));
        } else {
            bitmapSabotageDrawable = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapSabotageWait"));
        }
        bitmapSabotageDrawableShade = new BitmapDrawable(getResources(), displayMetrics.getBitmap("btMapSabotageShade"));
        sabotageButton.setBackground(SelectorCreator.makeSelector(bitmapSabotageDrawable, SelectorCreator.combineDrawables(bitmapSabotageDrawable, bitmapSabotageDrawableShade)));
    }


    public void onDestroy() {
        // Deletes the country here, when the fragment is destroyed, rather than inside
        // testAnnexCountries, so the country still exists while the dialog is alive.
        if (destroyCountry) {
            KievanLog.log("Deleting country");
            GameEngineController.getInstance().getCountriesController().deleteCountry(countryId);
        }
        super.onDestroy();
    }

    @Override
    public void countryDeleted(int id) {
        // Called when a country is deleted. The dialog closes only if that country is the one it
        // shows.
        if (id == countryId) {
            dismiss();
        }
    }

    @Override
    public void onDayChanged(Date selectedDate) {
        // Runs on every game day. Passing false makes newly reached states refresh their buttons,
        // not only set the flags.
        updateDiplomacyStatus(false);
    }

    public void buildEmbassy(int countryId) {
        // Each action method first blocks clicks on the engine, with the value 1000, before
        // raising its event.
        GameEngineController.disableClicksTemporary(1000);
        DiplomacyAssets diplomacyAssets = GameEngineController.getInstance().getDiplomacyController().getDiplomacyAsset(countryId);
        Country country = CountriesController.getInstance().getCountryById(countryId);
        Date currentDate = DateFormatHelper.parseDate(CalendarController.getInstance().getCurrentDateString());
        Bundle bundle = new Bundle();

        // The branches are tried in order: finished embassy → confirm demolition; embassy under
        // construction → offer instant build; parley ban still running → show ban until its end
        // date; relationship at or below 20 → explain that building is not possible; otherwise
        // open the embassy dialog.
        if (diplomacyAssets.getHasEmbassy() == 1 & diplomacyAssets.getEmbassyBuildDays() == 0) {
            bundle.putString("resName", "win");
            bundle.putInt("messageInt", R.string.diplomacy_confirmation_dialog_message_destroy_embassy);
            bundle.putInt("confirmTip", R.string.diplomacy_tip_relations_will_worse);
            // StorageListener keeps the demolition callback and returns an int id. The
            // confirmation dialog receives only this id in the bundle and looks the callback up
            // with it.
            bundle.putInt("idConfirm", StorageListener.put(() -> DiplomacyController.getInstance().embassyDestroy(countryId)));
            GameEngineController.getInstance().onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        } else if (diplomacyAssets.getHasEmbassy() == 1 & diplomacyAssets.getEmbassyBuildDays() > 0) {
            bundle.putSerializable("resourceType", String.valueOf(MilitaryActionType.DIPLOMACY_ACTIVITY));
            bundle.putInt("idType", countryId);
            GameEngineController.getInstance().onEvent(EventType.INSTANT_BUILD, bundle);
        } else if (diplomacyAssets.isAngryCountry() && diplomacyAssets.getEndDayParley().after(currentDate)) {
            bundle.putString("title", getString(R.string.parley_ban_representation));
            bundle.putInt("countryId", countryId);
            bundle.putString("message1", getString(R.string.parley_no_invaders));
            bundle.putString("message2", getString(R.string.parley_ban_valid) + "\n"
                    + DateFormatHelper.formatDate(diplomacyAssets.getEndDayParley()));
            GameEngineController.getInstance().onEvent(EventType.PARLEY_NO_INVADERS, bundle);
        } else if (country.getRelationship() <= 20) {
            bundle.putString("title", getString(R.string.parley_building_not_possible));
            bundle.putString("message1", getString(R.string.parley_raise_level));
            bundle.putString("message2", getString(R.string.parley_min_level) + "\n"
                    + getString(R.string.diplomacy_relation_tensity));
            GameEngineController.getInstance().onEvent(EventType.EVENT_INFO, bundle);
        } else {
            bundle.putInt("CountryId", countryId);
            GameEngineController.getInstance().onEvent(EventType.DIPLOMACY_EMBASSY, bundle);
        }
    }

    public void peaceTreaty(int countryId) {
        GameEngineController.disableClicksTemporary(1000);
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        Bundle bundle = new Bundle();
        // Without a finished embassy, the player is first sent to the embassy prompt. Otherwise a
        // pending request is offered as an instant build, no treaty opens a proposal, and a
        // running treaty opens the break dialog.
        if (diplomacyAssets.getHasEmbassy() == 0 || (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() > 0)) {
            ShowDialogs.firstBuildEmbassy(countryId);
        } else {
            if (diplomacyAssets.getPeaceTreatyRequestDays() > 0) {
                bundle.putSerializable("resourceType", String.valueOf(MilitaryActionType.DIPLOMACY_ASSET));
                bundle.putInt("idType", countryId);
                GameEngineController.getInstance().onEvent(EventType.INSTANT_BUILD, bundle);
            } else if (diplomacyAssets.getPeaceTreatyTerm() == 0){
                bundle.putInt("CountryId", countryId);
                GameEngineController.getInstance().onEvent(EventType.DIPLOMACY_TREATY, bundle);
            } else{
                bundle.putInt("CountryId", countryId);
                GameEngineController.getInstance().onEvent(EventType.DIPLOMACY_TREATY_BREAK, bundle);
            }
        }
    }

    public void tradeDeal(int countryId) {
        GameEngineController.disableClicksTemporary(1000);
        DiplomacyAssets diplomacyAssets = GameEngineController.getInstance().getDiplomacyController().getDiplomacyAsset(countryId);
        Bundle bundle = new Bundle();

        // Needs a finished embassy like the peace treaty. After that, a pending request is offered
        // as an instant build, no active agreement opens the proposal, and an active agreement
        // asks for confirmation to break it.
        if (diplomacyAssets.getHasEmbassy() == 0 || (diplomacyAssets.getHasEmbassy() == 1 && diplomacyAssets.getEmbassyBuildDays() > 0)) {
            ShowDialogs.firstBuildEmbassy(countryId);
        } else {
            if (diplomacyAssets.getTradeAgreementRequestDays() > 0) {
                bundle.putSerializable("resourceType", String.valueOf(MilitaryActionType.TRADE_ASSET));
                bundle.putInt("idType", countryId);
                GameEngineController.getInstance().onEvent(EventType.INSTANT_BUILD, bundle);
            } else {
                if (!GameEngineController.getInstance().getDiplomacyController().
                        countryHasActiveTradeAgreement(countryId)) {
                    bundle.putInt("CountryId", countryId);
                    GameEngineController.getInstance().onEvent(EventType.TRADE_AGREEMENT, bundle);
                } else {
                    bundle.putString("resName", "win");
                    bundle.putInt("messageInt", R.string.diplomacy_trade_break_confirmation_dialog_message);
                    // The callback runs only if the player confirms. It fetches the country again
                    // and does nothing if that country has been deleted meanwhile. It updates the
                    // same DiplomacyAssets object that was read when the button was tapped.
                    bundle.putInt("idConfirm", StorageListener.put(() -> {
                        Country country = CountriesController.getInstance().getCountryById(countryId);
                        if(country == null) return;
                        diplomacyAssets.setHasTradeAgreement(0);
                        // Breaking the agreement lowers the relationship by a random amount
                        // between 1.0 and 5.0.
                        country.setRelationship(country.getRelationship() - RandomHelper.randomBetween(1.0, 5.0));
                    }));
                    GameEngineController.getInstance().onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
                }
            }
        }
    }

    public void espionage(int countryId) {
        GameEngineController.disableClicksTemporary(1000);
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        Bundle bundle = new Bundle();
        // Espionage uses the spy/sabotage event with isSpy true and InvasionId 0. The country is
        // looked up again here only to read its id.
        bundle.putBoolean("isSpy", true);
        bundle.putInt("CountryId", country.getId());
        bundle.putInt("InvasionId", 0);
        GameEngineController.getInstance().onEvent(EventType.SPY_SABOTAGE, bundle);
    }

    public void sabotage(int countryId) {
        GameEngineController.disableClicksTemporary(1000);
        // Sabotage and attack only show their ShowDialogs prompts; the actual action is handled
        // from there.
        ShowDialogs.sabotageCountry(countryId);
    }

    public void attackCountry(int countryId) {
        GameEngineController.disableClicksTemporary(1000);
        ShowDialogs.attackCountry(countryId);
    }

    /**
     * Annexes the shown country into the player's country. It moves population, buildings, votes
     * and gold, frees countries the target had annexed, raises a trophy event and marks the target
     * for deletion in onDestroy. A missing target closes the dialog.
     */
    private void testAnnexCountries() {
        Country targetCountry = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);

        if(targetCountry == null){
            dismiss();
            return;
        }

        PlayerCountry playerCountry = PlayerCountry.getInstance();

        MainResources mainResources = playerCountry.getMainResources();
        double randomMorale = RandomHelper.randomBetween(0, 0);
        // Lowers the player's rating by the random value drawn in the line above.
        mainResources.setRating(mainResources.getRating() - randomMorale);

        AnnexationController annexationController = GameEngineController.getInstance().getAnnexationController();
        long capturedPopulation = annexationController.capturePopulation(countryId);

        // annex returns per-period building data; addFactories turns it into a two-element list,
        // with fossil buildings at index 0 and domestic buildings at index 1.
        List<HashMap> annexedWarFactoriesPeriod = annexationController.annex(countryId, PlayerCountry.getInstance().getId(), GameEngineController.getInstance().getCountriesController().getCountryById(this.countryId).getName());
        KievanLog.log("Annex WarEndDialogItem targetCountry name: " + GameEngineController.getInstance().getCountriesController().getCountryById(countryId).getName());
        List<HashMap> annexedWarFactoriesList = annexationController.addFactories(countryId, annexedWarFactoriesPeriod);
        GameEngineController.getInstance().getFossilBuildingController().addFossilBuildings(annexedWarFactoriesList.get(0));
        GameEngineController.getInstance().getDomesticBuildingController().addDomesticBuildings(annexedWarFactoriesList.get(1));

        Country annexedCountry = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);

        // The target stays in the countries list until onDestroy, so it can still be read here for
        // its votes and gold.
        playerCountry.setVotes(playerCountry.getVotes() + annexedCountry.getVotes());

        BigDecimal annexedGold = annexedCountry.getResourcesByType(OtherResourceType.GOLD);
        playerCountry.addResourcesByType(OtherResourceType.GOLD, annexedGold);
        // Gold is added to the player first and then zeroed on the target, so the amount is moved
        // once and not duplicated.
        annexedCountry.setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);

        List<AnnexedCountry> annexedCountries = annexationController.getAnnexedCountries();
        // Every country whose annexedById points at the target gets 0, so no record names a
        // country that is about to be deleted.
        for (int j = annexedCountries.size() - 1; j >= 0; j--) {
            if (annexedCountries.get(j).getAnnexedById() == annexedCountry.getId()) {
                annexedCountries.get(j).setAnnexedById(0);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("countryId", countryId);
        bundle.putBoolean("annexation", true);
        bundle.putDouble("gold", annexedGold.doubleValue());
        bundle.putLong("capturedPopulation", capturedPopulation);
        bundle.putSerializable("fossil", annexedWarFactoriesList.get(0));
        bundle.putSerializable("domestic", annexedWarFactoriesList.get(1));
        GameEngineController.getInstance().onEvent(EventType.TROPHY, bundle);
        // The deletion happens later, in onDestroy; the trophy event above still receives the
        // target's id.
        destroyCountry = true;
    }

    /**
     * Merges the shown country into the country with id idAnnexor. It records the annexation, adds
     * votes, area, sea access and population to the annexing country, then deletes the target
     * immediately. It does nothing but dismiss if either country is missing or both ids are the
     * same.
     */
    private void testAnnexAnotherCountry() {
        Country annexorCountry = GameEngineController.getInstance().getCountriesController().getCountryById(idAnnexor);
        Country targetCountry = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);

        if (targetCountry == null || annexorCountry == null || targetCountry.getId() == annexorCountry.getId()) {
            dismiss();
            return;
        }

        AnnexationController annexationController = GameEngineController.getInstance().getAnnexationController();
        annexationController.annex(targetCountry.getId(), annexorCountry.getId(), targetCountry.getName());
        annexationController.updateAnnexedById(targetCountry.getId(), annexorCountry.getId());
        KievanLog.log("Annex InavsionController targetCountry name: " + targetCountry.getName());

        annexorCountry.setVotes(annexorCountry.getVotes() + targetCountry.getVotes());
        annexorCountry.setArea(annexorCountry.getArea().add(targetCountry.getArea()));
        // The annexing country gains sea access if either country had it and never loses it here.
        annexorCountry.setSeaAccess(annexorCountry.isSeaAccess() || targetCountry.isSeaAccess());
        annexorCountry.addResourcesByType(OtherResourceType.POPULATION, targetCountry.getResourcesByType(OtherResourceType.POPULATION));

        // Unlike testAnnexCountries, the target is deleted right away. countryDeleted then closes
        // this dialog if the deletion listeners include it.
        GameEngineController.getInstance().getCountriesController().deleteCountry(targetCountry.getId());
    }

}
