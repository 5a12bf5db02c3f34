/*
 * Lists completed, challenge and shown standard missions from MissionsController in a single
 * RecyclerView. A mission's "go to" tap is routed to the place where that mission can be worked
 * on: the resource panel, the map, the big-research screen, or another activity. The three lists
 * are fetched once in onCreateView and shared with the adapter; their sizes later give the adapter
 * positions of the standard-mission rows. updateInterface either reloads the challenge missions
 * and redraws everything, or refreshes only the standard rows. Listener registration with
 * MissionsController is limited to the resumed state.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.LawsActivity;
import com.garvavo.kievanrus.adapters.MissionsAdapter;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.models.Mission;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.updated.MissionsUpdated;
import com.garvavo.kievanrus.utils.PreCachingLayoutManager;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MissionsFragment extends BaseFragment implements MissionsAdapter.MissionClickListener, MissionsUpdated {

    private RecyclerView rvMissions;
    private MissionsAdapter adapter;
    private List<Mission> standardMissions;
    private List<Mission> completeMissions;
    private List<Mission> challengeMissions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        MissionsController mc = MissionsController.getInstance();
        // The lists are kept as fields so that getUpdateItemsPositions can compute row offsets
        // from their current sizes.
        completeMissions = mc.getCompleteMissions();
        challengeMissions = mc.getChallengeMissions();
        standardMissions = mc.getStandardMissionsShown();

        rvMissions = (RecyclerView) rootView.findViewById(R.id.emptyRecView);
        adapter = new MissionsAdapter(GameEngineController.getContext(), this, completeMissions, challengeMissions, standardMissions);
        rvMissions.setAdapter(adapter);
        rvMissions.setHasFixedSize(true);

        DisplayMetrics dm = new DisplayMetrics();
        // This cast requires the engine's context to be an AppCompatActivity; the window manager
        // is used only to read the screen height.
        WindowManager wm = ((AppCompatActivity) GameEngineController.getContext()).getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);

        // The extra layout space equals one full screen height, so rows below the viewport are
        // laid out ahead of time. After 500 ms resetExtraSpace is called on the layout manager.
        int extraSpace = dm.heightPixels;
        PreCachingLayoutManager manager = new PreCachingLayoutManager(GameEngineController.getContext(), extraSpace);
        rvMissions.setLayoutManager(manager);
        TimerController.postDelayed(manager::resetExtraSpace, 500L);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                GameEngineController.getContext(), R.anim.layout_animation_slide_from_bottom
        );
        rvMissions.setLayoutAnimation(controller);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MissionsController.getInstance().setMissionsUpdatedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MissionsController.getInstance().resetMissionsUpdatedListener();
    }

    @Override
    public void onGoToClick(MissionType missionType, String mission) {

        // disabledClick is a static flag. While it is set, the tap is ignored. Otherwise clicks
        // are disabled at once so that a second tap cannot start another navigation. Only the map
        // and big-research branches re-enable clicks here; the other branches leave them disabled.
        if (BaseActivity.disabledClick) return;
        GameEngineController.disableClicks();

        // The mission string decides the industry, and each industry has its own parser for the
        // resource. Two cases are remapped: a fossil GOLD_MINE becomes
        // IncomeGoldType.GOLD_FOR_MINE, and the GOLD industry becomes
        // FossilBuildingType.GOLD_MINE. Any other industry falls back to parsing the string as a
        // MissionType.
        IndustryType industryType = IndustryType.getInd(mission);
        Enum resource;
        switch (industryType) {
            case POPULATION:
                resource = IndustryType.getPopulation(mission);
                break;
            case FOSSIL:
                resource = IndustryType.getFossil(mission);
                if (resource.equals(FossilBuildingType.GOLD_MINE)) {
                    resource = IncomeGoldType.GOLD_FOR_MINE;
                }
                break;
            case FOOD:
                resource = IndustryType.getFood(mission);
                break;
            case ARMY_BUILDING:
                resource = IndustryType.getArmyBuild(mission);
                break;
            case ARMY_UNIT:
                resource = IndustryType.getArmyUnit(mission);
                break;
            case MILITARY:
                resource = IndustryType.getMilitary(mission);
                break;
            case PARTY:
                resource = IndustryType.getParty(mission);
                break;
            case GOLD:
                resource = FossilBuildingType.GOLD_MINE;
                break;
            default:
                resource = MissionType.fromString(mission);
                break;
        }

        BigResearchType bigResearchType;
        // The resolved resource is used only by the PRODUCE branch, which passes true, and by the
        // default branch, which passes false. The other branches navigate from missionType and the
        // raw mission string.
        switch (missionType) {
            case PRODUCE:
                UpdatesListener.onResourceClicked(resource,true);
                break;
            case COLONIZE:
                GameEngineController.enableClicks();
                ((BaseActivity) GameEngineController.getContext()).openMap(null, false, missionType, -1);
                break;
            case DESTROY_PIRATES:
                GameEngineController.enableClicks();
                ((BaseActivity) GameEngineController.getContext()).openMap(BanditType.PIRATES_NEAR, false, missionType, -1);
                break;
            case DESTROY_ROBBERS:
                GameEngineController.enableClicks();
                ((BaseActivity) GameEngineController.getContext()).openMap(BanditType.ROBBERS, false, missionType, -1);
                break;
            case DESTROY_PIRATES_FRATERNITY:
                GameEngineController.enableClicks();
                ((BaseActivity) GameEngineController.getContext()).openMap(BanditType.PIRATE_FRATERNITY, false, missionType, -1);
                break;
            case RESEARCH:
                // For research missions the same string is parsed as a BigResearchType and passed
                // along with its research object from BigResearchFactory.
                bigResearchType = BigResearchType.fromString(mission);
                GameEngineController.enableClicks();
                ((BaseActivity) GameEngineController.getContext()).openBigResearch(BigResearchFactory.getResearchGdx(bigResearchType), bigResearchType);
                break;
            // All four country actions open CountriesActivity. startIntent sets which order type
            // that screen receives.
            case PERFORM_SABOTAGE:
            case PERFORM_ESPIONAGE:
            case ANNEX_COUNTRY:
            case FREE_COUNTRY:
                startIntent(CountriesActivity.class, missionType);
                break;
            case CHANGE_LAW:
                startIntent(LawsActivity.class, missionType);
                break;
            case DOUBLE_UP_ARMY:
                startIntent(DraftActivity.class, missionType);
                break;
            default:
                UpdatesListener.onResourceClicked(resource,false);
                break;
        }
    }

    /**
     * Opens the given activity as a no-history task and records a matching StackElement with
     * GameEngineController. It then finishes the current activity. Espionage, sabotage, annex and
     * free missions pass an OrderCountryType. Every other mission type except HELP_COUNTRY passes
     * the "mission" marker instead; for example, CHANGE_LAW opens LawsActivity with
     * mission="mission".
     */
    private void startIntent(Class activity, MissionType missionType) {
        Intent intent = new Intent(GameEngineController.getContext(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        StackElement stackElement = new StackElement(activity);
        AdsController.getInstance().reset();
        // In every branch the intent extra and the stack element receive the same value.
        if (missionType.equals(MissionType.PERFORM_ESPIONAGE)) {
            intent.putExtra("OrderCountryType", OrderCountryType.ESPIONAGE);
            stackElement.setCountryType(OrderCountryType.ESPIONAGE);
        } else if (missionType.equals(MissionType.PERFORM_SABOTAGE)) {
            intent.putExtra("OrderCountryType", OrderCountryType.SABOTAGE);
            stackElement.setCountryType(OrderCountryType.SABOTAGE);
        } else if (missionType.equals(MissionType.ANNEX_COUNTRY)) {
            intent.putExtra("OrderCountryType", OrderCountryType.ATTACK_COUNTRY);
            stackElement.setCountryType(OrderCountryType.ATTACK_COUNTRY);
        } else if (missionType.equals(MissionType.FREE_COUNTRY)) {
            intent.putExtra("OrderCountryType", OrderCountryType.FREE_COUNTRY);
            stackElement.setCountryType(OrderCountryType.FREE_COUNTRY);
        } else if (!missionType.equals(MissionType.HELP_COUNTRY)) {
            intent.putExtra("mission", "mission");
            stackElement.setMission("mission");
        }
        // The new activity is started before the stack entry is added and before the current
        // activity is finished.
        startActivity(intent);
        GameEngineController.addActivity(stackElement);
        ((BaseActivity) GameEngineController.getContext()).finish();
    }

    @Override
    public void pickUpReward(MissionType missionType, String mission) {
        // Collecting a reward is handled entirely by MissionsController.
        MissionsController.getInstance().pickUpReward(missionType, mission);
    }

    @Override
    public void updateInterface(boolean isCompleteList) {
        // Positions are computed on the calling thread, before the task is posted. They are null
        // for a complete-list update, and that branch does not read them.
        Set<Integer> updateItemsPositions = getUpdateItemsPositions(isCompleteList);

        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> {
                if (isCompleteList) {
                    // Only the challenge list is fetched again and handed to the adapter. The
                    // completed and standard lists remain the objects obtained in onCreateView.
                    challengeMissions = MissionsController.getInstance().getChallengeMissions();
                    adapter.setChallengeMissions(challengeMissions);
                    adapter.notifyDataSetChanged();

                    rvMissions.scheduleLayoutAnimation();
                } else {
                    for (Integer position : updateItemsPositions) {
                        // Each standard-mission row is refreshed one at a time through updateDiff,
                        // with 0 as the second argument.
                        adapter.updateDiff(position, 0);
                    }
                }
            });
        }
    }

    /**
     * Standard rows start after all completed and challenge rows, and each index gets a further
     * +1. For example, with 2 completed, 3 challenge and 4 standard missions the result is {6, 7,
     * 8, 9}. The method returns null when the whole list is being updated.
     */
    private Set<Integer> getUpdateItemsPositions(boolean isUpdatedAll) {
        if (isUpdatedAll) return null;

        int startPosition = completeMissions.size() + challengeMissions.size();
        Set<Integer> updateItems = new HashSet<>();
        for (int i = 0; i < standardMissions.size(); i++) {
            updateItems.add(startPosition + i + 1);
        }
        return updateItems;
    }

    @Override
    public void updateExperience() {
        if (adapter != null) {
            // Only adapter position 0 is refreshed. Unlike updateInterface, the call is made
            // directly on the calling thread and is not posted to the UI thread.
            adapter.notifyItemChanged(0);
        }
    }
}
