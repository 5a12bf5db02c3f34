/*
 * Shows military building types in a three-column grid that is redrawn on resume and at each day
 * change. The only click handler opens MilitaryIndustryInfoDialog directly as a child dialog, with
 * the type's enum name in its arguments, instead of raising a game-engine event. A tag lookup
 * keeps a second copy from being opened while one is already attached.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MilitaryIndustryAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.dialogs.MilitaryIndustryInfoDialog;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.Date;

public class ProductionMilitaryFragment extends BaseFragment implements OnDayChanged,
        MilitaryIndustryAdapter.OnClickListener {

    private MilitaryIndustryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView mRecView = view.findViewById(R.id.emptyRecView);
        adapter = new MilitaryIndustryAdapter(getContext(), this);
        mRecView.setAdapter(adapter);
        mRecView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        militaryResourcesUpdated();
    }

    public void militaryResourcesUpdated() {
        // The redraw is posted to the UI thread, so onDayChanged can call this from whatever
        // thread delivers the day change.
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void onDayChanged(@NonNull Date date) {
        militaryResourcesUpdated();
    }

    @Override
    public void infoClicked(@NonNull MilitaryBuildingType type) {
        KievanLog.user("ProductionActivity -> Info on military clicked (" + type + ")");
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        FragmentManager fm = getChildFragmentManager();
        // A tap while a fragment tagged "militaryDialog" is attached does nothing, so repeated
        // taps do not stack dialogs.
        if (fm.findFragmentByTag("militaryDialog") == null) {
            MilitaryIndustryInfoDialog dialog = new MilitaryIndustryInfoDialog();
            // The dialog receives the same type-name bundle that the other fragments send with
            // their engine events.
            Bundle bundle = new BundleUtil().type(type.name()).get();
            dialog.setArguments(bundle);
            dialog.show(fm, "militaryDialog");
        }
    }
}
