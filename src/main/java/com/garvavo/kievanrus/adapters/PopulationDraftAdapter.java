/*
 * Shows a fixed three-row list (warriors, spies and saboteurs) in the draft tab of the population
 * screen. Each row reads its live count from the PlayerCountry singleton when bound. Taps on the
 * row or on its info button are passed to the caller's OnClickListener along with the row's
 * segment type.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

/**
 * Recycler View adapter for Population : Draft Tab
 **/
public class PopulationDraftAdapter extends RecyclerView.Adapter<PopulationDraftAdapter.ViewHolder> {

    /**
     * Callbacks receive the segment type of the tapped row, not its position.
     */
    public interface OnClickListener {

        void onItemClicked(PopulationSegmentType populationType);

        void onInfoButtonClicked(PopulationSegmentType populationType);

    }

    /**
     * Static and fixed, so the list order is the row order, and getItemCount is always 3.
     */
    private static final ArrayList<PopulationSegmentType> menuItemTypes = new ArrayList<>();

    static {
        menuItemTypes.add(PopulationSegmentType.WARRIORS);
        menuItemTypes.add(PopulationSegmentType.SPIES);
        menuItemTypes.add(PopulationSegmentType.SABOTEURS);
    }

    private OnClickListener mListener;
    private LayoutInflater mInflater;

    public PopulationDraftAdapter(Context context, OnClickListener listener) {
        // The inflater is built once from the given context and reused for every row.
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the round build-item layout; ViewHolder hides the parts that do not apply to
        // drafting.
        View view = mInflater.inflate(R.layout.rv_item_build_round, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PopulationSegmentType type = menuItemTypes.get(position);
        holder.buildTypeIcon.setImageResource(IconFactory.getStatisticPopulation(type));
        // The count is read from the singleton at bind time, so a row refreshes only when the
        // adapter rebinds it.
        PopulationSegment segment = PlayerCountry.getInstance().getSegmentByType(type);
        NumberHelp.set(holder.buildCount, segment.getCount());
        // OnOneClickListener wraps the callback, and the type captured here is the one bound to
        // this holder, replaced on each rebind.
        holder.infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                mListener.onInfoButtonClicked(type);
            }
        });
        // The layout's buildTime view shows the segment title here, and its background is cleared
        // so it reads as plain text.
        holder.buildTime.setText(StringsFactory.getPopulationTitle(type));
        holder.buildTime.setBackground(null);
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                mListener.onItemClicked(type);
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItemTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView buildTypeIcon;
        ImageView infoButton;
        OpenSansTextView buildCount;
        OpenSansTextView buildTime;

        public ViewHolder(View itemView) {
            super(itemView);
            this.buildTypeIcon = itemView.findViewById(R.id.buildTypeIcon);
            this.infoButton = itemView.findViewById(R.id.infoButton);
            this.buildCount = itemView.findViewById(R.id.buildCount);
            this.buildTime = itemView.findViewById(R.id.buildTime);
            // The instant-build button never applies to these rows and is hidden once, when the
            // holder is created.
            itemView.findViewById(R.id.buildInstantButton).setVisibility(View.GONE);
            buildCount.setVisibility(View.VISIBLE);
            buildTime.setVisibility(View.VISIBLE);
        }
    }

}
