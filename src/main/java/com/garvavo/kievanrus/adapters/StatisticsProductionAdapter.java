/*
 * Fills a fixed-length list of production statistics: a main header, then fossil, domestic and
 * military sections, where each row shows the player's stock of one resource with its production
 * and consumption. The constructor builds the ordered itemTypes list, getItemViewType picks header
 * or item by hard-coded position, and onBindViewHolder routes to the matching configure method.
 * That method reads stock from PlayerCountry and rates from the held StatisticsProduction maps.
 * Tapping a row stores its position in the public position field, then prepareBundle reads that
 * field to build the text posted with the STATISTIC_INFO event. Rows for domestic products in the
 * deficit list get a visible icon background.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.StatisticsProductionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StatisticsProduction;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

public class StatisticsProductionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; for each of them onCreateViewHolder inflates the
     * main header, secondary header or item layout.
     */
    private static final int TYPE_HEADER_MAIN = 0;
    private static final int TYPE_HEADER_SECONDARY = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Static, yet rebuilt by every constructor call, so all instances index the list built by the
     * most recently constructed adapter. Its order must match the header positions hard-coded in
     * getItemViewType.
     */
    private static ArrayList<Enum> itemTypes;
    private LayoutInflater mInflater;
    private StatisticsProduction statisticsProduction;
    private ArrayList<DomesticBuildingType> deficitProducts;
    /**
     * Index of the last tapped row, written by the item click listener just before prepareBundle
     * reads it.
     */
    public int position;

    public StatisticsProductionAdapter(Context context, StatisticsProduction statisticsProduction, ArrayList<DomesticBuildingType> deficitProducts) {
        mInflater = LayoutInflater.from(context);
        this.statisticsProduction = statisticsProduction;
        this.deficitProducts = deficitProducts;
        // Order: main header at index 0, fossil header at 1, fossil resources other than gold,
        // domestic header, all domestic types, military header, all military types.
        itemTypes = new ArrayList<>();
        itemTypes.add(StatisticsProductionType.HEADER_MAIN);
        itemTypes.add(StatisticsProductionType.HEADER_FOSSIL);
        itemTypes.addAll(Arrays.asList(FossilBuildingType.getResButGold()));
        itemTypes.add(StatisticsProductionType.HEADER_DOMESTIC);
        itemTypes.addAll(Arrays.asList(DomesticBuildingType.values()));
        itemTypes.add(StatisticsProductionType.HEADER_MILITARY);
        itemTypes.addAll(Arrays.asList(MilitaryBuildingType.values()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        if (itemType == TYPE_HEADER_MAIN) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_main, parent, false);
            return new VHHeader(view);
        } else if (itemType == TYPE_HEADER_SECONDARY) {
            View view = mInflater.inflate(R.layout.rv_header_statistics_secondary, parent, false);
            return new VHHeader(view);
        }
        View view = mInflater.inflate(R.layout.rv_item_statistics_production, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VHItem) {
            VHItem vhItem = (VHItem) holder;
            configureVHItemHolder(vhItem, position);
        } else if (holder instanceof VHHeader) {
            VHHeader vh = (VHHeader) holder;
            configureVHHeaderHolder(vh, position);
        }
    }

    @Override
    public int getItemCount() {
        // A fixed length rather than itemTypes.size(). With headers at 0, 1, 7 and 20, it assumes
        // five fossil rows, twelve domestic rows and six military rows (21 to 26). A change to any
        // of those enums needs this count and the header indexes updated together.
        return 27;
    }

    @Override
    public int getItemViewType(int position) {
        // Header indexes mirror the list built in the constructor. An item enum at a header index
        // would fail the cast in configureVHHeaderHolder, and a header at an index reported as
        // TYPE_ITEM would be bound as a resource row.
        if (position == 0)
            return TYPE_HEADER_MAIN;
        else if (position == 1 || position == 7 || position == 20)
            return TYPE_HEADER_SECONDARY;
        return TYPE_ITEM;
    }

    private void configureVHHeaderHolder(final VHHeader holder, final int position) {
        // The cast holds only because every header index carries a StatisticsProductionType entry.
        StatisticsProductionType type = (StatisticsProductionType) itemTypes.get(position);
        // getStringForType returns a string resource id, so this uses the setText overload that
        // resolves the id.
        holder.headerTitle.setText(getStringForType(type));
    }

    private void configureVHItemHolder(final VHItem holder, final int position) {
        // The enum constant's string form is the key used by the icon lookup, the industry
        // classification and the military name checks below.
        String type = String.valueOf(itemTypes.get(position));
        // Stock is truncated toward zero, so 12.9 shows as 12 and -0.5 as 0.
        BigDecimal ammount = PlayerCountry.getInstance().getResourcesByType(itemTypes.get(position)).setScale(0, RoundingMode.DOWN);
        BigDecimal productionAmount = getProductionAmountForType(type);
        BigDecimal consumptionAmount = getConsumptionAmountForType(type);

        holder.icon.setImageResource(IconFactory.getResourceTrade(type));
        NumberHelp.set(holder.itemTotalAmount, ammount);
        // Production always gets a plus sign, even when zero.
        holder.itemProduction.setText("+".concat(NumberHelp.getRound(productionAmount)));

        // These six names are the rows without a consumption figure. The same list is repeated in
        // prepareBundle and the two must be kept in step.
        if (type.equals("HELMET") || type.equals("SHIP") || type.equals("SHIELD") || type.equals("BOW") || type.equals("SPEAR") || type.equals("SWORD")) {
            // hide consumption for military & ship
            holder.itemConsumption.setVisibility(View.GONE);
        } else {
            // Set back to VISIBLE explicitly because a recycled holder may have been hidden by a
            // military row.
            holder.itemConsumption.setVisibility(View.VISIBLE);
            holder.itemConsumption.setText("-".concat(NumberHelp.getRound(consumptionAmount)));
        }

        // The lambda captures this bind's position and copies it into the field, since
        // prepareBundle takes no argument.
        holder.itemView.setOnClickListener(view -> {
            StatisticsProductionAdapter.this.position = position;
            navigateToStatisticInfoDialog(prepareBundle());
        });

        // When the locale string is "ar", all three numbers use the tiny font size; other locales
        // keep the layout's size.
        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
            setTextSizeForArabLocal(holder.itemTotalAmount);
            setTextSizeForArabLocal(holder.itemConsumption);
            setTextSizeForArabLocal(holder.itemProduction);
        }

        // fromString yields null for non-domestic names, so fossil and military rows always hide
        // the background. It is set in both branches so that a recycled holder does not keep a
        // highlight from an earlier row.
        DomesticBuildingType domesticBuildingType = DomesticBuildingType.fromString(type);
        if (domesticBuildingType == null || !deficitProducts.contains(domesticBuildingType)) {
            holder.iconBackground.setVisibility(View.INVISIBLE);
        } else {
            if (deficitProducts.contains(DomesticBuildingType.fromString(type))) {
                holder.iconBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Item row views, looked up once per inflated layout so that binding avoids repeated
     * findViewById calls.
     */
    private class VHItem extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView iconBackground;
        OpenSansTextView itemTotalAmount;
        OpenSansTextView itemProduction, itemConsumption;

        public VHItem(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            iconBackground = itemView.findViewById(R.id.iconBackground);
            itemTotalAmount = itemView.findViewById(R.id.itemTotalAmount);
            itemProduction = itemView.findViewById(R.id.itemProduction);
            itemConsumption = itemView.findViewById(R.id.itemConsumption);
        }
    }

    /**
     * Used for both header layouts, so each of those layouts must contain a headerTitle view.
     */
    private class VHHeader extends RecyclerView.ViewHolder {
        OpenSansTextView headerTitle;

        public VHHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * Maps a header enum to its title resource; HEADER_MAIN and any other constant fall through to
     * the main statistics title.
     */
    private int getStringForType(StatisticsProductionType type) {
        switch (type) {
            case HEADER_DOMESTIC:
                return R.string.production_industry_food;
            case HEADER_FOSSIL:
                return R.string.production_type_fossil;
            case HEADER_MILITARY:
                return R.string.production_industry_military;
            case HEADER_MAIN:
            default:
                return R.string.statistics_production_title_main;
        }
    }

    /**
     * Routes the name through IndustryType.getInd to the matching StatisticsProduction map. A
     * military amount is read only while PlayerCountry reports the item as produced; otherwise the
     * zero set at the top is kept. A missing map entry also becomes zero, so callers can compare
     * and format the result without null checks.
     */
    private BigDecimal getProductionAmountForType(String type) {
        BigDecimal amount = BigDecimal.ZERO;
        IndustryType ind = IndustryType.getInd(type);
        switch (ind) {
            case FOOD:
                amount = statisticsProduction.getDomesticResourcesProduction().get(IndustryType.getFood(type));
                break;
            case FOSSIL:
                amount = statisticsProduction.getFossilResourcesProduction().get(IndustryType.getFossil(type));
                break;
            default:
                if (PlayerCountry.getInstance().getMilitaryResources().isProduce(IndustryType.getMilitary(type))) {
                    amount = statisticsProduction.getMilitaryResourcesProduction().get(IndustryType.getMilitary(type));
                }
                break;
        }
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Same routing as getProductionAmountForType, but military consumption is read without the
     * isProduce check. A missing entry returns zero.
     */
    private BigDecimal getConsumptionAmountForType(String type) {
        BigDecimal amount;
        IndustryType ind = IndustryType.getInd(type);
        switch (ind) {
            case FOOD:
                amount = statisticsProduction.getDomesticResourcesConsumption().get(IndustryType.getFood(type));
                break;
            case FOSSIL:
                amount = statisticsProduction.getFossilResourcesConsumption().get(IndustryType.getFossil(type));
                break;
            default:
                amount = statisticsProduction.getMilitaryResourcesConsumption().get(IndustryType.getMilitary(type));
                break;
        }
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Only swaps the data source. Rows show the new numbers once the RecyclerView rebinds them,
     * for example after the owner calls a notify method.
     */
    public void setStatisticsProduction(StatisticsProduction statisticsProduction) {
        this.statisticsProduction = statisticsProduction;
    }

    public void navigateToStatisticInfoDialog(Bundle bundle) {
        // The dialog is left to whatever handles STATISTIC_INFO, which receives the bundle as
        // built, including null.
        GameEngineController.onEvent(EventType.STATISTIC_INFO, bundle);
    }

    public Bundle prepareBundle() {
        // Reads the position field, so this must run after a row click has set it. The default of
        // 0 is the main header, which yields null.
        String type = String.valueOf(itemTypes.get(position));
        Bundle bundle;

        // Only resource rows get a message; header enums fall to the else branch and produce null.
        if (itemTypes.get(position) instanceof FossilBuildingType
                || itemTypes.get(position) instanceof DomesticBuildingType
                || itemTypes.get(position) instanceof MilitaryBuildingType) {
            BigDecimal ammount = PlayerCountry.getInstance().getResourcesByType(itemTypes.get(position)).setScale(0, RoundingMode.DOWN);
            BigDecimal productionAmount = getProductionAmountForType(type);
            BigDecimal consumptionAmount = getConsumptionAmountForType(type);
            String str = "";
            if (type.equals("HELMET") || type.equals("SHIP") || type.equals("SHIELD") || type.equals("BOW") || type.equals("SPEAR") || type.equals("SWORD")) {
                str = "";
            } else {
                // Consumption line with a bold label. A positive amount is wrapped in a font color
                // tag, and the [img src=.../] token names the resource icon by its resource entry
                // name.
                str = "<b>" + GameEngineController.getString(R.string.consumption_statistics) + "</b> "
                        + (consumptionAmount.compareTo(BigDecimal.ZERO) > 0 ? "<font color='#e53132'>" : "")
                        + NumberHelp.getRound(consumptionAmount) + "</font>[img src="
                        + GameEngineController.getContext().getResources().getResourceEntryName(IconFactory.getResourceTrade(type)) + "/]";
            }
            // Message paragraph holding the stock, the production (colored when above zero) and
            // the optional consumption line; each figure is followed by the same icon token.
            String result =
                    "<p><b>" + GameEngineController.getString(R.string.dialog_construction_amount) + "</b>: "
                        + NumberHelp.get(ammount) + "[img src="
                        + GameEngineController.getContext().getResources().getResourceEntryName(IconFactory.getResourceTrade(type)) + "/]"
                        + "<br><b>" + GameEngineController.getString(R.string.main_menu_title_production) + "</b>: "
                        + (productionAmount.compareTo(BigDecimal.ZERO) > 0 ? "<font color='#2da237'>" : "")
                        + NumberHelp.getRound(productionAmount) + "</font>[img src="
                        + GameEngineController.getContext().getResources().getResourceEntryName(IconFactory.getResourceTrade(type)) + "/]<br>"
                        + str + "</p>";

            BundleUtil bundleUtil = new BundleUtil();
            // The markup goes into the event bundle through BundleUtil's mes builder call.
            bundle = bundleUtil.mes(result).get();
        } else {
            bundle = null;
        }
        return bundle;
    }

    private void setTextSizeForArabLocal(final OpenSansTextView textView) {
        // getDimension already returns pixels, so the unit is PX to avoid scaling the size a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameEngineController.getContext().getResources().getDimension(R.dimen.font_tiny));
    }
}
