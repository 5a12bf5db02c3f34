/*
 * Shows research items in a three-column grid under a title with the player's current experience,
 * and turns a tap on an item into a RESEARCH_DIALOG event for that industry type. On resume the
 * fragment refreshes the grid and registers itself with MissionsController as the missions-updated
 * listener. On pause it unregisters. Both listener callbacks rewrite the experience title on the
 * UI thread, and researchLevelUpdated redraws the whole grid.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResearchAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.MissionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class MissionResearchFragment extends BaseFragment implements ResearchAdapter.OnClickListener, MissionsUpdated {

    private ResearchAdapter adapter;
    private OpenSansTextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_research, container, false);
        Context context = GameEngineController.getContext();

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.researchRecView);
        adapter = new ResearchAdapter(context, this);
        list.setAdapter(adapter);

        text = (OpenSansTextView) rootView.findViewById(R.id.textView);
        // The title is built from a format string filled with the player's experience.
        // updateInterface and updateExperience rebuild it the same way.
        text.setText(context.getString(R.string.missions_title_experience_amount, PlayerCountry.getInstance().getExperience()));

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                GameEngineController.getContext(), R.anim.layout_animation_slide_from_bottom
        );
        list.setLayoutAnimation(controller);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        gridLayoutManager.setAutoMeasureEnabled(false);
        list.setLayoutManager(gridLayoutManager);

        // Both controllers get the fully built view tree, with adapter and layout manager set,
        // before it is returned to the framework.
        InteractiveController.getInstance().uiLoaded((ViewGroup) rootView);
        HighlightController.getInstance().uiLoaded((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void researchItemClicked(IndustryType industryType) {
        // This logs the user action before the dialog event is raised.
        KievanLog.user("ResearchActivity -> research clicked: " + industryType);
        showResearchDialog(industryType);
    }

    private void showResearchDialog(IndustryType industryType) {
        // The bundle carries only the enum's name() string, so whoever handles RESEARCH_DIALOG has
        // to resolve the industry type from that name.
        GameEngineController.onEvent(EventType.RESEARCH_DIALOG, new BundleUtil().type(industryType.name()).get());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The grid is redrawn on every resume, so research levels that changed while the fragment
        // was paused show up without waiting for a callback.
        researchLevelUpdated();

        // Registration happens only while the fragment is resumed. onPause clears it, so
        // controller callbacks stop reaching this fragment once it is paused.
        MissionsController.getInstance().setMissionsUpdatedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MissionsController.getInstance().resetMissionsUpdatedListener();
    }

    public void researchLevelUpdated() {
        // The adapter is still null if this runs before onCreateView. In that case nothing
        // happens. Otherwise the full redraw is posted to the UI thread.
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void updateInterface(boolean withAnimation) {
        // Only the experience title is refreshed here, and the animation flag is not read. The
        // null check runs inside the posted task, so it sees the field as it is when the task
        // executes.
        GameEngineController.runOnUiThread(() -> {
            if (text != null) {
                text.setText(GameEngineController.getContext().getString(R.string.missions_title_experience_amount, PlayerCountry.getInstance().getExperience()));
            }
        });
    }

    @Override
    public void updateExperience() {
        GameEngineController.runOnUiThread(() -> {
            if (text != null) {
                String title = GameEngineController.getContext().getString(R.string.missions_title_experience_amount, PlayerCountry.getInstance().getExperience());
                text.setText(title);
            }
        });

    }
}
