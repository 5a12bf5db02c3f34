/*
 * Shows one annexed country in a closeable dialog and lets the player act on it. The country is
 * looked up by the id in the fragment arguments, and the view shows its emblem, area, population,
 * religion, riots and tension level. Below that sit a horizontal, auto-scrolling strip of the
 * country's fossil resources and a three-column action menu. Most menu actions raise a
 * GameEngineController event. The confirm callback for that event is registered through
 * StorageListener.put, and when it runs it calls the matching controller and refreshes one menu
 * item. Callbacks for day changes, country updates and country deletion keep the view current or
 * dismiss it. The static isAnimation flag ties the cloud animation to when tension updates are
 * shown.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.adapters.CountryDialogMenuAdapter;
import com.garvavo.kievanrus.adapters.CountryResourcesAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MercenariesController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.PlayerCountryController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AnnexedCountryDialog extends BaseCloseableDialog implements OnDayChanged, AnnexedCountryUpdated, CountryDeleted {

    /**
     * Set in onCreateView from AnnexationController by the argument id. Every action handler and
     * callback reads its country id, so it is non-null once the view has been created.
     */
    AnnexedCountry annexedCountry;

    /**
     * Taken from GameEngineController.getContext() rather than from the fragment. It is cast to
     * BaseActivity in onResume and in the hire-army callback, so it has to be an activity.
     */
    private Context context;
    private OpenSansButton btnHelp;
    private CountryDialogMenuAdapter menuAdapter;
    /**
     * Debounce flag for menu taps. A tap sets it and TimerController clears it 500 ms later, so a
     * second tap inside that window is ignored.
     */
    private boolean clicked;
    private View view;
    /**
     * Bound to the view with id imgOther; it shows the religion icon.
     */
    private ImageView ivReligion;
    /**
     * Bound to the view with id imgReligion; it shows the icon for the rounded tension level.
     */
    private ImageView ivTensity;
    private GifImageView animationTensity;
    /**
     * Cloud GIF built in configureViewsWithType. It stays stopped until startCloudAnimation plays
     * it once.
     */
    private GifDrawable animationDrawable;
    private OpenSansTextView tvPopulation;
    private OpenSansTextView tvReligionType;
    private OpenSansTextView tvTensityLevel;
    private OpenSansTextView textResource;
    private OpenSansTextView tvTensityBoost;
    private OpenSansTextView tvCountryName;
    private OpenSansTextView tvTensionTitle;
    private ImageView iconResource;
    /**
     * Static, so it is shared by every instance of this dialog. It is true for 900 ms after a
     * cloud animation starts. While it is true, new animations are skipped and tensityChanged
     * delays its refresh.
     */
    public static boolean isAnimation = false;

    @Override
    public void onResume() {
        super.onResume();

        // Null when onCreateView returned before the lookup, or when the lookup found no country.
        if (annexedCountry == null) {
            dismiss();
            return;
        }

        // The dialog keeps its own reference, so it checks that the controller still holds a
        // country with this id. If not, the dialog is dismissed.
        if (AnnexationController.getInstance().getAnnexedCountryById(annexedCountry.getCountryId()) == null) {
            dismiss();
        }

        ((BaseActivity) context).onBackPressedForTutorialDialog(getDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates dialog_annexed_country with the ANNEX image type. A null view or
        // missing arguments means the dialog cannot know which country to show, so it closes.
        view = super.onCreateView(inflater, DialogImageType.ANNEX, R.layout.dialog_annexed_country, true);
        Bundle args = getArguments();
        if (view == null || args == null) {
            dismiss();
            return null;
        }

        context = GameEngineController.getContext();
        // BundleUtil.getCountyId reads the country id from the arguments. The model comes from the
        // controller, so later changes made through the controller show up here too.
        annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(BundleUtil.getCountyId(args));

        if (annexedCountry == null) {
            dismiss();
            return null;
        }

        //close button
        closeDialog.setVisibility(View.VISIBLE);
        // The inherited close button is shown with its own icon and zero margins.
        closeDialog.setImageResource(R.drawable.ic_country_dialog_close);
        ((ViewGroup.MarginLayoutParams) closeDialog.getLayoutParams()).setMargins(0, 0, 0, 0);

        ImageView ivTitle = view.findViewById(R.id.ivTitle);
        // The title's top margin is 6% of the screen height, truncated. For example, 1920 px gives
        // 115 px.
        int marginTop = (int) (DisplayMetricsHelper.screenHeight * 0.06f);
        ConstraintLayout.LayoutParams ivTitleLayoutParams = (ConstraintLayout.LayoutParams) ivTitle.getLayoutParams();
        ivTitleLayoutParams.setMargins(ivTitleLayoutParams.leftMargin, marginTop, ivTitleLayoutParams.rightMargin, 0);

        btnHelp = view.findViewById(R.id.btnHelp);
        iconResource = view.findViewById(R.id.iconResource);
        textResource = view.findViewById(R.id.textResource);

        // Until the shared preference AnnexedTutorialFinished is true, neither Back nor a touch
        // outside can cancel the dialog.
        boolean isTutorialFinished = GameEngineController.getShared().getBoolean("AnnexedTutorialFinished", false);
        setCancelable(isTutorialFinished);
        getDialog().setCanceledOnTouchOutside(isTutorialFinished);

        // Both calls need annexedCountry and the help views found above, so they must run after
        // those assignments.
        configureViewsWithType(view);
        configureHelpContainer();

        // The extra tutorial starts only while it is unfinished and
        // UpdatesListener.closeDefeatDialog() returns false. The root view is handed over so the
        // tutorial can attach to this UI.
        if (!GameEngineController.getShared().getBoolean("AnnexedTutorialFinished", false)) {
            if (!UpdatesListener.closeDefeatDialog()) {
                InteractiveController.getInstance().setStartAdditionalTutorial(true);
                InteractiveController.getInstance().setTutorialCountryId(annexedCountry.getCountryId());
                InteractiveController.getInstance().annexedUiLoaded((ViewGroup) view);
            }
        }

        return view;
    }

    /**
     * Configure views with type - Annexation
     */
    private void configureViewsWithType(View view) {
        final ImageView iconCountry = view.findViewById(R.id.iconCountry);
        ivReligion = view.findViewById(R.id.imgOther);
        ivTensity = view.findViewById(R.id.imgReligion);
        final ImageView ivChangeName = view.findViewById(R.id.ivChangeName);
        tvCountryName     = view.findViewById(R.id.tvCountryName);
        final OpenSansTextView tvSquare = view.findViewById(R.id.tvSquare);
        tvPopulation      = view.findViewById(R.id.tvPopulation);
        tvReligionType    = view.findViewById(R.id.ivOther);
        final OpenSansTextView tvRiots    = view.findViewById(R.id.tvRiots);
        tvTensityLevel  = view.findViewById(R.id.tvReligion);
        tvTensionTitle = view.findViewById(R.id.ivReligion);
        // The title text gets a trailing colon appended, for example "Tension level:".
        tvTensionTitle.setText(GameEngineController.getString(R.string.title_tension_level).concat(":"));

        tvTensityBoost  = view.findViewById(R.id.tvTensityBoost);
        animationTensity = view.findViewById(R.id.phAnimationTensity);

        // The GIF is given loop count 0 and stopped, so it sits idle until startCloudAnimation. If
        // loading throws, the stack trace is printed and the field keeps its previous value.
        try {
            animationDrawable = new GifDrawable(getResources(), R.drawable.bg_cloud_anim);
            animationDrawable.setLoopCount(0);
            animationDrawable.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }

        animationTensity.setImageDrawable(animationDrawable);

        // Renaming is done by raising a CHANGE_PLAYER_COUNTRY_NAME event that carries only the
        // country id.
        ivChangeName.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.CHANGE_PLAYER_COUNTRY_NAME,
                    new BundleUtil()
                        .id(annexedCountry.getCountryId())
                        .get()
                );
            }
        });

        //set data
        Bitmap emblem = ResByName.countryEmblemById(annexedCountry.getCountryId());
        iconCountry.setImageBitmap(emblem);
        ivReligion.setImageResource(IconFactory.getReligion(annexedCountry.getReligionType()));
        // The icon and the number in tvTensityLevel both come from getRoundedTensityLevel, so they
        // always agree.
        ivTensity.setImageResource(IconFactory.getTensityIcon(annexedCountry.getRoundedTensityLevel()));
        tvCountryName.setText(annexedCountry.getName());
        // The area comes from CountryConstants.areas indexed by country id, so the id has to be a
        // valid index into that array.
        NumberHelp.set(tvSquare, CountryConstants.areas[annexedCountry.getCountryId()]);
        // Population is read from AnnexationController rather than from the model. onDayChanged
        // and countryUpdated refresh it the same way.
        NumberHelp.set(tvPopulation, AnnexationController.getInstance().getCountryPopulationById(annexedCountry.getCountryId()));
        tvReligionType.setText(StringsFactory.getReligionTitle(annexedCountry.getReligionType()));
        // The religion title is right-aligned and its right margin set to zero.
        tvReligionType.setGravity(Gravity.END);
        ((RelativeLayout.LayoutParams) tvReligionType.getLayoutParams()).rightMargin = 0;
        tvRiots.setText(NumberHelp.get(annexedCountry.getRiotsTotal()));
        tvTensityLevel.setText(String.valueOf(annexedCountry.getRoundedTensityLevel()));

        // The resource strip is set up before the menu. Both read annexedCountry and the context
        // field assigned in onCreateView.
        configureResources(view, context);

        configureMenu(view, context);
    }

    /**
     * Configure help button
     */
    public void configureHelpContainer() {
        // The asset is read on the calling thread, and the view changes are posted to the UI
        // thread. This method runs both on first creation and after every sendHelp.
        DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(annexedCountry.getCountryId());

        GameEngineController.runOnUiThread(() -> {
            // A request counts as absent if either its type or its amount is 0. In that case the
            // button, icon and amount are all hidden.
            if (assets.getRequestedProductType() == 0 || assets.getRequestedProductAmount() == 0) {
                btnHelp     .setVisibility(View.GONE);
                iconResource.setVisibility(View.GONE);
                textResource.setVisibility(View.GONE);
            } else {
                btnHelp     .setVisibility(View.VISIBLE);
                iconResource.setVisibility(View.VISIBLE);
                textResource.setVisibility(View.VISIBLE);

                // Type 1 picks the military product, 2 the fossil product and 3 the domestic
                // product. Any other non-zero type leaves the icon unchanged but still shows the
                // amount.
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
                }
                
                textResource.setText(NumberHelp.get(assets.getRequestedProductAmount()));
            }

            // The listener is set again on every refresh. It only matters while the button is
            // visible, that is, while a request exists.
            btnHelp.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    sendHelp(annexedCountry.getCountryId());
                }
            });
        });
    }

    /**
     * Reads the asset again and sends exactly the requested amount of the requested product. With
     * no request it does nothing except refresh the help views.
     */
    final void sendHelp(final int countryId) {

        DiplomacyAssets assets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        if (assets.getRequestedProductType() != 0 && assets.getRequestedProductAmount() != 0) {
            String product;
            // Product type 1 maps to military, 2 to fossil and 3 to domestic. Any other value
            // falls back to the military product.
            switch (assets.getRequestedProductType()) {
                case 1:
                    product = assets.getRequestedMilitaryProduct().toString();
                    break;
                case 2:
                    product = assets.getRequestedFossilProduct().toString();
                    break;
                case 3:
                    product = assets.getRequestedDomesticProduct().toString();
                    break;
                default:
                    product =  assets.getRequestedMilitaryProduct().toString();
                    break;
            }
            // The integer amount is wrapped in a BigDecimal; for example, a request of 250 sends
            // BigDecimal 250.
            DiplomacyController.getInstance().sendHelpToAnnexed(BigDecimal.valueOf(assets.getRequestedProductAmount()), countryId, product);

            // After help is sent, AnnexationController.tensityChangeGlobal is set to -1. The same
            // assignment follows several other actions in this dialog.
            AnnexationController.getInstance().tensityChangeGlobal = -1;
        }

        // Refreshing after sending lets the button hide itself if the controller cleared the
        // request.
        configureHelpContainer();
    }

    /**
     * Entry point for tension drops reported from outside; it moves the animation onto the UI
     * thread.
     */
    public void tensityUpdated(final int amount) {
        GameEngineController.runOnUiThread(() -> startCloudAnimation(amount));
    }

    /**
     * Non-positive amounts are ignored. Calls made while another animation is running are ignored
     * as well, because isAnimation is static.
     */
    private void startCloudAnimation(int amount) {
        if (!isAnimation && amount > 0) {
            isAnimation = true;
            // Setting the loop count to 1 and resetting makes the GIF replay once from its first
            // frame.
            animationDrawable.start();
            animationDrawable.setLoopCount(1);
            animationDrawable.reset();

            // The drop is shown as a negative number; for example, an amount of 12 shows "-12".
            tvTensityBoost.setText(String.format("-%s", String.valueOf(amount)));

            // The boost label appears 700 ms after start and hides 900 ms after that, at about
            // 1600 ms. isAnimation is cleared separately at 900 ms.
            TimerController.postDelayed(() -> {
                tvTensityBoost.setVisibility(View.VISIBLE);
                TimerController.postDelayed(() -> tvTensityBoost.setVisibility(View.GONE), 900);
            }, 700);

            TimerController.postDelayed(() -> isAnimation = false, 900);
        }
    }

    /**
     * Method for configure resources
     */
    private void configureResources(View view, Context context) {

        RecyclerView rvResources = view.findViewById(R.id.rvResources);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Horizontal layout stacked from the end, so with few items they sit against the end edge.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setStackFromEnd(true);
        rvResources.setLayoutManager(layoutManager);
        // Intercepting every touch keeps the user from scrolling or tapping the items. Only the
        // TimerController auto-scroll moves the strip.
        rvResources.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Asks for the country's fossil resources, passing two new empty lists, and keeps only the
        // types mapped to true. EnumMap iterates in enum declaration order, so the strip follows
        // that order.
        EnumMap<FossilBuildingType, Boolean> resourcesMap = GameEngineController.getInstance().getCountriesController().getAvailableFossilResources(annexedCountry.getCountryId(), new ArrayList<>(), new ArrayList<>());
        List<FossilBuildingType> result = new ArrayList<>();
        for (FossilBuildingType key : resourcesMap.keySet()) {
            if (resourcesMap.get(key)) {
                result.add(key);
            }
        }
        // All items are marked visible, and the adapter is built with the hosting activity.
        CountryResourcesAdapter adapter= new CountryResourcesAdapter(getActivity(), result, true);
        adapter.setAllItemVisible(true);
        rvResources.setAdapter(adapter);

        // The auto-scroll is tied to this adapter and layout manager. It is stopped in
        // onDestroyView.
        TimerController.getInstance().autoScrollResources(rvResources, adapter, layoutManager);
    }

    /**
     * Method for configure grid menu
     */
    private void configureMenu(View view, Context context) {

        RecyclerView rvMenu = view.findViewById(R.id.rvMenuContainer);

        // Three-column grid with auto-measure switched off.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setAutoMeasureEnabled(false);
        rvMenu.setLayoutManager(layoutManager);
        // The adapter gets 1 and the country id and reports the tapped item type back through this
        // lambda.
        menuAdapter = new CountryDialogMenuAdapter(context, 1, annexedCountry.getCountryId(), type -> {

            // Taps arriving within 500 ms of an accepted tap are dropped, so a quick double tap
            // cannot open two dialogs.
            if (clicked) return;

            clicked = true;
            TimerController.postDelayed(() -> clicked = false, 500L);

            // Each case either raises an event directly or opens a confirmation whose callback
            // does the work. Types not listed here do nothing.
            switch (type) {
                case FREE_COUNTRY:
                    grantIndependenceToCountry();
                    break;
                case INTIMIDATE:
                    intimidateCountry();
                    break;
                case SEND_MERCENARIES:
                    sendMercenaries();
                    break;
                case SEND_HELP:
                    showSendHelpDialog();
                    break;
                case GIVE_HOPE:
                    showGiveHopeDialog();
                    break;
                case DARK_NIGHT:
                    showDarkNightDialog();
                    break;
                case TRIBUTE:
                    showTributeAction();
                    break;
                case MISSIONARY_WORK:
                    showMissionaryDialog();
                    break;
                case ROB_RESOURCES:
                    showRobResourcesDialog();
                    break;
            }
        });
        rvMenu.setAdapter(menuAdapter);

        // Forces a full bind right after the adapter is attached.
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Method for call free country
     */
    private void grantIndependenceToCountry() {
        // Freeing the country is handled entirely by the FREE_COUNTRY event. If the country is
        // then removed, countryDeleted closes this dialog.
        GameEngineController.onEvent(
            EventType.FREE_COUNTRY,
            new BundleUtil()
                .id(annexedCountry.getCountryId())
                .get()
        );
    }

    /**
     * Method for intimidate country
     */
    private void intimidateCountry() {
        // Intimidation is limited to once a year. A counter above 0 shows a centred notice ending
        // with the date of the new year.
        if (annexedCountry.getIntimidatePerYear() > 0) {
            String message = GameEngineController.getString(R.string.action_can_be_performed_once_a_year) + "\n" + CalendarController.getInstance().getNewYearDate();
            GameEngineController.onEvent(
                EventType.BASE_INFO,
                new BundleUtil()
                    .mes(message)
                    .gravity(Gravity.CENTER)
                    .get()
            );
            return;
        }

        // StorageListener.put stores the intimidate method reference and returns the id that the
        // confirm dialog uses to call it.
        GameEngineController.onEvent(
            EventType.BASE_CONFIRM_MILITARY,
                new BundleUtil()
                    .mes(R.string.description_intimidation_confirmation)
                    .no(R.string.title_refuse)
                    .yes(R.string.title_intimidate)
                    .confirm(StorageListener.put(AnnexedCountryDialog.this::intimidate))
                    .get()
        );

    }

    private void intimidate() {
        // Without an army available, the player is offered hiring instead. Otherwise the
        // controller intimidates the country and adapter position 3 is rebound.
        if (PlayerCountryController.getInstance().isNoArmyAvailable(false)) {
            showHireArmyDialog();
        } else {
            AnnexationController.getInstance().intimidateCountry(annexedCountry);
            menuAdapter.notifyItemChanged(3);
        }
    }

    private void showHireArmyDialog() {
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
            new BundleUtil()
                .mes(R.string.description_there_are_no_military_units)
                .no(R.string.war_end_dialog_btn_title_dismiss)
                .yes(R.string.hire)
                .confirm(StorageListener.put(() -> {
                    // Opens DraftActivity and records it on the engine's activity stack. Unless
                    // the host is MainActivity, the host activity is finished.
                    startActivity(new Intent(context, DraftActivity.class));
                    GameEngineController.addActivity(new StackElement(DraftActivity.class));
                    if (!(context instanceof MainActivity)) {
                        ((BaseActivity) context).finish();
                    }
                }))
                .get()
        );
    }

    /**
     * Method for send mercenaries to country
     */
    private void sendMercenaries() {
        // If a mercenary campaign against this country already exists, it raises INSTANT_BUILD for
        // that campaign's id instead of offering a new one.
        if (MercenariesController.getInstance().isCampaignToCountry(annexedCountry.getCountryId())) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD,
                new BundleUtil()
                    .type(MilitaryActionType.MERCENARIES.name())
                    .id(MercenariesController.getInstance().getIdByCountry(annexedCountry.getCountryId()))
                    .get()
            );
        } else {
            // Gold cost is population divided by 15, rounded down, with a floor of 500. For
            // example, 30,000 gives 2000, while 6,000 gives 400, which is raised to 500.
            final BigDecimal gold = AnnexationController.getInstance().getCountryPopulationById(annexedCountry.getCountryId()).divide(new BigDecimal(15), 0, RoundingMode.DOWN).max(new BigDecimal(500));
            // Estimated deaths are population divided by 100, rounded up; for example, 30,050
            // gives 301.
            final BigDecimal deathToll = AnnexationController.getInstance().getCountryPopulationById(annexedCountry.getCountryId()).divide(new BigDecimal(100), 0, RoundingMode.UP);
            Bundle bundle = new BundleUtil()
                .mes(R.string.description_mercenaries_are_ready)
                .yes(R.string.foreign_queries_btn_ok)
                .no(R.string.title_refuse)
                .confirm(StorageListener.put(() -> {
                    // The gold cost is put into a one-entry ResourceCostAdapter and passed to
                    // buyResourceOnGems. The campaign is created only in that call's completion
                    // callback.
                    ResourceCostAdapter adapter = new ResourceCostAdapter(1);
                    adapter.addResource(OtherResourceType.GOLD, gold);
                    GemsInstantController.getInstance().buyResourceOnGems(adapter, annexedCountry.getCountryId(), 1, () -> {
                        // On success, the campaign is added with 0 as its second argument and the
                        // SEND_MERCENARIES mission advances by 1. The notice shows the time left
                        // on the new campaign, and adapter position 4 is rebound.
                        MercenariesController.getInstance().addMercenariesCampaign(annexedCountry.getCountryId(), 0);
                        MissionsController.getInstance().checkMissionForCompletion(MissionType.SEND_MERCENARIES, MissionType.SEND_MERCENARIES.toString(), 1);
                        AnnexationController.getInstance().tensityChangeGlobal = -1;
                        GameEngineController.onEvent(EventType.BASE_INFO,
                                new BundleUtil().mes(
                                        getContext().getResources().getString(R.string.description_mercenaries_dispatched) + "\n" +
                                                CalendarController.getInstance().getFormatTime(MercenariesController.getInstance().getMercenariesByTargetCountryId(annexedCountry.getCountryId()).getDaysLeft()))
                                        .get());
                        menuAdapter.notifyItemChanged(4);
                    });
                })).get();

            // Extra values for the confirm dialog are the gold cost and the death toll. The cost
            // is coloured dark red when the player lacks that much gold.
            bundle.putSerializable("valueOne", gold);
            if (!PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, gold)) {
                bundle.putInt("valueOneColor", R.color.colorDarkRed);
            }
            bundle.putSerializable("valueTwo", deathToll);
            bundle.putString("valueTextTwo", GameEngineController.getString(R.string.title_estimated_death_toll));


            GameEngineController.onEvent(
                    EventType.BASE_CONFIRM_MILITARY,
                    bundle
            );
        }
    }

    /**
     * Method for send country help
     */
    private void showSendHelpDialog() {

        // The "no goods" notice appears only when both domestic and fossil resources are empty.
        // Otherwise the send-resource dialog opens for this country.
        if (PlayerCountryController.getInstance().isNoDomesticResources() &&
            PlayerCountryController.getInstance().isNoFossilResources()) {
            GameEngineController.onEvent(
                EventType.BASE_INFO,
                new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(R.string.diplomacy_you_have_no_goods_to_ship)
                    .get()
            );
        } else {
            GameEngineController.onEvent(
                EventType.SEND_RESOURCE_DIALOG,
                new BundleUtil()
                    .id(annexedCountry.getCountryId())
                    .get()
            );
        }

        
    }

    /**
     * Method show give hope to country
     */
    private void showGiveHopeDialog() {
        // Offering hope is limited to fewer than one promise a year. The confirm callback animates
        // the drop that giveHope returns and rebinds adapter position 6.
        if (annexedCountry.getPromisesPerYear() < 1) {
            GameEngineController.onEvent(
                EventType.DIPLOMACY_CONFIRM_DIALOG,
                new BundleUtil()
                    .mes(R.string.description_offer_hope)
                    .bool(true)
                    .confirm(StorageListener.put(() -> {
                        startCloudAnimation(AnnexationController.getInstance().giveHope(annexedCountry.getCountryId()));
                        menuAdapter.notifyItemChanged(6);
                        AnnexationController.getInstance().tensityChangeGlobal = -1;
                    }))
                    .get()
            );

        } else {

            // When the yearly limit is reached, tensityChangeGlobal is still set to -1 before the
            // notice with the new-year date is shown.
            AnnexationController.getInstance().tensityChangeGlobal = -1;

            String message = GameEngineController.getString(R.string.tip_wait_they_dont_believe_us) + "\n" + CalendarController.getInstance().getNewYearDate();
            GameEngineController.onEvent(
                EventType.BASE_INFO,
                new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(message)
                    .gravity(Gravity.CENTER)
                    .get()
            );
        }
    }

    /**
     * Method show dark night
     */
    private void showDarkNightDialog() {
        // A local context from the engine shadows the field here; it is only used for the tension
        // title string.
        Context context = GameEngineController.getContext();

        // Costs a fixed 100 gems. When instantOnGems succeeds, tension drops by 100 and a
        // completion notice is shown.
        final BigDecimal gemsCost = new BigDecimal(100);
        Bundle bundle = new BundleUtil()
            .mes(R.string.description_dark_night)
            .confirm(StorageListener.put(() -> GemsInstantController.getInstance().instantOnGems(gemsCost, () -> {
                AnnexationController.getInstance().decreaseTensity(annexedCountry.getCountryId(), 100);
                GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil().mes(R.string.description_dark_night_compteled).get());
            }))
        ).get();
        // The confirm dialog shows the gem cost with a gem icon and a target tension of 0, drawn
        // in dark green with the low-tension icon.
        bundle.putSerializable("valueOne", gemsCost);
        bundle.putInt("iconOne", R.drawable.ic_gem_image);
        bundle.putSerializable("valueTwo", 0);
        bundle.putInt("iconTwo", R.drawable.ic_tensity_low);
        bundle.putString("valueTextTwo", context.getString(R.string.title_tension_level) + ":");
        bundle.putInt("iconTwo", R.drawable.ic_tensity_low);
        bundle.putInt("valueTwoColor", R.color.colorDarkGreen);
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
    }

    /**
     * Method show tribute action
     */
    private void showTributeAction() {

        int stringId;
        // The message depends on whether the country already pays tribute.
        if (annexedCountry.isPayingTribute()) {
            stringId = R.string.description_exempt_from_tribute;
        } else {
            stringId = R.string.description_obligate_to_tribute;
        }

        GameEngineController.onEvent(
            EventType.DIPLOMACY_CONFIRM_DIALOG,
            new BundleUtil()
                .mes(stringId)
                .bool(true)
                .confirm(StorageListener.put(() -> {
                    // The new value is the negation of the flag read when the player confirms, so
                    // a confirm always flips the current state. Adapter position 2 is then
                    // rebound.
                    AnnexationController.getInstance().updateTributeObligation(annexedCountry.getCountryId(), !annexedCountry.isPayingTribute());
                    menuAdapter.notifyItemChanged(2);
                }))
                .get()
        );
    }

    /**
     * Method show missionary
     */
    private void showMissionaryDialog() {
        // If ReligionController already has a religion entry for this country, INSTANT_BUILD is
        // raised with the country id under both id and annexedCountryId.
        if (ReligionController.getInstance().getReligionByCountryId(annexedCountry.getCountryId()) != null) {
            GameEngineController.onEvent(
                EventType.INSTANT_BUILD,
                new BundleUtil()
                    .type(MilitaryActionType.MISSIONARY_WORK.name())
                    .id(annexedCountry.getCountryId())
                    .put("annexedCountryId", annexedCountry.getCountryId())
                    .get()
            );
        } else {
            Bundle bundle = new BundleUtil()
                .res(R.drawable.bg_missionary)
                .mes(R.string.description_missionary_work)
                .get();

            // The missionary cost comes from ReligionController based on the country's current
            // population. It is coloured dark red when the player lacks that much gold.
            final BigDecimal missionaryCost = ReligionController
                .getInstance()
                .getMissionaryCost(
                    AnnexationController.getInstance().getCountryPopulationById(annexedCountry.getCountryId())
                );

            bundle.putSerializable("valueOne", missionaryCost);
            if (!PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, missionaryCost)) {
                bundle.putInt("valueOneColor", R.color.colorDarkRed);
            }
            // The confirm id is stored under "idConfirm" directly rather than through
            // BundleUtil.confirm. On success the campaign is added, a notice is shown and adapter
            // position 7 is rebound.
            bundle.putInt("idConfirm", StorageListener.put(() -> {
                ResourceCostAdapter adapter = new ResourceCostAdapter(1);
                adapter.addResource(OtherResourceType.GOLD, missionaryCost);
                GemsInstantController.getInstance().buyResourceOnGems(adapter, annexedCountry.getCountryId(), 1, () -> {
                    ReligionController.getInstance().addMissionaryCampaign(annexedCountry.getCountryId(), false);
                    AnnexationController.getInstance().tensityChangeGlobal = -1;
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil().mes(R.string.diplomacy_missionaries_dispatched)
                                    .res(R.drawable.bg_missionary)
                                    .get());
                    menuAdapter.notifyItemChanged(7);
                });
            }));

            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        }
    }

    /**
     * Method rob annexed country
     */
    private void showRobResourcesDialog() {

        // Robbery is limited to once a year. At the limit, tensityChangeGlobal is set to -1 and a
        // notice with the new-year date is shown.
        if (annexedCountry.getRobberiesPerYear() > 0) {

            AnnexationController.getInstance().tensityChangeGlobal = -1;

            String message = GameEngineController.getString(R.string.description_rob_province_nothing_left) + "\n" + CalendarController.getInstance().getNewYearDate();
            GameEngineController.onEvent(
                EventType.BASE_INFO,
                new BundleUtil()
                    .mes(message)
                    .gravity(Gravity.CENTER)
                    .get()
            );
            return;
        }

        GameEngineController.onEvent(
            EventType.BASE_CONFIRM_MILITARY,
            new BundleUtil()
                .mes(R.string.description_rob_province_army_is_ready)
                .confirm(StorageListener.put(() -> {
                    // The returned id is passed on as the caravan id for the trophies dialog.
                    int id = AnnexationController.getInstance().robAnnexedCountryResources(annexedCountry.getCountryId());
                    // The tension increase is 25 plus RandomHelper.randomBetween(0, 20); for
                    // example, a draw of 7 gives 32.
                    int tensity = RandomHelper.randomBetween(0,20) + 25;
                    AnnexationController.getInstance().increaseTensity(annexedCountry.getCountryId(), tensity);
                    // The yearly counter is raised and saved through AnnexationRepository, so the
                    // next attempt this year hits the limit branch above.
                    annexedCountry.setRobberiesPerYear(annexedCountry.getRobberiesPerYear() + 1);
                    new AnnexationRepository().update(annexedCountry);
                    showResourcesRobbedDialog(id);
                    menuAdapter.notifyItemChanged(1);
                    // The caravan id and annexation=false are also written into this fragment's
                    // arguments.
                    getArguments().putInt("caravanId", id);
                    getArguments().putBoolean("annexation", false);
                }))
                .get()
        );
    }

    /**
     * Method show resources which robbing from annexed country
     */
    private void showResourcesRobbedDialog(int caravanId) {

        // The trophies button raises a TROPHY event carrying the caravan id and annexation=false.
        // Dismissing just closes the notice.
        GameEngineController.onEvent(
            EventType.BASE_CONFIRM_MILITARY,
            new BundleUtil()
                .mes(R.string.description_rob_province_completed)
                .yes(R.string.title_trophies)
                .confirm(StorageListener.put(() -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("caravanId", caravanId);
                    bundle.putBoolean("annexation", false);
                    GameEngineController.onEvent(EventType.TROPHY, bundle);
                }))
                .no(R.string.war_end_dialog_btn_title_dismiss)
                .get()
        );
    }

    @Override
    public void onDayChanged(Date date) {
        // Only population depends on the day, so it is the only field refreshed, on the UI thread.
        GameEngineController.runOnUiThread(() ->
            NumberHelp.set(tvPopulation, AnnexationController.getInstance().getCountryPopulationById(annexedCountry.getCountryId()))
        );
    }

    @Override
    public void tensityChanged() {

        // While a cloud animation runs, the number and icon update after 800 ms, inside the 900 ms
        // animation window; otherwise they update at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            tvTensityLevel.setText(String.valueOf(annexedCountry.getRoundedTensityLevel()));
            ivTensity.setImageResource(IconFactory.getTensityIcon(annexedCountry.getRoundedTensityLevel()));
        }, isAnimation ? 800 : 0);
    }

    @Override
    public void countryUpdated() {
        // Re-reads population, religion and name, then resets and rebinds every menu item, because
        // an update can change which actions are available.
        GameEngineController.runOnUiThread(() -> {
            NumberHelp.set(tvPopulation, AnnexationController.getInstance().getCountryPopulationById(annexedCountry.getCountryId()));
            tvReligionType.setText(StringsFactory.getReligionTitle(annexedCountry.getReligionType()));
            ivReligion.setImageResource(IconFactory.getReligion(annexedCountry.getReligionType()));
            tvCountryName.setText(annexedCountry.getName());
            menuAdapter.resetMenuItems();
            menuAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the auto-scroll started in configureResources, which holds this view's
        // RecyclerView.
        TimerController.getInstance().stopAutoScrollResources();
    }

    @Override
    public void countryDeleted(int countryId) {
        // Only a deletion matching this country's id closes the dialog, together with any open
        // NotResourceDialog.
        if (countryId == annexedCountry.getCountryId()) {
            dismiss();
            UpdatesListener.close(NotResourceDialog.class);
        }
    }
}
