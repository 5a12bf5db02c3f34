/*
 * Shows the economic laws in a three-column grid above a label counting the days until the law may
 * be changed again. onCreateView builds the adapter and reads the remaining days from the laws
 * controller. onStart and lawsUpdated redraw the grid and recompute the label. A click on a law
 * either posts a LAW_SELECT event with the law's enum name or a LAWS_INFO event with the day-count
 * message. daysToChange is shared by the label code and the click handler, and every view change
 * goes through GameEngineController.runOnUiThread.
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
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LawsEconomicFragment extends BaseFragment implements
        LawAdapter.OnClickListener, LawsUpdated {

    private LawAdapter adapter;
    private LawsController lawsController;
    /**
     * Last day count passed to updateTimeToChangeLaw; both the click message and the posted label
     * lambda read this field when they run, not when they were created.
     */
    private int daysToChange;

    private OpenSansTextView mTimeToChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_laws, container, false);

        mTimeToChange = (OpenSansTextView) view.findViewById(R.id.timeToLawChange);
        RecyclerView mRecView = (RecyclerView) view.findViewById(R.id.lawsRecView);
        // The flag is true here and false in the military fragment; that flag is the only
        // difference between the two adapters.
        adapter = new LawAdapter(getContext(), true, this);
        mRecView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(true);
        mRecView.setLayoutManager(layoutManager);

        lawsController = GameEngineController.getInstance().getLawsController();
        int days = lawsController.getDaysLeftForEconomicLaw();
        // Runs after adapter is assigned, so a positive count already posts the label update from
        // onCreateView.
        updateTimeToChangeLaw(days);

        return view;
    }

    @Override
    public void chooseLawClicked(Enum type) {
        lawsController = GameEngineController.getInstance().getLawsController();
        // The selection event fires only when the disabled-day counter is 0 and the clicked law is
        // not the current one; a click on the current law, or during a lock, shows the countdown
        // message instead, e.g. the string followed by " 4" when daysToChange is 4.
        if (lawsController.getLaws().getDaysEconomicDisabled() == 0 &&
                !lawsController.getLaws().getCurrentEconomicLaw().equals(type)) {
            showLawDialog((LawEconomicType) type);
        } else {
            infoClicked(GameEngineController.getString(R.string.law_days_to_law_change) + " " + daysToChange);
        }
    }

    private void showLawDialog(LawEconomicType lawEconomicType) {
        // The law travels as its enum name under BundleUtil's type key, so whatever handles
        // LAW_SELECT must map the name back to LawEconomicType.
        GameEngineController.onEvent(EventType.LAW_SELECT,
                new BundleUtil().type(lawEconomicType.name()).get());
    }

    @Override
    public void infoClicked(String message) {
        GameEngineController.onEvent(EventType.LAWS_INFO,
                new BundleUtil().mes(message).get());
    }

    /**
     * Positive counts show the label and negative or zero counts hide it. For days = 3 the label
     * reads the law_days_to_law_change string plus " 3", and the same text is pushed to
     * LawsInfoDialog through UpdatesListener so an open dialog matches.
     */
    private void updateTimeToChangeLaw(int days) {
        daysToChange = days;

        if (days > 0) {
            // adapter is null until onCreateView has run, so calls made before then only store the
            // count.
            if (adapter != null) {
                GameEngineController.runOnUiThread(() -> {
                    String tmpString = GameEngineController.getString(R.string.law_days_to_law_change) + " " + daysToChange;
                    mTimeToChange.setText(tmpString);
                    mTimeToChange.setVisibility(View.VISIBLE);
                    UpdatesListener.updateFrag(LawsInfoDialog.class,tmpString);
                });
            }
        } else {
            // Hiding is posted only when the label is currently visible, which avoids redundant UI
            // posts on each refresh.
            if (mTimeToChange != null && mTimeToChange.getVisibility() == View.VISIBLE) {
                GameEngineController.runOnUiThread(() -> mTimeToChange.setVisibility(View.GONE));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes on every start so a law change made while the fragment was stopped shows up.
        lawsUpdated();
    }

    @Override
    public void lawsUpdated() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
        // The controller is fetched again instead of using the cached field, so the value read is
        // the engine's current laws controller.
        lawsController = GameEngineController.getInstance().getLawsController();
        updateTimeToChangeLaw(lawsController.getDaysLeftForEconomicLaw());
    }
}
