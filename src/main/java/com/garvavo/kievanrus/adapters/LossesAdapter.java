/*
 * Shows army losses per unit type in a RecyclerView, one row per EnumMap entry, each with the
 * type's attack icon and its loss text. The constructor copies the map's keys and values into two
 * parallel lists in the map's iteration order. For an EnumMap that is the enum's declaration
 * order, so the same index in both lists names one entry.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class LossesAdapter extends RecyclerView.Adapter<LossesAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private EnumMap<ArmyUnitType, String> armyLosses;

    private ArrayList<String> losses;
    private ArrayList<ArmyUnitType> types;

    public LossesAdapter(Context context, EnumMap<ArmyUnitType, String> args) {
        this.mInflater = LayoutInflater.from(context);
        armyLosses = args;
        types = new ArrayList<>();
        losses = new ArrayList<>();
        // Keys and values are added in the same step, so types.get(i) and losses.get(i) stay
        // paired.
        for (Map.Entry<ArmyUnitType, String> element : armyLosses.entrySet()) {
            losses.add(element.getValue());
            types.add(element.getKey());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.losses_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LossesAdapter.ViewHolder holder, int position) {
        holder.typeImage.setImageResource(IconFactory.getResourceAttack(types.get(position)));
        holder.value.setText(losses.get(position));

        // Only the final row drops its divider with GONE, so no line is drawn below the list. The
        // else branch restores the divider on recycled holders.
        if (position == armyLosses.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return armyLosses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        OpenSansTextView value;
        ImageView typeImage;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            value = itemView.findViewById(R.id.value);
            typeImage = itemView.findViewById(R.id.typeImage);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
