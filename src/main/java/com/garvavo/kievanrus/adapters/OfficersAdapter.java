/*
 * Shows a fixed menu of six officer kinds, one row each with an icon, a title and an info button.
 * Tapping the info button sends an info event carrying the officer's description and title;
 * tapping the row sends an officer rank event carrying the officer type's name. Rows index
 * straight into a static list, so display order and count come from that list alone.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class OfficersAdapter extends RecyclerView.Adapter<OfficersAdapter.ViewHolder> {

   private LayoutInflater mInflater;
    /**
     * Sets the display order of the rows; it is built once in the static block and shared by every
     * instance of the adapter.
     */
    private static final ArrayList<OfficerType> menuItemTypes;
    static
    {
        menuItemTypes = new ArrayList<>();
        menuItemTypes.add(OfficerType.NAVY_OFFICER);
        menuItemTypes.add(OfficerType.MILITARY_OFFICER);
        menuItemTypes.add(OfficerType.GENERAL_OFFICER);
        menuItemTypes.add(OfficerType.TRIBUTE_OFFICER);
        menuItemTypes.add(OfficerType.TRADE_OFFICER);
        menuItemTypes.add(OfficerType.BUILDING_OFFICER);
    }


    public OfficersAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_officer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listeners created below can capture it.
        final OfficerType type = menuItemTypes.get(position);
        holder.officerIcon.setImageResource(getResourceIconForType(type));
        holder.infoButton.setImageResource(R.drawable.btn_info);
        // Both listeners are set again on each bind, so a recycled holder always sends events for
        // the type it currently shows.
        holder.infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The info event bundle carries the description string resource as its message and
                // the officer title.
                GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(getInfoStringForType(type))
                        .title(StringsFactory.getTitleOfficer(type)).get());
            }
        });
        holder.tvBottom.setText(StringsFactory.getTitleOfficer(type));
        holder.itemView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // The rank event identifies the officer by its enum constant name.
                GameEngineController.onEvent(EventType.OFFICER_RANK, new BundleUtil().type(type.name()).get());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Always six, the size of the static list.
        return menuItemTypes.size();
    }

    /**
     * NAVY_OFFICER has no case and falls through to the navy icon, as would any type not listed.
     */
    private int getResourceIconForType(OfficerType type){
        switch (type){
            case MILITARY_OFFICER:      return R.drawable.ic_officer_military;
            case GENERAL_OFFICER:       return R.drawable.ic_officer_general;
            case TRIBUTE_OFFICER:       return R.drawable.ic_officer_tribute;
            case TRADE_OFFICER:         return R.drawable.ic_officer_trade;
            case BUILDING_OFFICER:      return R.drawable.ic_officer_building;
        }
        return R.drawable.ic_officer_navy;
    }

    /**
     * Uses the same fall-through as the icon lookup: NAVY_OFFICER and any unlisted type get the
     * navy description.
     */
    private int getInfoStringForType(OfficerType type){
        switch (type){
            case MILITARY_OFFICER:      return R.string.officer_info_military;
            case GENERAL_OFFICER:       return R.string.officer_info_general;
            case TRIBUTE_OFFICER:       return R.string.officer_info_tribute;
            case TRADE_OFFICER:         return R.string.officer_info_trade;
            case BUILDING_OFFICER:      return R.string.officer_info_building;
        }
        return R.string.officer_info_navy;
    }


    /**
     * Holds the icon, info button and title views found once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView officerIcon;
        ImageView infoButton;
        OpenSansTextView tvBottom;

        public ViewHolder(View itemView) {
            super(itemView);
            officerIcon = itemView.findViewById(R.id.officerIcon);
            infoButton = itemView.findViewById(R.id.infoButton);
            tvBottom = itemView.findViewById(R.id.tvBottom);
        }
    }
}
