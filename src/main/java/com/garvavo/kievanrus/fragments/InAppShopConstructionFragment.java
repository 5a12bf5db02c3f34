/*
 * Shows a three-column grid of shop items supplied by InAppShopConstructionAdapter and handles
 * clicks on them. onCreateView builds the adapter with this fragment as its click listener. A
 * click is logged and then handed to the BaseActivity returned by GameEngineController, with a
 * null second argument. refresh has an empty body here.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.InAppShopConstructionAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.KievanLog;

public class InAppShopConstructionFragment extends Fragment
        implements InAppShopConstructionAdapter.OnClickListener {

    /**
     * Assigned only in onCreateView, so it stays null until the view has been created.
     */
    InAppShopConstructionAdapter adapter;

    public InAppShopConstructionFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_shop_construction, container, false);
        final RecyclerView rvUpgrades = (RecyclerView) view.findViewById(R.id.unitsRecView);
        adapter = new InAppShopConstructionAdapter(getContext(), this);
        rvUpgrades.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        // With auto-measure off, the grid does not take part in measuring the RecyclerView's size.
        layoutManager.setAutoMeasureEnabled(false);
        rvUpgrades.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void buyItemClicked(InAppPurchaseType purchaseType) {
        // A click that arrives after the fragment has been detached is ignored.
        if (isAdded()) {
            KievanLog.user("InAppShopConstructionFragment -> item clicked - " + purchaseType);
            // GameEngineController's context must be a BaseActivity, otherwise this cast throws
            // ClassCastException.
            BaseActivity activity = (BaseActivity) GameEngineController.getContext();
            activity.buyInAppShopProduct(purchaseType, null);

        }
    }

    public void refresh() {}
}
