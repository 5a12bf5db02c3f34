/*
 * Builds a grid list for choosing how each unit type of an army is split into one, two or three
 * groups. The constructor turns the army map into ArmyUnit entries in ArmyUnitType declaration
 * order and starts every unit at a split of 1. Rows alternate: header rows (type icon and title)
 * sit at even positions and split rows at odd positions, so row p maps to unit p / 2. Taps on a
 * split row, or armyChangeCount for every row at once, write into armyUnitsCount and rebind.
 * Callers read the result through getArmyUnits and getArmyUnitsCount, whose entries share indices.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartUnitWar3dAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates the split row for
     * TYPE_ITEM and the header layout for any other value.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;

    private LayoutInflater mInflater;
    private List<ArmyUnit> armyUnits;
    /**
     * Chosen split per unit, index-aligned with armyUnits; values 1 and 2 mean one or two groups,
     * and configureVHItem draws any other value as a three-way split.
     */
    private List<Integer> armyUnitsCount;

    /**
     * Returns the field itself, so the caller sees taps made after the call.
     */
    public List<Integer> getArmyUnitsCount() {
        return armyUnitsCount;
    }

    public List<ArmyUnit> getArmyUnits() {
        return armyUnits;
    }

    public StartUnitWar3dAdapter(Context context, HashMap<ArmyUnitType, BigInteger> army) {
        this.mInflater = LayoutInflater.from(context);
        armyUnits = new ArrayList<>();
        // Walking the enum outside the map keeps armyUnits in declaration order whatever the
        // HashMap's iteration order; map keys are unique, so each type is added at most once.
        for (ArmyUnitType type : ArmyUnitType.values()) {
            for (Map.Entry<ArmyUnitType, BigInteger> pair : army.entrySet()) {
                if (pair.getKey() == type) {
                    // Each unit is tagged with the player's country id and the default strength
                    // for its type, and its count is stored as a decimal string.
                    armyUnits.add(new ArmyUnit(PlayerCountry.getInstance().getId(), pair.getKey(), String.valueOf(pair.getValue()),
                            ArmyUnitFactory.getDefaultStrengthForType(pair.getKey())));
                }
            }
        }
        armyUnitsCount = new ArrayList<>();
        // One entry per unit, all starting at 1; the loop direction has no effect because every
        // value is the same.
        for (int i = armyUnits.size() - 1; i >= 0; i--) {
            armyUnitsCount.add(1);
        }
    }

    public void armyChangeCount(int count) {
        // Values outside 0..3 are ignored; 0 passes the check and is drawn like 3.
        if (count < 0 || count >= 4) return;
        for (int i = 0; i < armyUnitsCount.size(); i++) {
            armyUnitsCount.set(i, count);
        }
        // A full rebind is needed because every split row changes.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            // The negative 11 dp vertical margins pull neighbouring rows together; the cast
            // requires the RecyclerView to use a GridLayoutManager, otherwise it throws
            // ClassCastException.
            View v = mInflater.inflate(R.layout.rv_item_start_unit_war3d, parent, false);
            ((GridLayoutManager.LayoutParams) v.getLayoutParams()).setMargins(0,
                    DisplayMetricsHelper.dpToPx(-11), 0, DisplayMetricsHelper.dpToPx(-11));
            return new VHItem(v);
        } else {
            View v = mInflater.inflate(R.layout.rv_item_start_unit_war3d_divider, parent, false);
            return new VHDivider(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHItem) {
            configureVHItem((VHItem) holder, position);
        } else if (holder instanceof VHDivider) {
            configureVHDivider((VHDivider) holder, position);
        }
    }

    private void configureVHItem(VHItem holder, int position) {
        BigDecimal unit2 = BigDecimal.ZERO;
        BigDecimal unit3 = BigDecimal.ZERO;

        List<Integer> armyUnitsCount = this.armyUnitsCount;
        // Split rows sit at odd positions, so position / 2 is the unit index: position 3 maps to
        // unit 1.
        int countUnitUse = armyUnitsCount.get(position / 2);
        // A split of 1 puts the whole amount in the first slot.
        if (countUnitUse == 1) {
            holder.unitTwo.setImageResource(R.drawable.ic_start_war3d_ellipse);
            holder.unitThree.setImageResource(R.drawable.ic_start_war3d_ellipse);
            unit2 = new BigDecimal(armyUnits.get(position / 2).getAmount());
            holder.unitCountOne.setText(NumberHelp.get(unit2));
            holder.unitCountTwo.setText("0");
            holder.unitCountThree.setText("0");
        } else if (countUnitUse == 2) {
            holder.unitTwo.setImageResource(R.drawable.ic_start_war3d_two);
            holder.unitThree.setImageResource(R.drawable.ic_start_war3d_ellipse);
            // Two groups take the ceiling and the floor of half the amount, so the sum is kept: 7
            // gives 4 and 3.
            unit2 = new BigDecimal(armyUnits.get(position / 2).getAmount())
                    .divide(BigDecimal.valueOf(2), 0, RoundingMode.UP);
            BigDecimal unit2Right = new BigDecimal(armyUnits.get(position / 2).getAmount())
                    .divide(BigDecimal.valueOf(2), 0, RoundingMode.DOWN);
            holder.unitCountOne.setText(NumberHelp.get(unit2));
            holder.unitCountTwo.setText(NumberHelp.get(unit2Right));
            holder.unitCountThree.setText("0");
        } else {
            holder.unitTwo.setImageResource(R.drawable.ic_start_war3d_two);
            holder.unitThree.setImageResource(R.drawable.ic_start_war3d_three);
            // Amounts of 1 and 2 cannot fill three groups, so they show as 1/0/0 and 1/1/0.
            if (new BigInteger(armyUnits.get(position / 2).getAmount()).equals(BigInteger.ONE)) {
                holder.unitCountOne.setText("1");
                holder.unitCountTwo.setText("0");
                holder.unitCountThree.setText("0");
            } else if (new BigInteger(armyUnits.get(position / 2).getAmount()).equals(BigInteger.valueOf(2))) {
                BigDecimal unit2Left = new BigDecimal(armyUnits.get(position / 2).getAmount())
                        .divide(BigDecimal.valueOf(2), 0, RoundingMode.UP);
                BigDecimal unit2Right = new BigDecimal(armyUnits.get(position / 2).getAmount())
                        .divide(BigDecimal.valueOf(2), 0, RoundingMode.DOWN);
                holder.unitCountOne.setText(NumberHelp.get(unit2Left));
                holder.unitCountTwo.setText(NumberHelp.get(unit2Right));
                holder.unitCountThree.setText("0");
            } else {
                // The first slot gets the ceiling of a third, the second the floor, and the third
                // the remainder, so the total matches: 11 gives 4, 3 and 4.
                BigDecimal unit2Left = new BigDecimal(armyUnits.get(position / 2).getAmount())
                        .divide(BigDecimal.valueOf(3), 0, RoundingMode.UP);
                BigDecimal unit2Right = new BigDecimal(armyUnits.get(position / 2).getAmount())
                        .divide(BigDecimal.valueOf(3), 0, RoundingMode.DOWN);
                holder.unitCountOne.setText(NumberHelp.get(unit2Left));
                holder.unitCountTwo.setText(NumberHelp.get(unit2Right));
                holder.unitCountThree.setText(NumberHelp.get(new BigDecimal(armyUnits.get(position / 2).getAmount())
                        .subtract(unit2Left)
                        .subtract(unit2Right)));
            }
        }

        // This pass runs after the split branches and overrides them by amount: slots that can
        // never hold a unit are dimmed and given the ellipse icon. Alpha is set in every branch
        // because holders are recycled across units.
        if (new BigInteger(armyUnits.get(position / 2).getAmount()).equals(BigInteger.ONE)) {
            holder.unitTwo.setAlpha(0.5f);
            holder.unitThree.setAlpha(0.5f);
            holder.unitTwo.setImageResource(R.drawable.ic_start_war3d_ellipse);
            holder.unitThree.setImageResource(R.drawable.ic_start_war3d_ellipse);
        } else if (new BigInteger(armyUnits.get(position / 2).getAmount()).equals(BigInteger.valueOf(2))) {
            holder.unitTwo.setAlpha(1f);
            holder.unitThree.setAlpha(0.5f);
            holder.unitThree.setImageResource(R.drawable.ic_start_war3d_ellipse);
        } else {
            holder.unitTwo.setAlpha(1f);
            holder.unitThree.setAlpha(1f);
        }

        // The lambda captures the same list object as the field, so taps change the state that
        // getArmyUnitsCount returns.
        holder.unitOne.setOnClickListener(v -> {
            armyUnitsCount.set(position / 2, 1);
            notifyItemChanged(position);
        });

        // The second and third slots get tap handlers only when the amount can fill them, that is
        // more than 1 or more than 2 units.
        if (new BigInteger(armyUnits.get(position / 2).getAmount()).compareTo(BigInteger.ONE) > 0) {
            holder.unitTwo.setOnClickListener(v -> {
                // The tap is applied only while getPosition still reports the position captured at
                // bind time, so a click on a holder that has since moved is dropped.
                int pos = holder.getPosition();
                if (pos == position) {
                    armyUnitsCount.set(position / 2, 2);
                    notifyItemChanged(position);
                }
            });
        }
        if (new BigInteger(armyUnits.get(position / 2).getAmount()).compareTo(BigInteger.valueOf(2)) > 0) {
            holder.unitThree.setOnClickListener(v -> {
                int pos = holder.getPosition();
                if (pos == position) {
                    armyUnitsCount.set(position / 2, 3);
                    notifyItemChanged(position);
                }
            });
        }
    }

    private void configureVHDivider(VHDivider holder, int position) {
        // Row 2k shows the icon and title of unit k.
        if (position % 2 == 0 && position / 2 < armyUnits.size()) {
            holder.unitTypeIcon.setVisibility(View.VISIBLE);
            holder.unitTypeText.setVisibility(View.VISIBLE);

            ArmyUnitType type = armyUnits.get(position / 2).getType();
            holder.unitTypeIcon.setImageResource(IconFactory.getResourceAttack(type));
            holder.unitTypeText.setText(StringsFactory.getDraftTitle(type));
        } else if (position / 2 > armyUnits.size() - 1) {
            holder.unitTypeIcon.setVisibility(View.INVISIBLE);
            holder.unitTypeText.setVisibility(View.INVISIBLE);
        }
    }

    // Even positions are dividers (unit type headers), odd positions are unit rows
    @Override
    public int getItemViewType(int position) {
        return position % 2 == 0 ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Each unit gets one header and one split row, plus a blank trailing header: 3 units give
        // 7 rows.
        return armyUnits.size() * 2 + 1;
    }

    /**
     * Holds the three group slots of a split row: the tappable icons and their counts.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        ImageView unitOne;
        ImageView unitTwo;
        ImageView unitThree;

        OpenSansTextView unitCountOne;
        OpenSansTextView unitCountTwo;
        OpenSansTextView unitCountThree;

        public VHItem(View itemView) {
            super(itemView);
            unitOne = itemView.findViewById(R.id.unitOne);
            unitTwo = itemView.findViewById(R.id.unitTwo);
            unitThree = itemView.findViewById(R.id.unitThree);

            unitCountOne = itemView.findViewById(R.id.unitCountOne);
            unitCountTwo = itemView.findViewById(R.id.unitCountTwo);
            unitCountThree = itemView.findViewById(R.id.unitCountThree);
        }

    }

    private class VHDivider extends RecyclerView.ViewHolder {

        ImageView unitTypeIcon;
        OpenSansTextView unitTypeText;

        public VHDivider(View itemView) {
            super(itemView);
            unitTypeIcon = itemView.findViewById(R.id.unitTypeIcon);
            unitTypeText = itemView.findViewById(R.id.unitTypeText);
        }

    }

}
