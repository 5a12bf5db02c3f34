/*
 * Lists resource costs as grid cells for a cost or reward panel. Callers fill the list through the
 * addResource overloads, each of which drops non-positive amounts. Every stored amount is later
 * multiplied by the shared count field when it is displayed, checked, paid, refunded or priced in
 * gems. Binding compares the needed amount with the player's holdings from PlayerCountry and
 * colours it to match. getGridSpawnCount, normally reached through setRecyclerView, picks the grid
 * span and may pad the list with empty placeholder cells. Every total skips those placeholders.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class ResourceCostAdapter extends RecyclerView.Adapter<ResourceCostAdapter.ViewHolder> {

    /**
     * This value is shared by all adapters and computed only once, on the first getTextSize call,
     * because zero means "not yet measured".
     */
    private static float textSize;
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<ResourceCost> resourceCosts;
    /**
     * This multiplier applies to every stored amount. For example, an amount of 20 with count 3 is
     * shown, checked and charged as 60. With count 0, as the Context-only constructor sets it,
     * nothing is charged.
     */
    private BigDecimal count = BigDecimal.ZERO;
    /**
     * Set only when the five-item layout is chosen; it tells setRecyclerView to install
     * SpanSizeFive.
     */
    private boolean spanSizeAdapter;
    /**
     * When true, cells show amounts as gains with a plus sign in green, and affordability is not
     * checked.
     */
    private boolean isGreenText;

    /**
     * Uses the game engine's context, as getHalfAdapter does with a count of 1.
     */
    public ResourceCostAdapter(int count) {
        Context context = GameEngineController.getContext();
        setInitAdapter(context, count);
    }

    public ResourceCostAdapter(Context context) {
        setInitAdapter(context, 0);
    }

    public ResourceCostAdapter(Context context, int count) {
        setInitAdapter(context, count);
    }

    public ResourceCostAdapter(Context context, BigDecimal count) {
        setInitAdapter(context, count);
    }

    /**
     * Text is sized to 60% of the black-wall drawable's minimum height. A 40 px drawable, for
     * example, gives 24 px text, which setTextSize applies in pixel units.
     */
    public static float getTextSize() {
        if (textSize == 0) {
            Drawable drawable = GameEngineController.getDrawable(R.drawable.ic_resources_black_wall);
            textSize = drawable.getMinimumHeight() * 0.6f;
        }
        return textSize;
    }

    public ArrayList<ResourceCost> getResourceCosts() {
        return resourceCosts;
    }

    public void setInitAdapter(Context context, int count) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        resourceCosts = new ArrayList<>();
        this.count = new BigDecimal(count);
    }

    public void setInitAdapter(Context context, BigDecimal count) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        resourceCosts = new ArrayList<>();
        this.count = count;
    }

    /**
     * Zero or negative amounts are ignored. This keeps every real item's amount positive, which
     * the division in maxAmountCount relies on.
     */
    public void addResource(String str, BigDecimal count) {
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            ResourceCost resourceCostItem = new ResourceCost();
            resourceCostItem.type = str;
            resourceCostItem.amount = count;
            resourceCosts.add(resourceCostItem);
        }
    }

    public void addResource(Enum type, int amount) {
        addResource(type, new BigDecimal(amount));
    }

    public void addResource(Enum type, double amount) {
        addResource(type, new BigDecimal(amount));
    }

    public void addResource(CostBuild cost) {
        for (Map.Entry<Enum, BigDecimal> entry: cost.getCostBuild().entrySet()) {
            addResource(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The factor scales each cost entry before it is stored, and the adapter's count still
     * multiplies it again at use time.
     */
    public void addResource(CostBuild cost, double count) {
        for (Map.Entry<Enum, BigDecimal> entry: cost.getCostBuild().entrySet()) {
            addResource(entry.getKey(), entry.getValue().multiply(new BigDecimal(count)));
        }
    }

    /**
     * A refund is 70% of the amount, computed after truncation to a whole number. An amount of 10
     * stores 7.0, and an amount of 1 stores 0.7.
     */
    public void addResourceCancel(Enum type, long amount) {
        addResource(type, new BigDecimal(amount).multiply(BigDecimal.valueOf(0.7)));
    }

    /**
     * Each amount is cut to a long before the 70% is applied, so a cost of 10.9 refunds 7.0, not
     * 7.63.
     */
    public void addResourceCancel(CostBuild cost) {
        for (Map.Entry<Enum, BigDecimal> entry: cost.getCostBuild().entrySet()) {
            addResourceCancel(entry.getKey(), entry.getValue().longValue());
        }
    }

    public void addResource(Enum type, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            ResourceCost resourceCostItem = new ResourceCost();
            resourceCostItem.type = String.valueOf(type);
            resourceCostItem.amount = amount;
            resourceCosts.add(resourceCostItem);
        }
    }

    public class ResourceCost {
        public String type;
        public BigDecimal amount;
        /**
         * Marks a placeholder cell added by getGridSpawnCount. Binding hides it, and every total,
         * check and payment skips it.
         */
        boolean isEmpty;

        public ResourceCost() {
        }

        public ResourceCost(boolean isEmpty) {
            this.isEmpty = isEmpty;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_resource_cost, parent, false);
        return new ViewHolder(view);
    }

    public static void setTextSize(OpenSansTextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ResourceCost costItem = resourceCosts.get(position);

        // A placeholder hides all its visible parts and only dismisses the soft keyboard when
        // tapped. The early return skips binding data it does not have.
        if (costItem.isEmpty) {
            hideOrShowIcon(holder.itemView, View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> {
                InputMethodManager imm = (InputMethodManager) GameEngineController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(holder.itemView.getWindowToken(), 0);
                }
            });
            return;
        }

        setTextSize(holder.resourceCount);
        setTextSize(holder.resourceName);

        // A recycled holder may have been a hidden placeholder before, so the parts are made
        // visible again explicitly.
        hideOrShowIcon(holder.itemView, View.VISIBLE);

        holder.resourceCostBlock.setOnClickListener(null);

        holder.resourceName.setText(StringsFactory.getProduction(costItem.type));

        holder.resourceIcon.setImageResource(IconFactory.getResourceTrade(costItem.type));

        String text;
        // Gold per day shows the budget growth rounded down. Every other type shows the player's
        // stock of that type, truncated to a whole number.
        if (IndustryType.getOther(costItem.type) == OtherResourceType.GOLD_PER_DAY) {
            BigDecimal resources = new BigDecimal(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().doubleValue()).setScale(0,BigDecimal.ROUND_DOWN);
            text = NumberHelp.get(resources) ;
        } else {
            text =  NumberHelp.get(PlayerCountry.getInstance().getResourcesByType(costItem.type).setScale(0,BigDecimal.ROUND_DOWN)) ;
        }

        holder.resourceCount.setText(text);


        HighlightController.getInstance().setImageViewListener(holder.resourceBlock, costItem.type);

        holder.resourceCostBlock.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) GameEngineController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(holder.itemView.getApplicationWindowToken(), 0);
            }
        });

        // In cost mode the required text is dark grey when the player holds amount × count and red
        // when they do not. In gain mode it is always green.
        String sign;
        if (isGreenText) {
            sign = "+";
            holder.currentCountText.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
        } else {
            if (PlayerCountry.getInstance().getHaveResourcesByType(costItem.type, costItem.amount.multiply(count))) {
                holder.currentCountText.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
            } else {
                holder.currentCountText.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
            }
            sign = "-";
        }

        // When amount × count is zero the sign is dropped. Because of the max with one below, the
        // cell still shows 1.
        if (costItem.amount.multiply(count).compareTo(BigDecimal.ZERO) == 0){
            sign = "";
        }

        // The shown value is amount × count rounded half up, with a minimum of 1. For example, 0.7
        // × 3 = 2.1 shows as 2. In right-to-left layouts the sign goes after the number.
        if (GameEngineController.isRtl()) {
            holder.currentCountText.setText(NumberHelp.get((costItem.amount.multiply(count).max(BigDecimal.ONE)), 0, RoundingMode.HALF_UP).concat(sign));
        }else {
            holder.currentCountText.setText(sign.concat(NumberHelp.get((costItem.amount.multiply(count).max(BigDecimal.ONE)), 0, RoundingMode.HALF_UP)));
        }
    }

    @Override
    public int getItemCount() {
        return resourceCosts.size();
    }

    public void removeAllResources() {
        resourceCosts.clear();
    }

    /**
     * Returns true when the list is empty or holds only placeholders.
     */
    public boolean isHaveAllResource() {
        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }
            if (!PlayerCountry.getInstance().getHaveResourcesByType(costItem.type, costItem.amount.multiply(count))) {
                return false;
            }
        }

        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView resourceIcon;
        OpenSansTextView currentCountText;
        OpenSansTextView resourceCount;
        OpenSansTextView resourceName;
        RelativeLayout resourceCostBlock;
        View resourceBlock;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            resourceIcon = itemView.findViewById(R.id.resourceIcon);
            currentCountText = itemView.findViewById(R.id.currentCountText);
            resourceCount = itemView.findViewById(R.id.resourceCount);
            resourceName = itemView.findViewById(R.id.resourceName);
            resourceCostBlock = itemView.findViewById(R.id.resourceCostBlock);
            resourceBlock = itemView.findViewById(R.id.resourceBlock);
        }
    }

    public void hideOrShowIcon(View view, int status) {
        view.findViewById(R.id.resourceRing).setVisibility(status);
        view.findViewById(R.id.blackWall).setVisibility(status);
        view.findViewById(R.id.resourceBlackHat).setVisibility(status);
        view.findViewById(R.id.whiteWall).setVisibility(status);
        view.findViewById(R.id.resourceName).setVisibility(status);
        view.findViewById(R.id.resourceCount).setVisibility(status);
        view.findViewById(R.id.resourceIcon).setVisibility(status);
        view.findViewById(R.id.currentCountText).setVisibility(status);
    }

    /**
     * Charges each real item at amount × count. GOLD is rounded half up to 2 decimals and other
     * types to whole units, so 0.7 × 3 = 2.1 wood charges 2.
     */
    public void decAllResource() {
        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            } int scale = 0;
            if (costItem.type.equals("GOLD")){
                scale = 2;
            }
            PlayerCountry.getInstance().decResourcesByType(costItem.type, costItem.amount.multiply(count).setScale(scale, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Mirrors decAllResource with the same rounding, crediting instead of charging.
     */
    public void addAllResource() {
        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }
            int scale = 0;
            if (costItem.type.equals("GOLD")){
                scale = 2;
            }
            PlayerCountry.getInstance().addResourcesByType(costItem.type, costItem.amount.multiply(count).setScale(scale, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Returns how many whole times the base cost can be paid, ignoring count, as the smallest
     * floor(holding / amount) across the items. For example, 50 wood at 20 gives 2 and 100 stone
     * at 30 gives 3, so the result is 2. With no real items the result is 0.
     */
    public BigDecimal maxAmountCount() {
        ArrayList<BigDecimal> amount = new ArrayList<>();

        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }

            BigDecimal playerAmounts = PlayerCountry.getInstance().getResourcesByType(costItem.type);
            amount.add(playerAmounts.divide(costItem.amount, 0, BigDecimal.ROUND_FLOOR));
        }

        if (amount.size() == 0) {
            return BigDecimal.ZERO;
        }

        Collections.sort(amount);

        return amount.get(0);
    }

    /**
     * Only the first GOLD item counts, scaled by count. With no GOLD item the result is zero.
     */
    public BigDecimal getGoldPrice() {
        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }

            if (costItem.type.equals("GOLD")) {
                return costItem.amount.multiply(count);
            }
        }

        return BigDecimal.ZERO;
    }

    /**
     * Only the first GOLD_PER_DAY item is applied. Its scaled amount is truncated to a long and
     * added as a budget bonus.
     */
    public void setBonusGoldPerDay() {
        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }

            if (costItem.type.equals("GOLD_PER_DAY")) {
                long bonus = costItem.amount.multiply(count).longValue();

                PlayerCountry.getInstance().getMainResources().addBudgetBonus(bonus);

                return;
            }
        }
    }

    /**
     * Each item is weighted by type: GOLD at face value, GOLD_PER_DAY × 250, WARRIORS × 3, and
     * every other type at its trade buy price. All of these are scaled by count.
     */
    public BigDecimal getCostGems(BigDecimal price) {
        TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();
        BigDecimal gemsCount = BigDecimal.ZERO;

        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }

            switch (costItem.type) {
                case "GOLD" :
                    gemsCount = gemsCount.add(costItem.amount.multiply(count));
                    break;

                case "GOLD_PER_DAY" :
                    gemsCount = gemsCount.add(costItem.amount.multiply(count).multiply(new BigDecimal(250)));
                    break;

                case "WARRIORS" :
                    gemsCount = gemsCount.add(costItem.amount.multiply(count).multiply(new BigDecimal(3)));
                    break;

                default :
                    gemsCount = gemsCount.add(tradeRatesFactory.getBuyPriceForType(costItem.type).multiply(count).multiply(costItem.amount));
            }
        }

        // The weighted total is multiplied by 0.002, half the extra price is added, and the result
        // is truncated to 3 decimals. For example, GOLD 1000 with price 4 gives about 2 + 2, which
        // is 4.000.
        gemsCount = gemsCount.multiply(new BigDecimal(0.002)).add(price.multiply(new BigDecimal(0.5))).setScale(3, BigDecimal.ROUND_DOWN);

        if (gemsCount.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // A total above 1 rounds up to whole gems, so 4.2 becomes 5. Any positive total up to 1,
        // such as GOLD 250 giving 0.5, costs exactly 1 gem.
        if (gemsCount.compareTo(BigDecimal.ONE) > 0) {
            return gemsCount.setScale(0, BigDecimal.ROUND_UP);
        }

        return BigDecimal.ONE;
    }

    public BigDecimal getCostGems() {
        return getCostGems(BigDecimal.ZERO);
    }

    public String getTextCostGems(BigDecimal price) {
        String cost = NumberHelp.get(getCostGems(price));

        return String.format("[img src=ic_resources_gems/] %s", cost);
    }

    /**
     * Builds a new adapter with count 1 that lists only what the player still lacks. For example,
     * needing 30 wood while holding 12.7 gives 30 − 12 = 18. Gold per day is measured against
     * budget growth, and items already affordable are skipped.
     */
    public ResourceCostAdapter getHalfAdapter() {
        ResourceCostAdapter adapter = new ResourceCostAdapter(1);
        PlayerCountry country = PlayerCountry.getInstance();

        for (ResourceCost costItem : resourceCosts) {
            if (costItem.isEmpty) {
                continue;
            }

            if (PlayerCountry.getInstance().getHaveResourcesByType(costItem.type, costItem.amount.multiply(count))) {
                continue;
            }

            if (costItem.type.equals("GOLD_PER_DAY")) {
                BigDecimal needGoldPerDay = costItem.amount.multiply(count).
                        subtract(new BigDecimal(country.getMainResources().getBudgetGrowth().doubleValue()));

                adapter.addResource(costItem.type, needGoldPerDay);
                continue;
            }

            BigDecimal needCount = costItem.amount.multiply(count).
                    subtract(country.getResourcesByType(costItem.type).setScale(0, BigDecimal.ROUND_DOWN));

            adapter.addResource(costItem.type, needCount);
        }

        return adapter;
    }

    // Inserts empty placeholder cells for two and five items
    public int getGridSpawnCount() {
        if (getItemCount() == 1 || getItemCount() == 3 || getItemCount() == 4) {
            return getItemCount();
        } else if (getItemCount() == 2) {
            resourceCosts.add(0, new ResourceCost(true));
            resourceCosts.add(3, new ResourceCost(true));

            return getItemCount();
        } else if (getItemCount() == 5) {
            resourceCosts.add(3, new ResourceCost(true));
            resourceCosts.add(6, new ResourceCost(true));

            spanSizeAdapter = true;
            return 12;
        } else if (getItemCount() == 6) {
            return 3;
        } else {
            return 4;
        }
    }

    public boolean isSpanSizeAdapter() {
        return spanSizeAdapter;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public void setGreenText(boolean greenText) {
        isGreenText = greenText;
    }

    /**
     * Call this after all resources are added, since the span count and any placeholders depend on
     * the final item count. The span lookup is installed only for the five-item case.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, getGridSpawnCount());
        if (isSpanSizeAdapter()) {
            gridLayoutManager.setSpanSizeLookup(new SpanSizeFive());
        }
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * This lookup assumes the padded five-item list and a span count of 12.
     */
    public static class SpanSizeFive extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            if (position < 3) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    /**
     * Reorders the given list into a fixed rank of ten types, from shield to horses, and drops
     * every other type. If a type appears more than once, the last entry for it wins.
     */
    public ArrayList<ResourceCost> getSortResourceCosts(ArrayList<ResourceCost> resourceCosts){
        ArrayList<ResourceCost> list = new ArrayList<>();
        ResourceCost[] models = new ResourceCost[ 10];
        for (int i = 0; i< resourceCosts.size(); i++){
            if(resourceCosts.get(i).type.equals(MilitaryBuildingType.SHIELD.toString())){
                models[0] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(MilitaryBuildingType.HELMET.toString())) {
                models[1] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(MilitaryBuildingType.SHIP.toString())) {
                models[2] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(MilitaryBuildingType.BOW.toString())) {
                models[3] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(MilitaryBuildingType.SPEAR.toString())) {
                models[4] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(MilitaryBuildingType.SWORD.toString())) {
                models[5] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(FossilBuildingType.SAWMILL.toString())) {
                models[6] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(FossilBuildingType.QUARRY.toString())) {
                models[7] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(PopulationSegmentType.WARRIORS.toString())) {
                models[8] = resourceCosts.get(i);
            } else if (resourceCosts.get(i).type.equals(DomesticBuildingType.HORSES.toString())) {
                models[9] = resourceCosts.get(i);
            }
            // The ranked list is assembled once, while handling the final element, so an empty
            // input never builds it.
            if (i == resourceCosts.size() -1 ){
                for (int e = 0; e< 10; e++){
                    if(models[e] != null){
                        list.add(models[e]);
                    }
                }
            }
        }
        // The field is replaced only when at least two ranked items remain. Otherwise the argument
        // is returned unchanged and the field is left as it was.
        if(list.size() >= 2){
            this.resourceCosts = list;
            return list;
        }
        return resourceCosts;
    }

    public ArrayList<ResourceCost> getNoSortResourceCosts(){
        return this.resourceCosts;
    }

}
