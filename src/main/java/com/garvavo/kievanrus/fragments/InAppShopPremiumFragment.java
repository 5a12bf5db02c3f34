/*
 * Shows the premium shop as a three-column grid, sends item taps to the hosting BaseActivity's
 * purchase flow, raises info events and offers a button that asks the billing layer to reload
 * purchases. onCreateView has to run before onStart, because the once-a-second timer started there
 * walks listPurchases and refreshes adapter rows. Each tick refreshes row 6, 7 or 8 for each of
 * the epidemics, attacks and riots purchases that is in time and has stored constants, and
 * refreshes row 9 when all three qualify.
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
import com.garvavo.kievanrus.adapters.InAppShopPremiumAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.widgets.OpenSansButton;

import java.util.ArrayList;
import java.util.List;

public class InAppShopPremiumFragment extends BaseFragment implements PurchasesUpdated, InAppShopPremiumAdapter.OnClickListener {

    private InAppShopPremiumAdapter adapter;
    /**
     * These are the three timed purchases checked on each tick. Their order only sets the order of
     * the refreshes, because the switch below maps each purchase to its own row.
     */
    private List<InAppPurchaseType> listPurchases;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_shop_premium, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);
        adapter = new InAppShopPremiumAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        // The full-width rows at 0, 4, 5 and 9 split the list, so positions 1 to 3 form one row of
        // three and positions 6 to 8 form another.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // these rows take the full width of the grid
                if (position == 0 || position == 4 || position == 5 || position == 9) {
                    return 3;
                }
                return 1;
            }
        });
        gridLayoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.scrollToPosition(0);
        configureRefreshButton(view);
        listPurchases = new ArrayList<>();
        listPurchases.add(InAppPurchaseType.EPIDEMIES);
        listPurchases.add(InAppPurchaseType.RIOTS);
        listPurchases.add(InAppPurchaseType.ATTACKS);
        // With no item animator, the per-second notifyItemChanged calls redraw rows without the
        // default change animation.
        recyclerView.setItemAnimator(null);
        return view;
    }

    private void configureRefreshButton(View view) {
        OpenSansButton openSansButton = view.findViewById(R.id.refreshPurchases);
        // The button is made unclickable at once and clickable again 300 ms later, so quick
        // repeated taps do not start several refreshes.
        openSansButton.setOnClickListener(view1 -> {
            openSansButton.setClickable(false);
            KievanLog.user("InAppShopActivity -> refresh purchases clicked");
            // With no network an info event is raised. Otherwise a billing update is requested and
            // a thanks event is raised straight away, without waiting for the update's result.
            if (!GameEngineController.isNetworkAvailable()) {
                KievanLog.main("InAppShopActivity -> RefreshPurchases -> no Internet");
                GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(R.string.in_app_shop_error_no_internet).get());
            } else {
                GameEngineController.getBase().setBillingUpdate();
                GameEngineController.onEvent(EventType.THANKS, new BundleUtil().mes(R.string.in_app_shop_no_restoring_purchases).get());
            }
            TimerController.postDelayed(() -> openSansButton.setClickable(true), 300);
        });
    }

    @Override
    public void infoButtonClicked(String message) {
        if (isAdded()) {
            Bundle bundle = new BundleUtil().mes(message).get();
            GameEngineController.onEvent(EventType.EVENT_INFO, bundle);
        }
    }

    @Override
    public void buyItemClicked(InAppPurchaseType productId) {
        if (isAdded()) {
            KievanLog.user("InAppShopPremiumFragment -> item clicked - " + productId);
            // As in the gems shop, the engine context has to be a BaseActivity or this cast
            // throws.
            BaseActivity activity = (BaseActivity) GameEngineController.getContext();
            activity.buyInAppShopProduct(productId, null);
        }
    }

    @Override
    public void onPurchasesUpdated() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Rows 6 to 9 are the rows the timer refreshes for the timed purchases and their combined
     * item, so all four are redrawn when the subscription state changes.
     */
    public void onSubStateChanges() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> {
                adapter.notifyItemChanged(6);
                adapter.notifyItemChanged(7);
                adapter.notifyItemChanged(8);
                adapter.notifyItemChanged(9);
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onTimeUpdated();
    }

    public void onTimeUpdated() {
        if (isAdded()) {
            InAppShopController iac = InAppShopController.getInstance();
            int counter = 0;

            for (InAppPurchaseType listPurchase : listPurchases) {
                // For example, if epidemics and riots qualify but attacks does not, rows 6 and 8
                // are refreshed, counter ends at 2 and row 9 is left alone.
                if (iac.isPurchasesInTime(listPurchase) && iac.hasSharedPurchasesConstants(listPurchase)) {
                    TimerController.updateSynchronizedChangeSettingTime();
                    switch (listPurchase) {
                        case EPIDEMIES: {
                            counter++;
                            GameEngineController.runOnUiThread(() -> adapter.notifyItemChanged(6));
                        } break;
                        case ATTACKS: {
                            counter++;
                            GameEngineController.runOnUiThread(() -> adapter.notifyItemChanged(7));
                        } break;
                        case RIOTS: {
                            counter++;
                            GameEngineController.runOnUiThread(() -> adapter.notifyItemChanged(8));
                        } break;
                        default:
                            break;
                    }
                    // all three purchases are active, refresh the combined item too
                    if (counter == 3) {
                        GameEngineController.runOnUiThread(() -> adapter.notifyItemChanged(9));
                    }
                }
            }

            // Unlike the gems countdown, this tick is rescheduled every second whenever the
            // fragment is attached, even when no purchase is active. Detaching the fragment stops
            // it.
            long time = 1000;
            TimerController.postDelayed(this::onTimeUpdated, time);
        }
    }
}
