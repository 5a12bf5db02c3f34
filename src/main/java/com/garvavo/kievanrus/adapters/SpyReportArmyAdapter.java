/*
 * Shows one spy-report row for every ArmyUnitType constant, whatever the length of the supplied
 * lists. The icon for a row comes from the enum constant at that position. The power and amount
 * values come from the parallel lists only while the position is below the type list's size; any
 * later row shows the no-info string. Only the size of typeList is read, never its values, so the
 * lists are expected to follow ArmyUnitType declaration order.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.List;

public class SpyReportArmyAdapter extends RecyclerView.Adapter<SpyReportArmyAdapter.ViewHolder> {


    private Context context;
    private List<ArmyUnitType> typeList;
    private List<BigInteger> amountList;
    private List<Integer> powerList;

    private LayoutInflater mInflater;

    public SpyReportArmyAdapter(Context context,
                                List<ArmyUnitType> typeList,
                                List<Integer> powerList,
                                List<BigInteger> amountList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.typeList = typeList;
        this.powerList = powerList;
        this.amountList = amountList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_spy_report_army, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The icon is chosen by enum order, not by typeList, so a row keeps its icon even when its
        // numbers are unknown.
        holder.type.setImageResource(getResourceIconForType(ArmyUnitType.values()[position]));

        // With a type list of 4 entries, rows 0 to 3 show numbers and every later row shows no
        // info. powerList and amountList must be at least as long as typeList.
        if (position < typeList.size()) {
            holder.power.setText(String.valueOf(powerList.get(position)));
            holder.amount.setText(String.valueOf(amountList.get(position)));
        } else {
            holder.power.setText(context.getString(R.string.spy_report_no_info));
            holder.amount.setText(context.getString(R.string.spy_report_no_info));
        }
    }

    @Override
    public int getItemCount() {
        // The row count is fixed to the enum size, so unrevealed unit types still appear as
        // placeholder rows.
        return ArmyUnitType.values().length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView type;
        OpenSansTextView power;
        OpenSansTextView amount;

        public ViewHolder(View view) {
            super(view);

            type = (ImageView) view.findViewById(R.id.icon);
            power = (OpenSansTextView) view.findViewById(R.id.power);
            amount = (OpenSansTextView) view.findViewById(R.id.amount);
        }
    }

    private int getResourceIconForType(ArmyUnitType type) {
        switch (type) {
            case SWORDSMAN:
                return R.drawable.ic_attack_infantry;
            case SPEARMAN:
                return R.drawable.ic_attack_sperarman;
            case ARCHER:
                return R.drawable.ic_attack_archer;
            case HORSEMAN:
                return R.drawable.ic_attack_rider;
            case WARSHIP:
                return R.drawable.ic_attack_warship;
            case SIEGE_WEAPON:
                return R.drawable.ic_attack_catapult;
        }
        return 0;
    }
}
