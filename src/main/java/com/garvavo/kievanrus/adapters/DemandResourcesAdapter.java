/*
 * Lists the goods a caravan carries, one row per resource type with an icon, a name and a
 * whole-number amount. initializeItems scans every FossilBuildingType and then every
 * DomesticBuildingType once, in the constructor, keeping types whose amount is at least one, so
 * later changes to the caravan are not picked up. Rows hold either enum, so binding checks the
 * runtime type to choose the matching resource store and icon call.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class DemandResourcesAdapter extends RecyclerView.Adapter<DemandResourcesAdapter.ViewHolder> {

    private LayoutInflater mInflater;

    private Caravan caravan;
    /**
     * Mixes both enum types under the shared Enum type; fossil entries always come before domestic
     * ones, each group in declaration order.
     */
    private ArrayList<Enum> resourcesTypes;

    public DemandResourcesAdapter(Context context, Caravan caravan) {
        this.mInflater = LayoutInflater.from(context);
        this.caravan = caravan;

        initializeItems();
    }

    private void initializeItems() {
        resourcesTypes = new ArrayList<>();
        for (FossilBuildingType type : FossilBuildingType.values()) {
            // An amount of 0.6 is left out while exactly 1 is kept, so each row shown reads at
            // least 1.
            if (caravan.getFossilResources().getAmountByType(type).compareTo(BigDecimal.ONE) >= 0) {
                resourcesTypes.add(type);
            }
        }
        for (DomesticBuildingType type : DomesticBuildingType.values()) {
            if (caravan.getDomesticResources().getAmountByType(type).compareTo(BigDecimal.ONE) >= 0) {
                resourcesTypes.add(type);
            }
        }
    }

    @Override
    public DemandResourcesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_demand_resources, parent, false);
        return new DemandResourcesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DemandResourcesAdapter.ViewHolder holder, int position) {
        Enum item = resourcesTypes.get(position);
        // Stays zero only for an item of neither enum type, which initializeItems never adds.
        BigDecimal count = BigDecimal.ZERO;

        if (item instanceof FossilBuildingType) {
            holder.itemImage.setImageResource(IconFactory.getResourceReport((FossilBuildingType) item));
            // setScale(0, DOWN) drops the fraction, so 7.9 is shown as 7.
            count = caravan.getFossilResources().getAmountByType((FossilBuildingType) item).setScale(0, RoundingMode.DOWN);
        }
        if (item instanceof DomesticBuildingType) {
            holder.itemImage.setImageResource(IconFactory.getResourceReport((DomesticBuildingType) item));
            count = caravan.getDomesticResources().getAmountByType((DomesticBuildingType) item).setScale(0, RoundingMode.DOWN);
        }

        // The name is looked up from the enum constant's toString() text.
        holder.itemTitle.setText(StringsFactory.getProduction(item.toString()));
        NumberHelp.set(holder.itemCount, count);

        // Only the last row hides its divider; INVISIBLE keeps the divider's space.
        if (position == resourcesTypes.size() - 1) {
            holder.itemDivider.setVisibility(View.INVISIBLE);
        } else {
            // Set explicitly because a recycled holder may last have shown the final row.
            holder.itemDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return resourcesTypes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView itemImage;
        OpenSansTextView itemTitle;
        OpenSansTextView itemCount;
        LinearLayout itemDivider;

        public ViewHolder(View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.itemImage);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            itemCount = itemView.findViewById(R.id.itemCount);
            itemDivider = itemView.findViewById(R.id.itemDivider);
        }
    }
}
