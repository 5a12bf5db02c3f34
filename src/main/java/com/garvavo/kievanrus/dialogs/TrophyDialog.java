/*
 * Shows what a war outcome or a caravan brought, as a one-column list whose source the argument
 * flags choose. The "free" flag gives the country's list. Otherwise "annexation" gives captured
 * buildings, gold and population, and with neither flag the list comes from the caravan. While the
 * dialog is shown it sits in UpdatesListener.saveCurrentDialog, and on destroy it clears that
 * unless the activity is paused, then asks InvasionController for the next saved war dialog. A
 * list of one item or fewer closes the dialog at once, and a caravan with under one day left is
 * removed once its contents have been read.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.TrophyAdapter;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.HashMap;

public class TrophyDialog extends BaseCloseableDialog {

    private int countryId;
    private int caravanId;
    /**
     * Days until return, shown as a countdown line only when positive.
     */
    private int daysReturn;
    private NestedScrollView scrollView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_trophy, true);

        Bundle bundle = getArguments();
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // A shared static reference to the open dialog; onDestroyView clears it again.
        UpdatesListener.saveCurrentDialog = this;

        countryId = BundleUtil.getCountyId(bundle);
        daysReturn = bundle.getInt("daysReturn");
        double gold = bundle.getDouble("gold");
        // Captured population arrives as a long and is narrowed to int for the adapter.
        int population = (int) bundle.getLong("capturedPopulation");

        RecyclerView recyclerView = view.findViewById(R.id.trophiesView);
        OpenSansTextView daysLeft = view.findViewById(R.id.daysLeft);
        OpenSansTextView title = view.findViewById(R.id.titleView);
        TrophyAdapter trophyAdapter;

        boolean isAnnexation = bundle.getBoolean("annexation");
        boolean isFreedom = bundle.getBoolean("free");

        caravanId = bundle.getInt("caravanId");

        // The freedom flag is checked first, so it wins over annexation when both are set.
        if (isFreedom) {
            trophyAdapter = new TrophyAdapter(
                    GameEngineController.getContext(),
                    TrophyAdapter.getCountry(countryId), true, isFreedom
            );
            recyclerView.setAdapter(trophyAdapter);

            daysLeft.setVisibility(View.GONE);

            // The "casualties" flag only changes the title; the list is the same.
            boolean isDefeat = bundle.getBoolean("casualties");
            if (isDefeat) {
                title.setText(R.string.war_end_dialog_btn_title_casualties);
            } else {
                title.setText(R.string.trophy_dialog_title_factories);
            }
        } else {
            if (isAnnexation) {
                // These maps are read untyped and passed straight to the adapter.
                HashMap fossilBuildings = (HashMap) bundle.getSerializable("fossil");
                HashMap domesticBuildings = (HashMap) bundle.getSerializable("domestic");

                trophyAdapter = new TrophyAdapter(
                        GameEngineController.getContext(),
                        TrophyAdapter.getAnnex(fossilBuildings, domesticBuildings, gold, population), true, isFreedom
                );
                recyclerView.setAdapter(trophyAdapter);

                daysLeft.setVisibility(View.GONE);
                title.setText(R.string.trophy_dialog_title_factories);
            } else {
                // The lookup result goes to the adapter as it is; the null check further down
                // guards only the removal.
                Caravan caravan = CaravanController.getInstance().getCaravanById(caravanId);
                trophyAdapter = new TrophyAdapter(
                        GameEngineController.getContext(),
                        TrophyAdapter.getCaravan(caravan)
                );
                recyclerView.setAdapter(trophyAdapter);

                // The caravan is unbound from its message and removed only after its contents are
                // in the adapter, so the dialog still shows them.
                if (caravan != null && caravan.getDaysLeft() < 1) {
                    caravan.setBindToMessage(false);
                    CaravanController.getInstance().removeCaravan(caravan);
                }
            }
        }

        // One item or fewer counts as nothing to show, and the dialog closes before the layout
        // manager and scroll setup.
        if (trophyAdapter.getItemCount() <= 1) {
            dismiss();
            return null;
        }

        // This only sets the text, so a view hidden in the freedom or annexation branches stays
        // hidden.
        if (daysReturn > 0) {
            daysLeft.setText(GameEngineController.getString(R.string.trophy_dialog_days, daysReturn));
        } else {
            daysLeft.setVisibility(View.GONE);
        }

        GridLayoutManager linearLayoutManager = new GridLayoutManager(getContext(), 1);

        linearLayoutManager.setAutoMeasureEnabled(false);

        recyclerView.setLayoutManager(linearLayoutManager);
        scrollView = view.findViewById(R.id.interceptorContent);
        // Posted calls run after the pending layout, so the scroll to the top uses the list's real
        // height.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_UP));
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_UP));
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_UP));

        return view;
    }

    @Override
    public void onDestroyView() {
        // While the activity is paused the saved reference is kept; only a destroy in a running
        // activity clears it.
        BaseActivity baseActivity = (BaseActivity) GameEngineController.getContext();
        if (!baseActivity.paused) {
            UpdatesListener.saveCurrentDialog = null;
        }
        InvasionController.getInstance().getNextSaveDialogTimeWar(false);
        super.onDestroyView();
    }

    /**
     * Told the id of the country the closed trophy dialog was about.
     */
    public interface TrophyDialogOnCloseClickListener {
        void trophyDialogClosed(int resultCameFromId);
    }
}
