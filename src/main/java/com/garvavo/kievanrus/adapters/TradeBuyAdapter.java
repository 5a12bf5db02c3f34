/*
 * Binds TradeDeal objects into rows inflated from rv_item_trade_buy, showing the product icon,
 * amount, price, seller emblem and receipt date of each purchase. On each bind it also asks
 * CaravanController for the deal's caravan. While that caravan still has days left, the row offers
 * an instant-build action that raises an INSTANT_BUILD event through GameEngineController. Other
 * clicks go to the optional OnTradeClickListener, and refreshTradeDeals can replace the list.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.interfaces.OnTradeClickListener;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class TradeBuyAdapter extends RecyclerView.Adapter<TradeBuyAdapter.ViewHolder> {

    /**
     * Backing list, indexed by adapter position; getItemCount reports its size.
     */
    private List<TradeDeal> deals;
    private LayoutInflater mInflater;
    private OnTradeClickListener onTradeClickListener;

    public TradeBuyAdapter(Context context, List<TradeDeal> deals) {
        this.mInflater = LayoutInflater.from(context);
        this.deals = deals;
    }

    /**
     * Rows bound while this is null get no listener-based click handlers, so set it before the
     * list is shown.
     */
    public void setOnTradeClickListener(OnTradeClickListener onTradeClickListener) {
        this.onTradeClickListener = onTradeClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_trade_buy, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Replaces only the reference and notifies nothing, so the caller decides when rows rebind.
     */
    public void refreshTradeDeals(List<TradeDeal> tradeDeals){
        this.deals = tradeDeals;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TradeDeal deal = deals.get(position);

        // The resource type first gives the industry, then the industry-specific lookup of the
        // same value gives the item whose report icon is shown; other industry values leave the
        // image unchanged.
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
        // Prices below one show as "<1", so 0.4 shows "<1"; one and above go to NumberHelp with
        // zero decimals and HALF_UP rounding.
        if (price.compareTo(BigDecimal.ONE) < 0) {
            holder.price.setText("<1");
        } else {
            NumberHelp.set(holder.price, price, 0, RoundingMode.HALF_UP);
        }

        // Glide loads the emblem bitmap from EmblemFactory into the row's ImageView, using the
        // game engine context rather than the row's own.
        Glide.with(GameEngineController.getContext()).load(EmblemFactory.ourInstance().getEmblemById(deal.getCountryId())).into(holder.country);

        // A missing receipt date shows "-", so a recycled row never keeps the previous deal's
        // date.
        if (deal.getDateOfReceipt() != null) {
            holder.dateOfReceipt.setText(deal.getDateOfReceipt());
        }else{
            holder.dateOfReceipt.setText("-");
        }

        // The caravan is looked up again on every bind, so the instant-build state follows its
        // current days left. If no caravan is found for this id, the row takes the plain branch
        // below.
        Caravan caravan = CaravanController.getInstance().getCaravanById(deal.getCaravanId());

        if (caravan != null && caravan.getDaysLeft() > 0) {
            // One listener instance serves both the product icon and the button, so either raises
            // the same INSTANT_BUILD event carrying the TRADE_ACTIVITY type name and the caravan
            // id.
            final OnOneClickListener o = new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    GameEngineController.onEvent(EventType.INSTANT_BUILD,
                            new BundleUtil().
                                    type(MilitaryActionType.TRADE_ACTIVITY.name()).
                                    id(deal.getCaravanId()).get());
                }
            };
            holder.buildInstantButton.setVisibility(View.VISIBLE);
            holder.product.setOnClickListener(o);
            holder.buildInstantButton.setOnClickListener(o);
        } else {
            // GONE hides the button and frees its space. With no caravan still travelling, a
            // product tap goes to the trade click listener when one is set.
            holder.buildInstantButton.setVisibility(View.GONE);
            if (onTradeClickListener != null) {
                holder.product.setOnClickListener(v -> onTradeClickListener.onItemClicked(position, deal));
            }
        }

        if (onTradeClickListener != null) {
            // The whole row reports a trade click whenever a listener exists, whatever the caravan
            // branch above chose for the product icon.
            holder.itemView.setOnClickListener(v -> onTradeClickListener.onItemClicked(position, deal));
        }
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Row views found once in the constructor and rewritten on every bind.
         */
        ImageView product;
        OpenSansTextView quantity;
        OpenSansTextView price;
        ImageView country;
        OpenSansTextView dateOfReceipt;
        ImageView buildInstantButton;

        public ViewHolder(View itemView) {
            super(itemView);

            product = itemView.findViewById(R.id.product);
            quantity = itemView.findViewById(R.id.quantity);
            price = itemView.findViewById(R.id.price);
            country = itemView.findViewById(R.id.country);
            dateOfReceipt = itemView.findViewById(R.id.dateOfReceipt);
            buildInstantButton = itemView.findViewById(R.id.buildInstantButton);
        }
    }
}
