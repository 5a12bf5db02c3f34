/*
 * Binds a list of TradeDeal objects into RecyclerView rows inflated from rv_item_trade. Each row
 * shows a product icon, the amount, the price and a country emblem. The host passes the context
 * and list to the constructor, may attach an OnTradeClickListener, and can swap the list later
 * through refreshTradeDeals. onBindViewHolder reads every row field from the deal at the bound
 * position and gets its images from IconFactory and EmblemFactory.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.interfaces.OnTradeClickListener;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class TradeAdapter extends RecyclerView.Adapter<TradeAdapter.ViewHolder> {

    /**
     * Backing list, read by index on every bind and sized by getItemCount; refreshTradeDeals
     * replaces it as a whole.
     */
    private List<TradeDeal> deals;
    private LayoutInflater mInflater;
    private OnTradeClickListener onTradeClickListener;

    public TradeAdapter(Context context, List<TradeDeal> deals) {
        this.mInflater = LayoutInflater.from(context);
        this.deals = deals;
    }

    /**
     * Set this before rows are bound, because onBindViewHolder attaches a row click only when a
     * listener is present; rows bound while it is null get no new handler.
     */
    public void setOnTradeClickListener(OnTradeClickListener onTradeClickListener) {
        this.onTradeClickListener = onTradeClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_trade, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TradeDeal deal = deals.get(position);

        // The resource type first picks an industry, then the matching IndustryType lookup turns
        // the same value into the item whose report icon IconFactory supplies; industry values
        // outside these three cases leave the image as it was.
        IndustryType ind = IndustryType.getInd(deal.getResType());
        switch (ind) {
            case MILITARY:
                holder.product.setImageResource(IconFactory.getResourceReport(IndustryType.getMilitary(deal.getResType())));
                break;
            case FOOD:
                holder.product.setImageResource(IconFactory.getResourceReport(IndustryType.getFood(deal.getResType())));
                break;
            case FOSSIL:
                holder.product.setImageResource(IconFactory.getResourceReport(IndustryType.getFossil(deal.getResType())));
                break;
        }
        NumberHelp.set(holder.quantity, deal.getAmount());

        BigDecimal price = deal.getPrice();
        // Prices below one show as the literal "<1", so 0.4 shows "<1"; one and above go to
        // NumberHelp with zero decimal places and HALF_UP rounding.
        if (price.compareTo(BigDecimal.ONE) < 0) {
            holder.price.setText("<1");
        } else {
            NumberHelp.set(holder.price, price, 0, RoundingMode.HALF_UP);
        }
        // A country id of -1 has no emblem of its own, so the row falls back to emblem id 76.
        if (deal.getCountryId() != -1) {
            holder.country.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(deal.getCountryId()));
        }else{
            holder.country.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(76));
        }

        if (onTradeClickListener != null) {
            // The lambda captures this binding's position and deal, so a click reports the values
            // the row was bound with.
            holder.itemView.setOnClickListener(v -> onTradeClickListener.onItemClicked(position, deal));
        }
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView product;
        OpenSansTextView quantity;
        OpenSansTextView price;
        ImageView country;

        public ViewHolder(View itemView) {
            super(itemView);

            product = itemView.findViewById(R.id.product);
            quantity = itemView.findViewById(R.id.quantity);
            price = itemView.findViewById(R.id.price);
            country = itemView.findViewById(R.id.country);

        }
    }

    /**
     * Only swaps the reference and calls no notify method, so rows on screen change only when the
     * adapter is next told to rebind.
     */
    public void refreshTradeDeals(List<TradeDeal> tradeDeals){
        this.deals = tradeDeals;
    }
}
