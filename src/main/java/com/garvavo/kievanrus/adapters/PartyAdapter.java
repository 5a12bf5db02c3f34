/*
 * Builds its rows from the PartyType enum rather than from a list of its own: the item count and
 * each row's type come from PartyType.values(), and each bind asks PartyController whether that
 * party is running. Taps on the icon or on the round go to the listener with the row's type, while
 * the instant button posts INSTANT_BUILD through GameEngineController. Because the adapter keeps
 * no data, a rebind is enough to pick up a party that has started or ended, since it reads the
 * controller again.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.PartyController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.factories.PartyFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * One round tile per party type, in PartyType order (the order HighlightController counts
 * positions in). A running party shows its end date and the instant-finish button.
 */
public class PartyAdapter extends RecyclerView.Adapter<PartyAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Called with the tapped row's type; it is never checked for null, so the constructor must be
     * given one.
     */
    private final OnClickListener mListener;

    public interface OnClickListener {
        void partyItemClicked(PartyType partyType);
    }

    public PartyAdapter(Context context, OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_build_round, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position is used directly as the enum ordinal, so position 0 is the first PartyType
        // constant; getItemCount returns values().length, which keeps every position in range.
        final PartyType type = PartyType.values()[position];
        PartyController controller = PartyController.getInstance();

        holder.buildTypeIcon.setImageResource(PartyFactory.getIcon(type));
        holder.title.setText(PartyFactory.getName(type));

        // Both states set every view, because holders are recycled.
        if (controller.getDaysLeft(type) > 0) {
            // Any days left above zero count as running; zero or a negative value hides both the
            // date and the instant button.
            holder.buildTime.setText(controller.getEndDate(type));
            holder.buildTime.setVisibility(View.VISIBLE);
            holder.buildInstantButton.setVisibility(View.VISIBLE);
        } else {
            holder.buildTime.setVisibility(View.GONE);
            holder.buildInstantButton.setVisibility(View.GONE);
        }

        // One listener serves both the icon and the round, so the two act the same. It is made on
        // every bind and captures this row's final type, so a recycled holder reports its new type
        // and not the old one.
        OnOneClickListener partyClickListener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                mListener.partyItemClicked(type);
            }
        };
        holder.buildTypeIcon.setOnClickListener(partyClickListener);
        holder.buildRound.setOnClickListener(partyClickListener);

        holder.buildInstantButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The party is passed by its enum name in the bundle's type entry, not by its
                // position.
                GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(type.name()).get());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is fixed by the enum, so adding a PartyType constant adds a tile.
        return PartyType.values().length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView buildTypeIcon, buildRound, buildInstantButton;
        OpenSansTextView title, buildTime;

        public ViewHolder(View itemView) {
            super(itemView);
            buildTypeIcon = itemView.findViewById(R.id.buildTypeIcon);
            buildRound = itemView.findViewById(R.id.buildRound);
            buildInstantButton = itemView.findViewById(R.id.buildInstantButton);
            title = itemView.findViewById(R.id.storageTitle);
            buildTime = itemView.findViewById(R.id.buildTime);
            // The title is made visible once per holder, because no bind ever changes its
            // visibility.
            title.setVisibility(View.VISIBLE);
            // Parties have no info dialog.
            itemView.findViewById(R.id.infoButton).setVisibility(View.GONE);
        }
    }
}
