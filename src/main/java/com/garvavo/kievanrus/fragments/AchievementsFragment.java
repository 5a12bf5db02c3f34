/*
 * Lists the player's achievements in a RecyclerView and routes each mission's go-to action to a
 * screen or a resource click. onCreateView takes the active and done lists from MissionsController
 * and builds the adapter over them. Between onResume and onPause the fragment is registered with
 * MissionsController, whose callbacks updateInterface and updateExperience refresh the list.
 * Navigation goes through startIntent, which launches the activity and also records it with
 * GameEngineController.addActivity as a StackElement.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.activities.LawsActivity;
import com.garvavo.kievanrus.activities.ReligionActivity;
import com.garvavo.kievanrus.adapters.MissionsAdapter;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.models.Mission;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.updated.MissionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.PreCachingLayoutManager;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.List;

public class AchievementsFragment extends BaseFragment implements MissionsAdapter.MissionClickListener, MissionsUpdated {

    private MissionsAdapter adapter;
    private RecyclerView rvMissions;
    private List<Mission> achievementsActive;
    private List<Mission> achievementsDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        MissionsController missionsController = MissionsController.getInstance();
        achievementsActive = missionsController.getAchievementsActive();
        achievementsDone = missionsController.getAchievementsDone();
        rvMissions = view.findViewById(R.id.emptyRecView);
        adapter = new MissionsAdapter(GameEngineController.getContext(), this,
                achievementsDone, achievementsActive, null);
        rvMissions.setAdapter(adapter);
        rvMissions.setHasFixedSize(true);
        // The screen height in pixels is handed to PreCachingLayoutManager. resetExtraSpace is
        // then posted to run 500 ms later on this thread's Handler.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((AppCompatActivity) GameEngineController.getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(GameEngineController.getContext(), height);
        rvMissions.setLayoutManager(layoutManager);
        new Handler().postDelayed(layoutManager::resetExtraSpace, 500);

        // Items slide in from the bottom, and the animation is replayed when updateInterface is
        // called with withAnimation true.
        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(GameEngineController.getContext(), R.anim.layout_animation_slide_from_bottom);
        rvMissions.setLayoutAnimation(controller);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and cleared in onPause, so this fragment is the missions listener only
        // while it is resumed.
        MissionsController.getInstance().setMissionsUpdatedListener(this);
    }

    @Override
    public void onGoToClick(MissionType missionType, String country) {
        // country is parsed as a MissionType name before the switch, so it must match a constant,
        // or valueOf throws IllegalArgumentException. Only the default branch uses the parsed
        // value.
        MissionType type = MissionType.valueOf(country);

        // Military missions open the country list in attack mode. Gold missions click
        // GOLD_FOR_MINE. Religion and laws open their activities. Diplomat and help pass
        // MEETING_OFFER and HELP_COUNTRY to onResourceClicked, and any other mission passes the
        // parsed type.
        switch (missionType) {
            case MILITARY_WINS_1:
            case MILITARY_WINS_2:
            case MILITARY_WINS_3:
            case MILITARY_WINS_4:
            case MILITARY_RANK_1:
            case MILITARY_RANK_2:
            case MILITARY_RANK_3:
            case MILITARY_RANK_4:
            case MILITARY_FIRST_WIN:
            case MILITARY_ANNEX_1:
            case MILITARY_ANNEX_2:
            case MILITARY_ANNEX_3:
            case MILITARY_BARBARIANS_1:
            case MILITARY_BARBARIANS_2:
                startIntent(CountriesActivity.class, "OrderCountryType", OrderCountryType.ATTACK_COUNTRY);
                break;
            case MILITARY_INDEPENDENCE:
                // Freeing a country needs at least one country annexed by the player; with zero
                // annexed, an info message is shown instead of the country list.
                int amountAnnexedCountries =
                        GameEngineController.getInstance().getAnnexationController()
                        .getAnnexedByCountryId(PlayerCountry.getInstance().getId()).size();
                if (amountAnnexedCountries == 0) {
                    showNoAnnexedCountriesDialog();
                } else {
                    startIntent(CountriesActivity.class, "OrderCountryType", OrderCountryType.FREE_COUNTRY);
                }
                break;
            case GOLD_INCOME_1:
            case GOLD_INCOME_2:
            case GOLD_INCOME_3:
            case GOLD_AMOUNT_1:
            case GOLD_AMOUNT_2:
            case GOLD_AMOUNT_3:
                UpdatesListener.onResourceClicked(IncomeGoldType.GOLD_FOR_MINE, false);
                break;
            case RELIGION:
                startIntent(ReligionActivity.class, null, null);
                break;
            case LAWMAKER:
                startIntent(LawsActivity.class, null, null);
                break;
            case DIPLOMAT:
                UpdatesListener.onResourceClicked(MissionType.MEETING_OFFER, false);
                break;
            case HELP:
                UpdatesListener.onResourceClicked(MissionType.HELP_COUNTRY, false);
                break;
            default:
                UpdatesListener.onResourceClicked(type, false);
                break;
        }
    }

    /**
     * element may be null only when paramName is null. With paramName OrderCountryType, element
     * must be an OrderCountryType constant, because its name is converted back below.
     */
    private void startIntent(Class cls, String paramName, Enum element) {
        Intent intent = new Intent(GameEngineController.getContext(), cls);
        // NO_HISTORY keeps the started activity out of the history stack once the user leaves it.
        // The same flag is also stored on the StackElement below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The AdsController is reset before every navigation started from this fragment.
        AdsController.getInstance().reset();
        if (paramName != null) {
            intent.putExtra(paramName, element);
        }
        startActivity(intent);
        StackElement stack = new StackElement(cls);
        stack.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (paramName != null && paramName.equals("OrderCountryType")) {
            stack.setCountryType(OrderCountryType.valueOf(element.name()));
        }
        // Recorded after startActivity, with the class, the flag and, for country lists, the order
        // type.
        GameEngineController.addActivity(stack);
    }

    private void showNoAnnexedCountriesDialog() {
        GameEngineController.onEvent(EventType.BASE_INFO,
                new BundleUtil().mes(R.string.staff_orders_no_annexed_countries).get());
    }

    @Override
    public void pickUpReward(MissionType type, String info) {
        // Rewards are claimed through MissionsController by type; the info string is not used.
        MissionsController.getInstance().pickUpAchievementReward(type);
    }

    @Override
    public void updateInterface(final boolean withAnimation) {
        if (adapter != null) {
            // Sorting, notifyDataSetChanged and the layout animation touch the adapter and its
            // views, so they are posted to the UI thread. The null check covers calls that arrive
            // before onCreateView has built the adapter.
            GameEngineController.runOnUiThread(() -> {
                adapter.sortAchievement();
                adapter.notifyDataSetChanged();
                if (withAnimation) {
                    rvMissions.scheduleLayoutAnimation();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MissionsController.getInstance().resetMissionsUpdatedListener();
    }

    @Override
    public void updateExperience() {
        // Only position 0 is redrawn, and unlike updateInterface this runs on the calling thread.
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }
}
