/*
 * Lists domestic building types vertically and routes their buttons to game-engine events. A build
 * click raises BUILD_CONSTRUCTION and then reports the action to the interactive controller.
 * Instant-build and cancel clicks raise their own events. A click on an errored button raises
 * MEETING_PROD_RESTRICTED only when the meetings controller says that type's production is
 * restricted. The list is redrawn on resume and at each day change, always through the UI thread.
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
import com.garvavo.kievanrus.adapters.FoodIndustryAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.Date;

public class ProductionDomesticFragment extends BaseFragment implements OnDayChanged,
        FoodIndustryAdapter.OnClickListener {

    private FoodIndustryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView mRecView = view.findViewById(R.id.emptyRecView);
        adapter = new FoodIndustryAdapter(getContext(), this);
        mRecView.setAdapter(adapter);
        mRecView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both the interactive and highlight controllers receive the root view after the list is
        // attached.
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        domesticResourcesUpdated();
    }

    @Override
    public void onDayChanged(Date date) {
        domesticResourcesUpdated();
    }

    /**
     * The adapter check runs inside the posted task, so a day change that arrives before
     * onCreateView has created the adapter does nothing.
     */
    public void domesticResourcesUpdated() {
        GameEngineController.runOnUiThread(() -> {
              if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void buildButtonClicked(DomesticBuildingType type) {
        KievanLog.user("ProductionActivity -> Build domestic clicked (" + type + ")");
        showFoodProductionDialog(type);
    }

    @Override
    public void instantBuildButtonClicked(DomesticBuildingType type) {
        KievanLog.user("ProductionDomesticFragment -> instant build clicked - " + type);
        GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).get());
    }

    @Override
    public void cancelBuildButtonClicked(DomesticBuildingType type) {
        KievanLog.user("ProductionDomesticFragment -> cancel build clicked - " + type);
        GameEngineController.onEvent(EventType.CANCEL_BUILD, new BundleUtil().type(type.name()).get());
    }

    @Override
    public void errorBuildButtonClicked(DomesticBuildingType type) {
        // String.valueOf(type) gives the enum's toString(). When the type is not restricted, the
        // click does nothing at all.
        if (MeetingsController.getInstance().getProductionRestricted(String.valueOf(type))) {
            GameEngineController.onEvent(EventType.MEETING_PROD_RESTRICTED, new BundleUtil().type(type.name()).get());
        }
    }

    private void showFoodProductionDialog(DomesticBuildingType type) {
        Bundle args = new Bundle();
        // The "resourceType" entry holds the type as a String, not as the enum, even though it is
        // stored with putSerializable.
        args.putSerializable("resourceType", String.valueOf(type));
        GameEngineController.onEvent(EventType.BUILD_CONSTRUCTION, args);
        // The build click is reported to the interactive controller after the BUILD_CONSTRUCTION
        // event has been raised.
        InteractiveController.getInstance().approveAction();
    }
}
