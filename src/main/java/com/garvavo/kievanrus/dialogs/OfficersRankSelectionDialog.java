/*
 * Lists the ranks of one officer type in a single-column grid; the type is named in the dialog
 * arguments. The adapter reports a tapped rank back through OfficersRanksAdapter.OnClickListener.
 * If the tapped rank is the current one, or is affordable, it is forwarded to OfficersFragment
 * through UpdatesListener as the pair of current officer and candidate. Otherwise an info event
 * about insufficient budget growth is raised.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.OfficersRanksAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.factories.OfficersFactory;
import com.garvavo.kievanrus.fragments.OfficersFragment;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class OfficersRankSelectionDialog extends BaseCloseableDialog implements OfficersRanksAdapter.OnClickListener {

    private OfficersRanksAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        View viewRoot = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.fragment_empty_recycler_view, true);

        // A missing view or missing arguments close the dialog and return null.
        if (viewRoot != null && bundle != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            // Enum valueOf throws IllegalArgumentException if the stored type string names no
            // OfficerType constant.
            OfficerType type = OfficerType.valueOf(BundleUtil.getType(bundle));

            configureViewsWithRanks(type, viewRoot);
        } else {
            dismiss();
            return null;
        }

        return viewRoot;
    }

    public void configureViewsWithRanks(OfficerType type, View view) {
        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);

        mAdapter = new OfficersRanksAdapter(getContext(), type, this);
        recyclerView.setAdapter(mAdapter);
        // A span count of 1 puts one rank per row, and auto-measure is switched off for this
        // manager.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
        manager.setAutoMeasureEnabled(false);

        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void chooseOfficerRankClicked(OfficerType officerType, int rank) {

        OfficersController officersController = OfficersController.getInstance();
        MainResources resources = PlayerCountry.getInstance().getMainResources();

        // Maintenance cost of the chosen rank, compared with the player's budget growth below.
        int cost = OfficersFactory.getOfficerMaintainCost(officerType, rank);
        Officer officer = officersController.getOfficer(officerType);

        // Choosing the current rank sends the same officer as both arguments, so the fragment
        // receives no change.
        if (rank == officer.getOfficerRank()) {
            UpdatesListener.updateFrag(OfficersFragment.class, officer, officer);
        } else if (cost <= resources.getBudgetGrowth().doubleValue() || rank == 4) {
            // A fresh Officer carries only the new rank and type; the existing officer object is
            // passed alongside it unchanged.
            Officer oldOfficer = new Officer();
            oldOfficer.setOfficerRank(rank);
            oldOfficer.setOfficerType(officerType);

            UpdatesListener.updateFrag(OfficersFragment.class, officer, oldOfficer);
        } else {
            // Neither current rank nor affordable, so the player is shown the negative budget
            // growth message instead.
            GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(R.string.dialog_negative_budget_growth).get());
        }
    }
}
