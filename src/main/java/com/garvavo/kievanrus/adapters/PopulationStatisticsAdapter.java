/*
 * Fills the population tab of the statistics screen with one header row followed by one row per
 * population segment. getItemViewType marks position 0 as the header, and onCreateViewHolder
 * inflates a different layout for each type. onBindViewHolder tells the two apart by holder class
 * and routes to a configure method. All values come from the PlayerCountry singleton at bind time.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

/**
 * Recycler View adapter for Statistics : Population Tab
 **/
public class PopulationStatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type constants are used only to pick a layout in onCreateViewHolder; binding
     * decides by holder class instead.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Six segments in display order; row n shows menuItemTypes.get(n - 1).
     */
    private static final ArrayList<PopulationSegmentType> menuItemTypes = new ArrayList<>();

    static {
        menuItemTypes.add(PopulationSegmentType.PEASANTS);
        menuItemTypes.add(PopulationSegmentType.ARTISANS);
        menuItemTypes.add(PopulationSegmentType.WARRIORS);
        menuItemTypes.add(PopulationSegmentType.MERCHANTS);
        menuItemTypes.add(PopulationSegmentType.SPIES);
        menuItemTypes.add(PopulationSegmentType.SABOTEURS);
    }

    private LayoutInflater mInflater;
    /**
     * Kept so that item binding can format the segment count through a string resource.
     */
    private Context context;

    public PopulationStatisticsAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = mInflater.inflate(R.layout.rv_header_population_statistics, parent, false);
            return new VHHeader(view);
        } else {
            view = mInflater.inflate(R.layout.rv_item_population_statistics, parent, false);
            return new VHItem(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A holder's class matches the view type it was created for, so each position reaches the
        // right configure method.
        if (holder instanceof VHItem) {
            configureVHItemHolder((VHItem) holder, position);
        } else if (holder instanceof VHHeader) {
            configureVHHeaderHolder((VHHeader) holder);
        }
    }

    private void configureVHHeaderHolder(VHHeader holder) {
        // Header will only contain value of total population
        long population = PlayerCountry.getInstance().getMainResources().getPopulation().longValue();
        NumberHelp.set(holder.statisticValue, population);
    }

    private void configureVHItemHolder(VHItem holder, int position) {

        // Subtract 1 position due to header
        PopulationSegmentType type = menuItemTypes.get(position - 1);
        holder.populationTypeIcon.setImageResource(IconFactory.getStatisticPopulation(type));
        holder.populationTypeTitle.setText(StringsFactory.getPopulationTitle(type));

        // Under right-to-left layout the title's bottom margin is set to 0 on the existing layout
        // params, which changes that view's params in place.
        if (GameEngineController.isRtl()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.populationTypeTitle.getLayoutParams();
            lp.bottomMargin = 0;
        }

        PopulationSegment segment = PlayerCountry.getInstance().getSegmentByType(type);
        // The formatted count is placed inside the population_segment_holder string rather than
        // shown bare.
        holder.statisticValue.setText(context.getString(R.string.population_segment_holder, NumberHelp.get(segment.getCount())));
    }

    @Override
    public int getItemCount() {
        // Six segments plus the header give 7 rows.
        return menuItemTypes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // If HEADER
        if (position == 0) {
            return TYPE_HEADER;
        }
        // If ITEM
        return TYPE_ITEM;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        ImageView populationTypeIcon;
        OpenSansTextView populationTypeTitle;
        OpenSansTextView statisticValue;

        public VHItem(View itemView) {
            super(itemView);
            this.populationTypeIcon = itemView.findViewById(R.id.populationTypeIcon);
            this.populationTypeTitle = itemView.findViewById(R.id.populationTypeTitle);
            this.statisticValue = itemView.findViewById(R.id.statisticValue);
        }
    }

    public class VHHeader extends RecyclerView.ViewHolder {
        OpenSansTextView statisticValue;

        public VHHeader(View itemView) {
            super(itemView);
            this.statisticValue = itemView.findViewById(R.id.statisticValue);
        }
    }

}
