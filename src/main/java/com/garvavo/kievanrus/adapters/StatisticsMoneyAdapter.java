/*
 * Shows a gold budget breakdown as a fixed ten-row list: a main header, an income header with two
 * income rows, and an expenses header with five expense rows. The row order in the static list,
 * the header positions in getItemViewType and the income positions in configureVHItemHolder must
 * agree, because each hardcodes indices into the same list. Amounts come from the StatisticsGold
 * the adapter holds. Each is rounded to one decimal, marked plus for income or minus for expense,
 * and passed to the OnClickListener when its row is tapped.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.StatisticsMoneyType;
import com.garvavo.kievanrus.models.StatisticsGold;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class StatisticsMoneyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER_MAIN = 0;
    private static final int TYPE_HEADER_SECONDARY = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Position-indexed row order: headers sit at 0, 1 and 4, income rows at 2 and 3, and expense
     * rows at 5 to 9.
     */
    private static final ArrayList<StatisticsMoneyType> itemTypes;

    static {
        itemTypes = new ArrayList<>();
        itemTypes.add(StatisticsMoneyType.HEADER_MAIN);
        itemTypes.add(StatisticsMoneyType.HEADER_INCOME);
        itemTypes.add(StatisticsMoneyType.INCOME_TRIBUTE);
        itemTypes.add(StatisticsMoneyType.INCOME_GOLD_MINES);
        itemTypes.add(StatisticsMoneyType.HEADER_EXPENSES);
        itemTypes.add(StatisticsMoneyType.EXPENSES_DRILL);
        itemTypes.add(StatisticsMoneyType.EXPENSES_OFFICERS);
        itemTypes.add(StatisticsMoneyType.EXPENSES_EMBASSIES);
        itemTypes.add(StatisticsMoneyType.EXPENSES_STORAGES);
        itemTypes.add(StatisticsMoneyType.EXPENSES_RESEARCHES);
    }

    private LayoutInflater mInflater;
    private OnClickListener mListener;
    private StatisticsGold statisticsGold;

    public StatisticsMoneyAdapter(Context context, StatisticsGold statisticsGold, OnClickListener mListener) {
        this.mInflater = LayoutInflater.from(context);
        this.statisticsGold = statisticsGold;
        this.mListener = mListener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both header view types build a VHHeader and differ only in layout, so headers always
        // bind through the VHHeader branch. Any other view type gets an item row.
        if (viewType == TYPE_HEADER_MAIN) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_main, parent, false);
            return new VHHeader(view);
        } else if (viewType == TYPE_HEADER_SECONDARY) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_secondary, parent, false);
            return new VHHeader(view);
        }

        View view = mInflater.inflate(R.layout.rv_item_statistics_money, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class picks the bind routine. Item rows also get the context for resolving
        // colours.
        if (holder instanceof VHItem) {
            configureVHItemHolder((VHItem)holder, holder.itemView.getContext(), position);
        } else if (holder instanceof VHHeader){
            configureVHHeaderHolder((VHHeader)holder, position);
        } else if(holder instanceof VHSecondaryHeader) {
            configureVHSecondaryHeaderHolder((VHSecondaryHeader) holder, position);
        }
    }

    private void configureVHHeaderHolder(VHHeader holder, int position) {
        StatisticsMoneyType type = itemTypes.get(position);
        holder.headerTitle.setText(getStringForType(type));
    }

    private void configureVHSecondaryHeaderHolder(VHSecondaryHeader holder, int position) {
        StatisticsMoneyType type = itemTypes.get(position);
        holder.headerTitle.setText(getStringForType(type));
    }

    private void configureVHItemHolder(VHItem holder, final Context context, int position) {
        final StatisticsMoneyType type = itemTypes.get(position);
        // Rounds half up to one decimal, so 12.34 becomes 12.3 and 12.35 becomes 12.4. The rounded
        // value is both displayed and handed to the click listener.
        final BigDecimal amount = getAmountForType(type).setScale(1, BigDecimal.ROUND_HALF_UP);
        String amountText = String.valueOf(amount);

        holder.icon.setImageResource(getIconForType(type));
        holder.itemName.setText(getStringForType(type));

        // Positions 2 and 3 are the tribute and gold mine income rows, shown in dark green with a
        // plus. Every other item row is an expense, shown in dark red with a minus put before the
        // amount.
        if (position != 2 && position != 3) {
            holder.itemAmount.setText("-".concat(amountText));
            holder.itemAmount.setTextColor(context.getResources().getColor(R.color.colorDarkRed));
        } else {
            holder.itemAmount.setText("+".concat(amountText));
            holder.itemAmount.setTextColor(context.getResources().getColor(R.color.colorDarkGreen));
        }

        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener gets the rounded amount captured at bind time, not a fresh
                        // read of statisticsGold.
                        mListener.statisticsMoneyClicked(amount);
                    }
                }
        );
    }

    /**
     * Covers every row type, headers included. The final 0 is reached only for a type the switch
     * does not list.
     */
    private int getStringForType(StatisticsMoneyType type) {
        switch (type) {
            case HEADER_MAIN:
                return R.string.statistics_money_title;
            case HEADER_INCOME:
                return R.string.statistics_money_income_title;
            case INCOME_TRIBUTE:
                return R.string.statistics_money_income_tribute;
            case INCOME_GOLD_MINES:
                return R.string.statistics_money_income_gold_mine;
            case HEADER_EXPENSES:
                return R.string.statistics_money_expenses_title;
            case EXPENSES_DRILL:
                return R.string.statistics_money_expenses_drill;
            case EXPENSES_OFFICERS:
                return R.string.statistics_money_expenses_officers;
            case EXPENSES_EMBASSIES:
                return R.string.statistics_money_expenses_embassies;
            case EXPENSES_STORAGES:
                return R.string.storage_title;
            case EXPENSES_RESEARCHES:
                return R.string.production_dialog_options_btn_title_research;
        }

        return 0;
    }

    /**
     * Only item types have icons; header types fall through to 0.
     */
    private int getIconForType(StatisticsMoneyType type) {
        switch (type) {
            case INCOME_TRIBUTE:
                return R.drawable.ic_statistics_money_taxes;
            case INCOME_GOLD_MINES:
                return R.drawable.ic_statisticks_money_mine;
            case EXPENSES_DRILL:
                return R.drawable.ic_statistics_money_training;
            case EXPENSES_OFFICERS:
                return R.drawable.ic_statistics_money_commanders;
            case EXPENSES_EMBASSIES:
                return R.drawable.ic_statistics_money_embassy;
            case EXPENSES_STORAGES:
                return R.drawable.ic_statistics_money_stock;
            case EXPENSES_RESEARCHES:
                return R.drawable.ic_statistics_money_research;
        }

        return 0;
    }

    /**
     * Header types have no amount and get BigDecimal.ZERO. Header rows never reach this method,
     * since they bind through the header routine.
     */
    private BigDecimal getAmountForType(StatisticsMoneyType type) {
        switch (type) {
            case INCOME_TRIBUTE:
                return statisticsGold.getBudgetTributeIncome();
            case INCOME_GOLD_MINES:
                return statisticsGold.getBudgetGoldMineIncome();
            case EXPENSES_DRILL:
                return statisticsGold.getBudgetDrillCosts();
            case EXPENSES_OFFICERS:
                return statisticsGold.getBudgetOfficersCosts();
            case EXPENSES_EMBASSIES:
                return statisticsGold.getBudgetEmbassyCosts();
            case EXPENSES_STORAGES:
                return statisticsGold.getBudgetStockCosts();
            case EXPENSES_RESEARCHES:
                return statisticsGold.getBudgetResearchCosts();
        }

        return BigDecimal.ZERO;
    }

    /**
     * Only replaces the reference. Rows already bound keep their old amounts and click values
     * until they are bound again.
     */
    public void setStatisticsGold(StatisticsGold statisticsGold) {
        this.statisticsGold = statisticsGold;
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    /**
     * Positions 0, 1 and 4 must match the header entries in itemTypes. Moving a header in the
     * static list without changing these indices would inflate the wrong layout for that row.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_ITEM;
        if (position == 0) {
            viewType = TYPE_HEADER_MAIN;
        } else if (position == 1 || position == 4) {
            viewType = TYPE_HEADER_SECONDARY;
        }

        return viewType;
    }

    private class VHHeader extends RecyclerView.ViewHolder {

        OpenSansTextView headerTitle;

        public VHHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    private class VHSecondaryHeader extends RecyclerView.ViewHolder {

        OpenSansTextView headerTitle;

        public VHSecondaryHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    private class VHItem extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView itemName;
        OpenSansTextView itemAmount;

        public VHItem(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            itemAmount = itemView.findViewById(R.id.itemAmount);
            itemName = itemView.findViewById(R.id.itemName);
        }
    }

    public interface OnClickListener {
        void statisticsMoneyClicked(BigDecimal amount);
    }
}
