/*
 * Lists fossil-resource buildings and tracks, per type, whether the player's country has that
 * resource available. The availability map is fetched from the countries controller for the
 * player's country id when the view is created and again on each refresh. The map is handed to the
 * adapter and also read by the click handlers. A build click on an unavailable type raises
 * UNAVAILABLE_RESOURCE, unless the interactive controller's step is not 0, in which case the build
 * dialog opens anyway. Errored buttons show the same info for unavailable types and raise
 * MEETING_PROD_RESTRICTED otherwise.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.FossilIndustryAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.Date;
import java.util.EnumMap;

public class ProductionFossilFragment extends BaseFragment implements OnDayChanged,
        FossilIndustryAdapter.OnClickListener {

    private FossilIndustryAdapter adapter;

    /**
     * Maps each fossil building type to whether the player's country can use it. The map is
     * replaced on every refresh, so the adapter and the click handlers both see the latest fetch.
     */
    private EnumMap<FossilBuildingType, Boolean> availableFossilResources;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        availableFossilResources = GameEngineController.getInstance().getCountriesController().getAvailableFossilResources(PlayerCountry.getInstance().getId());
        RecyclerView mRecView = view.findViewById(R.id.emptyRecView);
        adapter = new FossilIndustryAdapter(getContext(), this, availableFossilResources);
        mRecView.setAdapter(adapter);
        mRecView.setLayoutManager(new LinearLayoutManager(getContext()));
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fossilResourcesUpdated();
    }

    @Override
    public void onDayChanged(Date date) {
        fossilResourcesUpdated();
    }

    public void fossilResourcesUpdated() {
        // Before onCreateView has built the adapter, a resume or day change skips even the fetch.
        if (adapter != null) {
            // The fetch and setAvailableFossilResources run on the calling thread; only the notify
            // is posted to the UI thread.
            availableFossilResources = GameEngineController.getInstance().getCountriesController().getAvailableFossilResources(PlayerCountry.getInstance().getId());
            adapter.setAvailableFossilResources(availableFossilResources);
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void buildButtonClicked(FossilBuildingType type) {
        KievanLog.user("ProductionFragment -> Build fossil clicked (" + type + ")");
        // The Boolean is unboxed here. Worked cases: type unavailable and step 0 gives the info
        // event; type unavailable and step 2 gives the build dialog; type available gives the
        // build dialog whatever the step is.
        if (!availableFossilResources.get(type) && InteractiveController.getInstance().getStep() == 0) {
            showUnavailableResourceInfoDialog(type);
        } else {
            showFossilProductionDialog(type);
        }
    }

    @Override
    public void instantBuildButtonClicked(FossilBuildingType type) {
        KievanLog.user("ProductionFossilFragment -> instant build clicked - " + type);
        GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).get());
    }

    @Override
    public void cancelBuildButtonClicked(FossilBuildingType type) {
        KievanLog.user("ProductionFossilFragment -> cancel build clicked - " + type);
        GameEngineController.onEvent(EventType.CANCEL_BUILD, new BundleUtil().type(type.name()).get());
    }

    private void showFossilProductionDialog(FossilBuildingType type) {
        Bundle args = new Bundle();
        args.putSerializable("resourceType", String.valueOf(type));
        GameEngineController.onEvent(EventType.BUILD_CONSTRUCTION, args);
        InteractiveController.getInstance().approveAction();
    }

    @Override
    public void errorBuildButtonClicked(FossilBuildingType type) {
        // Unlike buildButtonClicked, this check does not consult the interactive step.
        if (!availableFossilResources.get(type)) {
            showUnavailableResourceInfoDialog(type);
        } else {
            GameEngineController.onEvent(EventType.MEETING_PROD_RESTRICTED, new BundleUtil().type(type.name()).get());
        }
    }

    private void showUnavailableResourceInfoDialog(FossilBuildingType type) {
        KievanLog.user("MinistryProductionFragment -> MinistryProductionFragment unavailable fossil resource clicked ("
                + type +")");
        // The info event carries the type's enum name, the same key the build and cancel events
        // use.
        GameEngineController.onEvent(EventType.UNAVAILABLE_RESOURCE, new BundleUtil().type(type.name()).get());
    }
}
