/*
 * Shows the gem shop as a three-column grid, sends item taps to the hosting BaseActivity's
 * purchase flow and refreshes rows when purchase or subscription state changes. onStart starts a
 * self-rescheduling countdown that refreshes the subscription row at position 8 with the time
 * left, for as long as that subscription is timed and the fragment is attached.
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
import com.garvavo.kievanrus.adapters.InAppShopGemsAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.utils.KievanLog;

public class InAppShopGemsFragment extends BaseFragment implements PurchasesUpdated, InAppShopGemsAdapter.OnClickListener {

    private InAppShopGemsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);
        adapter = new InAppShopGemsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        // Positions 0, 1 and 8 span all three columns and every other position takes one column,
        // so positions 2 to 7 fill two rows of three.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // these rows take the full width of the grid
                if (position == 0 || position == 1 || position == 8) {
                    return 3;
                }
                return 1;
            }
        });
        gridLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.scrollToPosition(0);
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The countdown is restarted each time the fragment starts, because onTimeUpdated stops
        // posting further ticks once its conditions fail.
        onTimeUpdated();
    }

    @Override
    public void buyItemClicked(InAppPurchaseType productId) {
        if (isAdded()) {
            KievanLog.user("InAppShopMoneyFragment -> item clicked - " + productId);
            // The engine context must be a BaseActivity here, otherwise this cast throws
            // ClassCastException.
            BaseActivity activity = (BaseActivity) GameEngineController.getContext();
            activity.buyInAppShopProduct(productId, null);
        }
    }

    @Override
    public void onPurchasesUpdated() {
        // adapter is null until onCreateView has run, and the notify call is posted to the UI
        // thread because RecyclerView changes must happen there.
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    public void onSubStateChanges() {
        GameEngineController.runOnUiThread(() -> adapter.notifyItemChanged(8));
    }

    public void onTimeUpdated() {
        InAppShopController iac = InAppShopController.getInstance();
        if (iac.isGoldGemsSubscriptionAndTime() && isAdded()) {
            TimerController.updateSynchronizedChangeSettingTime();
            long subscriptionTimeLeft = iac.getSubscriptionTimeLeft();
            // subscriptionTimeLeft is passed as the change payload, which RecyclerView hands on to
            // the adapter's bind call for row 8.
            GameEngineController.runOnUiThread(() -> adapter.notifyItemChanged(8, subscriptionTimeLeft));
            long timerPeriod = iac.getTimerPeriod(subscriptionTimeLeft);
            // The controller derives the next tick's delay from the time left. When the check
            // above fails or the fragment is detached, no tick is posted and the loop ends.
            TimerController.postDelayed(this::onTimeUpdated, timerPeriod);
        }
    }

}
