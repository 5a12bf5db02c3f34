/*
 * Lists units lost to desertion, one row per army unit type with its icon, name and lost count.
 * The map is turned once into a key list sorted by enum ordinal, so rows follow ArmyUnitType
 * declaration order whatever the HashMap iteration order; positions index that list, and counts
 * are looked up back in the map.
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
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DesertionAdapter extends RecyclerView.Adapter<DesertionAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Held by reference; a null argument is swapped for an empty map, which gives zero rows.
     */
    private HashMap<ArmyUnitType, BigInteger> desertionLoses;
    /**
     * Filled once in the constructor from the map's key set.
     */
    private List<ArmyUnitType> keys = new ArrayList<>();

    public DesertionAdapter(Context context, HashMap<ArmyUnitType, BigInteger> desertionLoses) {
        this.mInflater = LayoutInflater.from(context);
        this.desertionLoses = desertionLoses;
        if (desertionLoses == null) {
            this.desertionLoses = new HashMap<>();
        }
        keys.addAll(this.desertionLoses.keySet());
        // Ordinals are small non-negative ints, so subtracting them cannot overflow.
        Collections.sort(keys, (o1, o2) -> o1.ordinal() - o2.ordinal());
    }

    @Override
    public DesertionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_desertion, parent, false);
        return new DesertionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DesertionAdapter.ViewHolder holder, int position) {
        ArmyUnitType armyUnitType = keys.get(position);
        holder.armyUnitIcon.setImageResource(IconFactory.getResourceSl(armyUnitType));
        holder.nameArmyUnit.setText(StringsFactory.getDraftTitle(armyUnitType));
        // The count is fetched from the map with the key at this position, keeping name and number
        // paired.
        holder.countArmyUnit.setText(StringsFactory.getDesertionArmyCount(desertionLoses.get(armyUnitType)));
    }

    @Override
    public int getItemCount() {
        // Matches the number of keys, since keys were copied from this same map's key set.
        return desertionLoses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView armyUnitIcon;
        OpenSansTextView nameArmyUnit;
        OpenSansTextView countArmyUnit;

        public ViewHolder(View itemView) {
            super(itemView);
            armyUnitIcon = itemView.findViewById(R.id.armyUnitIcon);
            nameArmyUnit = itemView.findViewById(R.id.nameArmyUnit);
            countArmyUnit = itemView.findViewById(R.id.countArmyUnit);
        }
    }
}
