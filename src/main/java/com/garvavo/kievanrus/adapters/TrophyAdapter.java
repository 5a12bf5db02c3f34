/*
 * Builds and displays reward lists: the static builders turn a caravan, an annexed country or an
 * annexation result into TrophyItem lists, and the adapter shows such a list under a single header
 * row. Adapter position 0 is always the header and positions 1..size map to list entries, so
 * getItemCount, getItemViewType and onBindViewHolder all keep that one-row offset in step. The
 * public isBuild and isFree flags, set through the four-argument constructor or directly, choose
 * the header title and whether building types get building icons and names. Each item row gets an
 * icon, a title, a formatted amount and a divider.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrophyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<TrophyItem> resources;

    public boolean isBuild;
    public boolean isFree;

    /**
     * Leaves isBuild and isFree false, so every row uses resource icons and titles and the header
     * uses the resource title.
     */
    public TrophyAdapter(Context context, ArrayList<TrophyItem> data) {
        this.mInflater = LayoutInflater.from(context);
        this.resources = data;
    }

    public TrophyAdapter(Context context, ArrayList<TrophyItem> data, boolean isBuild, boolean isFree) {
        this.mInflater = LayoutInflater.from(context);
        this.resources = data;
        this.isBuild = isBuild;
        this.isFree = isFree;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 comes only from position 0 in getItemViewType, so exactly one header row is
        // inflated per list.
        if (viewType == 0) {
            View view = mInflater.inflate(R.layout.rv_item_trophy_header, parent, false);
            return new ViewHeader(view);
        }

        View view = mInflater.inflate(R.layout.rv_item_trophy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            // Item rows start at adapter position 1 because the header takes position 0, so
            // adapter position 1 reads list index 0.
            TrophyItem item = resources.get(position - 1);
            ViewHolder viewHolder = (ViewHolder) holder;
            // Building icons and production-building names are used only when isBuild is set;
            // without it, fossil and domestic keys fall through to the resource-trade lookup
            // below.
            if(isBuild && item.key instanceof FossilBuildingType) {
                viewHolder.icon.setImageResource(IconFactory.getBuild((FossilBuildingType) item.key));
                viewHolder.resourceTitle.setText(StringsFactory.getProductionBuild(item.key.toString()));
            } else if(isBuild && item.key instanceof DomesticBuildingType) {
                viewHolder.icon.setImageResource(IconFactory.getBuild((DomesticBuildingType) item.key));
                viewHolder.resourceTitle.setText(StringsFactory.getProductionBuild(item.key.toString()));
            } else {

                // The icon is looked up by the key's string form, so any enum key can reach this
                // branch, including military, population and gold keys.
                int resourceId = IconFactory.getResourceTrade(String.valueOf(item.key));

                // Gems are detected by the icon they resolve to rather than by key; they get a
                // padded variant of the icon and a fixed title.
                if (resourceId == R.drawable.ic_resources_gems) {
                    viewHolder.icon.setImageResource(R.drawable.ic_resources_gems_with_padding);
                    viewHolder.resourceTitle.setText(R.string.gems);
                } else {
                    viewHolder.icon.setImageResource(resourceId);
                    viewHolder.resourceTitle.setText(StringsFactory.getProduction(item.key.toString()));
                }

                // Warship icons get an extra margin_4_dp on the leading side: the right margin in
                // right-to-left layouts, otherwise the left. The dimension is added to whatever
                // margin the params already hold.
                if(item.key.equals(ArmyUnitType.WARSHIP)) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.icon.getLayoutParams();
                    if (GameEngineController.isRtl()) {
                        params.rightMargin = params.rightMargin + (int)GameEngineController.getContext().getResources().getDimension(R.dimen.margin_4_dp);
                    } else {
                        params.leftMargin = params.leftMargin + (int)GameEngineController.getContext().getResources().getDimension(R.dimen.margin_4_dp);
                    }
                }
            }

            // A caravan key shows the fixed text "X2" instead of its value.
            if (item.key.equals(MilitaryActionType.CARAVAN)) {
                viewHolder.count.setText("X2");
            }else if (item.bonus) {
                // A bonus item's value is halved, rounded toward zero to a whole number, and shown
                // as a base plus an equal green bonus. For example, a value of 15 gives 7 and
                // displays as "7 (+7)".
                String amount = NumberHelp.get(item.value.divide(new BigDecimal(2), 0, BigDecimal.ROUND_DOWN));
                viewHolder.count.setText(Html.fromHtml(amount + " (<font color='#2da237'>+" + amount + "</font>)"));
            } else {
                // Plain values are rounded half-up to whole numbers before formatting, so 2.5
                // displays as 3 and 2.4 as 2.
                NumberHelp.set(viewHolder.count, item.value.setScale(0, RoundingMode.HALF_UP));
            }

            // Item rows run from 1 to size, so position == size is the last row; its divider is
            // cleared and every other row gets the line back, which also matters when views are
            // recycled.
            if (position == resources.size()) {
                viewHolder.divider.setBackground(null);
            } else {
                viewHolder.divider.setBackgroundResource(R.drawable.tab_main_bottom_line);
            }

        }else if (holder instanceof ViewHeader) {
            ViewHeader viewHeader = (ViewHeader) holder;
            // Header title precedence: isFree wins over isBuild, and the resource title is the
            // fallback when neither flag is set.
            if(isFree) {
                viewHeader.titleText.setText(R.string.spy_report_army_title_unit);
            } else if(isBuild) {
                viewHeader.titleText.setText(R.string.spy_report_production_title_factory);
            } else {
                viewHeader.titleText.setText(R.string.spy_report_resources_title_resource);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header row, so an empty list still shows the header.
        return resources.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    public class ViewHeader extends RecyclerView.ViewHolder {
        OpenSansTextView titleText;

        public ViewHeader(final View convertView) {
            super(convertView);
            titleText = convertView.findViewById(R.id.titleText);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View divider;
        OpenSansTextView resourceTitle;
        OpenSansTextView count;
        ImageView icon;

        public ViewHolder(final View convertView) {
            super(convertView);
            divider = convertView.findViewById(R.id.divider);
            icon = convertView.findViewById(R.id.icon);
            resourceTitle = convertView.findViewById(R.id.resourceTitle);
            count = convertView.findViewById(R.id.playerCountryCasualties);
        }
    }

    /**
     * Holds one row's data: key can be any enum the binder recognises, value is the amount, and
     * bonus selects the halved "base (+bonus)" display.
     */
    public static class TrophyItem {

        public Enum key;
        public BigDecimal value;
        public boolean bonus;

        /**
         * bonus keeps its default false here.
         */
        public TrophyItem(Enum key, BigDecimal value) {
            this.key = key;
            this.value = value;
        }

        /**
         * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
         */
        public TrophyItem(Enum key, BigDecimal value, Boolean bonus) {
            this.key = key;
            this.value = value;
            this.bonus = bonus;
        }
    }

    /**
     * Returns an empty list for a null caravan. Otherwise it collects military, then fossil, then
     * domestic types in enum declaration order, keeping only amounts of at least one. Fractional
     * amounts such as 0.6 are therefore dropped rather than rounded.
     */
    public static ArrayList<TrophyItem> getCaravan(Caravan caravan) {
        ArrayList<TrophyItem> result = new ArrayList<>();
        if (caravan == null) {
            return result;
        }

        for (final MilitaryBuildingType type : MilitaryBuildingType.values()) {
            if (caravan.getMilitaryResources().getAmountByType(type).compareTo(BigDecimal.ONE) >= 0) {
                result.add(new TrophyItem(type, caravan.getMilitaryResources().getAmountByType(type)));
            }
        }

        for (final FossilBuildingType type : FossilBuildingType.values()) {
            if (caravan.getFossilResources().getAmountByType(type).compareTo(BigDecimal.ONE) >= 0) {
                result.add(new TrophyItem(type, caravan.getFossilResources().getAmountByType(type)));
            }
        }

        for (final DomesticBuildingType type : DomesticBuildingType.values()) {
            if (caravan.getDomesticResources().getAmountByType(type).compareTo(BigDecimal.ONE) >= 0) {
                result.add(new TrophyItem(type, caravan.getDomesticResources().getAmountByType(type)));
            }
        }

        return result;
    }

    /**
     * Returns an empty list when no annexed country matches the id. Otherwise it lists fossil and
     * then domestic buildings with positive counts, in the maps' iteration order.
     */
    public static ArrayList<TrophyItem> getCountry(int id) {
        AnnexedCountry country = AnnexationController.getInstance().getAnnexedCountryById(id);
        ArrayList<TrophyItem> result = new ArrayList<>();

        if (country == null) {
            return result;
        }

        for (Map.Entry<FossilBuildingType, Integer> currentMap : country.getFossilBuildings().entrySet()) {
            if (currentMap.getValue() > 0) {
                result.add(new TrophyItem(currentMap.getKey(), new BigDecimal(currentMap.getValue())));
            }
        }

        for (Map.Entry<DomesticBuildingType, Integer> currentMap : country.getDomesticBuildings().entrySet()) {
            if (currentMap.getValue() > 0) {
                result.add(new TrophyItem(currentMap.getKey(), new BigDecimal(currentMap.getValue())));
            }
        }

        // Population is appended only for countries annexed after a population update. Its amount
        // comes from the controller's removed-population record rather than from the country's own
        // fields.
        if (country.isAnnexedAfterPopulationUpdate()){
            result.add(new TrophyItem(OtherResourceType.POPULATION, AnnexationController.getInstance().getRemovedPopulationAmount(country.getCountryId())));
        }
        return result;
    }

    /**
     * Lists fossil and domestic buildings with positive counts, in map iteration order, followed
     * by gold and population.
     */
    public static ArrayList<TrophyItem> getAnnex(HashMap<FossilBuildingType, Integer> fossilBuildings,
                                                 HashMap<DomesticBuildingType, Integer> domesticBuildings,
                                                 double gold,
                                                 int population) {
        ArrayList<TrophyItem> result = new ArrayList<>();

        for (Map.Entry<FossilBuildingType, Integer> currentMap : fossilBuildings.entrySet()) {
            if (currentMap.getValue() > 0) {
                result.add(new TrophyItem(currentMap.getKey(), new BigDecimal(currentMap.getValue())));
            }
        }

        for (Map.Entry<DomesticBuildingType, Integer> currentMap : domesticBuildings.entrySet()) {
            if (currentMap.getValue() > 0) {
                result.add(new TrophyItem(currentMap.getKey(), new BigDecimal(currentMap.getValue())));
            }
        }

        // Gold is included only when positive. new BigDecimal(double) keeps the double's exact
        // binary value, and rounding happens only when the row is bound.
        if (gold > 0){
            result.add(new TrophyItem(OtherResourceType.GOLD, new BigDecimal(gold)));
        }

        // Population is always appended, even when it is zero or negative.
        result.add(new TrophyItem(OtherResourceType.POPULATION, new BigDecimal(population)));

        return result;
    }
}
