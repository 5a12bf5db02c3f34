/*
 * Binds the army maintenance block inside a row held by ViewHolderMaintenance, for adapters that
 * call the static onBindViewHolder. The block shows only when the player has both a positive army
 * count and a positive gold cost. In that case either the next maintenance date or a pay button is
 * visible, depending on whether days left is above zero, and the cost line is filled in.
 */
package com.garvavo.kievanrus.adapters;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class MaintenanceAdapterPart {

    public static void onBindViewHolder(final ViewHolderMaintenance myViewHolder) {

        final PlayerCountry playerCountry = PlayerCountry.getInstance();

        if (playerCountry.getArmyCount().compareTo(BigDecimal.ZERO) > 0 &&
                playerCountry.getMaintenanceGoldCost().compareTo(BigDecimal.ZERO) > 0) {

            // With days left above zero, the date is shown and the button hidden. At zero or
            // below, the button replaces the date and calls payMaintenanceArmy() on click; the
            // listener is attached again on every bind.
            if (playerCountry.getMaintenanceDaysLeftArmy() > 0) {
                myViewHolder.maintenanceDate.setVisibility(View.VISIBLE);
                myViewHolder.maintenanceButton.setVisibility(View.GONE);
                myViewHolder.maintenanceDate.setText(playerCountry.getMaintenanceDateText());
            } else {
                myViewHolder.maintenanceDate.setVisibility(View.GONE);
                myViewHolder.maintenanceButton.setVisibility(View.VISIBLE);
                myViewHolder.maintenanceButton.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        playerCountry.payMaintenanceArmy();
                    }
                });
            }

            myViewHolder.maintenanceLayout.setVisibility(View.VISIBLE);
            // The cost is raised to at least 1 and rounded to one decimal place with half-even
            // rounding, so 0.4 shows as 1.0 and 2.45 as 2.4.
            myViewHolder.desertionCost.setText(NumberHelp.get(playerCountry.getMaintenanceGoldCost().max(BigDecimal.ONE).setScale(1, BigDecimal.ROUND_HALF_EVEN)));
        } else {
            // When either value is zero or below, the whole block is hidden, including on a
            // recycled row that showed it before.
            myViewHolder.maintenanceLayout.setVisibility(View.GONE);
        }
    }

    public static class ViewHolderMaintenance extends RecyclerView.ViewHolder {
        LinearLayout maintenanceLayout;
        OpenSansTextView maintenanceDate;

        OpenSansTextView desertionCost;
        OpenSansButton maintenanceButton;

        public ViewHolderMaintenance(View itemView) {
            super(itemView);

            maintenanceLayout = itemView.findViewById(R.id.maintenanceLayout);
            maintenanceDate = itemView.findViewById(R.id.maintenanceDate);
            desertionCost = itemView.findViewById(R.id.desertionCost);
            maintenanceButton = itemView.findViewById(R.id.maintenanceButton);
        }
    }
}
