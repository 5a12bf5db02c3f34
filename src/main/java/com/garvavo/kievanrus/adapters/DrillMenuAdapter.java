/*
 * Fills a fixed six-row drill menu, one row per army unit type in the order set by the static
 * block. Each bind reads the unit's level from the PlayerCountry singleton and the training end
 * date from the drill level controller held by GameEngineController. An empty end date hides the
 * timer and the instant button, and a row tap then goes to the DrillMenuOnClickListener. A
 * non-empty end date shows both, and a row tap or instant-button tap posts an INSTANT_BUILD event
 * to the game engine instead. The info button always goes to the listener.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DrillLevelController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class DrillMenuAdapter extends RecyclerView.Adapter<DrillMenuAdapter.ViewHolder> {

    /**
     * Static row order shared by every instance; a row's position indexes this list, so
     * getItemCount is its size and adding a type here adds a row.
     */
    private static final ArrayList<ArmyUnitType> menuItemTypes;

    static {
        menuItemTypes = new ArrayList<>();
        menuItemTypes.add(ArmyUnitType.SWORDSMAN);
        menuItemTypes.add(ArmyUnitType.SPEARMAN);
        menuItemTypes.add(ArmyUnitType.ARCHER);
        menuItemTypes.add(ArmyUnitType.HORSEMAN);
        menuItemTypes.add(ArmyUnitType.SIEGE_WEAPON);
        menuItemTypes.add(ArmyUnitType.WARSHIP);
    }

    private LayoutInflater mInflater;
    private DrillMenuOnClickListener mListener;

    public DrillMenuAdapter(Context context, DrillMenuOnClickListener mListener) {
        this.mListener = mListener;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_drill_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The type is taken from the holder's current adapter position rather than the position
        // argument. The listeners below capture this type and the end date as finals, so a row's
        // taps act on the values read at its last bind.
        final ArmyUnitType type = menuItemTypes.get(holder.getAdapterPosition());
        PlayerCountry country = PlayerCountry.getInstance();
        DrillLevelController controller = GameEngineController.getInstance().getDrillLevelController();
        ArmyUnit armyUnit = country.getArmyUnitByType(type);
        holder.unitLevel.setText(String.valueOf(armyUnit.getLevel()) );
        // An empty string means no training is running for this type; it decides both the tap
        // routing below and the visibility block at the end.
        final String endDate = controller.getEndDate(type);
        holder.drillTypeIcon.setImageResource(IconFactory.getResourceAttack(type));
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // With no timer the tap opens the unit through the listener; otherwise it asks for
                // instant completion of the running training, sending the same event the instant
                // button sends.
                if (endDate.isEmpty()){
                    mListener.onUnitClicked(type);
                }else {
                    Bundle instantBuildBundle = new Bundle();
                    // The type goes in as its string form rather than the enum value, and training
                    // is flagged true.
                    instantBuildBundle.putSerializable("resourceType", String.valueOf(type));
                    instantBuildBundle.putBoolean("training", true);
                    GameEngineController.getInstance().onEvent(EventType.INSTANT_BUILD, instantBuildBundle);
                }
                delayedReset();
            }
        });

        holder.buildInstantButton.setOnClickListener(
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        Bundle instantBuildBundle = new Bundle();
                        instantBuildBundle.putSerializable("resourceType", String.valueOf(type));
                        instantBuildBundle.putBoolean("training", true);
                        GameEngineController.getInstance().onEvent(EventType.INSTANT_BUILD, instantBuildBundle);
                        delayedReset();
                    }
                }
        );

        // Uses a plain View.OnClickListener rather than OnOneClickListener, and it calls no reset
        // afterwards.
        holder.infoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onInfoClicked(type);
                    }
                }
        );

        // Both branches set every visibility because recycled holders keep whatever their previous
        // row set. INVISIBLE keeps the time view's space in the layout, while GONE removes the
        // instant button from it entirely.
        if (endDate.isEmpty()) {
            holder.buildTime.setVisibility(View.INVISIBLE);
            holder.buildInstantButton.setVisibility(View.GONE);
        } else {
            holder.buildTime.setText(endDate);
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildInstantButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView drillTypeIcon;
        ImageView buildInstantButton;
        ImageButton infoButton;
        OpenSansTextView unitLevel;
        OpenSansTextView buildTime;

        public ViewHolder(View itemView) {
            super(itemView);

            drillTypeIcon = itemView.findViewById(R.id.drillTypeIcon);
            unitLevel = itemView.findViewById(R.id.unitLevel);
            infoButton = itemView.findViewById(R.id.infoButton);
            buildTime = itemView.findViewById(R.id.buildTime);
            buildInstantButton = itemView.findViewById(R.id.buildInstantButton);
        }
    }

    /**
     * Callbacks supplied by the hosting screen; each receives the tapped row's unit type.
     */
    public interface DrillMenuOnClickListener {
        void onUnitClicked(ArmyUnitType type);
        void onInfoClicked(ArmyUnitType type);
    }
}
