/*
 * Lists the sell offers from InAppShopSellAdapter in a single column and redraws it on the UI
 * thread whenever purchases change. On API 17 and 18 only, touch and layout callbacks recheck the
 * items at adapter positions 1 and 2 and hide their arc view when they sit near the bottom edge of
 * the screen.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.InAppShopSellAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;

public class InAppShopSellFragment extends BaseFragment implements PurchasesUpdated {

    private RecyclerView inAppMenu;

    private InAppShopSellAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        inAppMenu = view.findViewById(R.id.emptyRecView);
        adapter = new InAppShopSellAdapter(getContext());
        inAppMenu.setAdapter(adapter);
        inAppMenu.setLayoutManager(new GridLayoutManager(getContext(), 1));
        // Returning false leaves every fling to RecyclerView's default handling.
        inAppMenu.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                return false;
            }
        });
        inAppMenu.scrollToPosition(0);

        // on API 17 and 18 the arc near the bottom edge is hidden manually
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Returning false lets the touch continue to the list, so scrolling still works while
            // the items are rechecked.
            inAppMenu.setOnTouchListener((touchedView, motionEvent) -> {
                fixVisibleText(inAppMenu.findViewHolderForAdapterPosition(1));
                fixVisibleText(inAppMenu.findViewHolderForAdapterPosition(2));
                return false;
            });

            ViewTreeObserver viewTreeObserver = inAppMenu.getViewTreeObserver();
            // This listener is never removed, so the check runs after every layout pass of the
            // view tree.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fixVisibleText(inAppMenu.findViewHolderForAdapterPosition(1));
                    fixVisibleText(inAppMenu.findViewHolderForAdapterPosition(2));
                }
            });
        }

        return view;
    }

    /**
     * Hides the circleArc view when the item's top is too close to the screen bottom, and shows it
     * otherwise. A null holder, meaning the position is not laid out, is ignored. For example,
     * with a screen height of 2000 and an item height of 400, the limit is 2000 - 90 - 60 = 1850,
     * so an item whose top is at 1900 loses its arc.
     */
    public void fixVisibleText(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }

        int[] location = new int[2];
        // The item's position is taken in window coordinates and compared with the full screen
        // height.
        viewHolder.itemView.getLocationInWindow(location);
        int y = location[1];

        if (y > DisplayMetricsHelper.getScreenHeight() - (int) (DisplayMetricsHelper.getScreenHeight() * 0.045d) - (int) (viewHolder.itemView.getHeight() * 0.15d)) {
            viewHolder.itemView.findViewById(R.id.circleArc).setVisibility(View.INVISIBLE);
        } else {
            viewHolder.itemView.findViewById(R.id.circleArc).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPurchasesUpdated() {
        if(adapter!=null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

}
