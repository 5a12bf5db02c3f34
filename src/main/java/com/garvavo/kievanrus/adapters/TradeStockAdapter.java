/*
 * Lists the player's stock of every resource type in ResourcesType index order, one RecyclerView
 * row each with name, icon and amount. onBindViewHolder looks the type up by position, reads the
 * amount from PlayerCountry and colours it by size, while ViewHolder caches the row's views.
 */
package com.garvavo.kievanrus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ResourcesType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class TradeStockAdapter extends RecyclerView.Adapter<TradeStockAdapter.ViewHolder> {

    /**
     * Built once from GameEngineController's context in the constructor and reused for every row.
     */
    private LayoutInflater mInflater;

    public TradeStockAdapter() {
        mInflater = LayoutInflater.from(GameEngineController.getContext());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_trade_stock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.typeName.setText(StringsFactory.getProduction(ResourcesType.get(position)));
        NumberHelp.set(holder.value, PlayerCountry.getInstance().getResourcesByType(ResourcesType.get(position)));
        holder.typeImage.setImageResource(IconFactory.getResourceTrade(ResourcesType.get(position)));
        // Amounts of at least one are green and smaller ones grey; e.g. 0.5 is grey and 1 is
        // green.
        if (PlayerCountry.getInstance().getResourcesByType(ResourcesType.get(position)).compareTo(BigDecimal.ONE) >= 0) {
            holder.value.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
        } else {
            holder.value.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }

        // The last row drops its divider; every other row sets it visible again, because holders
        // are recycled and may carry a hidden divider.
        if (position == ResourcesType.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row count follows ResourcesType.size(), so positions map one to one onto its indices.
     */
    @Override
    public int getItemCount() {
        return ResourcesType.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView typeName;
        OpenSansTextView value;
        ImageView typeImage;
        View divider;

        public ViewHolder(View view) {
            super(view);
            typeName = (OpenSansTextView) view.findViewById(R.id.typeName);
            value = (OpenSansTextView) view.findViewById(R.id.value);
            typeImage = (ImageView) view.findViewById(R.id.typeImage);
            divider = view.findViewById(R.id.divider);
        }
    }
}
