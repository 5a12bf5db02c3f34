/*
 * Feeds a RecyclerView with the money shop, using one fixed list of purchase types for both the
 * row count and each row's content. getItemViewType maps hardcoded positions to three row kinds: a
 * hint dialog, section headers and purchasable money items. onCreateViewHolder inflates the layout
 * for that kind, and onBindViewHolder picks the configure method from the holder's class, so a
 * row's kind, layout and binding all follow from its position. Item rows take their display data
 * from IconFactory.getMoney and pass the tapped type to the OnClickListener given at construction.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.InAppShopMoneyItemData;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

import static com.garvavo.kievanrus.enums.InAppPurchaseType.*;

public class InAppShopMoneyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row order of the whole list, shared by all adapter instances because it is static and filled
     * once. getItemViewType relies on DIALOG_HINT at index 0 and the two headers at indices 1 and
     * 8, so inserting or reordering entries here needs the same change there.
     */
    private static final ArrayList<InAppPurchaseType> itemTypes = new ArrayList<>();

    private LayoutInflater mInflater;
    private OnClickListener mListener;

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder; they only
     * need to be distinct.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_DIALOG = 2;

    /**
     * Receives the purchase type of a tapped item row; header and dialog rows never call it.
     */
    public interface OnClickListener {
        void buyItemClicked(InAppPurchaseType type);
    }

    static {
        itemTypes.add(DIALOG_HINT);
        itemTypes.add(HEADER_ONE_TIME);
        itemTypes.add(ONE_TIME_500K);
        itemTypes.add(ONE_TIME_1M);
        itemTypes.add(ONE_TIME_5M);
        itemTypes.add(ONE_TIME_10M);
        itemTypes.add(ONE_TIME_50M);
        itemTypes.add(ONE_TIME_100M);
        itemTypes.add(HEADER_DAILY);
        itemTypes.add(DAILY_5K);
        itemTypes.add(DAILY_10K);
        itemTypes.add(DAILY_50K);
        itemTypes.add(DAILY_100K);
        itemTypes.add(DAILY_500K);
        itemTypes.add(DAILY_1M);
    }

    /**
     * The inflater is taken from the given context once and reused for every row; the listener
     * must be non-null because item clicks call it without a check.
     */
    public InAppShopMoneyAdapter(Context context, OnClickListener mListener) {
        mInflater = LayoutInflater.from(context);
        this.mListener = mListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than header or dialog falls through to the item layout, so TYPE_ITEM
        // needs no branch of its own.
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.rv_header_in_app_shop_money, parent, false);
            return new VHHeader(view);
        } else if (viewType == TYPE_DIALOG) {
            View view = mInflater.inflate(R.layout.rv_dialog_in_app_shop_money, parent, false);
            return new VHDialog (view);
        }
        View view = mInflater.inflate(R.layout.rv_item_in_app_shop_money, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Dispatches on the holder's class rather than the view type; the two agree
                // because each view type creates exactly one holder class.
                if (holder instanceof VHItem) {
                    configureVHItemHolder((VHItem) holder, position);
                } else if (holder instanceof VHHeader) {
                    configureVHHeaderHolder((VHHeader) holder, position);
                } else if (holder instanceof VHDialog) {
                    configureVHDialogHolder((VHDialog) holder);
                }
            }



    private void configureVHHeaderHolder(VHHeader holder, int position) {
        // With the current list, position 1 yields HEADER_ONE_TIME and position 8 yields
        // HEADER_DAILY, and getStringForType maps these to the two section descriptions.
        InAppPurchaseType type = itemTypes.get(position);
        holder.headerTitle.setText(getStringForType(type));
    }

    private void configureVHItemHolder(final VHItem holder, int position) {
        final InAppPurchaseType type = itemTypes.get(position);
        // Price, count, header text, image and background all come from one IconFactory lookup
        // keyed by the row's type; for example, position 2 looks up ONE_TIME_500K.
        InAppShopMoneyItemData data = IconFactory.getMoney(type);
        holder.price.setText(data.getPrice());
        holder.imageMoney.setImageResource(data.getImageMoney());
        holder.countMoney.setText(data.getCount());
        holder.headerText.setText(data.getHeaderText());
        holder.backgroundItem.setBackground(GameEngineController.getDrawable(data.getBackgroundItem()));

        // The listener is rebound on every bind, so a recycled view always reports the type of its
        // current row; type is final so the anonymous class can capture it.
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.buyItemClicked(type);
            }
        });
    }

    private void configureVHDialogHolder (VHDialog holder){
        // Once the controller reports a first purchase, the dialog's child views are removed and
        // the hint row is left empty; otherwise the inflated content stays as it is.
        InAppShopController iasc = InAppShopController.getInstance();
        if (iasc.isFirstPurchase()) {
            holder.dialogView.removeAllViews();
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions must match the itemTypes order: 0 is the hint dialog, 1 and 8 are section
        // headers, and 2–7 and 9–14 are items.
        if (position == 0) {
            return TYPE_DIALOG;
        }
        else if (position == 1 || position == 8) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    private class VHHeader extends RecyclerView.ViewHolder {

        OpenSansTextView headerTitle;

        public VHHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    private class VHItem extends RecyclerView.ViewHolder {

        OpenSansTextView countMoney;
        OpenSansTextView price;
        ImageView imageMoney;
        LinearLayout backgroundItem;
        OpenSansTextView headerText;

        public VHItem(View itemView) {
            super(itemView);
            countMoney = itemView.findViewById(R.id.count);
            imageMoney = itemView.findViewById(R.id.image_money);
            price = itemView.findViewById(R.id.textPrice);
            backgroundItem = itemView.findViewById(R.id.backgroundItemShop);
            headerText = itemView.findViewById(R.id.header_on_item_shop);
        }
    }
    private class VHDialog extends RecyclerView.ViewHolder {
        LinearLayout dialogView;
        VHDialog(View itemView) {
            super(itemView);
            dialogView = itemView.findViewById(R.id.dialogView);
        }
    }

    /**
     * Returns a string resource id; only HEADER_DAILY gets the daily description, and every other
     * type, HEADER_ONE_TIME included, falls to the default text.
     */
    private int getStringForType(InAppPurchaseType type) {
        switch (type) {
            case HEADER_DAILY:
                return R.string.in_app_shop_description_money_daily;
            default:
                return R.string.in_app_shop_description_money;
        }
    }
}
