/*
 * Feeds a RecyclerView with a population statistics screen: a growth gauge, optional rows for
 * surplus and deficit goods, and one attitude row for each population segment. configureItemTypes
 * builds a flat list of row types from the StatisticsPopulation model and the two counts passed
 * in, and that list decides the row count, the text, the icons and the amounts. getItemViewType
 * does not read that list; it works out the layout kind from the two counts alone, so the counts
 * must match the rows the maps produce. Tapping a product row stores its position, and
 * prepareBundle then builds a message that GameEngineController sends as a STATISTIC_INFO event.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.PopulationController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.StatisticsPopulationType;
import com.garvavo.kievanrus.models.StatisticsPopulation;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class StatisticsPopulationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Layout kinds returned by getItemViewType and used by onCreateViewHolder to choose the layout
     * and holder class.
     */
    private final static int TYPE_HEADER = 1;
    private final static int TYPE_ITEM_STATISTICS = 2;
    private final static int TYPE_ITEM_PRODUCT = 3;
    private final static int TYPE_ITEM_ATTITUDE = 4;

    private LayoutInflater mInflater;
    private StatisticsPopulation statisticsPopulation;
    /**
     * Static, so one list is shared by every instance: building a new adapter or calling
     * updatePopulationData replaces the rows that any other live instance reads. Index i is the
     * content type of row i.
     */
    private static final ArrayList<StatisticsPopulationType> itemTypes = new ArrayList<>();
    /**
     * Number of surplus and deficit rows expected; getItemViewType finds header positions from
     * these values, not from the maps.
     */
    private int foodAmountItems;
    private int foodDeficitItems;

    /**
     * Adapter position of the last tapped product row, set by its click listener and read later by
     * prepareBundle; it starts at 0.
     */
    private int position;

    public StatisticsPopulationAdapter(Context context, StatisticsPopulation statisticsPopulation, int foodAmountItems, int foodDeficitItems) {
        this.mInflater = LayoutInflater.from(context);
        this.statisticsPopulation = statisticsPopulation;
        this.foodAmountItems = foodAmountItems;
        this.foodDeficitItems = foodDeficitItems;
        configureItemTypes();
    }

    /**
     * Rebuilds the row list in a fixed order: the growth header and the gauge, then the surplus
     * header with its goods, then the deficit header with its goods, then the tribute header and
     * six attitude rows. Each surplus and deficit section is added only when its count is
     * non-zero. Goods rows follow the map's iteration order, and a key with no case here adds no
     * row. With both counts zero, the list has nine rows: header, gauge, tribute header and six
     * attitudes.
     */
    private void configureItemTypes() {
        itemTypes.clear();
        itemTypes.add(StatisticsPopulationType.HEADER_GROWTH_MINUS);
        itemTypes.add(StatisticsPopulationType.GROWTH_STATISTICS);
        // The header and goods rows depend on the count, not on whether the map is empty, so the
        // count and the map's matching entries have to agree.
        if (foodAmountItems != 0) {
            itemTypes.add(StatisticsPopulationType.HEADER_FOOD_SURPLUS);

            for(Map.Entry<DomesticBuildingType, BigDecimal> foodItem : statisticsPopulation.getFoodAmount().entrySet()) {
                DomesticBuildingType type = foodItem.getKey();
                switch (type) {
                    case SALT:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_SALT);
                        break;
                    case CLOTHES:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_CLOTHES);
                        break;
                    case HATS:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_HATS);
                        break;
                    case FUR:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_FUR);
                        break;
                    case BREAD:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_BREAD);
                        break;
                    case MEAT:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_MEAT);
                        break;
                    case WHEAT:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_WHEAT);
                        break;
                    case HORSES:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_HORSES);
                        break;
                    case COWS:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_COWS);
                        break;
                    case INCENSE:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_INCENSE);
                        break;
                    case SHEEP:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_SHEEP);
                        break;
                    case FLOUR:
                        itemTypes.add(StatisticsPopulationType.SURPLUS_FLOUR);
                        break;
                }
            }
        }
        if (foodDeficitItems != 0) {
            itemTypes.add(StatisticsPopulationType.HEADER_DEFICIT);

            for(Map.Entry<DomesticBuildingType, BigDecimal> foodItem : statisticsPopulation.getFoodDeficit().entrySet()) {
                DomesticBuildingType type = foodItem.getKey();
                switch (type) {
                    case SALT:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_SALT);
                        break;
                    case CLOTHES:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_CLOTHES);
                        break;
                    case HATS:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_HATS);
                        break;
                    case FUR:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_FUR);
                        break;
                    case BREAD:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_BREAD);
                        break;
                    case MEAT:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_MEAT);
                        break;
                    case WHEAT:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_WHEAT);
                        break;
                    case HORSES:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_HORSES);
                        break;
                    case COWS:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_COWS);
                        break;
                    case INCENSE:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_INCENSE);
                        break;
                    case SHEEP:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_SHEEP);
                        break;
                    case FLOUR:
                        itemTypes.add(StatisticsPopulationType.DEFICIT_FLOUR);
                        break;
                }
            }
        }
        itemTypes.add(StatisticsPopulationType.HEADER_TRIBUTE_ATTITUDE);
        itemTypes.add(StatisticsPopulationType.ATTITUDE_WARRIORS);
        itemTypes.add(StatisticsPopulationType.ATTITUDE_MERCHANTS);
        itemTypes.add(StatisticsPopulationType.ATTITUDE_ARTISANS);
        itemTypes.add(StatisticsPopulationType.ATTITUDE_PEASANTS);
        itemTypes.add(StatisticsPopulationType.ATTITUDE_SPIES);
        itemTypes.add(StatisticsPopulationType.ATTITUDE_SABOTEURS);
    }

    /**
     * Any type other than header, growth or attitude, TYPE_ITEM_PRODUCT included, falls through to
     * the product layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_secondary, parent, false);
            return new VHHeader(view);
        } else if (type == TYPE_ITEM_STATISTICS) {
            View view = mInflater.inflate(R.layout.rv_item_statistics_population_growth, parent, false);
            return new VHGrowthItem(view);
        } else if (type == TYPE_ITEM_ATTITUDE) {
            View view = mInflater.inflate(R.layout.rv_item_statistics_population_attitude, parent, false);
            return new VHAttitudeItem(view);
        } else {
            View view = mInflater.inflate(R.layout.rv_item_statistics_population_product, parent, false);
            return new VHProductItem(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // -1 is RecyclerView's NO_POSITION, so there is no row to bind.
        if (position == -1)
            return;

        if (holder instanceof VHProductItem) {
            configureVHProductItemHolder((VHProductItem) holder, position);
        } else if (holder instanceof VHGrowthItem) {
            configureVHGrowthItemHolder((VHGrowthItem) holder);
        } else if (holder instanceof VHAttitudeItem) {
            configureVHAttitudeItemHolder((VHAttitudeItem) holder, position);
        } else if (holder instanceof VHHeader) {
            configureVHSecondaryHeaderHolder((StatisticsPopulationAdapter.VHHeader) holder, position);
        }
    }

    /**
     * Sets the title from the row's header type; only the food surplus header shows the extra tip
     * line.
     */
    private void configureVHSecondaryHeaderHolder(VHHeader holder, int position) {
        if (position == -1)
            return;

        StatisticsPopulationType type = itemTypes.get(position);
        holder.headerTitle.setText(getStringForType(type));
        if (type == StatisticsPopulationType.HEADER_FOOD_SURPLUS) {
            holder.headerTip.setVisibility(View.VISIBLE);
        } else {
            holder.headerTip.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the icon and amount of one good and makes the row open the info dialog. When the map
     * has no amount for that good, or the type has no icon, it returns before touching the views,
     * and the recycled holder keeps whatever an earlier bind set.
     */
    private void configureVHProductItemHolder(VHProductItem holder, int position) {
        if (position == -1)
            return;

        StatisticsPopulationType type = itemTypes.get(position);
        BigDecimal amount = getAmountForType(type);
        int res = getIconForType(type);
        if (amount == null || res == 0) {
            return;
        }

        holder.icon.setImageResource(res);
        NumberHelp.set(holder.itemAmount, amount);
        // The lambda captures this bind's position, and it is stored in the field just before
        // prepareBundle reads it.
        holder.itemView.setOnClickListener(view -> {
            this.position = position;
            navigateToStatisticInfoDialog(prepareBundle());
        });
    }

    public void navigateToStatisticInfoDialog(Bundle bundle) {
        GameEngineController.onEvent(EventType.STATISTIC_INFO, bundle);
    }

    /**
     * Builds the dialog message for the row in the position field: a bold amount label, the amount
     * formatted by NumberHelp, and an [img src=NAME/] tag, where NAME is the resource entry name
     * of the good's drawable.
     */
    public Bundle prepareBundle() {
        // Returns null while position is still its initial 0, or below 1. Product rows start at
        // index 3, so any tapped product row gets past this check.
        if (position < 1) {
            return null;
        }

        StatisticsPopulationType type = itemTypes.get(position);
        BigDecimal amount = getAmountForType(type);

        return new BundleUtil()
                .mes("<b>" + GameEngineController.getString(R.string.dialog_construction_amount) + "</b>: " +
                        NumberHelp.get(amount) + "[img src="+ GameEngineController.getContext().getResources().getResourceEntryName(getIconForType(type)) +"/]")
                .get();
    }

    /**
     * Maps the daily growth onto a 0 to 100 gauge centred at 50, clamped at minus and plus the
     * border value. Example with border 200: daily 60 gives 60*50/200 = 15, so progress is 65;
     * daily -61 gives -15.25, rounded half up to -15, so progress is 35; daily 250 gives 100.
     */
    private void configureVHGrowthItemHolder(VHGrowthItem holder) {
        BigDecimal dailyPopulationGrowth = PopulationController.getInstance().getDailyPopulationGrowth();
        BigDecimal borderPopulationGrowth = PopulationController.getInstance().getBorderPopulationGrowth();

        int progress;
        // With a border of zero, every daily value meets one of the first two tests, so the
        // division below is never reached with a zero divisor.
        if (dailyPopulationGrowth.compareTo(borderPopulationGrowth.negate()) <= 0) {
            progress = 0;
        } else if(dailyPopulationGrowth.compareTo(borderPopulationGrowth) >= 0) {
            progress = 100;
        } else {
            // Scale 0 with HALF_UP rounds the half-scale offset to a whole number before it is
            // added to the midpoint.
            BigDecimal progressValue = dailyPopulationGrowth.multiply(new BigDecimal(50)).divide(borderPopulationGrowth, 0, BigDecimal.ROUND_HALF_UP);
            if( dailyPopulationGrowth.compareTo(BigDecimal.ZERO) > 0) {
                progress = progressValue.add(new BigDecimal(50)).toBigInteger().intValue();
            } else if(dailyPopulationGrowth.compareTo(BigDecimal.ZERO) != 0) {
                // progressValue is negative here, so adding it moves the gauge below 50.
                progress = new BigDecimal(50).add(progressValue).toBigInteger().intValue();
            } else {
                progress =  50;
            }
        }

        holder.populationGrowth.setProgress(progress);
        // Consuming every touch keeps the user from dragging the SeekBar, so it only displays the
        // value.
        holder.populationGrowth.setOnTouchListener((view, motionEvent) -> true);
        // ROUND_DOWN truncates toward zero, so 12.9 shows as 12 and -12.9 as -12.
        holder.populationGrowthValue.setText(String.valueOf(dailyPopulationGrowth.setScale(0, BigDecimal.ROUND_DOWN)));
    }

    /**
     * Sets the segment icon and an attitude icon. Values 0, 1 and 2 select positive, normal and
     * negative; any other value leaves the attitude icon as an earlier bind set it.
     */
    private void configureVHAttitudeItemHolder(VHAttitudeItem holder, int position) {
        // Guards against a position beyond the shared list, which another instance may have
        // rebuilt shorter.
        if (position == -1 || position >= itemTypes.size()) {
            return;
        }

        StatisticsPopulationType type = itemTypes.get(position);
        if (getIconForType(type) == 0) {
            return;
        }
        holder.iconPopulationType.setImageResource(getIconForType(type));
        int attitude = getAttitudeForType(type);

        if (attitude == 0) {
            holder.iconPopulationAttitude.setImageResource(R.drawable.ic_statistics_population_positive);
        } else if (attitude == 1) {
            holder.iconPopulationAttitude.setImageResource(R.drawable.ic_statistics_population_normal);
        } else if (attitude == 2) {
            holder.iconPopulationAttitude.setImageResource(R.drawable.ic_statistics_population_negative);
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        boolean isPositiveFoodSurplus = foodAmountItems != 0;
        boolean isPositiveFoodDeficit = foodDeficitItems != 0;
        // When exactly one count is non-zero, position 2 is that section's header and the tribute
        // header comes right after its goods; when both are non-zero there is one more header, the
        // deficit one, at foodAmountItems + 3.
        if (position == 0 || position == 2 || (isPositiveFoodSurplus != isPositiveFoodDeficit && position == foodAmountItems + 3 + foodDeficitItems)
                || (isPositiveFoodSurplus && isPositiveFoodDeficit && (position == foodAmountItems + 4 + foodDeficitItems || position == foodAmountItems + 3))) {
            return TYPE_HEADER;
        }

        if (position == 1) {
            return TYPE_ITEM_STATISTICS;
        }

        // Every non-header row before the tribute header is a goods row; header positions have
        // already returned above.
        if ((isPositiveFoodSurplus || isPositiveFoodDeficit) && position < foodAmountItems + 4 + foodDeficitItems) {
            return TYPE_ITEM_PRODUCT;
        }

        return TYPE_ITEM_ATTITUDE;
    }

    @StringRes
    private int getStringForType(StatisticsPopulationType type) {
        switch (type) {
            case HEADER_FOOD_SURPLUS:
                return R.string.statistics_population_title_food_surplus;
            case HEADER_DEFICIT:
                return R.string.statistics_population_title_food_deficit;
            case HEADER_TRIBUTE_ATTITUDE:
                return R.string.statistics_population_title_tribute_attitude;
            case HEADER_GROWTH_MINUS:
            default:
                return R.string.statistics_population_title_growth_minus;
        }
    }

    @DrawableRes
    private int getIconForType(StatisticsPopulationType type) {
        switch (type) {
            case SURPLUS_SALT:
            case DEFICIT_SALT:
                return R.drawable.ic_resources_salt;
            case SURPLUS_CLOTHES:
            case DEFICIT_CLOTHES:
                return R.drawable.ic_resources_cloth;
            case SURPLUS_HATS:
            case DEFICIT_HATS:
                return R.drawable.ic_resources_hat;
            case SURPLUS_FUR:
            case DEFICIT_FUR:
                return R.drawable.ic_resources_fur;
            case SURPLUS_BREAD:
            case DEFICIT_BREAD:
                return R.drawable.ic_resources_bread;
            case SURPLUS_MEAT:
            case DEFICIT_MEAT:
                return R.drawable.ic_resources_meat;
            case SURPLUS_WHEAT:
            case DEFICIT_WHEAT:
                return R.drawable.ic_resources_wheat;
            case SURPLUS_HORSES:
            case DEFICIT_HORSES:
                return R.drawable.ic_resources_horse;
            case SURPLUS_COWS:
            case DEFICIT_COWS:
                return R.drawable.ic_resources_cow;
            case SURPLUS_INCENSE:
            case DEFICIT_INCENSE:
                return R.drawable.ic_resources_incense;
            case SURPLUS_SHEEP:
            case DEFICIT_SHEEP:
                return R.drawable.ic_resources_sheep;
            case SURPLUS_FLOUR:
            case DEFICIT_FLOUR:
                return R.drawable.ic_resources_flour;
            case ATTITUDE_WARRIORS:
                return R.drawable.ic_statistics_population_military;
            case ATTITUDE_ARTISANS:
                return R.drawable.ic_statistics_population_artisans;
            case ATTITUDE_MERCHANTS:
                return R.drawable.ic_statistics_population_merchants;
            case ATTITUDE_PEASANTS:
                return R.drawable.ic_statistics_population_peasants;
            case ATTITUDE_SPIES:
                return R.drawable.ic_statistics_population_spy;
            case ATTITUDE_SABOTEURS:
                return R.drawable.ic_statistics_population_saboteurs;
            default:
                return 0;
        }
    }

    /**
     * Types that are not goods yield ZERO. A goods type yields null when its map has no entry for
     * that good, which the product binder treats as a reason to skip.
     */
    private BigDecimal getAmountForType(StatisticsPopulationType type) {
        switch (type) {
            case SURPLUS_SALT:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.SALT);
            case DEFICIT_SALT:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.SALT);
            case SURPLUS_CLOTHES:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.CLOTHES);
            case DEFICIT_CLOTHES:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.CLOTHES);
            case SURPLUS_HATS:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.HATS);
            case DEFICIT_HATS:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.HATS);
            case SURPLUS_FUR:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.FUR);
            case DEFICIT_FUR:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.FUR);
            case SURPLUS_BREAD:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.BREAD);
            case DEFICIT_BREAD:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.BREAD);
            case SURPLUS_MEAT:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.MEAT);
            case DEFICIT_MEAT:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.MEAT);
            case SURPLUS_WHEAT:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.WHEAT);
            case DEFICIT_WHEAT:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.WHEAT);
            case SURPLUS_HORSES:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.HORSES);
            case DEFICIT_HORSES:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.HORSES);
            case SURPLUS_COWS:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.COWS);
            case DEFICIT_COWS:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.COWS);
            case SURPLUS_INCENSE:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.INCENSE);
            case DEFICIT_INCENSE:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.INCENSE);
            case SURPLUS_SHEEP:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.SHEEP);
            case DEFICIT_SHEEP:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.SHEEP);
            case SURPLUS_FLOUR:
                return statisticsPopulation.getFoodAmount().get(DomesticBuildingType.FLOUR);
            case DEFICIT_FLOUR:
                return statisticsPopulation.getFoodDeficit().get(DomesticBuildingType.FLOUR);
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Reads the segment's tribute opinion code from the model; non-attitude types yield 0.
     */
    private int getAttitudeForType(StatisticsPopulationType type) {
        switch(type) {
            case ATTITUDE_WARRIORS:
                return statisticsPopulation.getTributeOpinion().get(PopulationSegmentType.WARRIORS);
            case ATTITUDE_ARTISANS:
                return statisticsPopulation.getTributeOpinion().get(PopulationSegmentType.ARTISANS);
            case ATTITUDE_MERCHANTS:
                return statisticsPopulation.getTributeOpinion().get(PopulationSegmentType.MERCHANTS);
            case ATTITUDE_PEASANTS:
                return statisticsPopulation.getTributeOpinion().get(PopulationSegmentType.PEASANTS);
            case ATTITUDE_SPIES:
                return statisticsPopulation.getTributeOpinion().get(PopulationSegmentType.SPIES);
            case ATTITUDE_SABOTEURS:
                return statisticsPopulation.getTributeOpinion().get(PopulationSegmentType.SABOTEURS);
            default:
                return 0;
        }
    }

    /**
     * Replaces the model and counts and rebuilds the row list. It does not notify the RecyclerView
     * itself, so the displayed rows change only when the caller triggers a refresh.
     */
    public void updatePopulationData(int foodAmountItems, int foodDeficitItems, StatisticsPopulation statisticsPopulation) {
        this.foodAmountItems = foodAmountItems;
        this.foodDeficitItems = foodDeficitItems;
        this.statisticsPopulation = statisticsPopulation;
        configureItemTypes();
    }

    /**
     * Caches the title and tip views of a header row so binding does not search the view tree
     * again.
     */
    private class VHHeader extends RecyclerView.ViewHolder {
        OpenSansTextView headerTitle, headerTip;

        public VHHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
            headerTip = itemView.findViewById(R.id.headerTip);
        }
    }

    /**
     * Caches the icon and amount views of one surplus or deficit row.
     */
    private class VHProductItem extends RecyclerView.ViewHolder {
        ImageView icon;
        OpenSansTextView itemAmount;

        public VHProductItem(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            itemAmount = itemView.findViewById(R.id.itemAmount);
        }
    }

    /**
     * Caches the growth SeekBar and its numeric label.
     */
    private class VHGrowthItem extends RecyclerView.ViewHolder {
        SeekBar populationGrowth;
        OpenSansTextView populationGrowthValue;

        public VHGrowthItem(View itemView) {
            super(itemView);
            populationGrowth = itemView.findViewById(R.id.populationGrowth);
            populationGrowthValue = itemView.findViewById(R.id.populationGrowthValue);
        }
    }

    /**
     * Caches the segment icon and the attitude icon of one attitude row.
     */
    private class VHAttitudeItem extends RecyclerView.ViewHolder {
        ImageView iconPopulationType, iconPopulationAttitude;

        public VHAttitudeItem(View itemView) {
            super(itemView);
            iconPopulationType = itemView.findViewById(R.id.iconPopulationType);
            iconPopulationAttitude = itemView.findViewById(R.id.iconPopulationAttitude);
        }
    }
}
