/*
 * Shows a three-column grid of event items from InAppShopEventsAdapter and reacts to its two
 * callbacks. A buy click is logged and passed to the BaseActivity held by GameEngineController. An
 * info click opens an EventInfoDialog that carries the given text. refresh can be called from any
 * thread: it posts notifyDataSetChanged to the UI thread of that same activity.
 */
package com.garvavo.kievanrus.fragments;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.InAppShopEventsAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.dialogs.EventInfoDialog;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.KievanLog;

public class InAppShopEventsFragment extends Fragment
        implements InAppShopEventsAdapter.OnClickListener {

    /**
     * Null until onCreateView runs; refresh checks for that before using it.
     */
    InAppShopEventsAdapter adapter;

    public InAppShopEventsFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_shop_events, container, false);
        final RecyclerView rvUpgrades = (RecyclerView) view.findViewById(R.id.eventsRecView);
        adapter = new InAppShopEventsAdapter(getContext(), this);
        rvUpgrades.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(false);
        rvUpgrades.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void buyItemClicked(InAppPurchaseType purchaseType) {
        // Buy clicks that arrive once the fragment is no longer added are dropped.
        if (isAdded()) {
            KievanLog.user("InAppShopEventsFragment -> item clicked - " + purchaseType);
            BaseActivity activity = (BaseActivity) GameEngineController.getContext();
            activity.buyInAppShopProduct(purchaseType, null);

        }
    }

    @Override
    public void infoButtonClicked(String info) {
        // The fragment is added inside this branch, so getActivity can supply the support
        // FragmentManager used to show the dialog.
        if (isAdded()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            EventInfoDialog eventInfoDialogFragment = new EventInfoDialog();
            Bundle dataToPass = new Bundle();
            // The dialog reads the text back under the key "message1"; a String is Serializable,
            // so putSerializable accepts it.
            dataToPass.putSerializable("message1", info);

            eventInfoDialogFragment.setArguments(dataToPass);
            // Each click shows a new dialog under the tag "dialog"; nothing here checks whether
            // one is already showing.
            eventInfoDialogFragment.show(fragmentManager, "dialog");
        }
    }

    /**
     * Before onCreateView the adapter is null and the call does nothing.
     */
    public void refresh() {
        if(adapter != null) {
            ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
