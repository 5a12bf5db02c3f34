/*
 * Lists in-app money products in a three-column grid and passes a tapped product to the activity's
 * purchase flow. Purchase updates arrive through PurchasesUpdated and only redraw the adapter, on
 * the UI thread.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.InAppShopMoneyAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.utils.KievanLog;

public class InAppShopMoneyFragment extends BaseFragment implements PurchasesUpdated, InAppShopMoneyAdapter.OnClickListener {

    /**
     * Created in onCreateView and null before that, which onPurchasesUpdated checks.
     */
    private InAppShopMoneyAdapter adapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.emptyRecView);
        adapter = new InAppShopMoneyAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0, 1 and 8 take all three spans as full-width rows, and every other
                // item takes one. Example: items 2 to 7 fill two rows of three, then item 8 spans
                // the next row alone.
                if (position != 0 && position != 1 && position != 8) {
                    return 1;
                }
                return 3;
            }
        });
        gridLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);

        HighlightController.getInstance().uiLoaded((ViewGroup) v);


        return v;
    }

    @Override
    public void buyItemClicked(InAppPurchaseType type) {
        // Taps that arrive once the fragment is no longer added to an activity are ignored.
        if (isAdded()) {
            KievanLog.user("InAppShopMoneyFragment -> item clicked - " + type);
            ((BaseActivity) GameEngineController.getContext()).buyInAppShopProduct(type, null);
        }
    }

    @Override
    public void onPurchasesUpdated() {
        if (adapter != null) {
            // The redraw is posted to the UI thread because RecyclerView changes must happen
            // there.
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }
}
