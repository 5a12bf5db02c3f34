/*
 * Shows the cost and duration of building an embassy in one country and lets the player either pay
 * the listed resources to start construction or pay gems to finish it at once. onCreateView reads
 * the country id from the arguments, and configureViewsWithType then fills the cost list through
 * updateGoldAndDays and wires both buttons. Both buttons first check that the country still
 * exists, then save the country's DiplomacyAssets through DiplomacyRepository and close the
 * dialog. The dialog also listens for day changes and big-research updates and rebuilds or
 * refreshes the cost list whenever they arrive. Tutorial progress (InteractiveController's
 * additional step) decides whether the dialog can be cancelled and whether the instant build is
 * free.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Registered as OnDayChanged and BigResearchUpdated, so the callbacks below may arrive on a non-UI
 * thread; both hand their view work to runOnUiThread.
 */
public class DiplomacyEmbassyDialog extends BaseCloseableDialog implements OnDayChanged, BigResearchUpdated {

    private OpenSansTextView embassyBuildTime;
    private RecyclerView recyclerView;
    private LinearLayout buildInstantLayout;
    private NewsTextView instantGems;
    private OpenSansButton buildButton;
    private ResourceCostAdapter adapter;
    /**
     * Construction length in days, set by updateGoldAndDays: 67 after the
     * DIPLOMACY_ONE_GETTING_BUSINESS research, otherwise 90. Both the gem price and the saved
     * build days are derived from it.
     */
    private int embassyBuildDays;
    /**
     * Package-private and written in onCreateView. configureViewsWithType also receives the same
     * value as a parameter, which its click listeners capture.
     */
    int countryId;
    /**
     * Filled in configureViewsWithType before either click listener can run; both listeners show
     * it when the country no longer exists.
     */
    private String embassyNoCountry = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arg = getArguments();
        // The base class builds the frame from the layout. A null result or missing arguments
        // makes the dialog dismiss itself below instead of showing an empty view.
        final View rootView = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_diplomacy_embassy, true);

        if (rootView == null || arg == null) {
            dismiss();
            return null;
        }
        // While the tutorial is at step 2 or later, the player cannot dismiss the dialog with back
        // or an outside tap and has to act through the buttons.
        setCancelable(InteractiveController.getInstance().getAdditionalStep() < 2);
        getDialog().setCanceledOnTouchOutside(InteractiveController.getInstance().getAdditionalStep() < 2);
        closeDialog.setVisibility(View.VISIBLE);
        countryId = BundleUtil.getCountyId(arg);
        configureViewsWithType(countryId, rootView);
        // Hands the root view to the tutorial controller. The instant-build success path later
        // calls it with null once the dialog is about to close.
        InteractiveController.getInstance().diplomacyUiLoaded((ViewGroup) rootView);

        return rootView;
    }

    public void configureViewsWithType(final int countryId, View rootView) {

        buildInstantLayout = (LinearLayout) rootView.findViewById(R.id.buildInstantLayout);
        instantGems = (NewsTextView) rootView.findViewById(R.id.instantGems);

        embassyNoCountry = GameEngineController.getString(R.string.diplomacy_embassy_dialog_no_country);

        buildButton = (OpenSansButton) rootView.findViewById(R.id.buildButton);
        buildButton.setText(R.string.build);

        embassyBuildTime = (OpenSansTextView) rootView.findViewById(R.id.diplomacyEmbassy);
        recyclerView = rootView.findViewById(R.id.resourceRecView);
        // The adapter must exist before updateGoldAndDays runs, because that method fills it and
        // binds it to the RecyclerView.
        adapter = new ResourceCostAdapter(getContext(), 1);

        updateGoldAndDays();
        adapter.notifyDataSetChanged();
        // The gem price is computed once here from the day count. For example, 90 days when the
        // research is missing, or 67 when it is done.
        instantGems.setText(adapter.getTextCostGems(new BigDecimal(embassyBuildDays)));

        buildInstantLayout.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                //перевірка на інваданого
                if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null) {
                    // The country may have been annexed since the dialog opened. The player gets
                    // an info event and no gems or resources are spent.
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(embassyNoCountry).get());
                    dismiss();
                    return;
                }

                // During the tutorial (additional step above 0) the instant build costs nothing.
                // Otherwise the price is recomputed from the current embassyBuildDays at click
                // time. The callback runs only if the gem purchase goes through.
                GemsInstantController.getInstance().instantOnGems(
                        InteractiveController.getInstance().getAdditionalStep() > 0 ? BigDecimal.ZERO : adapter.getCostGems(new BigDecimal(embassyBuildDays)),
                        () -> {

                            PlayerCountry.getInstance().getMainResources().addBudgetBonus(10);

                            DiplomacyController diplomacyController = DiplomacyController.getInstance();
                            DiplomacyAssets diplomacyAsset = diplomacyController.getDiplomacyAsset(countryId);
                            diplomacyAsset.setHasEmbassy(1);
                            // Zero remaining days with hasEmbassy set marks the embassy as
                            // finished immediately, unlike the normal build, which stores the full
                            // duration.
                            diplomacyAsset.setEmbassyBuildDays(0);
                            new DiplomacyRepository().update(diplomacyAsset);

                            // Notifies relation listeners before missions, achievements and news
                            // run, so that views depending on the embassy flag update.
                            UpdatesListener.update(RelationsUpdated.class);

                            MissionsController.getInstance().checkMissionForCompletion(MissionType.BUILD_EMBASSY, MissionType.BUILD_EMBASSY.toString(), 1);
                            AchievementController achievementController = GameEngineController.getInstance().getAchievementController();
                            // The achievement is granted only while its local counter is still 0,
                            // so later embassies do not apply it again.
                            if (achievementController.getLocalAchievements().getAmbassador() == 0) {
                                achievementController.applyAchievement(AchievementType.AMBASSADOR);
                            }

                            GameEngineController.getInstance().getNewsController().addNews(
                                    GameEngineController.getContext().getString(R.string.news_embassy_built,
                                            ResByName.stringById(diplomacyAsset.getCountryId())), 107);

                            CalendarController.getInstance().updateMovementOnMapDialog();
                            UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                            // Advances the tutorial one step, which also changes the cancel rules
                            // and the free instant price the next time the dialog opens.
                            InteractiveController.getInstance().incAdditionalStep();
                            InteractiveController.getInstance().diplomacyUiLoaded(null);
                            dismiss();
                        });
            }
        });

        buildButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {

                if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null) {
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(embassyNoCountry).get());
                    dismiss();
                    return;
                }

                // Charges the resources listed in the adapter for this country. The callback saves
                // the embassy only after the purchase succeeds.
                GemsInstantController.getInstance().buyResourceOnGems(adapter, countryId, 0, () -> {
                    KievanLog.user("DiplomacyEmbassyDialog -> building embassy with " +
                            GameEngineController.getInstance().getCountriesController().getCountryById(countryId).getName());

                    DiplomacyController diplomacyController = DiplomacyController.getInstance();
                    DiplomacyAssets diplomacyAsset = diplomacyController.getDiplomacyAsset(countryId);

                    diplomacyAsset.setHasEmbassy(1);
                    // Unlike the instant path, the full construction length is stored here, so the
                    // embassy is recorded with days still left to build.
                    diplomacyAsset.setEmbassyBuildDays(embassyBuildDays);
                    new DiplomacyRepository().update(diplomacyAsset);

                    UpdatesListener.updateFrag(CountryInfoAllDialog.class);
                    dismiss();
                });
            }
        });
    }

    /**
     * Rebuilds the cost list from scratch, so repeated calls do not duplicate rows. The
     * gold-per-day cost is read from DiplomacyController on each call, while the sawmill and
     * quarry amounts are fixed at 100 and 300.
     */
    private void updateGoldAndDays() {
        adapter.removeAllResources();
        adapter.addResource(OtherResourceType.GOLD_PER_DAY, DiplomacyController.getInstance().getEmbassyGoldCost());
        adapter.addResource(FossilBuildingType.SAWMILL, 100);
        adapter.addResource(FossilBuildingType.QUARRY, 300);
        adapter.setRecyclerView(recyclerView);

        // The research shortens construction from 90 days, shown as "3" months, to 67 days, shown
        // as a day count.
        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_ONE_GETTING_BUSINESS)) {
            embassyBuildDays = 67;
            embassyBuildTime.setText(GameEngineController.getString(R.string.production_info_title_days, 67));
        } else {
            embassyBuildDays = 90;
            String buildTime = String.format("3 %s", GameEngineController.getString(R.string.diplomacy_embassy_dialog_message_construction_month));
            embassyBuildTime.setText(buildTime);
        }
    }

    @Override
    public void onDayChanged(Date date) {
        // Day ticks can arrive after the fragment has left its activity, and touching the adapter
        // then would act on a detached UI.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Rebinds the rows so cost entries reflect the new day's state.
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void bigResearchUpdated(BigResearchType type) {
        // Only the three diplomacy research types trigger a rebuild. The cost list and build days
        // are recalculated on the UI thread, and any other research type is ignored.
        switch (type) {
            case DIPLOMACY_ONE_GETTING_BUSINESS:
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
            case DIPLOMACY_THREE_FOREIGN_POLICY: {
                GameEngineController.runOnUiThread(() -> {
                    updateGoldAndDays();
                    adapter.notifyDataSetChanged();
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());
    }

}
