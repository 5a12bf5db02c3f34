/*
 * RecyclerView adapter for a menu of campaign filter types, where each row shows a title and an
 * icon picked by type and reports its type to the listener when tapped. The types come from a
 * fixed sequence of 22 entries built in the constructor, and every entry equal to skipType is then
 * removed. Each new ViewHolder reads the icon size and item width the constructor stored, so all
 * rows share those dimensions. Names and icons come from two switches that send any type they
 * don't list to the "all" resources.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.CampaignItemType;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class MilitaryCampaignsMenuItemAdapter extends RecyclerView.Adapter<MilitaryCampaignsMenuItemAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private OnClickListener mListener;

    /**
     * Row order and count come from this list; onBindViewHolder and the click lambda both index it
     * by adapter position.
     */
    private final ArrayList<CampaignItemType> itemTypesList;
    /**
     * Pixel sizes passed to the constructor and applied to every row when its holder is created.
     */
    private int iconWidth;
    private int iconHeight;
    private int iconSelectedWidth;

    public interface OnClickListener {
        void actionButtonClicked(CampaignItemType type);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        OpenSansTextView itemTitle;
        ImageView itemIcon;
        View campaignItem;

        public ViewHolder(View itemView) {
            super(itemView);
            campaignItem = itemView.findViewById(R.id.campaignItem);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            itemIcon = itemView.findViewById(R.id.campaignItemIcon);

            // Each icon gets the fixed width and height, and FIT_XY stretches the image to fill
            // that box whatever its aspect ratio.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
            itemIcon.setLayoutParams(params);
            itemIcon.setScaleType(ImageView.ScaleType.FIT_XY);

            // The clickable item gets the given width, and its height follows its content.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(iconSelectedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            campaignItem.setLayoutParams(params1);
        }
    }

    public MilitaryCampaignsMenuItemAdapter(Context context, OnClickListener listener,
                                            int width, int height, int selectedWidth, CampaignItemType skipType) {
        mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.iconWidth = width;
        this.iconHeight = height;
        this.iconSelectedWidth = selectedWidth;
        itemTypesList = new ArrayList<>();
        // The list repeats COLONIZERS, AMBASSADORS, ALL, ARMY, AGENTS, ENEMY_ARMIES three times
        // and then the first four once more, giving 22 entries before filtering.
        itemTypesList.add(CampaignItemType.COLONIZERS);
        itemTypesList.add(CampaignItemType.AMBASSADORS);
        itemTypesList.add(CampaignItemType.ALL);
        itemTypesList.add(CampaignItemType.ARMY);
        itemTypesList.add(CampaignItemType.AGENTS);
        itemTypesList.add(CampaignItemType.ENEMY_ARMIES);
        itemTypesList.add(CampaignItemType.COLONIZERS);
        itemTypesList.add(CampaignItemType.AMBASSADORS);
        itemTypesList.add(CampaignItemType.ALL);
        itemTypesList.add(CampaignItemType.ARMY);
        itemTypesList.add(CampaignItemType.AGENTS);
        itemTypesList.add(CampaignItemType.ENEMY_ARMIES);
        itemTypesList.add(CampaignItemType.COLONIZERS);
        itemTypesList.add(CampaignItemType.AMBASSADORS);
        itemTypesList.add(CampaignItemType.ALL);
        itemTypesList.add(CampaignItemType.ARMY);
        itemTypesList.add(CampaignItemType.AGENTS);
        itemTypesList.add(CampaignItemType.ENEMY_ARMIES);
        itemTypesList.add(CampaignItemType.COLONIZERS);
        itemTypesList.add(CampaignItemType.AMBASSADORS);
        itemTypesList.add(CampaignItemType.ALL);
        itemTypesList.add(CampaignItemType.ARMY);

        // Walking backward lets remove(i) shift only entries already visited, whereas a forward
        // walk would skip the entry after each removal. With skipType ALL, 4 entries go and 18
        // stay; a null skipType matches nothing.
        for (int i = itemTypesList.size() - 1; i >= 0; i--) {
            if(itemTypesList.get(i).equals(skipType)) {
                itemTypesList.remove(i);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View menuItem = mInflater.inflate(R.layout.spinner_campaigns_item, parent, false);
        return new ViewHolder(menuItem);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The type decides both the label and the icon through the two switches below.
        holder.itemTitle.setText(getNameForType(itemTypesList.get(position)));
        holder.itemIcon.setImageResource(getIconForType(itemTypesList.get(position)));

        // The lambda captures the position from bind time and looks up the type when the tap
        // happens.
        holder.campaignItem.setOnClickListener(v -> mListener.actionButtonClicked(itemTypesList.get(position)));
    }

    @Override
    public int getItemCount() {
        return itemTypesList.size();
    }

    /**
     * Returns a string resource id; ALL, and any type missing from the cases, falls through to the
     * "all" label.
     */
    private int getNameForType(CampaignItemType type) {
        switch (type) {
            case COLONIZERS:
                return R.string.campaign_item_colonizers;
            case AMBASSADORS:
                return R.string.campaign_item_ambassadors;
            case ENEMY_ARMIES:
                return R.string.campaign_item_enemy_army;
            case AGENTS:
                return R.string.campaign_item_agents;
            case ARMY:
                return R.string.campaign_item_armies;
        }
        return R.string.campaign_item_all;
    }

    /**
     * Returns a drawable id in the same way, with ALL and any unlisted type getting the "all"
     * button image.
     */
    private int getIconForType(CampaignItemType type) {
        switch (type) {
            case COLONIZERS:
                return R.drawable.btn_campaign_colonizer;
            case AMBASSADORS:
                return R.drawable.btn_campaign_ambassador;
            case ENEMY_ARMIES:
                return R.drawable.btn_campaign_enemy_army;
            case AGENTS:
                return R.drawable.btn_campaign_agent;
            case ARMY:
                return R.drawable.btn_campaign_army;
        }
        return R.drawable.btn_campaign_all;
    }
}
