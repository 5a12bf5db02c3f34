/*
 * Builds a grouped resource list for a popup: three section headers, each followed by the resource
 * types in that group. initializeItems fills one mixed list of enum constants once, at
 * construction. onBindViewHolder styles a header row when the entry is an IndustryType, and
 * otherwise shows the player's amount of that resource and makes the row clickable. Clicks are
 * reported through UpdatesListener.recyclerViewClicked with the resource enum.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class RecyclerItemPopupAdapter extends RecyclerView.Adapter<RecyclerItemPopupAdapter.ViewHolder> {

    /**
     * Holds constants of several enum types in one list, so rows are told apart by identity
     * comparison with the three IndustryType headers.
     */
    private ArrayList<Enum> resourcesTypes;
    private LayoutInflater layoutInflater;

    public RecyclerItemPopupAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        initializeItems();
    }

    private void initializeItems() {
        resourcesTypes = new ArrayList<>();

        // The order is MILITARY, then all MilitaryBuildingType values, then FOSSIL with the
        // getResButGold array, then FOOD with all DomesticBuildingType values. The divider
        // arithmetic in onBindViewHolder depends on this order.
        resourcesTypes.add(IndustryType.MILITARY);
        resourcesTypes.addAll(Arrays.asList(MilitaryBuildingType.values()));


        resourcesTypes.add(IndustryType.FOSSIL);
        resourcesTypes.addAll(Arrays.asList(FossilBuildingType.getResButGold()));

        resourcesTypes.add(IndustryType.FOOD);
        resourcesTypes.addAll(Arrays.asList(DomesticBuildingType.values()));

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.additional_toolbar_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Header rows show a fixed icon and title and ignore the player's resource counts.
        if (resourcesTypes.get(position) == IndustryType.FOSSIL || resourcesTypes.get(position) == IndustryType.FOOD || resourcesTypes.get(position) == IndustryType.MILITARY) {

            if (resourcesTypes.get(position) == IndustryType.FOSSIL) {
                holder.icon.setImageResource(R.drawable.ic_trade_resources);
                holder.text.setText(R.string.production_type_fossil);
            } else if (resourcesTypes.get(position) == IndustryType.FOOD) {
                holder.icon.setImageResource(R.drawable.ic_trade_food);
                holder.text.setText(R.string.research_title_food);
            } else {
                holder.icon.setImageResource(R.drawable.ic_trade_equipment);
                holder.text.setText(R.string.production_type_military);
            }
            // Header rows clear their click listener and divider. Together, the two branches set
            // the same set of properties, so a holder recycled from one kind of row keeps no
            // styling from the other.
            holder.itemView.setOnClickListener(null);
            holder.divider.setVisibility(View.GONE);
            holder.background.setImageResource(R.drawable.resource_wood);
            holder.text.setTextColor(Color.rgb(69, 34, 0));
            holder.text.setTypeface(null, Typeface.BOLD);
            holder.text.setGravity(Gravity.CENTER);
            holder.mainView.setGravity(Gravity.CENTER);

        } else {
            Enum resourceType = resourcesTypes.get(position);
            // The trade icon is looked up by the enum constant's name, so every resource type
            // needs a matching entry in IconFactory.
            holder.icon.setImageResource(IconFactory.getResourceTrade(resourceType.name()));
            NumberHelp.set(holder.text, PlayerCountry.getInstance().getResourcesByType(resourceType));
            // The click passes the enum constant itself, not the position.
            holder.itemView.setOnClickListener(v -> UpdatesListener.recyclerViewClicked(resourceType));
            holder.text.setTypeface(null, Typeface.NORMAL);
            holder.background.setImageResource(android.R.color.transparent);
            holder.text.setTextColor(Color.WHITE);
            holder.text.setGravity(Gravity.CENTER_VERTICAL);
            holder.mainView.setGravity(Gravity.START);

            // The divider is hidden on the last row of each group. With M military types and F
            // fossil types, military rows run from 1 to M, the FOSSIL header is at M + 1, and
            // fossil rows run from M + 2 to M + F + 1. For example, with M = 3 and F = 4,
            // positions 3, 8 and the final row have no divider.
            if (position == MilitaryBuildingType.values().length || position == FossilBuildingType.getResButGold().length + 1 + MilitaryBuildingType.values().length || position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return resourcesTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private OpenSansTextView text;
        private ImageView divider;
        private ImageView background;
        private LinearLayout mainView;

        public ViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.dividerItem);
            background = itemView.findViewById(R.id.item_background);
            icon = itemView.findViewById(R.id.toolbarResourceIcon);
            text = itemView.findViewById(R.id.toolbarResourceText);
            mainView = itemView.findViewById(R.id.mainView);
        }
    }

}
