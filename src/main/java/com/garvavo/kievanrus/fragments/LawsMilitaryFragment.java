/*
 * Shows the military laws in a three-column grid with a label counting the days until the military
 * law may change again, mirroring the economic fragment. onCreateView wires the adapter and reads
 * the military countdown. lawsUpdated redraws the grid and recomputes the label. A law click posts
 * LAW_SELECT with the law's enum name when a change is allowed, and otherwise posts LAWS_INFO with
 * the countdown text. daysToChange links the label code and the click handler, and UI work is
 * posted through GameEngineController.runOnUiThread.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.LawAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.dialogs.LawsInfoDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LawsMilitaryFragment extends BaseFragment implements LawAdapter.OnClickListener, LawsUpdated {

    private LawAdapter adapter;
    private LawsController lawsController;
    /**
     * Latest countdown from updateTimeToChangeLaw; read lazily by the click message and the label
     * lambda.
     */
    private int daysToChange;

    private OpenSansTextView mTimeToChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_laws, container, false);

        mTimeToChange = (OpenSansTextView) view.findViewById(R.id.timeToLawChange);
        RecyclerView mRecView = (RecyclerView) view.findViewById(R.id.lawsRecView);
        // false selects the military list in LawAdapter, where the economic fragment passes true.
        adapter = new LawAdapter(getContext(), false, this);
        mRecView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(true);
        mRecView.setLayoutManager(layoutManager);

        lawsController = GameEngineController.getInstance().getLawsController();
        // adapter is already set here, so a positive countdown is displayed immediately.
        updateTimeToChangeLaw(lawsController.getDaysLeftForMilitaryLaw());

        return view;
    }

    @Override
    public void chooseLawClicked(Enum type) {
        lawsController = GameEngineController.getInstance().getLawsController();
        // A change dialog is requested only when the military disabled-day counter is 0 and the
        // law differs from the current one; otherwise the stored countdown is reported, e.g. the
        // string plus " 2".
        if (lawsController.getLaws().getDaysMilitaryDisabled() == 0 &&
                !lawsController.getLaws().getCurrentMilitaryLaw().equals(type)) {
            showLawDialog((LawMilitaryType) type);
        } else {
            infoClicked(GameEngineController.getString(R.string.law_days_to_law_change) + " " + daysToChange);
        }
    }

    private void showLawDialog(LawMilitaryType lawMilitaryType) {
        // The enum name is the payload; LAW_SELECT receivers must convert it back to
        // LawMilitaryType.
        GameEngineController.onEvent(EventType.LAW_SELECT,
                new BundleUtil().type(lawMilitaryType.name()).get());
    }

    @Override
    public void infoClicked(String message) {
        GameEngineController.onEvent(EventType.LAWS_INFO,
                new BundleUtil().mes(message).get());
    }

    /**
     * For days = 5 the label becomes the law_days_to_law_change string plus " 5", is made visible,
     * and the same string goes to LawsInfoDialog via UpdatesListener; for 0 or less the label is
     * hidden.
     */
    private void updateTimeToChangeLaw(int days) {
        daysToChange = days;

        if (days > 0) {
            // Without an adapter the view hierarchy has not been built, so only the count is
            // recorded.
            if (adapter != null) {
                GameEngineController.runOnUiThread(() -> {
                    String tmpString = GameEngineController.getString(R.string.law_days_to_law_change) + " " + daysToChange;
                    mTimeToChange.setText(tmpString);
                    mTimeToChange.setVisibility(View.VISIBLE);
                    UpdatesListener.updateFrag(LawsInfoDialog.class, tmpString);
                });
            }
        } else {
            // Hiding requires the label to exist, be visible and the adapter to be built, so
            // nothing is posted before onCreateView or when already hidden.
            if (mTimeToChange != null) {
                if (mTimeToChange.getVisibility() == View.VISIBLE) {
                    if (adapter != null) {
                        GameEngineController.runOnUiThread(() -> {
                            mTimeToChange.setVisibility(View.GONE);
                        });
                    }
                }
            }
        }
    }

    /**
     * This fragment overrides no onStart, so refreshes come from onCreateView and from lawsUpdated
     * callbacks.
     */
    @Override
    public void lawsUpdated() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
        lawsController = GameEngineController.getInstance().getLawsController();
        // Re-reads the controller so the countdown comes from the engine's current laws state.
        updateTimeToChangeLaw(lawsController.getDaysLeftForMilitaryLaw());
    }
}
