/*
 * Shows research options for industries in a three-column grid, together with the player's
 * experience total. A tap on an item is logged and turned into a RESEARCH_DIALOG event that
 * carries the IndustryType name, so the dialog is opened outside this fragment. While resumed, the
 * fragment is MissionsController's registered listener, and both of its update callbacks rewrite
 * the experience label on the UI thread. onResume also redraws the grid so that changed research
 * levels show up.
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

public class ProductionResearchFragment extends BaseFragment implements ResearchAdapter.OnClickListener, MissionsUpdated {

    private ResearchAdapter adapter;
    private OpenSansTextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_research, container, false);
        Context context = GameEngineController.getContext();

        RecyclerView recyclerView = view.findViewById(R.id.researchRecView);
        adapter = new ResearchAdapter(context, this);
        recyclerView.setAdapter(adapter);

        text = view.findViewById(R.id.textView);
        // missions_title_experience_amount is a format string filled with the current experience
        // from PlayerCountry. The same text is rebuilt in both update callbacks.
        text.setText(context.getString(R.string.missions_title_experience_amount,
                PlayerCountry.getInstance().getExperience()));

        LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(GameEngineController.getContext(), R.anim.layout_animation_slide_from_bottom);
        recyclerView.setLayoutAnimation(controller);

        // A span count of 3 places three research items per row, and auto-measurement is disabled
        // on the layout manager.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Each controller is handed the fully built root view, after the list and the label are
        // set up.
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);
        HighlightController.getInstance().uiLoaded((ViewGroup) view);

        return view;
    }

    @Override
    public void researchItemClicked(IndustryType industryType) {
        KievanLog.user("ResearchActivity -> research clicked: " + industryType);
        showResearchDialog(industryType);
    }

    private void showResearchDialog(IndustryType industryType) {
        // Only the enum name is put in the bundle, as BundleUtil's type entry.
        GameEngineController.onEvent(EventType.RESEARCH_DIALOG, new BundleUtil().type(industryType.name()).get());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the grid on every resume, before registering again for mission updates.
        researchLevelUpdated();
        MissionsController.getInstance().setMissionsUpdatedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MissionsController.getInstance().resetMissionsUpdatedListener();
    }

    /**
     * Does nothing before onCreateView has created the adapter. Otherwise the redraw is posted to
     * the UI thread.
     */
    public void researchLevelUpdated() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void updateInterface(boolean withAnimation) {
        // withAnimation is not used here. Only the experience label is refreshed, and only once
        // onCreateView has set text.
        GameEngineController.runOnUiThread(() -> {
            if (text != null) {
                text.setText(GameEngineController.getContext().getString(R.string.missions_title_experience_amount,
                        PlayerCountry.getInstance().getExperience()));
            }
        });
    }

    @Override
    public void updateExperience() {
        GameEngineController.runOnUiThread(() -> {
            if (text != null) {
                text.setText(GameEngineController.getContext().getString(R.string.missions_title_experience_amount,
                        PlayerCountry.getInstance().getExperience()));
            }
        });
    }
}
