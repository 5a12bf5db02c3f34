/*
 * Lists what an annexation yielded as a fixed set of icon-and-count rows. The static
 * resourcesTypes list sets both the number and the order of rows: gold and population first, then
 * six fossil buildings, then twelve domestic buildings. Binding checks which of the three enum
 * types a row's entry belongs to and picks the icon and count to match. Gold and population come
 * from the constructor's plain values, and the building counts come from the two maps given to it.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.utils.NumberFormatHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AnnexationAdapter extends RecyclerView.Adapter<AnnexationAdapter.ViewHolder> {

    /**
     * Raw Enum lets three enum types share one list. Its order is the row order, and its size is
     * the item count: 2 + 6 + 12 = 20 rows. For example, position 2 is IRON_MINE and position 8 is
     * SALT.
     */
    private static final ArrayList<Enum> resourcesTypes = new ArrayList<>();

    static {
        resourcesTypes.add(OtherResourceType.GOLD);
        resourcesTypes.add(OtherResourceType.POPULATION);

        resourcesTypes.add(FossilBuildingType.IRON_MINE);
        resourcesTypes.add(FossilBuildingType.COPPER_MINE);
        resourcesTypes.add(FossilBuildingType.PLUMBUM_MINE);
        resourcesTypes.add(FossilBuildingType.GOLD_MINE);
        resourcesTypes.add(FossilBuildingType.SAWMILL);
        resourcesTypes.add(FossilBuildingType.QUARRY);

        resourcesTypes.add(DomesticBuildingType.SALT);
        resourcesTypes.add(DomesticBuildingType.CLOTHES);
        resourcesTypes.add(DomesticBuildingType.HATS);
        resourcesTypes.add(DomesticBuildingType.FUR);
        resourcesTypes.add(DomesticBuildingType.BREAD);
        resourcesTypes.add(DomesticBuildingType.MEAT);
        resourcesTypes.add(DomesticBuildingType.WHEAT);
        resourcesTypes.add(DomesticBuildingType.HORSES);
        resourcesTypes.add(DomesticBuildingType.COWS);
        resourcesTypes.add(DomesticBuildingType.INCENSE);
        resourcesTypes.add(DomesticBuildingType.SHEEP);
        resourcesTypes.add(DomesticBuildingType.FLOUR);
    }

    /**
     * The constructor stores both maps by reference, so the counts shown are whatever the maps
     * hold when a row is bound. The adapter never notifies on its own.
     */
    private HashMap<FossilBuildingType, Integer> fossilBuildingTypeHashMap;
    private HashMap<DomesticBuildingType, Integer> domesticBuildingTypeIntegerHashMap;
    private double gold;
    private LayoutInflater mInflater;
    private int capturedPopulation;

    /**
     * Gold arrives as a double and captured population as an int; both are formatted through
     * NumberFormatHelper when bound.
     */
    public AnnexationAdapter(Context context, HashMap<FossilBuildingType, Integer> fossilBuildingTypeHashMap, HashMap<DomesticBuildingType, Integer> domesticBuildingTypeIntegerHashMap, double gold,int capturedPopulation) {
        this.fossilBuildingTypeHashMap = fossilBuildingTypeHashMap;
        this.domesticBuildingTypeIntegerHashMap = domesticBuildingTypeIntegerHashMap;
        this.gold = gold;
        this.mInflater = LayoutInflater.from(context);
        this.capturedPopulation =capturedPopulation;
    }

    @NonNull
    @Override
    public AnnexationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_trophy, parent, false);
        return new AnnexationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnnexationAdapter.ViewHolder holder, int position) {
        // Each list entry matches exactly one of the three instanceof checks, so one branch fills
        // the icon and count. An entry of any other enum type would leave the recycled row's old
        // icon and text in place.
        Enum type = resourcesTypes.get(position);
        if (type instanceof OtherResourceType) {
            holder.icon.setImageResource(getResourceIconForType((OtherResourceType)type));
            holder.count.setText(getResourcesCountByType((OtherResourceType)type));
        }
        if (type instanceof FossilBuildingType) {
            holder.icon.setImageResource(IconFactory.getResourceReport((FossilBuildingType)type));
            holder.count.setText(getResourcesCountByType((FossilBuildingType)type));
        }
        if (type instanceof DomesticBuildingType) {
            holder.icon.setImageResource(IconFactory.getResourceReport((DomesticBuildingType)type));
            holder.count.setText(getResourcesCountByType((DomesticBuildingType)type));
        }
    }

    @Override
    public int getItemCount() {
        return resourcesTypes.size();
    }

    /**
     * Only GOLD and POPULATION appear in resourcesTypes, so the empty-string default is not
     * reached from this adapter's rows.
     */
    private String getResourcesCountByType(OtherResourceType type) {
        switch (type) {
            case GOLD:
                return NumberFormatHelper.formatNumber(gold);
            case POPULATION:
                return NumberFormatHelper.formatNumber(capturedPopulation);
            default:
                return "";
        }
    }

    /**
     * A building type missing from the map shows as "0" rather than blank. For example, a map with
     * no QUARRY key gives "0" on the quarry row. Counts are shown unformatted with String.valueOf.
     */
    private String getResourcesCountByType(FossilBuildingType type) {
        Integer value = fossilBuildingTypeHashMap.get(type);
        if (value == null) {
            value = 0;
        }
        return String.valueOf(value);
    }

    /**
     * Same zero-for-missing rule as the fossil overload, applied to the domestic map.
     */
    private String getResourcesCountByType(DomesticBuildingType type) {
        Integer value = domesticBuildingTypeIntegerHashMap.get(type);
        if (value == null) {
            value = 0;
        }
        return String.valueOf(value);
    }

    /**
     * Icons for the two non-building rows come from fixed drawables; building rows get theirs from
     * IconFactory.getResourceReport instead.
     */
    private int getResourceIconForType(OtherResourceType type) {
        switch (type) {
            case GOLD:
                return R.drawable.ic_report_gold;
            case POPULATION:
                return R.drawable.ic_report_population;
            default:
                return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        OpenSansTextView count;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            // The count text goes into the view with id playerCountryCasualties from the
            // rv_item_trophy layout.
            count = itemView.findViewById(R.id.playerCountryCasualties);
        }
    }

}
