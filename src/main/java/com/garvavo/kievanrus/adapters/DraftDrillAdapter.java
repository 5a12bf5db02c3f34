/*
 * RecyclerView adapter for the unit-drill menu. It shows a text header row at position 0, six unit
 * rows at positions 1 to 6 in the fixed order of the static menuItemTypes list, and a maintenance
 * row at position 7 bound by MaintenanceAdapterPart. Each unit row shows the player's unit level,
 * a unit icon and a ground or sea badge. When DrillLevelController reports an end date, the row
 * also shows that date and an instant button. Taps go either to DrillMenuOnClickListener or to an
 * INSTANT_BUILD event through GameEngineController.onEvent.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DrillLevelController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class DraftDrillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;

    private static final ArrayList<ArmyUnitType> menuItemTypes = new ArrayList<>();

    static {
        menuItemTypes.add(ArmyUnitType.SWORDSMAN);
        menuItemTypes.add(ArmyUnitType.SPEARMAN);
        menuItemTypes.add(ArmyUnitType.ARCHER);
        menuItemTypes.add(ArmyUnitType.HORSEMAN);
        menuItemTypes.add(ArmyUnitType.SIEGE_WEAPON);
        menuItemTypes.add(ArmyUnitType.WARSHIP);
    }

    private DrillMenuOnClickListener mListener;

    /**
     * Receives the unit type for a row tap when no drill is running, and for an info-button tap.
     */
    public interface DrillMenuOnClickListener {
        void onUnitClicked(ArmyUnitType type);
        void onInfoClicked(ArmyUnitType type);
    }

    public DraftDrillAdapter(Context context, DrillMenuOnClickListener listener) {
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is the maintenance row and type 2 is the static header from rv_item_drill_text.
        // Any other type gets the drill row layout.
        switch (viewType) {
            case 1:
                View view = mInflater.inflate(R.layout.rv_item_draft_maintenance, parent, false);

                final MaintenanceAdapterPart.ViewHolderMaintenance holder = new MaintenanceAdapterPart.ViewHolderMaintenance(view);

                // The pay label is set on the timer 100 ms after the holder is created.
                TimerController.postDelayed(() -> holder.maintenanceButton.setText(R.string.desertion_pay), 100);
                return holder;
            case 2:
                View viewZero = mInflater.inflate(R.layout.rv_item_drill_text, parent, false);
                return new EmptyHolder(viewZero);
        }

        View drill = mInflater.inflate(R.layout.rv_item_drill_menu, parent, false);
        return new ViewHolder(drill);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header (type 2) is never bound because its layout carries no data.
        switch (holder.getItemViewType()) {
            case 0:
                onBindDrillViewHolder((ViewHolder) holder, position);
                break;
            case 1:
                MaintenanceAdapterPart.onBindViewHolder((MaintenanceAdapterPart.ViewHolderMaintenance) holder);
                break;
        }
    }

    public void onBindDrillViewHolder(ViewHolder holder, int position) {
        // Unit rows start after the header at position 0, so position 1 maps to SWORDSMAN and
        // position 6 to WARSHIP.
        final ArmyUnitType type = menuItemTypes.get(position - 1);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        DrillLevelController drillLevelController = GameEngineController.getInstance().getDrillLevelController();
        ArmyUnit playerUnit = playerCountry.getArmyUnitByType(type);

        holder.unitLevel.setText(String.valueOf(playerUnit.getLevel()));

        // Read once per bind; the click handler below keeps using this value until the row is
        // bound again.
        final String endDate = drillLevelController.getEndDate(type);

        holder.drillTypeIcon.setImageResource(IconFactory.getResourceAttack(type));

        // Warship is only dimmed without sea access; its click listeners are still attached.
        if (type == ArmyUnitType.WARSHIP && !PlayerCountry.getInstance().isSeaAccess()) {
            holder.itemView.setAlpha(0.5f);
        } else {
            holder.itemView.setAlpha(1f);
        }

        if (type == ArmyUnitType.WARSHIP) {
            holder.drillTypeRound.setImageResource(R.drawable.ic_traning_sea);
        } else {
            holder.drillTypeRound.setImageResource(R.drawable.ic_traning_ground);
        }

        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // With no running drill, a tap reports the unit to the listener. While a drill is
                // running, the tap raises the same INSTANT_BUILD event as the instant button.
                if (endDate.isEmpty()) {
                    mListener.onUnitClicked(type);
                } else {
                    GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).bool(true).get());
                }
            }
        });

        holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).bool(true).get());
            }
        });

        holder.infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                mListener.onInfoClicked(type);
            }
        });

        // An empty end date means no drill is running, so the row shows the unit's draft title
        // without the time background and hides the instant button.
        if (endDate.isEmpty()) {
            holder.buildTime.setText(StringsFactory.getDraftTitle(type));
            holder.buildTime.setBackground(null);
            holder.buildInstantButton.setVisibility(View.GONE);
        } else {
            holder.buildTime.setText(endDate);
            holder.buildTime.setBackgroundDrawable(GameEngineController.getDrawable(R.drawable.bg_textview_build_time));
            holder.buildInstantButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Six units plus the header and maintenance rows, so 8.
        return menuItemTypes.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header (type 2), 1 to 6 are units (type 0), and 7 or later is
        // maintenance (type 1).
        if (position == 0)
            return 2;
        if (position < 7)
            return 0;

        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView drillTypeIcon;
        ImageView drillTypeRound;
        OpenSansTextView unitLevel;
        ImageView infoButton;
        OpenSansTextView buildTime;
        ImageView buildInstantButton;

        public ViewHolder(View itemView) {
            super(itemView);
            drillTypeIcon = (ImageView) itemView.findViewById(R.id.drillTypeIcon);
            unitLevel = (OpenSansTextView) itemView.findViewById(R.id.unitLevel);
            infoButton = (ImageView) itemView.findViewById(R.id.infoButton);
            buildTime = (OpenSansTextView) itemView.findViewById(R.id.buildTime);
            buildInstantButton = (ImageView) itemView.findViewById(R.id.buildInstantButton);
            drillTypeRound = (ImageView) itemView.findViewById(R.id.drillTypeRound);
        }
    }

    /**
     * Holder for the header row; it looks up no views because binding never changes that row.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }
}
