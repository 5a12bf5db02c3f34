/*
 * Shows four fixed sale offers in a RecyclerView, each position with its own layout and purchase
 * type. Row views are wrapped in SellOutInfoController.SellOutHolder, and binding is handed to
 * that controller's singleton with the type chosen by position. When the available width is below
 * DisplayMetricsHelper.easyStartWidth, onCreateViewHolder pushes the circleArc view down in
 * proportion to the shortfall.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;

public class InAppShopSellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Width used for the layout check; falls back to three quarters of the screen width when the
     * activity width reads 0.
     */
    private int parentWidth;

    public InAppShopSellAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        parentWidth = DisplayMetricsHelper.getActivityWidth();
        if (parentWidth == 0) {
            parentWidth = (int) (DisplayMetricsHelper.screenWidth * 0.75f);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = mInflater.inflate(R.layout.rv_item_in_sell_easy_start,parent,false);
        } else if (viewType == 1) {
            view = mInflater.inflate(R.layout.rv_item_in_sell_gems_madness, parent, false);
        } else if (viewType == 2) {
            view = mInflater.inflate(R.layout.rv_item_in_sell_royal_set, parent, false);
        } else {
            view = mInflater.inflate(R.layout.rv_item_in_sell_top_sales, parent, false);
        }

        SellOutInfoController.SellOutHolder holder = new SellOutInfoController.SellOutHolder(view);

        RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) holder.circleArc.getLayoutParams();

        // A width 40 pixels short of easyStartWidth gives a top margin of 132 for the royal set
        // row (factor 3.3) and 20 for the other rows (factor 0.5).
        if (parentWidth < DisplayMetricsHelper.easyStartWidth) {
            if (viewType == 2) {
                llParams.topMargin = (int) ((DisplayMetricsHelper.easyStartWidth - parentWidth) * 3.3);
            } else {
                llParams.topMargin = (int) ((DisplayMetricsHelper.easyStartWidth - parentWidth) * 0.5);
            }
        } else {
            if (viewType == 2) {
                // At full width the royal set arc gets its gemsRoyalV flag set instead of a
                // margin.
                holder.circleArc.gemsRoyalV = true;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions 0-2 map to easy start, gems madness and royal set; position 3 and beyond bind
        // the top sales offer.
        switch (position) {
            case 0:
                SellOutInfoController.getInstance().onBindViewHolder( (SellOutInfoController.SellOutHolder) holder, InAppPurchaseType.EASY_START);
                break;
            case 1:
                SellOutInfoController.getInstance().onBindViewHolder( (SellOutInfoController.SellOutHolder) holder, InAppPurchaseType.GEMS_MADNESS);
                break;
            case 2:
                SellOutInfoController.getInstance().onBindViewHolder( (SellOutInfoController.SellOutHolder) holder, InAppPurchaseType.ROYAL_SET);
                break;
            default:
                SellOutInfoController.getInstance().onBindViewHolder( (SellOutInfoController.SellOutHolder) holder, InAppPurchaseType.TOP_3_SALES);
                break;
        }

    }

    /**
     * Wraps the text in an HTML font tag of the given color, with bold markup.
     */
    private String getColoredSpanned(String text, String color) {
        return String.format("<font color=%s><b>%s</b></font>", color, text);
    }

    @Override
    public int getItemCount() {
        // Fixed count matching the four layouts chosen in onCreateViewHolder.
        return 4;
    }

    @Override
    public int getItemViewType (int position) {
        // Returning the position gives each row its own view type, so a holder is only recycled
        // for the same row and layout.
        return position;
    }


}
