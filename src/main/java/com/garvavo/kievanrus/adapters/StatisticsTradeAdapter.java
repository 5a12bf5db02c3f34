/*
 * Lists buy and sell prices per resource in a sectioned layout: a main header, then fossil
 * resources without the gold mine, domestic goods and military goods. The static block builds the
 * row order once per class load, and getItemViewType marks headers by fixed index.
 * configureVHItemHolder fills each row from PlayerCountry stock and the StatisticsTrade price
 * maps. The trade data sits in a static field, so every instance binds the data passed to the last
 * constructed adapter.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.StatisticsProductionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StatisticsTrade;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

public class StatisticsTradeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER_MAIN = 0;
    private static final int TYPE_HEADER_SECONDARY = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Built once in the static block and not changed afterwards, so getItemCount can report its
     * size directly.
     */
    private static final ArrayList<Enum> itemTypes = new ArrayList<>();

    static {
        itemTypes.add(StatisticsProductionType.HEADER_MAIN);
        itemTypes.add(StatisticsProductionType.HEADER_FOSSIL);
        itemTypes.addAll(Arrays.asList(FossilBuildingType.values()));
        // All fossil types are added first, then GOLD_MINE is removed, so gold gets no trade row.
        itemTypes.remove(FossilBuildingType.GOLD_MINE);
        itemTypes.add(StatisticsProductionType.HEADER_DOMESTIC);
        itemTypes.addAll(Arrays.asList(DomesticBuildingType.values()));
        itemTypes.add(StatisticsProductionType.HEADER_MILITARY);
        itemTypes.addAll(Arrays.asList(MilitaryBuildingType.values()));
    }

    private LayoutInflater mInflater;
    /**
     * Static, so each constructor call replaces the prices seen by every existing instance.
     */
    private static StatisticsTrade statisticsTrade;

    public StatisticsTradeAdapter(Context context, StatisticsTrade statisticsTrade) {
        mInflater = LayoutInflater.from(context);
        StatisticsTradeAdapter.statisticsTrade = statisticsTrade;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        if (itemType == TYPE_HEADER_MAIN) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_main, parent, false);
            return new VHHeader(view);
        } else if (itemType == TYPE_HEADER_SECONDARY) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_secondary, parent, false);
            return new VHHeader(view);
        }
        View view = mInflater.inflate(R.layout.rv_item_statistics_trade, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VHItem) {
            VHItem vhItem = (VHItem) holder;
            configureVHItemHolder(vhItem, position);
        } else if (holder instanceof VHHeader) {
            VHHeader vh = (VHHeader) holder;
            // The header title needs a Context to resolve its strings, and it is taken from the
            // bound view rather than stored.
            configureVHHeaderHolder(vh, vh.itemView.getContext(), position);
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_HEADER_MAIN;
        else if (position == 1 || position == 7 || position == 20)
            return TYPE_HEADER_SECONDARY;
        return TYPE_ITEM;
    }

    private void configureVHHeaderHolder(final VHHeader holder, Context context, final int position) {
        StatisticsProductionType type = (StatisticsProductionType) itemTypes.get(position);
        holder.headerTitle.setText(getStringForType(context, type));
    }

    private void configureVHItemHolder(final VHItem holder, final int position) {
        String type = itemTypes.get(position).toString();
        // API level 18 gets horizontal-only centering, and every other level centers both ways.
        // Both branches set both views, so a recycled holder gets consistent gravity.
        if (Build.VERSION.SDK_INT == 18) {
            holder.resourceName.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.resourceCount.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            holder.resourceName.setGravity(Gravity.CENTER);
            holder.resourceCount.setGravity(Gravity.CENTER);
        }
        ResourceCostAdapter.setTextSize(holder.resourceCount);
        ResourceCostAdapter.setTextSize(holder.resourceName);

        holder.resourceIcon.setImageResource(IconFactory.getResourceTrade(type));
        holder.resourceName.setText(StringsFactory.getProduction(type));
        // Stock is rounded to whole units with HALF_EVEN, so 2.5 shows 2 and 3.5 shows 4.
        holder.resourceCount.setText(NumberHelp.get(PlayerCountry.getInstance().getResourcesByType(type), 0, RoundingMode.HALF_EVEN));
        // Prices are multiplied by 1000 and passed with one decimal and HALF_UP, so a price of
        // 0.01234 reaches NumberHelp as 12.34.
        holder.itemBuyPrice.setText(NumberHelp.get(getBuyPriceForType(type).multiply(new BigDecimal(1000)), 1, RoundingMode.HALF_UP));
        holder.itemSellPrice.setText(NumberHelp.get(getSellPriceForType(type).multiply(new BigDecimal(1000)), 1, RoundingMode.HALF_UP));
    }

    private class VHItem extends RecyclerView.ViewHolder {
        ImageView resourceIcon;
        OpenSansTextView resourceName;
        OpenSansTextView resourceCount;
        OpenSansTextView itemBuyPrice;
        OpenSansTextView itemSellPrice;

        public VHItem(View itemView) {
            super(itemView);
            resourceIcon = itemView.findViewById(R.id.resourceIcon);
            resourceName = itemView.findViewById(R.id.resourceName);
            resourceCount = itemView.findViewById(R.id.resourceCount);
            itemBuyPrice = itemView.findViewById(R.id.itemBuyPrice);
            itemSellPrice = itemView.findViewById(R.id.itemSellPrice);
        }
    }

    private class VHHeader extends RecyclerView.ViewHolder {
        OpenSansTextView headerTitle;

        public VHHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * Chooses the buy map by the industry that getInd reports and returns the map value as is. A
     * type classed as none of the three industries gives zero.
     */
    private BigDecimal getBuyPriceForType(String type) {
        IndustryType ind = IndustryType.getInd(type);
        switch (ind) {
            case FOOD:
                return statisticsTrade.getDomesticGoodsBuyPrices().get(IndustryType.getFood(type));
            case FOSSIL:
                return statisticsTrade.getFossilGoodsBuyPrices().get(IndustryType.getFossil(type));
            case MILITARY:
                return statisticsTrade.getMilitaryGoodsBuyPrices().get(IndustryType.getMilitary(type));
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Mirrors getBuyPriceForType over the sell maps.
     */
    private BigDecimal getSellPriceForType(String type) {
        IndustryType ind = IndustryType.getInd(type);
        switch (ind) {
            case FOOD:
                return statisticsTrade.getDomesticGoodsSellPrices().get(IndustryType.getFood(type));
            case FOSSIL:
                return statisticsTrade.getFossilGoodsSellPrices().get(IndustryType.getFossil(type));
            case MILITARY:
                return statisticsTrade.getMilitaryGoodsSellPrices().get(IndustryType.getMilitary(type));
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Resolves header titles to text. The main header joins two strings with a newline, so it
     * spans two lines.
     */
    private String getStringForType(Context context, StatisticsProductionType type) {
        switch (type) {
            case HEADER_DOMESTIC:
                return context.getString(R.string.production_industry_food);
            case HEADER_FOSSIL:
                return context.getString(R.string.production_type_fossil);
            case HEADER_MILITARY:
                return context.getString(R.string.production_industry_military);
            case HEADER_MAIN:
            default:
                return context.getString(R.string.statistics_trade_title_main)
                        + "\n" + context.getString(R.string.dialog_trade_deal_countries_spinner_hint);
        }
    }
}
