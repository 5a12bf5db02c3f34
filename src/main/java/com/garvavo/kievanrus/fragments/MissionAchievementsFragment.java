/*
 * Lists achievement missions from MissionsController's active and done lists in an animated
 * RecyclerView, and routes each "go to" click to the screen or resource dialog tied to the mission
 * type. It is MissionsController's update listener only between onResume and onPause; updates
 * re-sort the adapter and redraw, optionally replaying the slide-in animation. Navigation goes
 * through startIntent, which opens the activity without history and records a matching
 * StackElement with GameEngineController. Clicks are ignored while BaseActivity.disabledClick is
 * set, and each accepted click disables further clicks before acting.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.activities.LawsActivity;
import com.garvavo.kievanrus.activities.ReligionActivity;
import com.garvavo.kievanrus.adapters.MissionsAdapter;
import com.garvavo.kievanrus.controllers.AdsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.TimerController;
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

public class MissionAchievementsFragment extends BaseFragment implements MissionsAdapter.MissionClickListener, MissionsUpdated {

    private MissionsAdapter adapter;
    private RecyclerView rvMissions;
    /**
     * These list objects go straight to the adapter, which is expected to show them and sort them
     * in place.
     */
    private List<Mission> achievementsActive;
    private List<Mission> achievementsDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        MissionsController missionController = MissionsController.getInstance();
        achievementsActive = missionController.getAchievementsActive();
        achievementsDone = missionController.getAchievementsDone();
        rvMissions = view.findViewById(R.id.emptyRecView);
        adapter = new MissionsAdapter(
                GameEngineController.getContext(),
                this,
                achievementsDone,
                achievementsActive,
                null
        );
        rvMissions.setAdapter(adapter);
        rvMissions.setHasFixedSize(true);
        // The window height in pixels becomes the extra layout space of PreCachingLayoutManager,
        // so rows beyond the screen are laid out ahead of time.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((AppCompatActivity) GameEngineController.getContext()).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(GameEngineController.getContext(), height);
        rvMissions.setLayoutManager(layoutManager);
        // After 500 ms, resetExtraSpace is scheduled through TimerController.
        TimerController.postDelayed(layoutManager::resetExtraSpace, 500);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(GameEngineController.getContext(),
                R.anim.layout_animation_slide_from_bottom);
        // The animation plays on first layout and again when updateInterface asks for it.
        rvMissions.setLayoutAnimation(controller);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on each resume; onPause unregisters, so updates reach only a visible fragment.
        MissionsController.getInstance().setMissionsUpdatedListener(this);
    }

    @Override
    public void onGoToClick(MissionType type, String name) {
        // A global flag drops repeated taps. Clicks are then disabled before navigating; only the
        // no-annexed-countries path re-enables them here.
        if (BaseActivity.disabledClick) {
            return;
        }
        GameEngineController.disableClicks();
        // valueOf runs before the switch, so a name that is not a MissionType constant throws
        // IllegalArgumentException even for cases that never use actionType.
        MissionType actionType = MissionType.valueOf(name);
        switch (type) {
            case MILITARY_FIRST_WIN:
            case MILITARY_WINS_1:
            case MILITARY_WINS_2:
            case MILITARY_WINS_3:
            case MILITARY_WINS_4:
            case MILITARY_RANK_1:
            case MILITARY_RANK_2:
            case MILITARY_RANK_3:
            case MILITARY_RANK_4:
            case MILITARY_ANNEX_1:
            case MILITARY_ANNEX_2:
            case MILITARY_ANNEX_3:
            case MILITARY_BARBARIANS_1:
            case MILITARY_BARBARIANS_2:
                // Every military win, rank, annex and barbarian mission opens the countries screen
                // in attack mode.
                startIntent(CountriesActivity.class,
                        "OrderCountryType",
                        OrderCountryType.ATTACK_COUNTRY);
                break;
            case MILITARY_INDEPENDENCE:
                // When the annexation controller returns an empty list for the player's id, a
                // dialog is shown instead of the liberation screen.
                if (GameEngineController.getInstance().getAnnexationController()
                        .getAnnexedByCountryId(PlayerCountry.getInstance().getId()).size() == 0) {
                    showNoAnnexedCountriesDialog();
                } else {
                    startIntent(CountriesActivity.class,
                            "OrderCountryType",
                            OrderCountryType.FREE_COUNTRY);
                }
                break;
            case GOLD_INCOME_1:
            case GOLD_INCOME_2:
            case GOLD_INCOME_3:
            case GOLD_AMOUNT_1:
            case GOLD_AMOUNT_2:
            case GOLD_AMOUNT_3:
                // All gold income and amount missions open the same mine-gold resource view.
                UpdatesListener.onResourceClicked(IncomeGoldType.GOLD_FOR_MINE, false);
                break;
            case RELIGION:
                startIntent(ReligionActivity.class, null, null);
                break;
            case LAWMAKER:
                startIntent(LawsActivity.class, null, null);
                break;
            case DIPLOMAT:
                // DIPLOMAT and HELP are mapped to other mission types before being passed on.
                UpdatesListener.onResourceClicked(MissionType.MEETING_OFFER, false);
                break;
            case HELP:
                UpdatesListener.onResourceClicked(MissionType.HELP_COUNTRY, false);
                break;
            default:
                // Any other type uses the constant parsed from name.
                UpdatesListener.onResourceClicked(actionType, false);
        }
    }

    /**
     * Opens the activity with FLAG_ACTIVITY_NO_HISTORY after resetting ads, and attaches the extra
     * only when its key is non-null. It then records a StackElement with the same flag. For
     * "OrderCountryType", val's name must match an OrderCountryType constant, or valueOf throws.
     */
    private void startIntent(Class activity, String extra, Enum val) {
        Intent intent = new Intent(GameEngineController.getContext(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        AdsController.getInstance().reset();
        if (extra != null) {
            intent.putExtra(extra, val);
        }
        startActivity(intent);
        StackElement stackElement = new StackElement(activity);
        stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (extra != null && extra.equals("OrderCountryType")) {
            stackElement.setCountryType(OrderCountryType.valueOf(val.name()));
        }
        GameEngineController.addActivity(stackElement);
    }

    private void showNoAnnexedCountriesDialog() {
        // No screen opens on this path, so clicks are turned back on here.
        GameEngineController.enableClicks();
        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                .mes(R.string.staff_orders_no_annexed_countries).get());
    }

    @Override
    public void pickUpReward(MissionType mission, String hint) {
        // The hint argument is not used; only the mission type is claimed.
        MissionsController.getInstance().pickUpAchievementReward(mission);
    }

    @Override
    public void updateInterface(boolean needAnimate) {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> {
                // Sorting comes before the notify, so the redraw reflects the new order.
                adapter.sortAchievement();
                adapter.notifyDataSetChanged();
                if (needAnimate) {
                    rvMissions.scheduleLayoutAnimation();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so updates stop while the fragment is not in the foreground.
        MissionsController.getInstance().resetMissionsUpdatedListener();
    }

    @Override
    public void updateExperience() {
        if (adapter != null) {
            // Only position 0 is refreshed, and unlike updateInterface it is not posted to the UI
            // thread.
            adapter.notifyItemChanged(0);
        }
    }
}
