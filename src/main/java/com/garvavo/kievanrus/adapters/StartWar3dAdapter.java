/*
 * Lists, per unit type, how the player's army compares with an enemy's before a battle. The
 * constructor keeps, in ArmyUnitType declaration order, only the types that at least one side
 * holds a positive count of. Each row then shows both counts and a progress bar set to the
 * player's percentage share of the combined strength for that type. Player strength uses the
 * player country's own upgraded stats for the type, while enemy strength comes from a unit built
 * with the enemy id.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

public class StartWar3dAdapter extends RecyclerView.Adapter<StartWar3dAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private HashMap<ArmyUnitType, BigInteger> playerArmy;
    private HashMap<ArmyUnitType, BigInteger> enemyArmy;
    /**
     * Country id that the enemy ArmyUnit instances are created with in onBindViewHolder.
     */
    private int mEnemyId;

    /**
     * Row list fixed at construction; later changes to the maps alter shown values but never add
     * or remove rows.
     */
    private final ArrayList<ArmyUnitType> menuItemTypes = new ArrayList<>();

    public StartWar3dAdapter(Context context, HashMap<ArmyUnitType, BigInteger> playerArmy,
                             HashMap<ArmyUnitType, BigInteger> enemyArmy, int enemyId) {
        this.mInflater = LayoutInflater.from(context);
        this.playerArmy = playerArmy;
        this.enemyArmy = enemyArmy;
        this.mEnemyId = enemyId;

        for (ArmyUnitType type : ArmyUnitType.values()) {
            // && binds tighter than ||, so a type qualifies when either side has a positive count.
            if (playerArmy.containsKey(type) && playerArmy.get(type).compareTo(BigInteger.ZERO) > 0 ||
                    enemyArmy.containsKey(type) && enemyArmy.get(type).compareTo(BigInteger.ZERO) > 0) {
                menuItemTypes.add(type);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.rv_item_start_war3d_power, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ArmyUnitType type = menuItemTypes.get(position);

        BigDecimal strengthPlayer = BigDecimal.ZERO;
        BigDecimal strengthEnemy = BigDecimal.ZERO;

        BigInteger amountPlayer = playerArmy.get(type);
        BigInteger amountEnemy = enemyArmy.get(type);

        // A side without this type counts as zero for display.
        if (amountPlayer == null) amountPlayer = BigInteger.ZERO;
        if (amountEnemy == null) amountEnemy = BigInteger.ZERO;

        holder.playerUnit.setImageResource(IconFactory.getResourceAttack(type));
        holder.enemyUnit.setImageResource(IconFactory.getResourceAttack(type));
        holder.enemyUnitCount.setText(NumberHelp.get(amountEnemy));

        // Strength stays zero for a side that lacks the type. The count is wrapped in a temporary
        // ArmyUnit, but the per-unit strength comes from the player's own unit of this type in
        // PlayerCountry, with level and officers. That value is truncated to a whole number before
        // multiplying, so 5 units at 2.7 give 10.
        if (playerArmy.containsKey(type)) {
            ArmyUnit playerUnit = new ArmyUnit(PlayerCountry.getInstance().getId(), type,
                    String.valueOf(playerArmy.get(type)), ArmyUnitFactory.getDefaultStrengthForType(type));
            strengthPlayer = new BigDecimal(playerUnit.getAmount())
                    .multiply(PlayerCountry.getInstance().getArmyUnitByType(type).getStrengthWithLevelAndOfficers()
                            .setScale(0, BigDecimal.ROUND_DOWN));
        }

        if (enemyArmy.containsKey(type)) {
            ArmyUnit enemyUnit = new ArmyUnit(mEnemyId, type,
                    String.valueOf(enemyArmy.get(type)), ArmyUnitFactory.getDefaultStrengthForType(type));
            // Enemy per-unit strength comes from the temporary unit itself, with level only, and
            // is also truncated before multiplying.
            strengthEnemy = new BigDecimal(enemyUnit.getAmount())
                    .multiply(new BigDecimal(enemyUnit.getStrengthWithLevel())
                            .setScale(0, BigDecimal.ROUND_DOWN));
        }

        holder.playerUnitCount.setText(NumberHelp.get(amountPlayer));
        // The player's share of combined strength, rounded down: 300 against 100 gives 75. The
        // combined strength must be nonzero, since BigDecimal.divide throws ArithmeticException on
        // a zero divisor.
        holder.progress.setProgress(strengthPlayer.multiply(BigDecimal.valueOf(100))
                .divide(strengthPlayer.add(strengthEnemy), 0, BigDecimal.ROUND_DOWN)
                .intValue());

        // Both backgrounds are set in each branch because recycled holders keep the previous row's
        // images; warships get the water background, every other type the ground one.
        if (type == ArmyUnitType.WARSHIP) {
            holder.playerBackground.setImageResource(R.drawable.ic_start_war3d_water_unit);
            holder.enemyBackground.setImageResource(R.drawable.ic_start_war3d_water_unit);
        } else {
            holder.playerBackground.setImageResource(R.drawable.ic_start_war3d_ground_unit);
            holder.enemyBackground.setImageResource(R.drawable.ic_start_war3d_ground_unit);
        }
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView playerBackground;
        ImageView enemyBackground;

        ImageView playerUnit;
        ImageView enemyUnit;

        ProgressBar progress;

        OpenSansTextView playerUnitCount;
        OpenSansTextView enemyUnitCount;

        public ViewHolder(View itemView) {
            super(itemView);

            playerBackground = itemView.findViewById(R.id.playerBackground);
            enemyBackground = itemView.findViewById(R.id.enemyBackground);

            playerUnit = itemView.findViewById(R.id.playerUnit);
            enemyUnit = itemView.findViewById(R.id.enemyUnit);

            progress = itemView.findViewById(R.id.progress);

            playerUnitCount = itemView.findViewById(R.id.playerUnitCount);
            enemyUnitCount = itemView.findViewById(R.id.enemyUnitCount);
        }
    }

}
