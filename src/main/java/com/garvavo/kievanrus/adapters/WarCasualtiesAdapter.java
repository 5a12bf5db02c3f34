/*
 * Lists battle casualties, one row per ArmyUnitType in enum order, with the player's and the
 * enemy's result side by side. Each row reads the before-battle and casualty maps of a
 * WarEndDialogItem and casts their values to ArmyUnit. A unit type that neither side had before
 * the battle keeps its row but is shown blank, so the row count never changes.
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
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class WarCasualtiesAdapter extends RecyclerView.Adapter<WarCasualtiesAdapter.VHItem> {

    private LayoutInflater mInflater;
    private WarEndDialogItem warEndDialogItem;

    public WarCasualtiesAdapter(Context context, WarEndDialogItem warEndDialogItem) {
        this.warEndDialogItem = warEndDialogItem;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public VHItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_war_casualties, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(VHItem holder, int position) {
        // Position maps directly to the enum constant at that index, which works because
        // getItemCount returns the number of constants.
        ArmyUnitType armyUnitType = ArmyUnitType.values()[position];
        // A row is filled if either side had a positive amount of this unit before the battle. The
        // amount is wrapped in a BigDecimal for the comparison with zero.
        if (new BigDecimal(((ArmyUnit) warEndDialogItem.getBeforePlayerHash().get(armyUnitType)).getAmount()).compareTo(BigDecimal.ZERO) > 0
             || new BigDecimal(((ArmyUnit) warEndDialogItem.getBeforeEnemyHash().get(armyUnitType)).getAmount()).compareTo(BigDecimal.ZERO) > 0) {
            holder.icon.setImageResource(IconFactory.getResourceAttack(armyUnitType));
            // Each side's text comes from StringsFactory.getResultBattle, which is given that
            // side's casualties and its before-battle unit.
            holder.playerWarCasualties.setText(StringsFactory.getResultBattle((ArmyUnit) warEndDialogItem.getCasualtiesPlayerHash().get(armyUnitType),(ArmyUnit) warEndDialogItem.getBeforePlayerHash().get(armyUnitType)));
            holder.enemyWarCasualties.setText(StringsFactory.getResultBattle((ArmyUnit) warEndDialogItem.getCasualtiesEnemyHash().get(armyUnitType),(ArmyUnit) warEndDialogItem.getBeforeEnemyHash().get(armyUnitType)));
        } else {
            holder.icon.setImageDrawable(null);
            holder.playerWarCasualties.setText("");
            holder.enemyWarCasualties.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return ArmyUnitType.values().length;
    }

    public class VHItem extends RecyclerView.ViewHolder {

        OpenSansTextView playerWarCasualties;
        OpenSansTextView enemyWarCasualties;
        ImageView icon;

        public VHItem(final View convertView) {
            super(convertView);
            icon = convertView.findViewById(R.id.icon);
            playerWarCasualties = convertView.findViewById(R.id.playerWarCasualties);
            enemyWarCasualties = convertView.findViewById(R.id.enemyWarCasualties);
        }

    }
}
