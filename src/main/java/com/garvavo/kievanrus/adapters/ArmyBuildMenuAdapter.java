/*
 * Shows a fixed list of five army building types as rows, each bound from game singletons: the
 * owned count comes from PlayerCountry, and the queued count and end date come from the
 * ArmyBuildingController held by GameEngineController. Row taps call
 * InteractiveController.approveAction, then pass the tapped type and its current adapter position
 * to the OnClickListener given at construction. The info button forwards taps only while
 * InteractiveController reports step 0. When the player country has no sea access, the shipyard
 * row is dimmed and a tap sends a sea access message through the context's EventListener instead.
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
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.interfaces.EventListener;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.ArrayList;

public class ArmyBuildMenuAdapter extends RecyclerView.Adapter<ArmyBuildMenuAdapter.ViewHolder> {

    /**
     * Row order is fixed by insertion order here, and position n shows entry n. getBuildingType,
     * onBindViewHolder and getItemCount all read this list, so adding a type here changes all
     * three at once.
     */
    private static final ArrayList<ArmyBuildType> menuItemTypes = new ArrayList<>();
    static {
        menuItemTypes.add(ArmyBuildType.STABLE);
        menuItemTypes.add(ArmyBuildType.BARRACKS);
        menuItemTypes.add(ArmyBuildType.SHIPYARD);
        menuItemTypes.add(ArmyBuildType.FORGE);
        menuItemTypes.add(ArmyBuildType.WORKSHOP);
    }

    private LayoutInflater mInflater;

    /**
     * Called directly on every build and info tap, so it must be non-null.
     */
    private OnClickListener mListener;
    public interface OnClickListener {
        void buildButtonClicked(ArmyBuildType type, int position);
        void infoButtonClicked(ArmyBuildType type);
    }

    /**
     * Maps a row position to its building type. Positions outside 0 to 4 throw
     * IndexOutOfBoundsException from the list.
     */
    public ArmyBuildType getBuildingType(int position) {
        return menuItemTypes.get(position);
    }

    public ArmyBuildMenuAdapter(Context context, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_army_build_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The position indexes the static list directly; for example, position 2 yields SHIPYARD.
        final ArmyBuildType type = menuItemTypes.get(position);

        holder.buildTypeIcon.setImageResource(getResourceIconForType(type));

        PlayerCountry country = PlayerCountry.getInstance();
        holder.buildCount.setText(String.valueOf(country.getArmyBuildingByType(type).getAmount()));

        ArmyBuildingController armyBuildingController = GameEngineController.getInstance().getArmyBuildingController();
        // The queue size is a BigInteger, so the zero check below uses equals rather than ==,
        // which would compare references.
        BigInteger size = armyBuildingController.getQueueSize(type);
        // With nothing queued, the pending count and end date are set to GONE so they take no
        // space. Otherwise the count is shown with a plus sign; for example, a queue of 3 displays
        // +3.
        if(size.equals(BigInteger.ZERO)) {
            holder.buildingBuildCount.setVisibility(View.GONE);
            holder.buildTime.setVisibility(View.GONE);
        } else {
            holder.buildingBuildCount.setVisibility(View.VISIBLE);
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildingBuildCount.setText(new StringBuilder("+" + size));
            holder.buildTime.setText(new StringBuilder(armyBuildingController.getEndDate(type)));
        }

        // Info taps are wired only at interactive step 0. At any other step the button is made
        // non-clickable instead.
        if(InteractiveController.getInstance().getStep() == 0) {
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.infoButtonClicked(type);
                }
            });
        } else {
            holder.infoButton.setClickable(false);
        }

        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                InteractiveController.getInstance().approveAction();
                mListener.buildButtonClicked(type, holder.getAdapterPosition());
                delayedReset();
            }
        });

        // For the shipyard without sea access, the listener set above is replaced by one that only
        // shows a message, so no build callback fires for this row. Alpha 0.5 marks the row as
        // unavailable.
        if(type == ArmyBuildType.SHIPYARD && !PlayerCountry.getInstance().isSeaAccess()) {
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("message", GameEngineController.getContext().getString(R.string.countries_sea_access));
                    // The message goes out under the key message, and only when the engine's
                    // context implements EventListener; otherwise the tap does nothing.
                    if(GameEngineController.getContext() instanceof EventListener) {
                        ((EventListener) GameEngineController.getContext()).onEvent(EventType.PERSON_INFO, args);
                    }
                }
            });
        } else {
            // Alpha and listener are set explicitly on this branch because a recycled holder may
            // last have shown the dimmed shipyard row.
            holder.itemView.setAlpha(1.0f);
            holder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    InteractiveController.getInstance().approveAction();
                    // The position is read at tap time through getAdapterPosition rather than the
                    // bound position, so it reflects any row moves since binding.
                    mListener.buildButtonClicked(type, holder.getAdapterPosition());
                    delayedReset();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView buildTypeIcon;
        ImageButton infoButton;
        OpenSansButton buildButton;
        OpenSansTextView buildCount, buildingBuildCount, buildTime;

        public ViewHolder(View itemView) {
            super(itemView);
            buildTypeIcon = (ImageView) itemView.findViewById(R.id.buildTypeIcon);
            infoButton = (ImageButton) itemView.findViewById(R.id.infoButton);
            buildButton = (OpenSansButton) itemView.findViewById(R.id.buildButton);
            buildCount = (OpenSansTextView) itemView.findViewById(R.id.buildCount);
            buildingBuildCount = (OpenSansTextView) itemView.findViewById(R.id.buildingBuildCount);
            buildTime = (OpenSansTextView) itemView.findViewById(R.id.buildTime);
        }
    }

    @NonNull
    private int getResourceIconForType(ArmyBuildType type) {
        // Returns the drawable for each of the five listed building types. Any other type falls to
        // the default and yields 0.
        switch (type) {
            case STABLE: return R.drawable.ic_build_stable;

            case BARRACKS: return R.drawable.ic_build_barracks;

            case FORGE: return R.drawable.ic_build_forge;

            case SHIPYARD: return R.drawable.ic_build_shipyard;

            case WORKSHOP: return R.drawable.ic_build_workshop;

            default: return 0;
        }
    }
}
