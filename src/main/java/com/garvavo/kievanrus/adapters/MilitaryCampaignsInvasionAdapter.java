/*
 * Fills a RecyclerView with one row per army unit entry, taken from three parallel lists where the
 * type, power and amount at the same index form one row. onCreateViewHolder inflates the row
 * layout, and ViewHolder looks up the icon and the two text views once. onBindViewHolder then
 * fills those cached views for each position. The row count comes from the type list alone, so the
 * power and amount lists must be at least as long or binding throws IndexOutOfBoundsException.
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

public class MilitaryCampaignsInvasionAdapter extends RecyclerView.Adapter<MilitaryCampaignsInvasionAdapter.ViewHolder> {


    /**
     * Index i in each of these three lists describes the same row; only typeList decides how many
     * rows exist.
     */
    private List<ArmyUnitType> typeList;
    private List<BigInteger> amountList;
    private List<Integer> powerList;

    private Context context;

    private LayoutInflater mInflater;

    public MilitaryCampaignsInvasionAdapter(Context context,
                                            List<ArmyUnitType> typeList,
                                            List<Integer> powerList,
                                            List<BigInteger> amountList) {

        this.context = context;
        // The inflater is created once from the context and reused for every row the RecyclerView
        // asks for.
        this.mInflater = LayoutInflater.from(context);
        this.typeList = typeList;
        this.powerList = powerList;
        this.amountList = amountList;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        View view = mInflater.inflate(R.layout.rv_item_military_campaigns_invasion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.type.setImageResource(getResourceIconForType(typeList.get(position)));
        holder.power.setText(String.valueOf(powerList.get(position)));
        // BigInteger is printed through toString, so a large amount shows all its digits with no
        // grouping or abbreviation.
        holder.amount.setText(String.valueOf(amountList.get(position)));

    }

    @Override
    public int getItemCount() {
        return typeList.size();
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

    /**
     * Maps each unit type to its attack icon. A constant not listed falls through and returns 0,
     * which is not a valid drawable id; a null type throws NullPointerException at the switch.
     */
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
